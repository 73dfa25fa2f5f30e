// Stand-in for the JPush Android client's JPushCollectControl (the client is not served here):
// the privacy switches that say what the SDK may collect.
package cn.jpush.android.data;

public class JPushCollectControl {
    public final boolean imei;
    public final boolean imsi;
    public final boolean mac;
    public final boolean wifi;
    public final boolean bssid;
    public final boolean ssid;
    public final boolean cell;
    public final boolean gps;

    JPushCollectControl(Builder b) {
        imei = b.imei;
        imsi = b.imsi;
        mac = b.mac;
        wifi = b.wifi;
        bssid = b.bssid;
        ssid = b.ssid;
        cell = b.cell;
        gps = b.gps;
    }

    public static class Builder {
        boolean imei = true;
        boolean imsi = true;
        boolean mac = true;
        boolean wifi = true;
        boolean bssid = true;
        boolean ssid = true;
        boolean cell = true;
        boolean gps = true;

        public Builder() {
        }

        public Builder imei(boolean enable) { imei = enable; return this; }

        public Builder imsi(boolean enable) { imsi = enable; return this; }

        public Builder mac(boolean enable) { mac = enable; return this; }

        public Builder wifi(boolean enable) { wifi = enable; return this; }

        public Builder bssid(boolean enable) { bssid = enable; return this; }

        public Builder ssid(boolean enable) { ssid = enable; return this; }

        public Builder cell(boolean enable) { cell = enable; return this; }

        public Builder gps(boolean enable) { gps = enable; return this; }

        public JPushCollectControl build() {
            return new JPushCollectControl(this);
        }
    }
}
