/*
 * Keeps the app in the foreground during a call and holds a partial wake lock so the CPU keeps
 * running with the screen off. onCreate registers a silent notification channel on API 26+, which
 * the notification built in onStartCommand refers to. onStartCommand first promotes the service to
 * the foreground and only then acquires the wake lock; onDestroy releases it. Repeated start
 * commands post the foreground notification again but reuse a lock that is still held.
 */
package com.cyretro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * 通话期间保持前台运行并持有 WakeLock 的服务。
 */
class VoiceCallForegroundService : Service() {
    /**
     * Non-null from a successful acquire until onDestroy. It may still be non-null after its
     * timeout has released it.
     */
    var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        // 提前创建前台服务通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Created once. An existing channel is left unchanged, and it is set to importance
            // NONE with no sound, vibration, lights or badge.
            if (nm.getNotificationChannel("com.cyretro.app.call_active") == null) {
                NotificationChannel("com.cyretro.app.call_active", "系统服务", NotificationManager.IMPORTANCE_NONE).apply {
                    setSound(null, null)
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    setShowBadge(false)
                    enableLights(false)
                    nm.createNotificationChannel(this)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If foreground promotion throws, the service stops itself and returns without taking a
        // wake lock.
        try {
            val notification = buildNotification()
            // On API 30+, FOREGROUND_SERVICE_TYPE_MANIFEST applies the service types declared in
            // the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 指定前台服务类型
                startForeground(
                    1447231489, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                )
            } else {
                startForeground(1447231489, notification)
            }
        } catch (e: Exception) {
            android.util.Log.e("VoiceCallFgs", "startForeground 失败: ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }
        // 申请 Partial WakeLock，熄屏后保持 CPU 运行
        if (wakeLock == null || wakeLock?.isHeld == false) {
            try {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                val lock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "exampleapp:voice_call"
                )
                // Not reference-counted, so one release frees the lock however many times it was
                // acquired. The timeout is 6*60*60*1000 = 21,600,000 ms.
                lock.setReferenceCounted(false)
                lock.acquire(6 * 60 * 60 * 1000L) // 最长 6 小时
                wakeLock = lock
                android.util.Log.i("VoiceCallFgs", "已持有 Partial WakeLock")
            } catch (e: Exception) {
                android.util.Log.w("VoiceCallFgs", "获取 WakeLock 失败: ${e.message}")
            }
        }
        android.util.Log.i("VoiceCallFgs", "通话前台服务已启动")
        // With START_NOT_STICKY, the system does not recreate the service after killing the
        // process.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        try {
            // Release is skipped when the lock has already timed out. Failures are only logged, so
            // teardown still completes.
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (e: Exception) {
            android.util.Log.w("VoiceCallFgs", "释放 WakeLock 失败: ${e.message}")
        }
        wakeLock = null
        android.util.Log.i("VoiceCallFgs", "通话前台服务已停止")
        super.onDestroy()
    }

    fun buildNotification(): Notification {
        // 点击通知回到 MainActivity
        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every rebuild.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Android 8+ 使用通知渠道；更早的版本用优先级代替
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, "com.cyretro.app.call_active")
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
                    .setPriority(Notification.PRIORITY_LOW)
            }
        // The notification is ongoing and hidden on the lockscreen by VISIBILITY_SECRET.
        // setOnlyAlertOnce keeps repeated posts from repeated start commands from alerting again.
        return builder
            .setSmallIcon(R.drawable.ic_notification) // 通知小图标资源
            .setContentTitle("通话进行中")
            .setContentText("锁屏后通话将保持连接")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .build()
    }
}
