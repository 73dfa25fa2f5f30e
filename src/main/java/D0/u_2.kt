/*
 * Runs I_2 under the context from h.c.f(), acts on the kind of result it returns, and for a d_2
 * result then collects a staged flow, built from h and that result, into the given collector.
 */
package D0

import common.TaggedFlow
import compat.FlowStage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class u_2(@JvmField val h: P_2) {
    suspend operator fun invoke(flow: FlowCollector<Any?>) {
        val result = withContext(h.c.f(), I_2(h, null))
        // Only d_2 goes on past this branch, after emitting result.b; b0_2 returns quietly, and
        // the other two cases throw.
        when (result) {
            is d_2 -> flow.emit(result.b)
            is b0_2 -> return
            is m0_2 -> throw IllegalStateException(
                "This is a bug in DataStore. " +
                    "Please file a bug at: " +
                    "https://issuetracker.google.com/issues/new?component=907884&template=1466542"
            )
            is d0_2 -> throw result.b
        }
        val pipeline = S5.i_2(
            TaggedFlow(
                4,
                FlowStage(
                    27,
                    FlowStage(28, FlowStage(26, o_2(h, null), h.h.b), p_2(2, null)),
                    q_2(result, null),
                ),
            ),
            r(h, null),
        )
        when (flow) {
            is S5.u_2 -> throw flow.a
            else -> pipeline.collect(flow)
        }
    }
}
