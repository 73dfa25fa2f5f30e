/*
 * Posts a call-style full-screen notification for data maps whose type is scheduled_call, and also
 * tries to open MainActivity directly when the device is unlocked. showCallNotification is the
 * entry point. It does nothing while MainActivity is resumed and drops a triggerId it has already
 * seen within five minutes. It then makes sure the channel exists and builds both the
 * direct-launch Intent and the PendingIntent through createLaunchIntent. The notification id is
 * derived from the triggerId, so cancelNotification can later remove the notification with the
 * same key.
 */
package app.call

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import cn.jiguang.aw.y_2

import com.cyretro.app.MainActivity
import com.cyretro.app.R

import compat.ChannelBuilder

import java.util.LinkedHashMap

object CallTriggerHelper {

    /**
     * Maps each accepted triggerId to its acceptance time in ms. Stale entries are purged only
     * when a call arrives with a nonempty id.
     */
    val recentTriggers: LinkedHashMap<String, Long> = LinkedHashMap()
    val notificationIds: LinkedHashMap<String, Int> = LinkedHashMap()
    private const val TAG = "CallTriggerHelper"
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private const val EXPIRY_MS = 5 * 60 * 1000L

    /**
     * An empty key falls back to a fixed string. The same triggerId always gives the same id,
     * which lets cancelNotification match what was posted.
     */
    private fun notificationIdFromKey(key: String): Int {
        return key.ifEmpty { "scheduled_call" }.hashCode()
    }

    /**
     * Used both for the direct startActivity and inside the PendingIntent, so source reads
     * fullscreen_intent in both cases.
     */
    fun createLaunchIntent(
        context: Context,
        triggerId: String,
        slotLabel: String,
        slotTime: String,
        callerName: String,
        theme: String,
    ): Intent {
        return Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            // NEW_TASK is needed because the Context may not be an Activity. SINGLE_TOP with
            // CLEAR_TOP reuses a running MainActivity instead of stacking a new one.
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("type", "scheduled_call")
            putExtra("triggerId", triggerId)
            putExtra("slotLabel", slotLabel)
            putExtra("slotTime", slotTime)
            putExtra("callerName", callerName)
            putExtra("theme", theme)
            putExtra("source", "fullscreen_intent")
        }
    }

    fun cancelNotification(context: Context, triggerId: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels the hash-derived id first, then any id recorded for the trigger; failures on the
        // second cancel are swallowed.
        nm.cancel(notificationIdFromKey(triggerId))
        notificationIds.remove(triggerId)?.let { id ->
            try {
                nm.cancel(id)
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        y_2.l()
        val channel =
            ChannelBuilder.create().apply {
                ChannelBuilder.configureBase(this)
                ChannelBuilder.configureAudio(this)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                ChannelBuilder.configureLights(this)
                // Vibration pattern: start at once, vibrate 1000 ms, pause 500 ms, vibrate 1000
                // ms.
                vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                ChannelBuilder.configureLast(this)
            }
        nm.createNotificationChannel(channel)
    }

    fun showCallNotification(context: Context, data: LinkedHashMap<String, String>) {
        val type = data["type"]
        if (type != "scheduled_call") {
            return
        }
        // This return comes before recentTriggers is updated, so the same triggerId can still post
        // later.
        if (MainActivity.resumed) {
            Log.i(TAG, "app foreground, defer to Flutter overlay")
            return
        }
        val triggerId = data["triggerId"] ?: ""
        // Empty ids skip de-duplication. For example, id A accepted at t=0 is ignored at t=200000.
        // At t=300001 its entry is purged (300001 > 300000), so A is accepted again.
        if (triggerId.isNotEmpty()) {
            val now = System.currentTimeMillis()
            recentTriggers.entries.removeIf { now - it.value > EXPIRY_MS }
            if (recentTriggers.containsKey(triggerId)) {
                Log.i(TAG, "duplicate trigger ignored: $triggerId")
                return
            }
            recentTriggers[triggerId] = now
        }
        createChannel(context)
        val slotLabel = data["slotLabel"] ?: "陪伴时间到了"
        val slotTime = data["slotTime"] ?: ""
        val callerName = data["callerName"] ?: ""
        val theme = data["theme"] ?: ""
        val title = data["title"] ?: ""

        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val isLocked = keyguardManager.isKeyguardLocked

        var launched = false
        // While locked, no direct start is tried, and only the full-screen intent can bring the
        // call up.
        if (isLocked) {
            Log.i(TAG, "keyguard locked, rely on full-screen intent | triggerId=$triggerId")
        } else {
            // Passes the same extras as the PendingIntent below. A failure only leaves launched
            // false, and the notification is posted either way.
            try {
                context.startActivity(
                    createLaunchIntent(
                        context,
                        triggerId,
                        slotLabel,
                        slotTime,
                        callerName,
                        theme,
                    )
                )
                launched = true
            } catch (e: Exception) {
                Log.w(TAG, "direct launch failed: ${e.message}")
            }
            Log.i(
                TAG,
                "unlocked background, direct launch attempted=$launched " +
                    "(无异常≠显示成功，MIUI 等可能静默拦截) | triggerId=$triggerId",
            )
        }

        // The request code hashes triggerId, or slotLabel when the id is empty. With
        // FLAG_UPDATE_CURRENT, a repeat of the same code refreshes the extras of the earlier
        // PendingIntent.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                triggerId.ifEmpty { slotLabel }.hashCode(),
                createLaunchIntent(
                    context,
                    triggerId,
                    slotLabel,
                    slotTime,
                    callerName,
                    theme,
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelBuilder.builder(context)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context).setPriority(Notification.PRIORITY_MAX)
            }

        // The title falls back from title to callerName to a fixed string, and the text falls back
        // from theme to slotLabel.
        val notification =
            builder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title.ifEmpty { callerName.ifEmpty { "常念" } })
                .setContentText(theme.ifEmpty { slotLabel })
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .setOngoing(true)
                .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A later post with the same triggerId replaces this notification.
        nm.notify(notificationIdFromKey(triggerId), notification)
        Log.i(TAG, "fullscreen call notification posted | triggerId=$triggerId")
    }
}
