/*
 * Checks that the call_keepalive channel starts and stops VoiceCallForegroundService. While it
 * runs, the service is expected to show a foreground notification on the call_active channel and
 * hold a wake lock. Robolectric only records the start intent, so startFromFlutter builds the
 * service from that intent and runs create and one start command itself.
 */
package app.call

import android.content.Intent
import com.cyretro.app.MainActivity
import com.cyretro.app.VoiceCallForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine!!.dartExecutor

    /** Starts the service through the channel and runs the intent the activity sent. */
    private fun startFromFlutter(): ServiceController<VoiceCallForegroundService> {
        assertEquals(true, dart.call(activity.callKeepAliveChannel, "startForegroundService", null).value)
        val intent: Intent = shadowOf(activity.application).nextStartedService
        // startCommand(0, 1) passes flags 0 and start id 1. The second test sends start id 2 to
        // the same instance.
        return Robolectric.buildService(VoiceCallForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun callKeepsAForegroundNotificationAndAWakeLockUntilStopped() {
        val controller = startFromFlutter()
        val service = controller.get()
        assertEquals("com.cyretro.app.call_active", shadowOf(service).lastForegroundNotification.channelId)
        val lock = service.wakeLock!!
        assertTrue(lock.isHeld)

        // stopForegroundService answers null and only records a stop intent. destroy is then run
        // by hand, and after it the lock is no longer held.
        assertEquals(null, dart.call(activity.callKeepAliveChannel, "stopForegroundService", null).value)
        assertEquals(VoiceCallForegroundService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
        controller.destroy()
        assertFalse(lock.isHeld)
    }

    @Test
    fun repeatedStartReusesTheHeldLock() {
        val controller = startFromFlutter()
        val lock = controller.get().wakeLock
        controller.startCommand(0, 2)
        // assertSame shows that a second start command keeps the lock already held instead of
        // making a new one.
        assertSame(lock, controller.get().wakeLock)
    }
}
