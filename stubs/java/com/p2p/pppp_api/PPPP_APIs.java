// Stand-in for the P2P SDK's PPPP_APIs: the library version and the session table of the
// stand-in Camera (com.tutk.IOTC), whose camera is in this process, reached as 127.0.0.1.
package com.p2p.pppp_api;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PPPP_APIs {

    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_INVALID_SID = -14;

    private static final Map<Integer, String> sSessions = new ConcurrentHashMap<>();
    private static final AtomicInteger sNextSID = new AtomicInteger();

    /** 1.0.0.0 */
    public static int avGetAVApiVer() {
        return 0x01000000;
    }

    /** Opens a session to the camera with this UID and returns its SID (>= 0). */
    public static int IOTC_Connect_ByUID(String uid) {
        int sid = sNextSID.getAndIncrement();
        sSessions.put(sid, uid);
        return sid;
    }

    public static void IOTC_Session_Close(int sid) {
        sSessions.remove(sid);
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        String uid = sSessions.get(sid);
        if (uid == null) {
            return IOTC_ER_INVALID_SID;
        }
        byte[] b = uid.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, info.UID, 0, Math.min(b.length, info.UID.length - 1));
        b = "127.0.0.1".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, info.RemoteIP, 0, b.length);
        info.Mode = 2;
        return IOTC_ER_NoERROR;
    }
}
