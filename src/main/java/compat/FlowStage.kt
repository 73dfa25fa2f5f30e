/*
 * One stage of a flow, picked by kind: 26 runs the block a when collection starts, then collects
 * the flow b; 28 takes from the flow a while the block b is true; 27 drops from the flow a while
 * the block b is true.
 */
package compat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

class FlowStage(@JvmField val kind: Int, @JvmField val a: Any, @JvmField val b: Any) : Flow<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val stage = when (kind) {
            26 -> (b as Flow<Any?>).onStart { (a as suspend (FlowCollector<Any?>) -> Unit)(this) }
            28 -> (a as Flow<Any?>).takeWhile(b as suspend (Any?) -> Boolean)
            27 -> (a as Flow<Any?>).dropWhile(b as suspend (Any?) -> Boolean)
            else -> throw IllegalArgumentException("unknown stage kind $kind")
        }
        stage.collect(collector)
    }
}
