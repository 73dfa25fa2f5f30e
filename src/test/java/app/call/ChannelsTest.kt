/*
 * Drives MainActivity's method channels under Robolectric by calling them through the engine's
 * DartExecutor as Flutter would. It then checks the answers and the side effects on the window
 * flags, the started activities, AudioManager's stream levels and output devices, and JPush's
 * collect control. Each test starts from a fresh activity built in launch, and every channel name
 * is com.cyretro.app/ followed by the group name.
 */
package app.call

import android.app.Application
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.provider.Settings
import android.view.WindowManager
import cn.jpush.android.api.JPushInterface
import com.cyretro.app.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: DartExecutor
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * This is the AudioManager whose shadow takes the fake output devices, and whose music stream
     * the volume test sets and reads.
     */
    private val audio get() = app.getSystemService(AudioManager::class.java)!!

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = activity.flutterEngine!!.dartExecutor
    }

    private fun call(channel: String, method: String, args: Any? = null) = dart.call("com.cyretro.app/$channel", method, args)

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so each call sees
     * the next start and null once none is left. The skip_fallback check relies on this.
     */
    private fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun everyGroupAnswersOnItsChannel() {
        assertEquals(false, call("audio", "isHeadsetConnected").value)
        assertTrue(call("jpush", "setCollectControl", mapOf("gps" to false)).answered)
        assertTrue(call("incoming_call", "canUseFullScreenIntent").value is Boolean)
        call("call_keepalive", "setKeepScreenOn", mapOf("enabled" to true))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(true, call("network", "openNetworkSettings").value)
        // openNetworkSettings is expected to answer true and start the wireless settings screen.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextActivity()!!.action)
        val launch = call("keepalive", "launchIntent", mapOf("package" to "com.other", "class" to "com.other.Main"))
        assertEquals(true, launch.value)
        // Launching another package is expected to start an intent whose package_name extra is
        // this app's own package, not the target's.
        assertEquals(activity.packageName, nextActivity()!!.getStringExtra("package_name"))
        assertEquals(true, call("voice_dialog", "warmup").value)
    }

    @Test
    fun unknownNamesAreNotImplemented() {
        for (channel in listOf("audio", "jpush", "incoming_call", "call_keepalive", "network", "keepalive", "voice_dialog")) {
            // Passing the channel as the message shows which group failed to answer
            // notImplemented.
            assertTrue(channel, call(channel, "nope").notImplemented)
        }
    }

    @Test
    fun volumeIsOnlyRaisedToEightyPercent() {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Worked example: if the maximum were 15, then 15 × 0.8 = 12.0, which rounds to 12, so a
        // volume of 1 is raised to 12. A volume already at the maximum is left there and not
        // lowered to 12.
        val target = Math.round(max * 0.8).toInt()
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        call("audio", "boostMediaVolumeTo80Percent")
        assertEquals(target, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
        call("audio", "boostMediaVolumeTo80Percent")
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun headsetCountsOnlyExternalOutputs() {
        // Each connect replaces the whole output device list with a single device, so the check
        // sees only that type.
        fun connect(type: Int) = shadowOf(audio).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(type).build()))
        connect(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        assertEquals(false, call("audio", "isHeadsetConnected").value)
        connect(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        assertEquals(true, call("audio", "isHeadsetConnected").value)
    }

    @Test
    fun collectControlReachesJPushAndRejectsBadArguments() {
        // A known key set to false turns its switch off, and the unknown key is ignored. imei ends
        // false although its value is a string, and mac, not named at all, stays true.
        call("jpush", "setCollectControl", mapOf("gps" to false, "unknownSwitch" to true, "imei" to "yes"))
        val control = JPushInterface.getCollectControl()
        assertFalse(control.gps)
        assertFalse(control.imei)
        assertTrue(control.mac)
        // A list in place of a map is refused as INVALID_ARGS. A map with a non-String key gets
        // past that check and fails as JPUSH_COLLECT_CONTROL_FAILED.
        assertEquals("INVALID_ARGS", call("jpush", "setCollectControl", listOf(true)).errorCode)
        assertEquals("JPUSH_COLLECT_CONTROL_FAILED", call("jpush", "setCollectControl", mapOf(1 to true)).errorCode)
    }

    @Test
    fun callPageFlagFollowsOnlyABooleanTrue() {
        call("incoming_call", "setCallPageActive", mapOf("active" to true))
        assertTrue(MainActivity.volumeOverride)
        // Any value other than the Boolean true, such as the string yes, clears volumeOverride
        // again.
        call("incoming_call", "setCallPageActive", mapOf("active" to "yes"))
        assertFalse(MainActivity.volumeOverride)
    }

    @Test
    fun keepScreenOnIsClearedByAnythingButTrue() {
        call("call_keepalive", "setKeepScreenOn", mapOf("enabled" to true))
        // An empty map, where enabled is missing, clears the keep-screen-on flag that was set just
        // before.
        call("call_keepalive", "setKeepScreenOn", mapOf<String, Any>())
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun failedLaunchFallsBackToAppSettingsUnlessSkipped() {
        // With only a package and skip_fallback set, the launch is expected to answer false and
        // start nothing.
        assertEquals(false, call("keepalive", "launchIntent", mapOf("package" to "com.other", "skip_fallback" to true)).value)
        assertNull(nextActivity())
        // Without skip_fallback, the same launch answers true because the app's own details
        // settings page is opened in its place, with a package: URI.
        assertEquals(true, call("keepalive", "launchIntent", mapOf("package" to "com.other")).value)
        val settings = nextActivity()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
    }
}
