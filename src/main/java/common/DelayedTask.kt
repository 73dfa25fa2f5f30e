/*
 * The 10 s fallback queued after end_conversation: if no farewell end has cleared closing by the
 * time it runs, it clears it and tells Flutter "onExitIntent" itself.
 */
package common

import app.call.VoiceDialogPlugin

class DelayedTask(
    val kind: Int,
    val plugin: VoiceDialogPlugin,
) : Runnable {
    override fun run() {
        if (plugin.closing) {
            plugin.closing = false
            plugin.postEvent("onExitIntent", null)
        }
    }
}
