/*
 * Stand-in for HiSilicon HiLink's MessageSend: instead of a multicast, sends the bytes of
 * HisiLibApi.getMessageToSend() as a UDP datagram to 127.0.0.1:32110 every 200 ms until
 * stopMultiCast. Talks only to 127.0.0.1.
 */
package com.selnelor.hisilink;

import android.content.Context;
import android.util.Log;

import com.selnelor.hisilinkapi.HisiLibApi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MessageSend {
    public static final int CAMERA_PORT = 32110;
    private static final long INTERVAL_MS = 200;

    private volatile boolean running = false;

    public MessageSend(Context context) {
    }

    public void multiCastThread() {
        HisiLibApi.startMulticast();
        running = true;
        Thread thread = new Thread("HiLinkSend") {
            @Override
            public void run() {
                byte[] data = HisiLibApi.getMessageToSend();
                try (DatagramSocket socket = new DatagramSocket()) {
                    DatagramPacket packet = new DatagramPacket(data, data.length,
                            InetAddress.getByName("127.0.0.1"), CAMERA_PORT);
                    while (running) {
                        socket.send(packet);
                        Thread.sleep(INTERVAL_MS);
                    }
                } catch (Exception e) {
                    Log.e("MessageSend", "send stopped: " + e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public void stopMultiCast() {
        running = false;
        HisiLibApi.stopMulticast();
    }
}
