/*
 * Posted on the main thread by VoiceSpeechListener: sends the tool reply event it was built with
 * to the engine as an uplink event (directive 3017, as sendUplinkEvent does).
 */
package app.call

import android.util.Log

import org.json.JSONObject

class PluginTask(
    val plugin: VoiceDialogPlugin,
    val event: JSONObject,
    val callId: String,
    val kind: Int,
) : Runnable {
    override fun run() {
        val ret = plugin.engine?.sendDirective(3017, event.toString())
        Log.i("VoiceDialogPlugin", "FC tool reply sent, call_id=$callId, ret=$ret")
    }
}
