/*
 * Checks CallTriggerHelper.showCallNotification for scheduled calls. It covers the notification
 * posted on ChannelBuilder's channel, the call page started alongside it, the title and text
 * fallbacks, the five-minute repeat guard, and the cases that post nothing. recentTriggers and
 * MainActivity.resumed are static and outlive a test, so reset clears both first.
 */
package app.call

import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import com.cyretro.app.MainActivity
import compat.ChannelBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun reset() {
        CallTriggerHelper.recentTriggers.clear()
        MainActivity.resumed = false
    }

    /**
     * Every show is a scheduled_call. linkedMapOf keeps type first and the extras in the order
     * given.
     */
    private fun show(vararg extra: Pair<String, String>) =
        CallTriggerHelper.showCallNotification(app, linkedMapOf("type" to "scheduled_call", *extra))

    /**
     * Looks the notification up under the triggerId's String hashCode, so a cancelled or
     * never-posted one gives null.
     */
    private fun posted(triggerId: String): Notification? = notifications.getNotification(triggerId.hashCode())

    @Test
    fun scheduledCallPostsAFullScreenCallAndOpensTheCallPage() {
        show("triggerId" to "t1", "slotLabel" to "早安", "callerName" to "妈妈", "theme" to "吃药")
        val notification = posted("t1")!!
        assertEquals(ChannelBuilder.CHANNEL_ID, notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(ChannelBuilder.CHANNEL_ID).importance)
        assertNotNull(notification.fullScreenIntent)
        // FLAG_ONGOING_EVENT must be among the flags, which keeps the user from swiping the call
        // away.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags and Notification.FLAG_ONGOING_EVENT)
        // On an unlocked device the call page is also started directly, with the trigger fields
        // copied in as extras.
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("t1", launch.getStringExtra("triggerId"))
        assertEquals("妈妈", launch.getStringExtra("callerName"))
        assertEquals("吃药", launch.getStringExtra("theme"))

        CallTriggerHelper.cancelNotification(app, "t1")
        assertNull(posted("t1"))
    }

    @Test
    fun repeatedTriggerWithinFiveMinutesIsIgnored() {
        show("triggerId" to "t2")
        // Cancelling removes the notification but not the entry in recentTriggers, so the repeat
        // within five minutes posts nothing.
        CallTriggerHelper.cancelNotification(app, "t2")
        show("triggerId" to "t2")
        assertNull(posted("t2"))
        // Worked number: 5 × 60 × 1000 = 300000 ms, and one more makes the last trigger just older
        // than five minutes, so the next show posts again.
        CallTriggerHelper.recentTriggers["t2"] = System.currentTimeMillis() - 5 * 60 * 1000L - 1
        show("triggerId" to "t2")
        assertNotNull(posted("t2"))
    }

    @Test
    fun titleAndTextFallBack() {
        fun texts(id: String): Pair<Any?, Any?> =
            posted(id)!!.extras.let { it.getCharSequence(Notification.EXTRA_TITLE).toString() to it.getCharSequence(Notification.EXTRA_TEXT).toString() }
        // title wins over callerName for the title, and theme wins over slotLabel for the text.
        // Without those, callerName and slotLabel are used, and with none of them the fixed
        // defaults appear.
        show("triggerId" to "a", "title" to "标题", "callerName" to "妈妈", "theme" to "吃药", "slotLabel" to "早安")
        assertEquals("标题" to "吃药", texts("a"))
        show("triggerId" to "b", "callerName" to "妈妈", "slotLabel" to "早安")
        assertEquals("妈妈" to "早安", texts("b"))
        show("triggerId" to "c")
        assertEquals("常念" to "陪伴时间到了", texts("c"))
    }

    @Test
    fun lockedDeviceReliesOnTheFullScreenIntentAlone() {
        // With the keyguard locked, the notification is still posted but nothing is started
        // directly.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        show("triggerId" to "t3")
        assertNotNull(posted("t3"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun otherTypesAndAResumedAppPostNothing() {
        // A sos_alert posts nothing, and neither does a scheduled call while the app is resumed.
        // Neither case is recorded in recentTriggers.
        CallTriggerHelper.showCallNotification(app, linkedMapOf("type" to "sos_alert", "triggerId" to "t4"))
        MainActivity.resumed = true
        show("triggerId" to "t4")
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(0, CallTriggerHelper.recentTriggers.size)
    }
}
