// Stand-in for the JPush Android client's JPushInterface (the client is not served here): it keeps
// the collect control it was given.
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.data.JPushCollectControl;

public final class JPushInterface {
    private static JPushCollectControl collectControl;

    private JPushInterface() {
    }

    public static void setCollectControl(Context context, JPushCollectControl control) {
        collectControl = control;
    }

    public static JPushCollectControl getCollectControl() {
        return collectControl;
    }
}
