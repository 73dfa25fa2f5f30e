/*
 * Receives speech engine callbacks, decodes each message payload and turns it into named events
 * posted through the owning plugin. The app side therefore sees one set of event names, whether
 * data arrives as numbered engine messages or as JSON downlink events carried in message type
 * 3029. Text-bearing messages are parsed as JSON with fixed fallback orders. A final filter then
 * drops text that is empty or still looks like a JSON object. Turn state lives on the plugin: busy
 * marks that streamed reply text has arrived, and closing marks a pending end_conversation
 * farewell whose 10-second fallback task is cancelled when the farewell turn ends.
 */
package app.call;

import android.util.Log;

import com.bytedance.speech.speechengine.SpeechEngine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VoiceDialogPlugin 的 SpeechEngine 回调：解析引擎消息并转发为插件事件。
 */
public final class VoiceSpeechListener implements SpeechEngine.SpeechListener {
    private static final String TAG = "VoiceDialogPlugin";

    /**
     * Owning plugin. Besides receiving events, its closing, busy, mainHandler and delayedTask
     * members are read and changed directly by the callbacks below, so this listener shares turn
     * state with it.
     */
    public final VoiceDialogPlugin plugin;

    public VoiceSpeechListener(VoiceDialogPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Forwards the engine's log id unchanged as onSpeechLogid.
     */
    @Override
    public void onSpeechLogid(String logid) {
        Log.i(TAG, "onSpeechLogid: " + logid);
        plugin.postEvent("onSpeechLogid", logid);
    }

    /**
     * Dispatches on messageType. Only the first len bytes of data are valid, so both the text
     * decode and the raw audio copy are bounded by len rather than data.length. Unrecognised types
     * are only logged.
     */
    @Override
    public void onSpeechMessage(int messageType, byte[] data, int len) {
        // Decoded for every type, including the binary ones (3100, 3017, 3018) that never read it.
        // This String constructor replaces malformed UTF-8 instead of throwing.
        String message = new String(data, 0, len, StandardCharsets.UTF_8);

        switch (messageType) {
            case 1001:
                Log.i(TAG, "onEngineStart: " + message);
                plugin.postEvent("onEngineStart", message);
                break;

            case 1002:
                Log.i(TAG, "onEngineStop: " + message);
                plugin.postEvent("onEngineStop", message);
                break;

            case 1003:
                // Engine error text is posted under the generic onError name, the same event used
                // for downlink ASR failures and downlink error events.
                Log.e(TAG, "onEngineError: " + message);
                plugin.postEvent("onError", message);
                break;

            case 3012:
                // 3012 passes the raw text through without any parsing.
                Log.i(TAG, "onASRInfo");
                plugin.postEvent("onASRInfo", message);
                break;

            case 3013: {
                // 内容可能是 {"results":[{"text":"..."}],...} 或 {"text":"...","extra":{...}}
                Log.d(TAG, "onASRResponse RAW: " + message);
                // Filled by the first source that yields text, in this order: results[0].text,
                // extra.soft_finish_paralinguistic.asr_text, extra.origin_text, then top-level
                // text. On a parse error it falls back to the raw message.
                String asrText;
                try {
                    JSONObject json = new JSONObject(message);
                    // An object with none of the three expected keys is treated as an
                    // engine-internal message. For example, {"seq":3} yields empty text, and the
                    // filter below drops it.
                    if (!json.has("results") && !json.has("text") && !json.has("extra")) {
                        String joinedKeys = joinKeys(json.keys());
                        Log.w(TAG, "onASRResponse SKIP: no ASR text fields, " +
                                "internal msg, keys=" + joinedKeys);
                        asrText = "";
                    } else {
                        JSONArray results = json.optJSONArray("results");
                        // A non-empty results array wins outright. If results[0].text is missing
                        // or empty, asrText stays empty and the extra and text fallbacks are never
                        // tried, so the message is dropped. If results[0] is not an object,
                        // getJSONObject throws, the catch takes the raw message, and the final
                        // filter drops it as JSON object text.
                        if (results != null && results.length() > 0) {
                            asrText = results.getJSONObject(0).optString("text", "");
                            Log.d(TAG, "onASRResponse extracted from results[0].text: " + asrText);
                        } else {
                            JSONObject extra = json.optJSONObject("extra");
                            JSONObject prePara = extra != null ? extra.optJSONObject("soft_finish_paralinguistic") : null;
                            if (prePara != null) {
                                asrText = prePara.optString("asr_text", "");
                                if (asrText != null && !asrText.isEmpty()) {
                                    Log.d(TAG, "onASRResponse extracted from extra.soft_finish_paralinguistic.asr_text: " + asrText);
                                }
                            } else {
                                asrText = "";
                            }

                            // Reached when the paralinguistic block is absent or its asr_text was
                            // empty.
                            if (asrText.isEmpty() && extra != null) {
                                asrText = extra.optString("origin_text", "");
                                if (asrText != null && !asrText.isEmpty()) {
                                    Log.d(TAG, "onASRResponse extracted from extra.origin_text: " + asrText);
                                }
                            }

                            if (asrText.isEmpty()) {
                                asrText = json.optString("text", "");
                                if (asrText.length() > 0) {
                                    Log.d(TAG, "onASRResponse extracted from text: " + asrText);
                                } else {
                                    String joinedKeys = joinKeys(json.keys());
                                    Log.w(TAG, "onASRResponse no text found in JSON, keys=" + joinedKeys);
                                    asrText = "";
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "onASRResponse parse failed: " + e.getMessage() + ", returning raw");
                    // A non-JSON payload such as plain hello is forwarded verbatim.
                    asrText = message;
                }

                // 保险网：最终检查——拿到的文本不能是内部 JSON、不能为空
                String finalText = asrText != null ? asrText.trim() : "";
                // The check uses the trimmed copy, but the untrimmed asrText is what gets posted,
                // so surrounding spaces reach the listener. Returning here ends the callback,
                // which is equivalent to break because nothing follows the switch.
                if (finalText.isEmpty() || (finalText.startsWith("{") && finalText.endsWith("}"))) {
                    Log.w(TAG, "onASRResponse SKIP: no valid ASR text (empty or internal JSON)");
                    return;
                }
                Log.d(TAG, "onASRResponse FINAL: '" + asrText + "'");
                plugin.postEvent("onASRResponse", asrText);
                break;
            }

            // Unlike 3013, there is no key-presence precheck, and onASREnded is posted in every
            // outcome, so the listener always gets an end-of-utterance signal.
            case 3014: {
                Log.d(TAG, "onASREnded RAW: " + message);
                // 解析失败时保留原始内容
                String endedText = message;
                try {
                    JSONObject json = new JSONObject(message);
                    JSONArray results = json.optJSONArray("results");
                    // Same source order as 3013. An empty results[0].text is taken as-is and ends
                    // up as the empty signal.
                    if (results != null && results.length() > 0) {
                        String resultText = results.getJSONObject(0).optString("text", "");
                        Log.d(TAG, "onASREnded extracted from results[0].text: " + resultText);
                        endedText = resultText;
                    } else {
                        JSONObject extra = json.optJSONObject("extra");
                        JSONObject prePara = extra != null ? extra.optJSONObject("soft_finish_paralinguistic") : null;
                        String paraText = prePara != null ? prePara.optString("asr_text", "") : "";
                        if (paraText.length() > 0) {
                            Log.d(TAG, "onASREnded extracted from extra.soft_finish_paralinguistic.asr_text: " + paraText);
                            endedText = paraText;
                        } else {
                            String originText = extra != null ? extra.optString("origin_text", "") : "";
                            if (originText.length() > 0) {
                                Log.d(TAG, "onASREnded extracted from extra.origin_text: " + originText);
                                endedText = originText;
                            } else {
                                String plainText = json.optString("text", "");
                                if (plainText.length() <= 0) {
                                    String joinedKeys = joinKeys(json.keys());
                                    Log.w(TAG, "onASREnded no text found in JSON, keys=" + joinedKeys);
                                    endedText = "";
                                } else {
                                    Log.d(TAG, "onASREnded extracted from text: " + plainText);
                                    endedText = plainText;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // endedText still holds the raw message here, so a non-JSON payload is
                    // forwarded as the ended text.
                    Log.w(TAG, "onASREnded parse failed: " + e.getMessage() + ", returning raw");
                }

                String trimmedEnded = endedText.trim();
                // Empty text and leftover JSON object text both become an empty onASREnded instead
                // of being skipped. This is where 3014 differs from 3013 and 3015.
                if (trimmedEnded.isEmpty() || (trimmedEnded.startsWith("{") && trimmedEnded.endsWith("}"))) {
                    Log.w(TAG, "onASREnded: no valid ASR text, sending empty signal to Flutter");
                    plugin.postEvent("onASREnded", "");
                    break;
                }
                Log.d(TAG, "onASREnded FINAL: '" + endedText + "'");
                plugin.postEvent("onASREnded", endedText);
                break;
            }

            case 3015: {
                // Reply text comes only from the content field. A payload that is not JSON, or
                // that lacks content, leaves it empty and the message is dropped.
                String content = "";
                try {
                    JSONObject json = new JSONObject(message);
                    content = json.optString("content", "");
                } catch (Exception ignored) {}

                // 保险网：不发空字符串或内部JSON给Flutter
                String trimmedContent = content != null ? content.trim() : "";
                if (trimmedContent.isEmpty() || (trimmedContent.startsWith("{") && trimmedContent.endsWith("}"))) {
                    Log.w(TAG, "onChatResponse SKIP: no valid content (empty or internal JSON)");
                    return;
                }

                // content is posted untrimmed, the same as in the ASR branches.
                plugin.postEvent("onChatResponse", content);
                break;
            }

            case 3016: {
                Log.i(TAG, "onChatEnded: " + message);
                // A set closing flag means this turn is the farewell requested by
                // end_conversation. The flag is cleared, the pending 10-second delayedTask is
                // removed so it does not also run, and onExitIntent is posted before onChatEnded.
                if (plugin.closing) {
                    plugin.closing = false;
                    plugin.mainHandler.removeCallbacks(plugin.delayedTask);
                    Log.i(TAG, "FC 告别语轮结束 → 发退出意图");
                    plugin.postEvent("onExitIntent", message);
                }
                // Only reply_id is forwarded. A non-JSON payload or a missing key gives an empty
                // string, and onChatEnded is posted either way.
                String replyId = "";
                try {
                    JSONObject json = new JSONObject(message);
                    replyId = json.optString("reply_id", "");
                } catch (Exception ignored) {}
                plugin.postEvent("onChatEnded", replyId);
                break;
            }

            case 3100:
                // 解码后的音频数据，按原始字节转发
                byte[] pcm = Arrays.copyOfRange(data, 0, len);
                plugin.postEvent("onDecoderAudioData", pcm);
                break;

            case 3017: {
                // 3017 and 3018 both post the value returned by computeAudioLevel for the first len
                // bytes; only 3017 also posts it as onMicAmplitude.
                double amplitude = plugin.computeAudioLevel(data, len);
                plugin.postEvent("onAmplitude", amplitude);
                plugin.postEvent("onMicAmplitude", amplitude);
                break;
            }

            case 3018:
                // This amplitude is declared without braces, so it is scoped to the whole switch.
                // Another unbraced declaration of the same name in a later case would not compile.
                double amplitude = plugin.computeAudioLevel(data, len);
                plugin.postEvent("onAmplitude", amplitude);
                break;

            case 3029: {
                // 下行事件：由 JSON 的 type 字段决定处理逻辑
                try {
                    // Any JSON error in this block, whether from parsing or from put while
                    // building the end_conversation reply, lands in the catch at the end and is
                    // only logged.
                    JSONObject ev = new JSONObject(message);
                    String downEvent = ev.optString("type", "");

                    // 根本没有 type
                    if (downEvent.isEmpty()) {
                        Log.w(TAG, "Downlink event no type: " + message);
                        return;
                    }

                    Log.d(TAG, "Downlink event: " + downEvent + " | " + message);

                    switch (downEvent) {

                        // Barge-in：用户开口
                        case "conversation.item.input_audio_transcription.started":
                            plugin.postEvent("onBargeIn", message);
                            break;

                        // ASR 最终结果：onASRResponse + onASREnded
                        case "conversation.item.input_audio_transcription.completed": {
                            // firstNonEmpty is given text, transcript and delta in that
                            // order; when it returns empty, item.text is used. The same text goes
                            // out as both onASRResponse and onASREnded, mirroring the 3013 and
                            // 3014 pair.
                            String txt = VoiceDialogPlugin.firstNonEmpty(ev, Arrays.asList("text", "transcript", "delta"));
                            JSONObject itm = ev.optJSONObject("item");
                            String itemTxt = itm != null ? itm.optString("text", "") : "";
                            if (txt.isEmpty()) txt = itemTxt;
                            if (!txt.trim().isEmpty()) {
                                plugin.postEvent("onASRResponse", txt);
                                plugin.postEvent("onASREnded", txt);
                            } else {
                                // 没有文字也补发一个空 onASREnded
                                plugin.postEvent("onASREnded", "");
                            }
                            break;
                        }

                        // ASR 中间结果（流式）
                        case "conversation.item.input_audio_transcription.delta": {
                            // Partial transcripts go out as onASRInfo, with the keys tried as
                            // delta, text, transcript. Empty partials post nothing.
                            String partial = VoiceDialogPlugin.firstNonEmpty(ev, Arrays.asList("delta", "text", "transcript"));
                            if (!partial.isEmpty()) {
                                plugin.postEvent("onASRInfo", partial);
                            }
                            break;
                        }

                        case "conversation.item.input_audio_transcription.failed":
                            Log.w(TAG, "Downlink ASR failed: " + message);
                            // The raw event is appended to a fixed prefix, so the listener
                            // receives a combined string rather than bare JSON.
                            plugin.postEvent("onError", "ASR 识别失败: " + message);
                            break;

                        // LLM 文本流（delta）
                        case "response.output_text.delta": {
                            String delta = VoiceDialogPlugin.firstNonEmpty(ev, Arrays.asList("delta", "text", "content"));
                            if (!delta.trim().isEmpty()) {
                                // busy is set on the first non-blank delta. Within this file, only
                                // the response.output_audio.done branch clears it again.
                                plugin.busy = true;
                                plugin.postEvent("onChatResponse", delta);
                            }
                            break;
                        }

                        // TTS 音频数据流：不处理
                        case "response.output_audio.delta":
                            break;

                        // TTS 播放开始
                        case "response.output_audio.started":
                            Log.d(TAG, "Downlink TTS started: tts_type=" + ev.optString("tts_type", ""));
                            break;

                        // TTS 播放完毕：一轮结束；status_code=20000002 表示退出意图
                        case "response.output_audio.done": {
                            // Two independent checks can each post onExitIntent. A message with
                            // that status code arriving while closing is set produces two
                            // onExitIntent events before onChatEnded.
                            plugin.busy = false;
                            String statusCode = ev.optString("status_code", "");
                            if ("20000002".equals(statusCode)) {
                                Log.i(TAG, "Downlink: 退出意图(status_code=" + statusCode + ")");
                                plugin.postEvent("onExitIntent", message);
                            }
                            // 告别语轮结束：取消延迟任务并发退出意图
                            if (plugin.closing) {
                                plugin.closing = false;
                                // Removing delayedTask keeps the 10-second fallback queued in the
                                // end_conversation branch from running after the farewell turn has
                                // ended.
                                plugin.mainHandler.removeCallbacks(plugin.delayedTask);
                                Log.i(TAG, "FC 告别语轮结束(DOWNLINK) → 发退出意图");
                                plugin.postEvent("onExitIntent", message);
                            }
                            // Here onChatEnded carries the whole event JSON, whereas 3016 posts
                            // only the reply_id.
                            plugin.postEvent("onChatEnded", message);
                            break;
                        }

                        // LLM 文本轮结束
                        case "response.output_text.done":
                            // 已收到 delta 时不再发全量；
                            // 只在没收到任何 delta（busy 仍为 false）时兜底补发全文。
                            if (!plugin.busy) {
                                // Keys are tried as text, content, then delta.
                                String txt = VoiceDialogPlugin.firstNonEmpty(ev, Arrays.asList("text", "content", "delta"));
                                if (!txt.trim().isEmpty()) {
                                    Log.d(TAG, "Downlink: output_text.done 无 delta，兜底补发全文");
                                    plugin.postEvent("onChatResponse", txt);
                                }
                            } else {
                                Log.d(TAG, "Downlink: output_text.done (已有 delta，不重发)");
                            }
                            break;

                        // 本轮整体结束
                        case "response.done":
                        case "response.canceled":
                            Log.d(TAG, "Downlink turn end: " + downEvent);
                            // These post onChatEnded just as output_audio.done does, so a turn
                            // that reports both can yield more than one onChatEnded.
                            plugin.postEvent("onChatEnded", message);
                            break;

                        // 单次 input_audio_buffer 提交完成
                        case "input_audio_buffer.committed":
                            Log.d(TAG, "Downlink: input_audio_buffer.committed");
                            break;

                        // 工具调用：end_conversation 本地处理，其余上行 Dart
                        case "response.function_call_arguments.done": {
                            Log.i(TAG, "Downlink FC: " + message);
                            // Non-object entries in items are skipped. A missing items array gives
                            // an empty list, and the inner catch also falls back to an empty list,
                            // in which case no tool is handled.
                            List<JSONObject> items;
                            try {
                                JSONArray itemArr = ev.optJSONArray("items");
                                int length = itemArr != null ? itemArr.length() : 0;
                                items = new ArrayList<>();
                                for (int i = 0; i < length; i++) {
                                    JSONObject item = itemArr != null ? itemArr.optJSONObject(i) : null;
                                    if (item != null) {
                                        items.add(item);
                                    }
                                }
                            } catch (Exception ignored) {
                                items = Collections.emptyList();
                            }

                            for (JSONObject item : items) {
                                // call_id defaults to empty, and that value is echoed back
                                // unchanged in both the tool reply and the upstream map.
                                String name = item.optString("name", "");
                                String callId = item.optString("call_id", "");
                                if ("end_conversation".equals(name)) {
                                    // 回传 tool 结果，并在 10 秒后兜底执行 delayedTask
                                    JSONObject createEvent = new JSONObject();
                                    // The reply is a conversation.item.create event with a fresh
                                    // random event_id and one tool-role item. Its call_id matches
                                    // the request, and its single input_text part holds a JSON
                                    // status string.
                                    createEvent.put("type", "conversation.item.create");
                                    createEvent.put("event_id", "event_" + UUID.randomUUID());
                                    JSONArray toolItems = new JSONArray();
                                    JSONObject toolItem = new JSONObject();
                                    toolItem.put("call_id", callId);
                                    toolItem.put("role", "tool");
                                    JSONArray toolContent = new JSONArray();
                                    JSONObject textPart = new JSONObject();
                                    textPart.put("type", "input_text");
                                    textPart.put("text",
                                            "{\"status\":\"ok\",\"message\":\"客户端即将结束通话，请向用户礼貌告别\"}");
                                    toolContent.put(textPart);
                                    toolItem.put("content", toolContent);
                                    toolItems.put(toolItem);
                                    createEvent.put("items", toolItems);
                                    // The event is handed to mainHandler inside a PluginTask.
                                    // closing is then set and delayedTask is queued for 10000 ms,
                                    // to be cancelled by whichever farewell-end branch (3016 or
                                    // output_audio.done) sees closing first.
                                    plugin.mainHandler.post(new PluginTask(plugin, createEvent, callId, 1));
                                    plugin.closing = true;
                                    plugin.mainHandler.postDelayed(plugin.delayedTask, 10000L);
                                } else if ("recall_memory".equals(name)) {
                                    String arguments = item.optString("arguments", "{}");
                                    // LinkedHashMap keeps the keys in the order name, call_id,
                                    // arguments. arguments defaults to the string {} when absent.
                                    Map<String, String> call = new LinkedHashMap<>();
                                    call.put("name", name);
                                    call.put("call_id", callId);
                                    call.put("arguments", arguments);
                                    plugin.postEvent("onFunctionCall", call);
                                    Log.i(TAG, "FC recall_memory: 已上行 Dart, call_id=" + callId + ", args=" + arguments);
                                } else {
                                    // Unknown tools are forwarded with the same map shape as
                                    // recall_memory, differing only in the warning log.
                                    Log.w(TAG, "Downlink FC: 未知工具 name=" + name + "，上行 Dart 处理");
                                    Map<String, String> call = new LinkedHashMap<>();
                                    call.put("name", name);
                                    call.put("call_id", callId);
                                    call.put("arguments", item.optString("arguments", "{}"));
                                    plugin.postEvent("onFunctionCall", call);
                                }
                            }
                            break;
                        }

                        // 会话事件
                        case "session.created":
                            // 把 session.id 透传给 Dart
                            JSONObject sessObj = ev.optJSONObject("session");
                            // The id is read from session.id, or from a top-level id when there is
                            // no session object. A blank id posts no onSessionCreated, but
                            // onEngineStart still follows through the fall-through.
                            String sid = sessObj != null ? sessObj.optString("id", "") : ev.optString("id", "");
                            if (sid != null && !sid.trim().isEmpty()) {
                                plugin.postEvent("onSessionCreated", sid);
                            }
                            // 不进 break，和 engineStart 同一流程
                        case "session.updated":
                            plugin.postEvent("onEngineStart", message);
                            break;
                        case "session.closed":
                            plugin.postEvent("onEngineStop", message);
                            break;

                        case "error": {
                            // code and msg feed only the log line; the listener receives the full
                            // raw event. status_code takes precedence over code, and msg falls
                            // back to the whole message.
                            String code = ev.optString("status_code", ev.optString("code", ""));
                            String msg = ev.optString("message", message);
                            Log.e(TAG, "Downlink error: " + code + " | " + msg);
                            plugin.postEvent("onError", message);
                            break;
                        }

                        // 其余没识别的事件：只打日志
                        default:
                            Log.d(TAG, "Downlink unhandled type: " + downEvent);
                            break;
                    }
                } catch (Exception e) {
                    // Covers non-JSON 3029 payloads, for which no event is posted.
                    Log.w(TAG, "Downlink parse failed: " + e.getMessage() + ", raw=" + message);
                }
                break;
            }

            default:
                Log.d(TAG, "Unhandled message type: " + messageType);
                break;
        }
    }

    /** 把 JSON 的 key 用 ", " 拼接，供日志使用。 */
    private static String joinKeys(Iterator<String> keys) {
        // Consumes the iterator. An object with keys a and b gives "a, b", and an empty object
        // gives an empty string.
        StringBuilder joined = new StringBuilder();
        boolean first = true;
        while (keys.hasNext()) {
            // The first flag prevents a leading separator before the first key.
            if (!first) {
                joined.append(", ");
            }
            joined.append(keys.next());
            first = false;
        }
        return joined.toString();
    }
}
