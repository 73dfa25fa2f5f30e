/*
 * Drives MainActivity under Robolectric with new intents and checks what reaches Flutter through
 * the in-process DartExecutor. Scheduled calls go out as onIncomingCall, alert clicks go out as
 * onNotificationClick, and other types or scheme callbacks send nothing. The tests read the calls
 * recorded in sent, so checks on the last call assume each delivery adds at most one. The
 * cold-start test builds its own activity from the launching intent and pulls the alert through
 * takePendingNotification, which must hand it over only once.
 */
package com.cyretro.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentRoutingTest {
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own activity and its own
     * record of sent calls.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine!!.dartExecutor

    private fun deliver(intent: Intent) = controller.newIntent(intent)

    /**
     * Returns the newest recorded call and fails the test unless it went on the activity's
     * incoming-call channel.
     */
    private fun lastToFlutter() = dart.sent.last().also { assertEquals(activity.incomingCallChannel, it.channel) }.call

    @Test
    fun scheduledCallShowsOverTheLockScreenAndReachesFlutter() {
        deliver(Intent().putExtra("type", "scheduled_call").putExtra("triggerId", "t1").putExtra("callerName", "妈妈"))
        val call = lastToFlutter()
        assertEquals("onIncomingCall", call.method)
        val payload = call.arguments as Map<*, *>
        assertEquals("妈妈", payload["callerName"])
        assertEquals("", payload["theme"])
        assertEquals("fullscreen_intent", payload["source"])
        assertEquals("false", payload["deviceLocked"])
        assertTrue(shadowOf(activity).turnScreenOn)
        assertTrue(shadowOf(activity).showWhenLocked)
        // Besides being pushed, the same payload stays available to a later takePendingCall pull
        // from Dart.
        assertEquals(payload, dart.call(activity.incomingCallChannel, "takePendingCall", null).value)
    }

    @Test
    fun alertClicksReachFlutterFromTheJPushExtraOrTheTopLevelType() {
        deliver(Intent().putExtra("cn.jpush.android.EXTRA", """{"type":"sos_alert","alertId":"a1"}"""))
        assertEquals("onNotificationClick", lastToFlutter().method)
        assertEquals(mapOf("type" to "sos_alert", "alertId" to "a1", "source" to "native_click_intent"), lastToFlutter().arguments)
        // The JPush extra is not valid JSON here, so the click is expected to fall back to the
        // top-level type extra and carry no alertId.
        deliver(Intent().putExtra("cn.jpush.android.EXTRA", "not json").putExtra("type", "late_night_alert"))
        assertEquals(mapOf("type" to "late_night_alert", "source" to "native_click_intent"), lastToFlutter().arguments)
        // Clicks delivered while the activity is running leave nothing pending.
        assertNull(activity.pendingClickPayload)
    }

    @Test
    fun otherTypesAndSchemeCallbacksSendNothing() {
        deliver(Intent().putExtra("cn.jpush.android.EXTRA", """{"type":"promo"}"""))
        val callback = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("com.cyretro.app://done")).putExtra("type", "sos_alert")
        deliver(callback)
        // Neither a promo type nor a VIEW intent on the app's own scheme is routed, even though
        // the callback carries sos_alert.
        assertEquals(0, dart.sent.size)
        // The scheme callback still becomes the activity's current intent.
        assertEquals(callback, activity.intent)
    }

    @Test
    fun coldStartAlertClickWaitsForFlutterOnce() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("type", "inactive_alert")
        val cold = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val engine = cold.flutterEngine!!.dartExecutor
        assertEquals(mapOf("type" to "inactive_alert", "source" to "native_click_intent"), engine.call(cold.incomingCallChannel, "takePendingNotification", null).value)
        // A second pull gets null, so the pending click is cleared once it is taken.
        assertNull(engine.call(cold.incomingCallChannel, "takePendingNotification", null).value)
    }
}
