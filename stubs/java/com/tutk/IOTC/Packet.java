// Stand-in for the TUTK IOTC SDK's Packet: byte helpers for IO control payloads.
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;

public class Packet {

    /** The text up to the first 0 byte. */
    public static String getString(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        return new String(data, 0, len, StandardCharsets.UTF_8);
    }

    public static int byteArrayToInt_Little(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }
}
