/*
 * Stand-in for MediaTek's Smart Connection library (JniLoader): instead of encoding the credentials
 * into Wi-Fi frames, it sends them as the UDP datagram "ssid\npassword" (UTF-8) to 127.0.0.1:32109,
 * once per send interval, until StopSmartConnection. Talks only to 127.0.0.1.
 */
package com.mediatek.demo.smartconnection;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class JniLoader {
    public static final int CAMERA_PORT = 32109;
    private static final long DEFAULT_INTERVAL_MS = 100;

    private boolean initialized = false;
    private long intervalMs = DEFAULT_INTERVAL_MS;
    private volatile Thread sender = null;

    /** Nothing native to load in the stand-in. */
    public static boolean LoadLib() {
        return true;
    }

    public int GetProtoVersion() {
        return 1;
    }

    public int GetLibVersion() {
        return 0;
    }

    /** The key and modes are not used: the stand-in sends plain text. */
    public int InitSmartConnection(String key, String target, int mode1, int mode2, int mode3) {
        initialized = true;
        return 0;
    }

    /** Pause between datagrams in ms: the larger of the two, 100 ms when both are 0 or less. */
    public void SetSendInterval(float interval1, float interval2) {
        long ms = (long) Math.max(interval1, interval2);
        intervalMs = ms > 0 ? ms : DEFAULT_INTERVAL_MS;
    }

    /** Returns 0 once sending has started, -1 without Init, -2 when already sending. */
    public synchronized int StartSmartConnection(String ssid, String password, String tag) {
        if (!initialized) {
            return -1;
        }
        if (sender != null) {
            return -2;
        }
        final byte[] data;
        try {
            data = (ssid + "\n" + password).getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return -3;
        }
        final long pause = intervalMs;
        sender = new Thread("SmartConnection") {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    DatagramPacket packet = new DatagramPacket(data, data.length,
                            InetAddress.getByName("127.0.0.1"), CAMERA_PORT);
                    while (sender == this) {
                        socket.send(packet);
                        Thread.sleep(pause);
                    }
                } catch (Exception e) {
                    // stopped (interrupted) or the socket failed
                }
            }
        };
        sender.setDaemon(true);
        sender.start();
        return 0;
    }

    /** Returns 0 when sending was stopped, -1 when nothing was being sent. */
    public synchronized int StopSmartConnection() {
        Thread t = sender;
        if (t == null) {
            return -1;
        }
        sender = null;
        t.interrupt();
        return 0;
    }
}
