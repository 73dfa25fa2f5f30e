// Stand-in for a routine inside the JPush SDK (the SDK is not served here). The app calls it
// before it creates its call channel; without the SDK there is nothing for it to do.
package cn.jiguang.aw;

public final class y_2 {
    private y_2() {
    }

    public static void l() {
    }
}
