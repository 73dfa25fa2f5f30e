/*
 * The kinds of state that flow through P_2.h.b.
 */
package D0

/** Data: b is the value, version grows with each write. */
class d_2(@JvmField val b: Any?, @JvmField val version: Int)

/** Final: no state follows. */
object b0_2

/** Not yet initialized. */
object m0_2

/** A read that failed with b. */
class d0_2(@JvmField val b: Throwable)
