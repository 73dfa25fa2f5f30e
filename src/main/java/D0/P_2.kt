/*
 * The holder that u_2 reads: c gives the context the current state is read under, h holds the
 * flow of states, and collectors counts the staged flows now being collected.
 */
package D0

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

class P_2(context: CoroutineContext, states: StateFlow<Any?>) {
    @JvmField val c = Scope(context)
    @JvmField val h = Cache(states)
    @JvmField val collectors = AtomicInteger()

    class Scope(private val context: CoroutineContext) {
        fun f(): CoroutineContext = context
    }

    class Cache(@JvmField val b: StateFlow<Any?>)
}

/*
 * Reads the current data of h once: the first value that u_2 emits.
 */
class H_2(@JvmField val h: P_2) {
    suspend fun a(): Any? = flow<Any?> { u_2(h)(this) }.first()
}
