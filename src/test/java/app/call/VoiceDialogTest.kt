/*
 * Drives VoiceDialogPlugin through the voice_dialog channel as Flutter would, and plays the speech
 * engine's side by feeding messages to the listener the plugin attached. engine.directives records
 * what the plugin sent to the engine as code and data, and events lists what it sent back to
 * Flutter on this channel. Replies and events are posted to the main looper, so message idles it
 * before anything is checked, and the fallback tests advance it ten seconds.
 */
package app.call

import android.provider.Settings
import com.bytedance.speech.speechengine.SpeechEngine
import com.cyretro.app.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VoiceDialogTest {
    private val channel = "com.cyretro.app/voice_dialog"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine!!.dartExecutor
    /**
     * This is the handler registered for the voice channel, so the tests can read its engine and
     * closing fields directly.
     */
    private val plugin = dart.handler(channel) as VoiceDialogPlugin

    private fun call(method: String, args: Any? = null) = dart.call(channel, method, args)

    private fun initialized(): SpeechEngine {
        assertEquals(true, call("initialize").value)
        // initialize is expected to answer true and leave an engine on the plugin. Every test that
        // needs an engine starts here.
        return plugin.engine!!
    }

    /** Hands the engine message to the listener the plugin attached and runs the main looper. */
    private fun message(engine: SpeechEngine, type: Int, data: ByteArray) {
        engine.listener.onSpeechMessage(type, data, data.size)
        ShadowLooper.idleMainLooper()
    }

    /**
     * All server events in these tests arrive as message type 3029 carrying UTF-8 JSON.
     */
    private fun downlink(engine: SpeechEngine, json: String) = message(engine, 3029, json.toByteArray())

    /** Events sent to Flutter on the voice channel, as method to arguments. */
    private fun events() = dart.sent.filter { it.channel == channel }.map { it.call.method to it.call.arguments }

    @Test
    fun flutterDrivesTheEngineThroughTheChannel() {
        // ANDROID_ID is set before initialize because the engine's uid option is expected to equal
        // it.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val engine = initialized()
        assertEquals("device-1", engine.options["uid"])
        assertEquals(false, engine.options["enable_aec"])

        call("startSession", mapOf("systemPrompt" to "陪伴", "sessionId" to "s1", "speakerId" to "v1", "enableVolcWebsearch" to true, "volcWebsearchApiKey" to "k"))
        // Directive 1000 carries the session setup JSON. It holds the id, the instructions taken
        // from systemPrompt, end_conversation as the first tool, and the search key under
        // extension.dialog.extra.
        val create = JSONObject(engine.directives.last { it.code == 1000 }.data)
        assertEquals("s1", create.getJSONObject("session").getString("id"))
        assertEquals("陪伴", create.getJSONObject("session").getString("instructions"))
        assertEquals("end_conversation", create.getJSONObject("session").getJSONArray("tools").getJSONObject(0).getString("name"))
        assertEquals("k", create.getJSONObject("extension").getJSONObject("dialog").getJSONObject("extra").getString("volc_websearch_api_key"))
        assertTrue(VoiceDialogPlugin.sessionActive)

        call("sayHello")
        assertTrue(JSONObject(engine.directives.last().data).getString("text").isNotEmpty())
        call("sendTextQuery", mapOf("text" to "你好"))
        assertEquals("你好", JSONObject(engine.directives.last().data).getString("text"))
        call("sendUplinkEvent", mapOf("eventJson" to "{\"type\":\"x\"}"))
        // sendUplinkEvent passes eventJson through unchanged as directive 3017.
        assertEquals(3017 to "{\"type\":\"x\"}", engine.directives.last().let { it.code to it.data })
        assertEquals(null, call("notifyTtsComplete").value)
        assertTrue(call("setLoudspeaker", mapOf("enabled" to false)).answered)

        call("stopSession")
        assertEquals("session.close", JSONObject(engine.directives.last().data).getString("type"))
        assertFalse(VoiceDialogPlugin.sessionActive)
        // After dispose the engine is null again, so calls that need it answer NO_ENGINE just as
        // they do before initialize.
        call("dispose")
        assertEquals(null, plugin.engine)
        assertEquals("NO_ENGINE", call("sendTextQuery", mapOf("text" to "x")).errorCode)
    }

    @Test
    fun callsBeforeInitializeOrWithAnEmptyEventAreRefused() {
        for (method in listOf("startSession", "sayHello", "sendTextQuery", "sendUplinkEvent")) {
            // With no engine, each of these answers NO_ENGINE even without arguments.
            assertEquals(method, "NO_ENGINE", call(method).errorCode)
        }
        val engine = initialized()
        // An empty eventJson is refused as INVALID_EVENT, and no directive of any kind is sent.
        assertEquals("INVALID_EVENT", call("sendUplinkEvent", mapOf("eventJson" to "")).errorCode)
        assertEquals(0, engine.directives.size)
    }

    @Test
    fun engineMessagesReachFlutterAsEvents() {
        val engine = initialized()
        message(engine, 1001, "started".toByteArray())
        message(engine, 3013, """{"results":[{"text":"你好"}]}""".toByteArray())
        // A 3013 message without results is expected to send nothing to Flutter.
        message(engine, 3013, """{"seq":3}""".toByteArray())
        message(engine, 3015, """{"content":"在呢"}""".toByteArray())
        downlink(engine, """{"type":"session.created","session":{"id":"sid"}}""")
        assertEquals(
            listOf("onEngineStart" to "started", "onASRResponse" to "你好", "onChatResponse" to "在呢", "onSessionCreated" to "sid"),
            events().take(4),
        )
        // At least one more event follows onSessionCreated, and the last one is expected to be
        // onEngineStart.
        assertEquals("onEngineStart", events().last().first)
    }

    @Test
    fun endConversationRepliesToTheEngineAndFallsBackToExitAfterTenSeconds() {
        val engine = initialized()
        // The plugin answers end_conversation itself: it sends a conversation.item.create reply
        // for call_id c1 as directive 3017, sets closing, and tells Flutter nothing yet.
        downlink(engine, """{"type":"response.function_call_arguments.done","items":[{"name":"end_conversation","call_id":"c1"}]}""")
        val reply = JSONObject(engine.directives.single { it.code == 3017 }.data)
        assertEquals("conversation.item.create", reply.getString("type"))
        assertEquals("c1", reply.getJSONArray("items").getJSONObject(0).getString("call_id"))
        assertTrue(plugin.closing)
        assertTrue(events().isEmpty())

        // Advancing the main looper ten seconds runs the DelayedTask. It finds closing still set,
        // so it clears it and posts onExitIntent.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(listOf<Pair<String, Any?>>("onExitIntent" to null), events())
        assertFalse(plugin.closing)
    }

    @Test
    fun farewellEndCancelsTheFallback() {
        val engine = initialized()
        downlink(engine, """{"type":"response.function_call_arguments.done","items":[{"name":"end_conversation","call_id":"c1"}]}""")
        // Message 3016 is expected to end the farewell with onExitIntent and then onChatEnded
        // carrying the reply_id. Ten seconds later no second onExitIntent appears.
        message(engine, 3016, """{"reply_id":"r1"}""".toByteArray())
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(listOf("onExitIntent", "onChatEnded"), events().map { it.first })
        assertEquals("r1", events().last().second)
    }

    @Test
    fun otherToolCallsGoToFlutterAsAMap() {
        val engine = initialized()
        // Tools other than end_conversation go to Flutter as one onFunctionCall per item, in
        // order, with arguments defaulting to {} when absent. No directive is sent for them.
        downlink(engine, """{"type":"response.function_call_arguments.done","items":[{"name":"recall_memory","call_id":"c2","arguments":"{\"query\":\"生日\"}"},{"name":"other","call_id":"c3"}]}""")
        assertEquals(
            listOf(
                "onFunctionCall" to mapOf("name" to "recall_memory", "call_id" to "c2", "arguments" to "{\"query\":\"生日\"}"),
                "onFunctionCall" to mapOf("name" to "other", "call_id" to "c3", "arguments" to "{}"),
            ),
            events(),
        )
        assertEquals(0, engine.directives.size)
    }

    @Test
    fun amplitudeIsTheMeanOfTheAbsoluteSamples() {
        val engine = initialized()
        // The five bytes are expected to give 0.25, and the single byte 0.0.
        message(engine, 3018, byteArrayOf(0x00, 0x40, 0x00, 0x00, 0x7f))
        message(engine, 3018, byteArrayOf(0x01))
        assertEquals(listOf<Pair<String, Any?>>("onAmplitude" to 0.25, "onAmplitude" to 0.0), events())
    }

    @Test
    fun textDeltasSuppressTheFullTextAtTurnEnd() {
        val engine = initialized()
        downlink(engine, """{"type":"response.output_text.delta","delta":"好"}""")
        downlink(engine, """{"type":"response.output_text.done","text":"好的"}""")
        // After a delta, the full text at done is not sent again. This audio done is expected to
        // send onExitIntent and onChatEnded, and the next text done is then sent in full, so the
        // suppression lasts only one turn.
        downlink(engine, """{"type":"response.output_audio.done","status_code":"20000002"}""")
        downlink(engine, """{"type":"response.output_text.done","text":"再见"}""")
        assertEquals(listOf("onChatResponse", "onExitIntent", "onChatEnded", "onChatResponse"), events().map { it.first })
        assertEquals("再见", events().last().second)
    }
}
