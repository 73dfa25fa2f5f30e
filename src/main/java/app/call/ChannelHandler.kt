/*
 * Answers calls arriving on a method channel for MainActivity, with the constructor's type picking
 * one fixed group of method names: 0 for media volume and headset checks, 1 for JPush collect
 * settings set by reflection, 2 for pending payloads and notifications, 3 for the voice-call
 * foreground service and keep-screen-on, 4 for network settings, and any other value for launching
 * an explicit component. Each branch matches call.method against its names and replies once through
 * the MethodChannel.Result. Names outside the group go to notImplemented.
 */
package app.call

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import com.cyretro.app.MainActivity
import com.cyretro.app.VoiceCallForegroundService

import java.lang.reflect.Method
import kotlin.math.roundToInt

/**
 * Method channel handler for [MainActivity]; [type] selects which group of calls it answers.
 */
class ChannelHandler(
    val activity: MainActivity,
    val type: Int,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Type is fixed at construction, so each instance answers only the names in its own group.
        when (type) {
            0 -> {
                val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                when (call.method) {
                    "boostMediaVolumeTo80Percent" -> {
                        // Worked example: with a maximum of 15, 15 * 0.8 = 12.0 rounds to 12,
                        // and the smaller of that and the maximum is the target.
                        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        val targetVolume = minOf((maxVolume * 0.8).roundToInt(), maxVolume)
                        // Volume is only ever raised to the target, never lowered, and
                        // FLAG_SHOW_UI shows the system volume panel when it changes.
                        if (currentVolume < targetVolume) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, AudioManager.FLAG_SHOW_UI)
                        }
                        result.success(null)
                    }
                    "isHeadsetConnected" -> {
                        // This reply is true as soon as one output device's type is in
                        // AudioTypes.headsetTypes. An empty device list gives false.
                        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                        var isConnected = false
                        for (device in devices) {
                            if (device.type in AudioTypes.headsetTypes) {
                                isConnected = true
                                break
                            }
                        }
                        result.success(isConnected)
                    }
                    else -> result.notImplemented()
                }
            }
            1 -> {
                when (call.method) {
                    "setCollectControl" -> {
                        try {
                            // The SDK is reached only through reflection. If it is absent, one of
                            // these lookups throws ClassNotFoundException, which maps to
                            // JPUSH_NOT_FOUND. Because the lookups run before the arguments are
                            // checked, a missing SDK wins over bad arguments.
                            val jPushInterfaceClass = Class.forName(
                                "cn.jpush.android.api.JPushInterface"
                            )
                            // The '$' separator is the JVM binary name of the nested Builder
                            // class.
                            val builderClass = Class.forName(
                                "cn.jpush.android.data.JPushCollectControl${'$'}Builder"
                            )
                            val builder = builderClass.getDeclaredConstructor().newInstance()
                            val arguments = call.arguments
                            if (arguments is Map<*, *>) {
                                // Each entry names a boolean builder setter; unknown names are skipped.
                                for ((key, value) in arguments) {
                                    val methodName = key as String
                                    // Values that are missing or not Boolean become false rather
                                    // than failing the call.
                                    val enabled = value as? Boolean ?: false
                                    try {
                                        val method: Method =
                                            builderClass.getMethod(methodName, Boolean::class.javaPrimitiveType)
                                        method.invoke(builder, enabled)
                                    } catch (_: NoSuchMethodException) {
                                    }
                                }
                                val build: Method = builderClass.getMethod("build")
                                val collectControl = build.invoke(builder)
                                // Any other reflection failure, such as a non-String key or a
                                // setter throwing, lands in the generic catch as
                                // JPUSH_COLLECT_CONTROL_FAILED.
                                val collectControlClass = Class.forName(
                                    "cn.jpush.android.data.JPushCollectControl"
                                )
                                val setCollectControl: Method = jPushInterfaceClass.getMethod(
                                    "setCollectControl", Context::class.java, collectControlClass
                                )
                                // A null receiver means setCollectControl is invoked as a static
                                // method. It gets the application context, not the activity.
                                setCollectControl.invoke(null, activity.applicationContext, collectControl)
                                result.success(null)
                            } else {
                                result.error("INVALID_ARGS", "Arguments must be a map", null)
                            }
                        } catch (e: ClassNotFoundException) {
                            result.error("JPUSH_NOT_FOUND", "JPush SDK not found", e.message)
                        } catch (e: Exception) {
                            result.error("JPUSH_COLLECT_CONTROL_FAILED", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            2 -> {
                when (call.method) {
                    "takePendingCall" -> {
                        result.success(activity.incomingCallPayload)
                        // The payload is cleared after it is sent, so each payload is delivered
                        // once and a second take returns null.
                        activity.incomingCallPayload = null
                    }
                    "takePendingNotification" -> {
                        result.success(activity.pendingClickPayload)
                        // Like the pending call, the click payload is cleared right after the
                        // reply.
                        activity.pendingClickPayload = null
                    }
                    "setCallPageActive" -> {
                        val active: Any? = call.argument("active")
                        // MainActivity.volumeOverride is a companion field, shared across the
                        // process. A missing or non-Boolean argument sets it to false.
                        MainActivity.volumeOverride = active as? Boolean ?: false
                        result.success(null)
                    }
                    "canUseFullScreenIntent" -> {
                        // NotificationManager.canUseFullScreenIntent exists only from API 34.
                        // Earlier versions report true without checking.
                        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val notificationManager =
                                activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            notificationManager.canUseFullScreenIntent()
                        } else {
                            true
                        }
                        result.success(ok)
                    }
                    "openNotificationSettings" -> {
                        try {
                            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                            // NEW_TASK is added so the settings screen opens in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            Log.w(
                                "MainActivity",
                                "open notification settings failed: ${e.message}"
                            )
                            // When the settings screen cannot be opened, the reply is left to
                            // activity.openAppSettings, which receives the same result.
                            activity.openAppSettings(result)
                        }
                    }
                    "dismissCallNotification" -> {
                        val triggerArg: Any? = call.argument("triggerId")
                        // A missing or non-String triggerId is passed as an empty string rather
                        // than null.
                        val triggerId = triggerArg as? String ?: ""
                        CallTriggerHelper.cancelNotification(activity, triggerId)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            3 -> {
                when (call.method) {
                    "startForegroundService" -> {
                        val ok = try {
                            val intent = Intent(activity, VoiceCallForegroundService::class.java)
                            // From Android O, a service meant to run in the foreground is started
                            // with startForegroundService. Older versions use a plain
                            // startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                activity.startForegroundService(intent)
                            } else {
                                activity.startService(intent)
                            }
                            true
                        } catch (e: Exception) {
                            Log.w(
                                "VoiceCallFgs",
                                "启动通话前台服务失败: ${e.message}"
                            )
                            // A failed start is logged and reported as false instead of failing
                            // the call.
                            false
                        }
                        result.success(ok)
                    }
                    "stopForegroundService" -> {
                        // Stopping goes through AudioTypes, and the reply is always null.
                        AudioTypes.stopVoiceForegroundService(activity)
                        result.success(null)
                    }
                    "setKeepScreenOn" -> {
                        val enabled: Any? = call.argument("enabled")
                        // Only a Boolean true keeps the screen on. Null clears the flag.
                        if ((enabled as Boolean?) == true) {
                            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        } else {
                            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            4 -> {
                when (call.method) {
                    "openNetworkSettings" -> {
                        try {
                            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            // The fallback opens the general settings screen. The reply is false
                            // only when both screens fail to open.
                            try {
                                val intent = Intent(Settings.ACTION_SETTINGS)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                activity.startActivity(intent)
                                result.success(true)
                            } catch (e2: Exception) {
                                result.success(false)
                            }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                // Any type value outside 0 to 4 lands here.
                when (call.method) {
                    "launchIntent" -> {
                        val arguments = call.arguments as? Map<*, *>
                        val pkg = arguments?.get("package") as? String
                        val cls = arguments?.get("class") as? String
                        // skip_fallback defaults to false, so by default a failed launch falls
                        // back to openAppSettings.
                        val noFallback = arguments?.get("skip_fallback") as? Boolean ?: false

                        var launched = false
                        // The launch is tried only when both package and class are Strings.
                        // Otherwise launched stays false and the fallback rules below apply.
                        if (pkg != null && cls != null) {
                            try {
                                val intent = Intent()
                                intent.component = ComponentName(pkg, cls)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // The target is told this app's package through the package_name
                                // extra.
                                intent.putExtra("package_name", activity.packageName)
                                activity.startActivity(intent)
                                // launched is set only after startActivity returns, so an
                                // exception leaves it false.
                                launched = true
                            } catch (e: Exception) {
                                // ignore
                            }
                        }

                        if (launched) {
                            result.success(true)
                        } else {
                            // With skip_fallback set, a failed launch replies false. Without it,
                            // the reply is left to activity.openAppSettings.
                            if (noFallback) {
                                result.success(false)
                            } else {
                                activity.openAppSettings(result)
                            }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
