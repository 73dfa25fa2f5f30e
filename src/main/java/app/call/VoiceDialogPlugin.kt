/*
 * Bridges Flutter method-channel calls to a SpeechEngine real-time voice dialog engine:
 * onMethodCall maps each method name to a handler that answers through the MethodChannel Result.
 * The expected order is initialize, which creates, configures and inits the engine and then sets
 * engineReady. Next comes startSession, which sends a session.create JSON built from the call
 * arguments and takes audio focus. Text commits or uplink events follow, then stopSession, and
 * finally dispose, which destroys the engine and clears the flags. The state these steps share is
 * the engine reference, engineReady and the companion flag sessionActive. startSession, text
 * commits and uplink events refuse with NO_ENGINE until initialize has succeeded.
 */
package app.call

import common.DelayedTask
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import com.bytedance.speech.speechengine.SpeechEngine
import com.bytedance.speech.speechengine.SpeechEngineGenerator
import com.cyretro.app.AppProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Flutter MethodChannel 插件：封装端到端实时语音对话 SDK（SpeechEngine）。
 */
class VoiceDialogPlugin(
    val context: Context
) : MethodCallHandler {

    var channel: MethodChannel? = null
    var engine: SpeechEngine? = null
    /**
     * Set true only after initEngine returns 0 and the listener is attached, and cleared by
     * dispose. While it is true, initialize returns early, so the engine is configured once per
     * create/dispose cycle.
     */
    var engineReady = false
    @JvmField var busy = false
    @JvmField var closing = false

    /**
     * Bound to the main looper, so anything posted here runs on the main thread whatever thread
     * posts it.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val delayedTask = DelayedTask(3, this)
    /**
     * Passed to the engine with setListener once initEngine has succeeded; it holds a reference
     * back to this plugin.
     */
    val sdkHandler = VoiceSpeechListener(this)

    /**
     * 16 位小端 PCM 的平均幅度（0~1），最多统计前 1600 个采样。
     */
    fun computeAudioLevel(data: ByteArray, length: Int): Double {
        // Fewer than two bytes cannot hold a single 16-bit sample.
        if (length < 2) {
            return 0.0
        }
        // Odd lengths drop the trailing byte. For example, length 5 gives 2 samples, and a
        // 4000-byte buffer is capped at 1600 samples (3200 bytes).
        val sampleCount = minOf(length / 2, 1600)
        var sum = 0.0
        for (i in 0 until sampleCount) {
            val low = i * 2
            val high = low + 1
            if (high >= length) {
                break
            }
            // Little-endian: only the low byte is masked, and the sign of the high byte carries
            // through toShort. Bytes 0x00,0x40 give 16384, which adds 0.5 to the sum. Bytes
            // 0xFF,0xFF give -1, which adds 1/32768.
            val sample = ((data[low].toInt() and 0xff) or (data[high].toInt() shl 8)).toShort()
            sum += Math.abs(sample.toDouble()) / 32768.0
        }
        // The mean of the absolute normalized samples. One sample of 16384 and one of 0 give (0.5
        // + 0)/2 = 0.25.
        return if (sampleCount > 0) sum / sampleCount else 0.0
    }

    // ================================================================
    // AEC 模型
    // ================================================================

    fun copyAecModel(): String {
        // Returns the cached file's absolute path, or "" on any failure. initialize treats "" as
        // meaning AEC is unavailable.
        val outFile = File(context.cacheDir, "aec.model")
        return try {
            // An existing cache file is reused as it is, so the asset is copied only when the
            // cache holds no aec.model. A copy that fails midway deletes the partial file.
            if (!outFile.exists()) {
                context.assets.open("aec.model").use { input ->
                    FileOutputStream(outFile).use { output ->
                        input.copyTo(output)
                    }
                }
            }
            outFile.absolutePath
        } catch (e: Exception) {
            Log.w("VoiceDialogPlugin", "aec.model not found in assets: ${e.message}")
            outFile.delete()
            ""
        }
    }

    /** 在主线程投递一条事件 */
    fun postEvent(name: String, payload: Any?) {
        // Delivery is asynchronous: the post returns before the event task runs on the main
        // thread.
        mainHandler.post(EventTask(this, name, payload))
    }

    // ================================================================
    // MethodCallHandler
    // ================================================================

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Each branch answers the Result itself. Unknown method names get notImplemented.
        when (call.method) {
            "initialize" -> {
                // Absent or null means the engine's own player is enabled.
                val enableBuiltinPlayer = call.argument<Boolean>("enableBuiltinPlayer") ?: true
                initialize(enableBuiltinPlayer, result)
            }
            "startSession" -> {
                val systemRole = call.argument<String>("systemPrompt")
                val sessionId = call.argument<String>("sessionId")
                val speaker = call.argument<String>("speakerId")
                val aigcMetadata = call.argument<Map<*, *>>("aigcMetadata")
                // Accepts any numeric type from Dart and truncates it with toInt. Null keeps the
                // defaults applied later in startSession.
                val speed = call.argument<Number>("speed")?.toInt()
                val loudness = call.argument<Number>("loudness")?.toInt()
                // 联网搜索：启用开关 + 搜索 apiKey
                val enableWebsearch = call.argument<Boolean>("enableVolcWebsearch")
                val websearchApiKey = call.argument<String>("volcWebsearchApiKey")
                startSession(systemRole, sessionId, speaker, aigcMetadata, speed, loudness, enableWebsearch, websearchApiKey, result)
            }
            "stopSession" -> {
                stopSession(result)
            }
            "sayHello" -> {
                // A missing content argument falls back to the fixed greeting in the companion
                // object.
                sayHello(call.argument("content") ?: DEFAULT_SAY_HELLO_CONTENT, result)
            }
            "sendTextQuery" -> {
                // A missing text argument is sent as an empty commit, not rejected.
                // sendUplinkEvent, by contrast, rejects an empty string.
                sendTextQuery(call.argument("text") ?: "", result)
            }
            "sendUplinkEvent" -> {
                sendUplinkEvent(call.argument("eventJson") ?: "", result)
            }
            "notifyTtsComplete" -> {
                // Only acknowledges; no engine or audio state changes.
                result.success(null)
            }
            "setLoudspeaker" -> {
                val enabled = call.argument<Boolean>("enabled") ?: true
                try {
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

                    // Output devices are scanned only when the speaker is being turned off;
                    // turning it on never checks them.
                    var hasExternalOutput = false
                    if (!enabled) {
                        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                        for (device in devices) {
                            if (device.type in AudioTypes) {
                                hasExternalOutput = true
                                break
                            }
                        }
                    }
                    // Three outcomes. Off with an output device whose type is in AudioTypes gives
                    // MODE_NORMAL with the speaker off. Off without such a device gives
                    // MODE_IN_COMMUNICATION with the speaker off. On gives MODE_IN_COMMUNICATION
                    // with the speaker on.
                    if (hasExternalOutput && !enabled) {
                        // 存在外部输出设备时切回普通模式
                        audioManager.setMode(AudioManager.MODE_NORMAL)
                        audioManager.isSpeakerphoneOn = false
                    } else {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
                        audioManager.isSpeakerphoneOn = enabled
                    }
                    result.success(null)
                } catch (e: Exception) {
                    result.error("LOUDSPEAKER_ERROR", "切换扬声器失败: ${e.message}", null)
                }
            }
            "warmup" -> {
                // Answers true without touching the engine.
                result.success(true)
            }
            "dispose" -> {
                dispose(result)
            }
            else -> result.notImplemented()
        }
    }

    // ================================================================
    // initialize
    // ================================================================

    private fun initialize(enableBuiltinPlayer: Boolean, result: Result) {
        // Makes repeated initialize calls harmless once setup has finished.
        if (engineReady) {
            result.success(true)
            return
        }

        try {
            val applicationContext = context.applicationContext as Application

            // Runs before getInstance and createEngine.
            SpeechEngineGenerator.PrepareEnvironment(context, applicationContext)

            val generatedEngine = SpeechEngineGenerator.getInstance()
            // The reference is stored before initEngine runs. After a failed init, engine is
            // non-null while engineReady stays false, and the next initialize call destroys it
            // and creates and configures a new one.
            engine?.destroyEngine()
            engine = generatedEngine

            generatedEngine.createEngine()

            // 基础属性
            generatedEngine.setOptionString("engine_name", "dialog")
            generatedEngine.setOptionInt("protocol_type", 2)
            context.filesDir.absolutePath
            generatedEngine.setOptionString("debug_path", "")
            generatedEngine.setOptionString("log_level", "WARN")

            // 鉴权
            generatedEngine.setOptionString(
                "api_key",
                "YOUR_API_KEY"
            )

            // 取 Android ID 作设备标识 uid；失败时使用固定占位值
            val uid = try {
                // Reads from AppProvider.application rather than the context passed to this
                // plugin. A null ANDROID_ID or any exception falls back to the same fixed uid.
                Settings.Secure.getString(
                    AppProvider.application.contentResolver,
                    Settings.Secure.ANDROID_ID
                ) ?: "anonymous_user"
            } catch (_: Exception) {
                "anonymous_user"
            }
            generatedEngine.setOptionString("uid", uid)

            // 接入点
            generatedEngine.setOptionString("dialog_address", "wss://openspeech.bytedance.com")
            generatedEngine.setOptionString("dialog_uri", "/api/v3/duplex/realtime/dialogue")

            // AEC：aec.model 就绪时才启用
            val aecModelPath = copyAecModel()
            // Both options are always set. On a failed copy, enable_aec is false and the model
            // path is "".
            val aecAvailable = aecModelPath.isNotEmpty()
            if (!aecAvailable) Log.w("VoiceDialogPlugin", "aec.model 未找到，已禁用 AEC（可能有回声）")
            generatedEngine.setOptionBoolean("enable_aec", aecAvailable)
            generatedEngine.setOptionString("aec_model_path", aecModelPath)

            // 音频源
            generatedEngine.setOptionString("recorder_data_source_type", "Recorder")

            // 客户端播放器（enableBuiltinPlayer 决定是否由引擎自带播放）
            generatedEngine.setOptionBoolean("dialog_enable_player", enableBuiltinPlayer)

            // Turns on both audio callback options no matter what enableBuiltinPlayer says.
            generatedEngine.setOptionBoolean("dialog_enable_recorder_audio_callback", true)
            generatedEngine.setOptionBoolean("dialog_enable_player_audio_callback", true)

            // 初始化
            val initResult = generatedEngine.initEngine()
            // A nonzero code is returned to Dart in the message, and engineReady stays false.
            if (initResult != 0) {
                result.error("INIT_FAILED", "引擎初始化失败: errorcode=$initResult", null)
                return
            }

            // initEngine 之后设置 context 与事件监听器
            generatedEngine.setContext(context)
            // These calls come after initEngine, so a failed init leaves no listener attached.
            generatedEngine.setListener(sdkHandler)

            // The flag is set last, so a failure at any earlier step lets a later initialize call
            // retry.
            engineReady = true
            Log.i("VoiceDialogPlugin", "引擎初始化成功 (enableBuiltinPlayer=$enableBuiltinPlayer)")
            result.success(true)

        } catch (e: Exception) {
            Log.e("VoiceDialogPlugin", "初始化异常: ${e.message}", e)
            result.error("INIT_ERROR", "初始化失败: ${e.message}", null)
        }
    }

    // ================================================================
    // startSession
    // ================================================================

    private fun startSession(
        systemRole: String?,
        sessionId: String?,
        speaker: String?,
        aigcMetadata: Map<*, *>?,
        speed: Int?,
        loudness: Int?,
        enableWebsearch: Boolean?,
        websearchApiKey: String?,
        result: Result
    ) {
        val generatedEngine = engine

        // Both checks are needed, because engine can be non-null after a failed initEngine.
        if (generatedEngine == null || !engineReady) {
            result.error("NO_ENGINE", "引擎未初始化", null)
            return
        }

        try {
            // Sent with an empty payload before the new session.create. stopSession uses the same
            // directive code.
            generatedEngine.sendDirective(2001, "")

            // 构建 StartSession JSON

            // 1. input 配置（音频格式等）
            val input = JSONObject()
            val inputFormat = JSONObject().apply {
                put("type", "speech_opus")
                put("rate", 16000)
            }
            input.put("format", inputFormat)
            input.put("transcription", JSONObject().apply {
                put("language", "zh")
            })

            // 2. output 配置（音色 + 合成参数），speed/loudness 默认 0/30
            val output = JSONObject()
            val outputFormat = JSONObject().apply {
                put("type", "ogg_opus")
                put("rate", 24000)
            }
            output.put("format", outputFormat)
            output.put("voice", speaker ?: "zh_male_yunzhou_jupiter_bigtts")
            output.put("speed", speed ?: 0)
            output.put("loudness", loudness ?: 30)

            // 3. audio 结构
            val audio = JSONObject()
            audio.put("input", input)
            audio.put("output", output)

            // 4. tts 配置（仅 aigc_metadata）
            val tts = JSONObject()
            // An empty map is treated like null and leaves tts as an empty object.
            if (aigcMetadata != null && !aigcMetadata.isEmpty()) {
                val extra = JSONObject()
                extra.put("aigc_metadata", JSONObject(aigcMetadata))
                tts.put("extra", extra)
            }

            // 5. extension 配置
            val extension = JSONObject()
            extension.put("asr", JSONObject().apply {
                put("extra", JSONObject())
            })
            extension.put("tts", tts)

            // 仅当开启联网搜索且 apiKey 非空时，把 websearch 配置写入 dialog.extra
            val dialog = JSONObject()
            val dialogExtra = JSONObject().apply {
                put("enable_loudness_norm", true)
                put("enable_user_query_exit", true)
                // Websearch fields are written only when the switch is exactly true and the key is
                // non-blank. A true switch with a blank key only logs a warning.
                if (enableWebsearch == true && !websearchApiKey.isNullOrBlank()) {
                    put("enable_volc_websearch", true)
                    put("volc_websearch_type", "web_custom_api")
                    put("volc_websearch_api_key", websearchApiKey)
                } else if (enableWebsearch == true) {
                    Log.w("VoiceDialogPlugin", "联网搜索已启用但 apiKey 为空，跳过 websearch 字段注入（回退协议默认关闭）")
                }
            }
            dialog.put("extra", dialogExtra)
            extension.put("dialog", dialog)

            // 7. session 配置
            val session = JSONObject()
            // 未提供会话 ID 时随机生成
            val actualSessionId = if (sessionId.isNullOrBlank()) UUID.randomUUID().toString() else sessionId
            // A null, empty or whitespace-only sessionId is replaced with a random UUID.
            session.put("id", actualSessionId)
            session.put("model", "1.2.6.1")

            // 系统提示词
            if (!systemRole.isNullOrBlank()) {
                session.put("instructions", systemRole)
            }
            session.put("audio", audio)
            // Function Calling：随 session.create 注册可调用的函数。
            // end_conversation：用户结束通话时调用
            val tools = JSONArray()
            // Two functions are registered. end_conversation takes no arguments, and recall_memory
            // requires a single string "query".
            tools.put(JSONObject().apply {
                put("type", "function")
                put("name", "end_conversation")
                put(
                    "description",
                    "结束当前通话。当用户明确表达想挂断电话、结束对话或告别（如\"再见\"\"拜拜\"\"不聊了\"\"挂了吧\"）时调用此函数；调用成功后请向用户说：\"好的，您先忙，我随时在这儿\"。"
                )
                // 无入参
                put("parameters", JSONObject().apply {
                    put("type", "object")
                    put("properties", JSONObject())
                    put("required", JSONArray())
                })
            })

            // recall_memory：检索历史聊天记忆
            tools.put(JSONObject().apply {
                put("type", "function")
                put("name", "recall_memory")
                put(
                    "description",
                    "查询用户与AI的历史聊天记忆。当用户提到之前聊过的内容、" +
                        "询问过去发生的事、或对话需要回忆历史信息时调用。"
                )
                put("parameters", JSONObject().apply {
                    put("type", "object")
                    put("properties", JSONObject().apply {
                        put("query", JSONObject().apply {
                            put("type", "string")
                            put("description",
                                "检索文本，用用户的原始表述概括要回忆的内容")
                        })
                    })
                    put("required", JSONArray().put("query"))
                })
            })

            session.put("tools", tools)

            // 8. 构建顶层 JSON
            val startSessionJson = JSONObject()
            // A fresh random event id is created for every startSession call.
            val eventId = "event_${UUID.randomUUID()}"
            startSessionJson.put("type", "session.create")
            startSessionJson.put("event_id", eventId)
            startSessionJson.put("session", session)
            // 与 session 平级的 extension 字段：承载 asr/tts/dialog
            startSessionJson.put("extension", extension)

            // 日志中隐去联网搜索 apiKey
            val loggedJson = if (websearchApiKey.isNullOrBlank()) {
                startSessionJson.toString()
            } else {
                // The key is masked with a plain text replacement on the serialized JSON, only in
                // the log string. The directive itself still carries the real key.
                startSessionJson.toString().replace(websearchApiKey, "***")
            }
            Log.d("VoiceDialogPlugin", "StartSession JSON: $loggedJson")

            // The JSON is serialized a second time for sending; the content matches the unmasked
            // log form.
            val ret = generatedEngine.sendDirective(
                1000,
                startSessionJson.toString()
            )
            // On failure, audio focus is not requested and sessionActive stays unchanged.
            if (ret != 0) {
                result.error("START_FAILED", "启动引擎失败: errorcode=$ret", null)
                return
            }

            // 请求音频焦点
            val am =
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Uses the stream-based request with no focus listener, asking for transient focus on
            // the voice-call stream.
            am.requestAudioFocus(

                null,

                AudioManager.STREAM_VOICE_CALL,

                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT

            )

            // Set only after directive 1000 returned 0 and focus was requested.
            sessionActive = true
            Log.i("VoiceDialogPlugin", "会话已启动")
            result.success(null)

        } catch (e: Exception) {
            result.error("START_ERROR", "启动会话失败: ${e.message}", null)
        }
    }

    // ================================================================
    // stopSession
    // ================================================================

    private fun stopSession(result: Result) {
        try {
            // 下发 session.close
            val closeJson = JSONObject().apply {
                put("type", "session.close")
                put("event_id", "event_close")
            }
            // Safe call: with no engine, nothing is sent, but focus, routing and sessionActive are
            // still reset and success is returned. The event id is the same fixed string on every
            // close.
            engine?.sendDirective(2001, closeJson.toString())
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Releases the focus taken in startSession; this is also done in dispose.
            am.abandonAudioFocus(null)

            // Catches its own exceptions, so a routing failure only logs and stopSession still
            // answers success.
            resetAudioRoute()

            sessionActive = false

            Log.i("VoiceDialogPlugin", "会话已停止")
            result.success(null)
        } catch (e: Exception) {
            result.error("STOP_ERROR", "停止会话失败: ${e.message}", null)
        }
    }

    /**
     * 复位扬声器与音频模式（关闭扬声器，切回 MODE_NORMAL）。
     */
    fun resetAudioRoute() {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.isSpeakerphoneOn = false
            audioManager.setMode(AudioManager.MODE_NORMAL)
        } catch (e: Exception) {
            Log.w("VoiceDialogPlugin", "复位音频状态失败: ${e.message}")
        }
    }

    // ================================================================
    // dispose
    // ================================================================

    private fun dispose(result: Result) {
        try {
            // destroyEngine runs before the reference is cleared. If it throws, engine and the
            // flags stay set and DISPOSE_ERROR is returned.
            engine?.destroyEngine()
            engine = null

            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.abandonAudioFocus(null)

            resetAudioRoute()

            // Clearing engineReady lets a later initialize build a new engine instead of returning
            // early.
            engineReady = false
            sessionActive = false

            Log.i("VoiceDialogPlugin", "引擎已销毁")
            result.success(null)
        } catch (e: Exception) {
            result.error("DISPOSE_ERROR", "销毁引擎失败: ${e.message}", null)
        }
    }

    // ================================================================
    // 播报
    // ================================================================

    private fun sendTextQuery(text: String, result: Result) {
        // Gives the same NO_ENGINE answer as startSession and commitText.
        if (engine == null || !engineReady) {
            result.error("NO_ENGINE", "引擎未初始化", null)
            return
        }
        try {
            val json = JSONObject().apply {
                put("type", "speech_text_buffer.commit")
                put("text", text)
            }
            // Sends the same payload and directive as commitText; only the error codes reported to
            // Dart differ.
            val ret = engine!!.sendDirective(
                3017,
                json.toString()
            )
            if (ret != 0) {
                result.error("TEXT_QUERY_FAILED", "文本Query失败: errorcode=$ret", null)
            } else {
                result.success(null)
            }
        } catch (e: Exception) {
            result.error("TEXT_QUERY_ERROR", "文本Query失败: ${e.message}", null)
        }
    }

    /**
     * 向引擎原样下发一条由调用方拼装的上行事件 JSON。
     */
    private fun sendUplinkEvent(eventJson: String, result: Result) {
        if (engine == null || !engineReady) {
            result.error("NO_ENGINE", "引擎未初始化", null)
            return
        }
        // Only the empty string is rejected. Whitespace or malformed JSON is passed to the engine
        // without being parsed.
        if (eventJson.isEmpty()) {
            result.error("INVALID_EVENT", "eventJson 为空", null)
            return
        }
        try {
            // Uses the same directive code as the text commits, carrying the caller's JSON exactly
            // as given.
            val ret = engine!!.sendDirective(3017, eventJson)
            if (ret != 0) {
                result.error("UPLINK_EVENT_FAILED", "上行事件失败: errorcode=$ret", null)
            } else {
                result.success(null)
            }
        } catch (e: Exception) {
            result.error("UPLINK_EVENT_ERROR", "上行事件失败: ${e.message}", null)
        }
    }

    // ================================================================
    // 播报实现
    // ================================================================

    /**
     * 播报开场白。
     */
    fun sayHello(content: String, result: Result) {
        // Delegates to commitText, so a greeting is sent exactly like a text query but reports
        // SAY_HELLO_* error codes.
        commitText(content, result)
    }

    /** 以 speech_text_buffer.commit 下发开场白文本 */
    private fun commitText(content: String, result: Result) {
        // Copies the field into a local, so the engine used after the readiness check cannot
        // change if another call replaces the field in the meantime.
        val generatedEngine = engine
        if (generatedEngine == null || !engineReady) {
            result.error("NO_ENGINE", "引擎未初始化", null)
            return
        }
        try {
            val json = JSONObject().apply {
                put("type", "speech_text_buffer.commit")
                put("text", content)
            }
            val ret = generatedEngine.sendDirective(
                3017,
                json.toString()
            )
            if (ret != 0) {
                result.error("SAY_HELLO_FAILED", "播报开场白失败: errorcode=$ret", null)
            } else {
                result.success(null)
            }
        } catch (e: Exception) {
            result.error("SAY_HELLO_ERROR", "播报开场白失败: ${e.message}", null)
        }
    }

    /**
     * State and helpers here are shared by every plugin instance in the process.
     */
    companion object {
        /** 会话是否处于进行中 */
        @Volatile
        @JvmField
        var sessionActive = false

        /** 默认开场白，调用方未提供 content 时兜底 */
        private const val DEFAULT_SAY_HELLO_CONTENT = "你好，我是你的AI助手，有什么可以帮你的吗？"

        /** 依次按 keys 取值，返回第一个非空字符串；都为空时返回 "" */
        @JvmStatic
        fun firstNonEmpty(json: JSONObject, keys: List<String>): String {
            // Keys are tried in list order. For {"a":"","b":"x"} with keys [a, b], "a" is skipped
            // as empty and "x" is returned. An empty key list returns "".
            for (key in keys) {
                // A missing key falls back to "", so it is skipped just like an empty value.
                val value = json.optString(key, "")
                if (value.isNotEmpty()) {
                    return value
                }
            }
            return ""
        }
    }

}
