// Stand-in for the speech SDK's SpeechEngine (the SDK is not served here and its dialog server
// can't be had). It keeps its options and listener and records directives; a run hands engine
// messages to the stored listener itself.
package com.bytedance.speech.speechengine;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechEngine {
    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);

        void onSpeechLogid(String logid);
    }

    /** One directive the engine was given. */
    public static final class Directive {
        public final int code;
        public final String data;

        Directive(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    public final Map<String, Object> options = new HashMap<>();
    public final List<Directive> directives = new ArrayList<>();
    private SpeechListener listener;
    private Context context;
    private boolean created;

    public void createEngine() {
        created = true;
    }

    public void setOptionString(String key, String value) {
        options.put(key, value);
    }

    public void setOptionInt(String key, int value) {
        options.put(key, value);
    }

    public void setOptionBoolean(String key, boolean value) {
        options.put(key, value);
    }

    /** 0 once created, a negative code otherwise. */
    public int initEngine() {
        return created ? 0 : -1;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public SpeechListener getListener() {
        return listener;
    }

    /** Records the directive; a negative code when the engine is not created or is destroyed. */
    public int sendDirective(int code, String data) {
        if (!created) {
            return -1;
        }
        directives.add(new Directive(code, data));
        return 0;
    }

    public void destroyEngine() {
        created = false;
        listener = null;
        context = null;
    }
}
