/*
 * Listens for UDP text on the loopback address at PORT, using one background thread per successful
 * start. start binds the socket and launches the thread. stop closes the socket, which makes the
 * blocked receive throw and ends that thread. Both methods are synchronized on the instance, and
 * start does nothing while a socket is already open.
 */
package com.drabelix.utility;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Waits for the camera's online message: UDP datagrams to 127.0.0.1:PORT. Each datagram's text
 * (UTF-8) is handed to the listener on the receiving thread until stop() is called.
 */
public class OnlineUdpReciever {

    private static final String TAG = "OnlineUdpReciever";
    public static final int PORT = 8878;

    public interface onOnlineUdpRecievedListener {
        void onOnlineUdpReceived(String message);
    }

    private final onOnlineUdpRecievedListener listener;
    private DatagramSocket socket;

    public OnlineUdpReciever(onOnlineUdpRecievedListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (socket != null) {
            return;
        }
        final DatagramSocket s;
        try {
            // The socket is created unbound so that reuse-address can be set before bind.
            s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        } catch (IOException e) {
            Log.e(TAG, "cannot listen on port " + PORT, e);
            // After a bind failure socket stays null, so a later start can try again.
            return;
        }
        socket = s;
        new Thread(TAG) {
            @Override
            public void run() {
                // One buffer serves every datagram, and anything longer than 2048 bytes is
                // truncated.
                byte[] buf = new byte[2048];
                while (!s.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        s.receive(packet);
                    } catch (IOException e) {
                        break;
                    }
                    // Only packet.getLength() bytes are decoded, so leftover bytes from a longer
                    // earlier datagram in the shared buffer are not included.
                    listener.onOnlineUdpReceived(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                }
            }
        }.start();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
