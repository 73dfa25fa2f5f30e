/*
 * Invoking this object suspends on f.a() and returns its result.
 */
package D0

class w_2(@JvmField val f: H_2) {
    suspend operator fun invoke(): Any? = f.a()
}
