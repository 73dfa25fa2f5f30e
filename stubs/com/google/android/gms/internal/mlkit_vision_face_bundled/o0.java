// Stand-in for a helper inside a Google Play services library (not served here): a(value, max)
// gives the smaller of the two.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

public final class o0 {
    private o0() {
    }

    public static int a(int value, int max) {
        return Math.min(value, max);
    }
}
