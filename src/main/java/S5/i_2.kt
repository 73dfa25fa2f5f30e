/*
 * Flow helpers for D0.u_2: i_2 runs block when flow completes, u_2 is a collector that only
 * carries the Throwable a.
 */
package S5

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onCompletion

class i_2(
    @JvmField val flow: Flow<Any?>,
    @JvmField val block: suspend (FlowCollector<Any?>, Throwable?) -> Unit,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        flow.onCompletion { cause -> block(this, cause) }.collect(collector)
    }
}

class u_2(@JvmField val a: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        throw a
    }
}
