/*
 * Starts MainActivity cold with a scheduled-call intent and checks that Flutter can pull the call,
 * with its triggerId, only once through takePendingCall, and that a second pull gets null.
 */
package com.cyretro.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun coldStartKeepsTheScheduledCallForFlutter() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("type", "scheduled_call").putExtra("triggerId", "t1")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor

        val first = dart.call(activity.incomingCallChannel, "takePendingCall", null)
        assertEquals("t1", (first.value as Map<*, *>)["triggerId"])
        assertEquals(null, dart.call(activity.incomingCallChannel, "takePendingCall", null).value)
        // The activity's application is expected to be the one AppProvider exposes.
        assertEquals(AppProvider.application, activity.application)
    }
}
