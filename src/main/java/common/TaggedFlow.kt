/*
 * Maps a flow of D0 states to their values: data gives its value, a read failure is thrown. The
 * kind tells which mapping this is; D0.u_2 uses kind 4.
 */
package common

import D0.d0_2
import D0.d_2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class TaggedFlow(@JvmField val kind: Int, @JvmField val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.map { state ->
            when (state) {
                is d_2 -> state.b
                is d0_2 -> throw state.b
                else -> throw IllegalStateException("unexpected state: $state")
            }
        }.collect(collector)
    }
}
