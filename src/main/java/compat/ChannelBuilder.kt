/*
 * The notification channel for scheduled-call notifications and the builder posted on it.
 * CallTriggerHelper sets the ringtone and the vibration pattern between these steps.
 */
package compat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object ChannelBuilder {

    const val CHANNEL_ID = "com.cyretro.app.scheduled_call"

    fun create(): NotificationChannel =
        NotificationChannel(CHANNEL_ID, "定时来电", NotificationManager.IMPORTANCE_HIGH)

    fun configureBase(channel: NotificationChannel) {
        channel.description = "定时拨打的来电提醒"
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.setShowBadge(true)
    }

    fun configureAudio(channel: NotificationChannel) {
        channel.enableVibration(true)
    }

    fun configureLights(channel: NotificationChannel) {
        channel.enableLights(true)
    }

    fun configureLast(channel: NotificationChannel) {
        channel.setBypassDnd(true)
    }

    fun builder(context: Context): Notification.Builder = Notification.Builder(context, CHANNEL_ID)
}
