/*
 * Stand-in for HiSilicon HiLink's OnlineReciever: listens on TCP 127.0.0.1:13590 (the wizard's
 * ONLINE_PORT_BY_TCP) for the camera's line "online:<UID>" and passes ("online", UID) to the
 * listener. Talks only to 127.0.0.1.
 */
package com.selnelor.hisilink;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class OnlineReciever {
    public static final int ONLINE_PORT = 13590;
    private static final int READ_TIMEOUT_MS = 5000;

    public interface onOnlineRecievedListener {
        void onOnlineReceived(String type, String uid);
    }

    private final onOnlineRecievedListener mListener;
    private volatile ServerSocket mServer = null;

    public OnlineReciever(onOnlineRecievedListener listener) {
        mListener = listener;
    }

    /** Binds at once, so the camera can answer as soon as this returns; accepts on a thread. */
    public void start() {
        final ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), ONLINE_PORT));
        } catch (IOException e) {
            Log.e("OnlineReciever", "listen failed: " + e);
            return;
        }
        mServer = server;
        Thread thread = new Thread("HiLinkOnline") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        socket.setSoTimeout(READ_TIMEOUT_MS);
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
                        int colon = line == null ? -1 : line.indexOf(':');
                        if (colon > 0) {
                            mListener.onOnlineReceived(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                        }
                    } catch (IOException e) {
                        // closed by stop(), or a peer that sent nothing in time
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        ServerSocket server = mServer;
        mServer = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
            }
        }
    }
}
