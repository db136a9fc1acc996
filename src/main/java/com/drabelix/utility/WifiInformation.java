/*
 * Compares the SSID that the Wi-Fi service reports for the current connection with a given name.
 */
package com.drabelix.utility;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiInformation {

    /** True when the phone's current Wi-Fi network (quotes removed) is exactly ssid. */
    public static boolean isConnectedToSpecificSsid(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null || ssid == null) {
            return false;
        }
        // The reported SSID may be wrapped in double quotes, which are removed first. The
        // comparison is case-sensitive, so "Home" does not match "home".
        return info.getSSID().replace("\"", "").equals(ssid);
    }
}
