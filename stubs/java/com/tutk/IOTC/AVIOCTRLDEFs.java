// Stand-in for the TUTK IOTC SDK's AVIOCTRLDEFs: builds the IO control request payloads
// (little-endian) that the stand-in camera, CameraDevice, parses.
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class AVIOCTRLDEFs {

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] ints(int... values) {
        ByteBuffer b = le(values.length * 4);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    /** Copies src into dst at off, leaving at least one 0 byte within len. */
    static void putBytes(byte[] dst, int off, int len, byte[] src) {
        System.arraycopy(src, 0, dst, off, Math.min(src.length, len - 1));
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] channelMode(int channel, byte mode) {
        return le(8).putInt(channel).put(mode).array();
    }

    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetSupportStreamReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetAudioOutFormatReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** The phone's offset from GMT in minutes. */
    public static class SMsgAVIoctrlTimeZone {
        public static byte[] parseContent() {
            return ints(java.util.TimeZone.getDefault().getRawOffset() / 60000);
        }
    }

    /** Old password at 0, new at 32, 32 bytes each. */
    public static class SMsgAVIoctrlSetPasswdReq {
        public static byte[] parseContent(String oldPwd, String newPwd) {
            byte[] r = new byte[64];
            putBytes(r, 0, 32, utf8(oldPwd));
            putBytes(r, 32, 32, utf8(newPwd));
            return r;
        }
    }

    public static class SMsgAVIoctrlSetVideoModeReq {
        public static byte[] parseContent(int channel, byte mode) {
            return channelMode(channel, mode);
        }
    }

    public static class SMsgAVIoctrlGetVideoModeReq {
        public static byte[] parseContent(int channel) {
            return le(8).putInt(channel).array();
        }
    }

    public static class SMsgAVIoctrlSetNightVisionReq {
        public static byte[] parseContent(int channel, byte mode) {
            return channelMode(channel, mode);
        }
    }

    public static class SMsgAVIoctrlGetNightVisionReq {
        public static byte[] parseContent(int channel) {
            return le(8).putInt(channel).array();
        }
    }

    public static class SMsgAVIoctrlFormatSDReq {
        public static byte[] parseContent(int storage) {
            return ints(storage);
        }
    }

    public static class SMsgAVIoctrlSetRecordModeReq {
        public static byte[] parseContent(int channel, int quality, int mode, int motionTime, int generalTime) {
            return ints(channel, quality, mode, motionTime, generalTime);
        }
    }

    public static class SMsgAVIoctrlGetRecModeReq {
        public static byte[] parseContent(int channel) {
            return ints(channel);
        }
    }

    public static class SMsgAVIoctrlSetSdOverwriteReq {
        public static byte[] parseContent(int overwrite) {
            return ints(overwrite);
        }
    }

    public static class SMsgAVIoctrlSetAlertReq {
        public static byte[] parseContent(int channel, int motion, int duration, int sensitivity,
                int lowBattery, int percent, int sdFull) {
            return ints(channel, motion, duration, sensitivity, lowBattery, percent, sdFull);
        }
    }

    public static class SMsgAVIoctrlGetAlertReq {
        public static byte[] parseContent(int channel) {
            return ints(channel);
        }
    }

    public static class SMsgAVIoctrlSetFeedAmountReq {
        public static byte[] parseContent(int amount) {
            return ints(amount);
        }
    }

    public static class SMsgAVIoctrlGetFeedAmountReq {
        public static byte[] parseContent(int reserved) {
            return ints(reserved);
        }
    }

    /** Byte 0 status, int 4 count, then getTotalSize()-byte entries from 8. */
    public static class SMsgAVIoctrlSetPetScheduleReq {
        public static byte[] parseContent(List<FeedSchedule> list) {
            ByteBuffer b = le(8 + FeedSchedule.getTotalSize() * list.size());
            b.putInt(4, list.size()).position(8);
            for (FeedSchedule s : list) {
                b.put(s.sn).put(s.enable).put(s.hour).put(s.min).put(s.weight).put(new byte[3]).putInt(s.method);
            }
            return b.array();
        }
    }

    public static class SMsgAVIoctrlGetScheduleReq {
        public static byte[] parseContent(int reserved) {
            return ints(reserved);
        }
    }

    /** Name 0-63, breed 64-127, int 128 weight, int 132 birthday, byte 136 sex. */
    public static class SMsgAVIoctrlSetPetProfileReq {
        public static byte[] parseContent(byte[] name, byte[] breed, int weight, int birthday, byte sex) {
            byte[] r = new byte[140];
            putBytes(r, 0, 64, name);
            putBytes(r, 64, 64, breed);
            ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN).putInt(128, weight).putInt(132, birthday).put(136, sex);
            return r;
        }
    }

    public static class SMsgAVIoctrlGetProfileReq {
        public static byte[] parseContent(int reserved) {
            return ints(reserved);
        }
    }

    public static class SMsgAVIoctrlSetManualFeedAmountReq {
        public static byte[] parseContent(int amount) {
            return ints(amount);
        }
    }

    public static class SMsgAVIoctrlGetManualFeedAmountReq {
        public static byte[] parseContent(int reserved) {
            return ints(reserved);
        }
    }

    public static class SMsgAVIoctrlGetHistoryReq {
        public static byte[] parseContent(int reserved) {
            return ints(reserved);
        }
    }

    public static class SMsgAVIoctrlGetTodayFeedReq {
        public static byte[] parseContent(int reserved) {
            return ints(reserved);
        }
    }

    /** Host 0-63, int 64 port, URL 68-195. */
    public static class SMsgAVIoctrlSetOtaReq {
        public static byte[] parseContent(String host, int port, String url) {
            byte[] r = new byte[196];
            putBytes(r, 0, 64, utf8(host));
            putBytes(r, 68, 128, utf8(url));
            ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN).putInt(64, port);
            return r;
        }
    }

    /** SSID 0-31, password 32-63, byte 64 mode, byte 65 encryption type. */
    public static class SMsgAVIoctrlSetWifiReq {
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte encType) {
            byte[] r = new byte[68];
            putBytes(r, 0, 32, ssid);
            putBytes(r, 32, 32, password);
            r[64] = mode;
            r[65] = encType;
            return r;
        }
    }

    /** One feeding record: int time (s), int amount (5 g units). */
    public static class FeedHis {
        public int time;
        public int amount;
        public byte extra1;
        public byte extra2;

        public FeedHis(int time, int amount, byte extra1, byte extra2) {
            this.time = time;
            this.amount = amount;
            this.extra1 = extra1;
            this.extra2 = extra2;
        }

        public static int getTotalSize() {
            return 8;
        }
    }

    /** One schedule slot: sn, enable, hour, min, weight (5 g units) at +0..+4, int method at +8. */
    public static class FeedSchedule {
        public byte sn;
        public byte enable;
        public byte hour;
        public byte min;
        public byte weight;
        public int method;

        public FeedSchedule(byte sn, byte enable, byte hour, byte min, byte weight, int method) {
            this.sn = sn;
            this.enable = enable;
            this.hour = hour;
            this.min = min;
            this.weight = weight;
            this.method = method;
        }

        public static int getTotalSize() {
            return 12;
        }
    }
}
