/*
 * Stand-in for HiSilicon HiLink's WiFiAdmin: reads the phone's current Wi-Fi connection from
 * WifiManager (security from the scan result of the connected SSID, and the IP address).
 */
package com.selnelor.hisilink;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WiFiAdmin {
    public static final int SECURITY_OPEN = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    private WifiManager mWifiManager;

    public WiFiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Security of the connected network from its scan result: 0 open, 1 WEP, 2 PSK, 3 EAP. */
    public int getSecurity() {
        String ssid = mWifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (ssid.equals(result.SSID)) {
                    String cap = result.capabilities == null ? "" : result.capabilities;
                    if (cap.contains("WEP")) {
                        return SECURITY_WEP;
                    } else if (cap.contains("PSK")) {
                        return SECURITY_PSK;
                    } else if (cap.contains("EAP")) {
                        return SECURITY_EAP;
                    }
                    return SECURITY_OPEN;
                }
            }
        }
        return SECURITY_OPEN;
    }

    /** The IPv4 address as WifiInfo gives it (first byte in the low bits). */
    public int getWifiIPAdress() {
        return mWifiManager.getConnectionInfo().getIpAddress();
    }

    public String getWifiIPAdressString() {
        int ip = getWifiIPAdress();
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }
}
