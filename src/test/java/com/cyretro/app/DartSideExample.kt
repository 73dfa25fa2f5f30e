package com.cyretro.app

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start of the app on this machine: Robolectric launches MainActivity with a scheduled call,
 * then this plays the Dart side and prints what a few channel methods answer.
 * Run with `mvn -q test -Dtest=DartSideExample`.
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        val intent = Intent(Intent.ACTION_MAIN)
            .putExtra("type", "scheduled_call").putExtra("triggerId", "demo")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        for ((channel, method) in listOf(
            activity.incomingCallChannel to "takePendingCall",
            activity.incomingCallChannel to "canUseFullScreenIntent",
            "com.cyretro.app/audio" to "isHeadsetConnected",
            "com.cyretro.app/voice_dialog" to "sayHello",
        )) {
            println("$channel $method -> ${dart.call(channel, method, null)}")
        }
        println("sent to Flutter: ${dart.sent}")
    }
}
