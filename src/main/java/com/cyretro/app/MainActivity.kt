/*
 * Hosts the Flutter UI and routes incoming intents and hardware keys to either native handling or
 * Dart. onNewIntent checks four cases in order: custom-scheme callbacks, scheduled-call alerts,
 * alert-notification clicks, and finally default handling. Each handler builds a string map,
 * stores it in a field, and pushes it over the incoming-call MethodChannel when a Flutter engine
 * is attached. The companion's volatile flags let other components switch which audio stream the
 * volume keys control.
 */
package com.cyretro.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import app.call.AudioTypes
import app.call.CallTriggerHelper
import app.call.ShowWhenLockedHelper
import app.call.ChannelHandler
import app.call.VoiceDialogPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class MainActivity : FlutterActivity() {

    companion object {
        // 为 true 时由 dispatchKeyEvent 接管电源键和音量键，作用于铃声音量
        @Volatile
        var volumeOverride = false

        /**
         * Set to true in onResume and to false in onPause, so it is true only while this activity
         * is in the foreground.
         */
        @Volatile
        var resumed: Boolean = false

        // 点击后需要投递给 Flutter 的提醒通知类型
        val alertTypes = setOf("sos_alert", "sensitive_alert", "inactive_alert", "late_night_alert")
    }

    val keepAliveChannel = "com.cyretro.app/keepalive"

    val incomingCallChannel = "com.cyretro.app/incoming_call"
    val callKeepAliveChannel = "com.cyretro.app/call_keepalive"
    // 用于 MainActivity 向 Flutter 推送定时拨打相关事件
    // 定时拨打时的原始 payload
    var incomingCallPayload: Any? = null
    // 通知点击的 payload，待投递给 Flutter
    var pendingClickPayload: Map<String, String>? = null

    /**
     * Registers one channel per ChannelHandler group and one for VoiceDialogPlugin, then routes the
     * launch intent through the same handlers as onNewIntent, so a cold start keeps its payload.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val names = listOf(
            "com.cyretro.app/audio", "com.cyretro.app/jpush", incomingCallChannel,
            callKeepAliveChannel, "com.cyretro.app/network", keepAliveChannel,
        )
        names.forEachIndexed { type, name ->
            MethodChannel(messenger, name).setMethodCallHandler(ChannelHandler(this, type))
        }
        val voiceChannel = MethodChannel(messenger, "com.cyretro.app/voice_dialog")
        voiceChannel.setMethodCallHandler(VoiceDialogPlugin(this).apply { this.channel = voiceChannel })
        if (!handleScheduledCallIntent(intent)) handleNotificationClickIntent(intent)
    }

    // 拦截电源键和音量键
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Under override, a power-key press mutes the ring stream but returns false, so the system
        // still handles the power key. Volume presses step the ring stream and are consumed.
        // Key-up events fall through to the checks below.
        if (volumeOverride) {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (event.keyCode == KeyEvent.KEYCODE_POWER && event.action == KeyEvent.ACTION_DOWN) {
                // 电源键按下时，立即将铃声静音
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI)
                return false
            }
            if ((event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && event.action == KeyEvent.ACTION_DOWN) {
                val direction = if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, direction, AudioManager.FLAG_SHOW_UI)
                return true
            }
        }
        // During an active voice-dialog session, both down and up volume events are consumed so
        // the system does not also adjust its default stream. Only ACTION_DOWN changes the media
        // volume, so one press gives one step.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (VoiceDialogPlugin.sessionActive) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val direction = if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
                    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 重置音频模式
        AudioTypes.resetAudio(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        // 自定义 scheme 回调：只更新当前 Intent，不再向下处理
        intent.data?.let { uri ->
            if (uri.scheme == "com.cyretro.app") {
                // setIntent makes later getIntent() calls return this callback URI. Returning here
                // skips the alert handlers and super.onNewIntent.
                setIntent(intent)
                return
            }
        }
        // 再检查是否是来自定时拨打提示的实时回调
        if (handleScheduledCallIntent(intent)) {
            return
        }
        // 判断是否是提醒类通知的点击跳转
        if (handleNotificationClickIntent(intent)) {
            // 将提取的 payload 投递到 Flutter
            pendingClickPayload?.let { payload ->
                getIncomingCallMessenger()?.let { msg ->
                    pendingClickPayload = null
                    msg.invokeMethod("onNotificationClick", payload)
                }
            }
            return
        }
        super.onNewIntent(intent)
    }

    /**
     * 检查 intent 是否是「定时拨打」触发的提示类型。
     * 如果是，返回 true，并把 payload 投递给 Flutter。
     */
    fun handleScheduledCallIntent(intent: Intent): Boolean {
        // An intent without a "type" extra is not a scheduled call, and nothing is captured.
        val type = intent.getStringExtra("type") ?: return false
        if (type != "scheduled_call") return false

        // 在锁屏之上显示并点亮屏幕
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ShowWhenLockedHelper.showOverLockscreen(this)
            ShowWhenLockedHelper.turnScreenOn(this)
        }

        // Insertion order is kept, and missing extras become empty strings, so every key is always
        // present. For example, an intent carrying only type and triggerId "t1" yields slotLabel
        // "", callerName "", theme "", and source "fullscreen_intent".
        val payload = LinkedHashMap<String, String>()
        payload["type"] = type
        payload["triggerId"] = intent.getStringExtra("triggerId") ?: ""
        payload["slotLabel"] = intent.getStringExtra("slotLabel") ?: ""
        payload["slotTime"] = intent.getStringExtra("slotTime") ?: ""
        payload["callerName"] = intent.getStringExtra("callerName") ?: ""
        payload["theme"] = intent.getStringExtra("theme") ?: ""
        payload["source"] = intent.getStringExtra("source") ?: "fullscreen_intent"
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Stored as the string "true" or "false", read at capture time.
        payload["deviceLocked"] = keyguardManager.isKeyguardLocked.toString()
        // Kept even when Flutter is not yet loaded. Nothing in this class clears it.
        incomingCallPayload = payload
        android.util.Log.i("MainActivity", "incoming call intent captured: $payload")

        // 取消本次触发的通知
        val triggerId = intent.getStringExtra("triggerId")
        // An empty or missing triggerId skips cancellation but still counts as a scheduled call.
        if (!triggerId.isNullOrEmpty()) {
            CallTriggerHelper.cancelNotification(this, triggerId)
        }

        // 若 Flutter 已加载，直接投递
        getIncomingCallMessenger()?.let { msg ->
            msg.invokeMethod("onIncomingCall", payload)
        }
        // Returns true whether or not the payload reached Flutter.
        return true
    }

    /**
     * 检查 intent 是否是普通通知（非定时拨打提示）的点击跳转。
     * 从 extras 中提取 type 和 alertId 字段，存储到 pendingClickPayload
     * 等待投递给 Flutter。
     * @return true 如果该 intent 是提醒类通知的点击
     */
    fun handleNotificationClickIntent(intent: Intent?): Boolean {
        if (intent == null) return false

        // 提取 JPush 附加参数（优先 EXTRA JSON，找不到再回退到 Intent 顶层 extras）
        val extraJson = intent.getStringExtra("cn.jpush.android.EXTRA")
        var type: String? = null
        var alertId: String? = null
        // If EXTRA is absent, blank, or not JSON, type and alertId stay null. optString turns
        // missing keys into "", which also triggers the fallback below.
        if (!extraJson.isNullOrBlank()) {
            try {
                val obj = JSONObject(extraJson)
                type = obj.optString("type", "")
                alertId = obj.optString("alertId", "")
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "notification click extras not json: ${e.message}")
            }
        }
        // EXTRA 中没有 type 时回退到 Intent 顶层的 type
        if (type.isNullOrBlank()) {
            // Only type falls back to the top-level extras. alertId comes solely from the EXTRA
            // JSON.
            type = intent.getStringExtra("type")
        }
        if (type.isNullOrEmpty()) return false
        // Only the four alert types pass. For example, "sos_alert" is accepted, while
        // "scheduled_call" returns false.
        if (!alertTypes.contains(type)) return false

        val payload = LinkedHashMap<String, String>()
        payload["type"] = type
        // alertId is left out when empty, and source is always "native_click_intent".
        if (!alertId.isNullOrEmpty()) payload["alertId"] = alertId
        payload["source"] = "native_click_intent"
        pendingClickPayload = payload
        android.util.Log.i("MainActivity", "notification click intent captured: type=$type")
        return true
    }

    // 打开本应用的详情设置页，失败时退回系统设置页
    fun openAppSettings(result: MethodChannel.Result) {
        // The result is answered exactly once: true if either settings screen starts, false if
        // both launches throw.
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            try {
                val intent = Intent(Settings.ACTION_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                result.success(true)
            } catch (e: Exception) {
                result.success(false)
            }
        }
    }

    /**
     * Wraps the engine's messenger in a new channel object on each call, and returns null when no
     * engine is attached.
     */
    private fun getIncomingCallMessenger(): MethodChannel? {
        val messenger = flutterEngine?.dartExecutor?.binaryMessenger ?: return null
        return MethodChannel(messenger, incomingCallChannel)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // 音量键默认控制媒体音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

}
