/*
 * Lets an activity appear over the lock screen and wake the screen, for the incoming-call page.
 * MainActivity calls these from API 27 on, where Activity has both switches.
 */
package app.call

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context

object ShowWhenLockedHelper {

    fun showOverLockscreen(activity: Activity) {
        activity.setShowWhenLocked(true)
        val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {})
    }

    fun turnScreenOn(activity: Activity) {
        activity.setTurnScreenOn(true)
    }
}
