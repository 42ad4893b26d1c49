// Stand-in for the ESPTouch library: the SSID and BSSID of the Wi-Fi the phone is on.
package com.espressif.iot.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class EspWifiAdminSimple {
    private final WifiInfo info;

    public EspWifiAdminSimple(Context context) {
        info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }

    public String getWifiConnectedSsid() {
        String ssid = info == null ? null : info.getSSID();
        return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    public String getWifiConnectedBssid() {
        return info == null ? null : info.getBSSID();
    }
}
