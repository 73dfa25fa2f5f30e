/*
 * Posted on the main thread by VoiceDialogPlugin.postEvent: sends one event to Flutter over the
 * plugin's method channel. Nothing is sent while no channel is set.
 */
package app.call

class EventTask(
    val plugin: VoiceDialogPlugin,
    val name: String,
    val payload: Any?,
) : Runnable {
    override fun run() {
        plugin.channel?.invokeMethod(name, payload)
    }
}
