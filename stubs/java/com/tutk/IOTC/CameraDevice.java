// Stand-in for the camera at the far end of an IOTC session (no real camera exists here): keeps
// each camera's settings by UID, in this process, and answers the IO controls Camera passes it,
// computed from what was sent and what is stored.
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static com.tutk.IOTC.AVIOCTRLDEFs.ints;
import static com.tutk.IOTC.AVIOCTRLDEFs.le;
import static com.tutk.IOTC.AVIOCTRLDEFs.putBytes;
import static com.tutk.IOTC.AVIOCTRLDEFs.utf8;
import static com.tutk.IOTC.Packet.byteArrayToInt_Little;

final class CameraDevice {

    private static final Map<String, CameraDevice> sDevices = new HashMap<>();

    static final String MODEL = "IPCAM-PF";
    static final String VENDOR = "StandIn";
    static final String FIRMWARE_VERSION = "2.1.0";
    static final int MCU_VERSION = 0x01000203;    // 1.0.2.3
    static final int PET_VERSION = 105;           // non-zero: has a feeder
    static final int SLOTS = 6;

    private String mPassword;                     // null until the first start
    private int mVideoMode;
    private int mNightVision;
    private final int[] mRecord = {0, 1, 30, 1};         // quality, mode, motion time, general time
    private final int[] mAlert = {1, 10, 50, 1, 20, 1};  // motion, duration, sensitivity, low battery, percent, SD full
    private int mOverwrite = 1;
    private int mTotal = 30436;                   // SD card, MB
    private int mFree = 25316;
    private int mFeedAmount = 20;                 // 5 g units
    private int mManualAmount = 6;                // 5 g units
    private final byte[] mSchedule = new byte[SLOTS * 12];
    private final byte[] mProfile = new byte[140];
    private final List<int[]> mHistory = new ArrayList<>();  // {time (s), amount}
    private int mTimeZone;
    private String mOtaHost = "";
    private int mOtaPort;
    private String mOtaUrl = "";

    static synchronized CameraDevice get(String uid) {
        return sDevices.computeIfAbsent(uid, k -> new CameraDevice());
    }

    private CameraDevice() {
        for (int i = 0; i < SLOTS; i++) {
            mSchedule[i * 12] = (byte) i;
        }
    }

    /** The first login of a new camera sets its password. */
    synchronized boolean login(String password) {
        if (mPassword == null) {
            mPassword = password;
        }
        return Objects.equals(mPassword, password);
    }

    private static String str(byte[] data, int off, int len) {
        return Packet.getString(Arrays.copyOfRange(data, off, off + len));
    }

    /** The reply payload to request type, or null for a type this camera does not answer. */
    synchronized byte[] ioCtrl(int type, byte[] data) {
        int now = (int) (System.currentTimeMillis() / 1000);
        switch (type) {
            case 816: {
                byte[] r = new byte[84];
                putBytes(r, 0, 16, utf8(MODEL));
                putBytes(r, 16, 16, utf8(VENDOR));
                putBytes(r, 48, 16, utf8(FIRMWARE_VERSION));
                ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(40, mTotal).putInt(44, mFree).putInt(76, MCU_VERSION).putInt(80, PET_VERSION);
                return r;
            }
            case 818: {
                boolean ok = str(data, 0, 32).equals(mPassword);
                if (ok) {
                    mPassword = str(data, 32, 32);
                }
                return ints(ok ? 0 : -1);
            }
            case 808:
                return ints(1, 0);                // one stream, on channel 0
            case 810:
                return ints(0, 0x8A);             // channel 0, G.711 A-law
            case 928:
                mTimeZone = byteArrayToInt_Little(data, 0);
                return ints(mTimeZone);
            case 880:
                mVideoMode = data[4];
                // fall through
            case 882:
                return le(8).putInt(byteArrayToInt_Little(data, 0)).put((byte) mVideoMode).array();
            case 884:
                mNightVision = data[4];
                // fall through
            case 886:
                return le(8).putInt(byteArrayToInt_Little(data, 0)).put((byte) mNightVision).array();
            case 896:
                mFree = mTotal;
                return ints(0);
            case 898:
                for (int i = 0; i < 4; i++) {
                    mRecord[i] = byteArrayToInt_Little(data, 4 + 4 * i);
                }
                // fall through
            case 900:
                return ints(byteArrayToInt_Little(data, 0), mRecord[0], mRecord[1], mRecord[2], mRecord[3]);
            case 904:
                mOverwrite = byteArrayToInt_Little(data, 0);
                // fall through
            case 902:
                return ints(mOverwrite, mTotal, mFree);
            case 910:
                for (int i = 0; i < 6; i++) {
                    mAlert[i] = byteArrayToInt_Little(data, 4 + 4 * i);
                }
                // fall through
            case 908:
                return ints(byteArrayToInt_Little(data, 0), mAlert[0], mAlert[1], mAlert[2], mAlert[3], mAlert[4], mAlert[5]);
            case 1556:
                mFeedAmount = byteArrayToInt_Little(data, 0);
                // fall through
            case 1538:
                return ints(mFeedAmount);
            case 1568:
                for (int i = 0, n = byteArrayToInt_Little(data, 4); i < n; i++) {
                    int sn = data[8 + 12 * i];
                    if (sn >= 0 && sn < SLOTS) {
                        System.arraycopy(data, 8 + 12 * i, mSchedule, 12 * sn, 12);
                    }
                }
                // fall through
            case 1548: {
                ByteBuffer b = le(8 + mSchedule.length);
                b.putInt(4, SLOTS).position(8);
                return b.put(mSchedule).array();
            }
            case 1566:
                System.arraycopy(data, 0, mProfile, 0, 137);
                // fall through
            case 1546:
                return mProfile.clone();
            case 1582:
                mManualAmount = byteArrayToInt_Little(data, 0);
                mHistory.add(new int[] {now, mManualAmount});
                // fall through
            case 1580:
                return ints(mManualAmount);
            case 1540: {
                ByteBuffer b = le(16 + 8 * mHistory.size());
                b.putInt(4, now).putInt(8, mHistory.size()).position(16);
                for (int[] h : mHistory) {
                    b.putInt(h[0]).putInt(h[1]);
                }
                return b.array();
            }
            case 1578: {
                int today = 0;
                for (int[] h : mHistory) {
                    if (h[0] >= now - now % 86400) {   // since 00:00 GMT
                        today += h[1];
                    }
                }
                return ints(today);
            }
            case 1562:
                mOtaHost = str(data, 0, 64);
                mOtaPort = byteArrayToInt_Little(data, 64);
                mOtaUrl = str(data, 68, 128);
                return ints(0);
            default:
                return null;
        }
    }
}
