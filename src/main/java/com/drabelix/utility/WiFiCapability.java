/*
 * Maps a capabilities string to one of four authorization types using case-insensitive substring
 * tests.
 */
package com.drabelix.utility;

/**
 * The security of a scanned network, read from ScanResult.capabilities such as
 * "[WPA2-PSK-CCMP][ESS]".
 */
public class WiFiCapability {

    private static final int AUTH_OPEN = 0;
    private static final int AUTH_WEP = 1;
    private static final int AUTH_WPA_PSK = 2;
    private static final int AUTH_WPA2_PSK = 3;

    private final int authorizationType;

    private WiFiCapability(int authorizationType) {
        this.authorizationType = authorizationType;
    }

    public static WiFiCapability parseWiFiCapabilities(String capabilities) {
        // A null string contains none of the markers, so it ends as open.
        String caps = capabilities == null ? "" : capabilities.toUpperCase();
        // Tests run from strongest to weakest: "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives WPA2-PSK, and
        // RSN-PSK also counts as WPA2-PSK.
        if (caps.contains("WPA2-PSK") || caps.contains("RSN-PSK")) {
            return new WiFiCapability(AUTH_WPA2_PSK);
        }
        if (caps.contains("WPA-PSK")) {
            return new WiFiCapability(AUTH_WPA_PSK);
        }
        // WEP is reached only after both PSK tests fail, and it matches anywhere in the string.
        if (caps.contains("WEP")) {
            return new WiFiCapability(AUTH_WEP);
        }
        return new WiFiCapability(AUTH_OPEN);
    }

    /** 0 open, 1 WEP, 2 WPA-PSK, 3 WPA2-PSK */
    public int getAuthorizationType() {
        return authorizationType;
    }
}
