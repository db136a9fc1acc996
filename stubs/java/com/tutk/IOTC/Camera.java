// Stand-in for the TUTK IOTC SDK's Camera: a session (PPPP_APIs) to the stand-in camera
// CameraDevice, IO controls answered by it, states and replies reported to the listeners on the
// camera's own thread. SearchLAN talks only to 127.0.0.1.
package com.tutk.IOTC;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_LanSearchInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class Camera {

    public static final int DEFAULT_AV_CHANNEL = 0;

    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_DISCONNECTED = 3;
    public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

    static final int LAN_SEARCH_PORT = 32108;

    private static final ExecutorService sCallbackThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IOTCamera");
        t.setDaemon(true);
        return t;
    });

    private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<>();
    private final Set<Integer> mStartedChannels = ConcurrentHashMap.newKeySet();
    private volatile int mSID = -1;
    private volatile String mUID;
    private volatile CameraDevice mDevice;

    public Camera() {
    }

    private void report(Consumer<IRegisterIOTCListener> call) {
        sCallbackThread.execute(() -> mListeners.forEach(call));
    }

    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        return !mListeners.contains(listener) && mListeners.add(listener);
    }

    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        return mListeners.remove(listener);
    }

    public void connect(String uid) {
        if (mSID < 0) {
            mUID = uid;
            mDevice = CameraDevice.get(uid);
            mSID = PPPP_APIs.IOTC_Connect_ByUID(uid);
        }
        report(l -> l.receiveSessionInfo(this, CONNECTION_STATE_CONNECTED));
    }

    public void start(int avChannel, String viewAccount, String viewPasswd) {
        int state;
        if (mSID < 0) {
            state = CONNECTION_STATE_CONNECT_FAILED;
        } else if (mDevice.login(viewPasswd)) {
            mStartedChannels.add(avChannel);
            state = CONNECTION_STATE_CONNECTED;
        } else {
            mStartedChannels.remove(avChannel);
            state = CONNECTION_STATE_WRONG_PASSWORD;
        }
        report(l -> l.receiveChannelInfo(this, avChannel, state));
    }

    public void stop(int avChannel) {
        mStartedChannels.remove(avChannel);
        report(l -> l.receiveChannelInfo(this, avChannel, CONNECTION_STATE_DISCONNECTED));
    }

    public void disconnect() {
        mStartedChannels.clear();
        PPPP_APIs.IOTC_Session_Close(mSID);
        mSID = -1;
        report(l -> l.receiveSessionInfo(this, CONNECTION_STATE_DISCONNECTED));
    }

    /** Replies (type + 1) come only on a started channel of an open session. */
    public void sendIOCtrl(int avChannel, int type, byte[] data) {
        if (mSID < 0 || !mStartedChannels.contains(avChannel)) {
            return;
        }
        byte[] reply = mDevice.ioCtrl(type, data);
        if (reply != null) {
            report(l -> l.receiveIOCtrlData(this, avChannel, type + 1, reply));
        }
    }

    public String getUID() {
        return mUID;
    }

    public int getMSID() {
        return mSID;
    }

    /**
     * Sends "LAN_SEARCH" to 127.0.0.1:32108 and takes each answer received within 1 s as a camera
     * UID; null when none answered.
     */
    public static st_LanSearchInfo[] SearchLAN() {
        List<st_LanSearchInfo> found = new ArrayList<>();
        try {
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            try (DatagramSocket socket = new DatagramSocket(0, loopback)) {
                byte[] request = "LAN_SEARCH".getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(request, request.length, loopback, LAN_SEARCH_PORT));
                long end = System.currentTimeMillis() + 1000;
                byte[] buf = new byte[256];
                for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                    socket.setSoTimeout((int) left);
                    DatagramPacket answer = new DatagramPacket(buf, buf.length);
                    socket.receive(answer);
                    st_LanSearchInfo info = new st_LanSearchInfo();
                    byte[] uid = new String(buf, 0, answer.getLength(), StandardCharsets.US_ASCII).trim()
                            .getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(uid, 0, info.UID, 0, Math.min(uid.length, info.UID.length));
                    byte[] ip = loopback.getHostAddress().getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(ip, 0, info.IP, 0, ip.length);
                    info.port = answer.getPort();
                    found.add(info);
                }
            }
        } catch (SocketTimeoutException e) {
            // the second is over
        } catch (IOException e) {
            e.printStackTrace();
        }
        return found.isEmpty() ? null : found.toArray(new st_LanSearchInfo[0]);
    }
}
