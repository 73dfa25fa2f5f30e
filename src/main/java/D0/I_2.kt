/*
 * The blocks that u_2 hands to withContext and to the stages of its flow. The second argument of
 * each stands for the continuation the block is created with and is always null here.
 */
package D0

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Reads the current state of h. */
class I_2(@JvmField val h: P_2, completion: Continuation<Any?>?) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = h.h.b.value
}

/** On start: counts one more collector of h. */
class o_2(@JvmField val h: P_2, completion: Continuation<Any?>?) : suspend (FlowCollector<Any?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>) {
        h.collectors.incrementAndGet()
    }
}

/** Take while: true until the final state. */
class p_2(@JvmField val arity: Int, completion: Continuation<Any?>?) : suspend (Any?) -> Boolean {
    override suspend fun invoke(state: Any?): Boolean = state !is b0_2
}

/** Drop while: true for data not newer than the data already emitted. */
class q_2(@JvmField val emitted: Any?, completion: Continuation<Any?>?) : suspend (Any?) -> Boolean {
    override suspend fun invoke(state: Any?): Boolean =
        state is d_2 && state.version <= (emitted as d_2).version
}

/** On completion: counts one collector of h less. */
class r(@JvmField val h: P_2, completion: Continuation<Any?>?) : suspend (FlowCollector<Any?>, Throwable?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, cause: Throwable?) {
        h.collectors.decrementAndGet()
    }
}
