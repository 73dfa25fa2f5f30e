/*
 * Checks the states path of D0: u_2 over a P_2 is expected to emit the current data value first,
 * then each newer data value, stop at the final state, and throw a read failure as the very
 * exception it carries. w_2 over an H_2 is expected to read the current value once.
 */
package D0

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class D0Test {
    /**
     * Wraps one fixed state in a fresh P_2, so that state is the current one and nothing newer
     * ever arrives.
     */
    private fun values(state: Any?) = flow<Any?> { u_2(P_2(EmptyCoroutineContext, MutableStateFlow(state)))(this) }

    @Test
    fun currentValueFirstThenNewerUntilFinal() = runBlocking {
        val states = MutableStateFlow<Any?>(d_2("a", 1))
        val h = P_2(EmptyCoroutineContext, states)
        assertEquals("a", w_2(H_2(h))())
        val seen = mutableListOf<Any?>()
        // Dispatchers.Unconfined starts the collector at once, so by the first yield it has taken
        // "a" and is waiting. The write of version 2 is then seen, and b0_2 ends the flow so that
        // join returns.
        val job = launch(Dispatchers.Unconfined) { flow<Any?> { u_2(h)(this) }.toList(seen) }
        yield()
        states.value = d_2("b", 2)
        yield()
        states.value = b0_2
        job.join()
        assertEquals(listOf("a", "b"), seen)
    }

    @Test
    fun otherStates() = runBlocking {
        assertEquals(emptyList<Any?>(), values(b0_2).toList())
        val failure = java.io.IOException("read failed")
        assertSame(failure, runCatching { values(d0_2(failure)).toList() }.exceptionOrNull())
        val bug = runCatching { values(m0_2).toList() }.exceptionOrNull()
        // m0_2 is expected to fail with an IllegalStateException whose message contains bug.
        assertTrue(bug is IllegalStateException && bug.message!!.contains("bug"))
        val states = MutableStateFlow<Any?>(d_2("a", 1))
        val later = launch(Dispatchers.Unconfined) {
            val thrown = runCatching { flow<Any?> { u_2(P_2(EmptyCoroutineContext, states))(this) }.collect {} }
            assertSame(failure, thrown.exceptionOrNull())
        }
        yield()
        // A failure written after collection has begun is expected to reach the collector as the
        // same exception, just as one present at the start does.
        states.value = d0_2(failure)
        later.join()
    }
}
