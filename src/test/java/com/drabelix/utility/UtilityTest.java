/*
 * These tests check two utilities: reading a scanned network's capability string as an
 * authorization type, and OnlineUdpReciever passing the text of each UDP datagram to its listener
 * until it is stopped. The second test plays a camera from a loopback socket. After the reciever
 * is stopped, the test binds the reciever's port itself, which shows that the port was released
 * and that later datagrams reach only the test.
 */
package com.drabelix.utility;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class UtilityTest {

    @Test
    public void readsTheSecurityOfAScannedNetwork() {
        String[] capabilities = { "[WEP][ESS]", "[WPA-PSK-TKIP][ESS]", "[WPA2-PSK-CCMP][ESS]", "[ESS]", "" };
        // Expected types line up with the strings by index: WEP gives 1, WPA-PSK gives 2, WPA2-PSK
        // gives 3, and both a plain ESS and an empty string give 0.
        int[] types = { 1, 2, 3, 0, 0 };
        for (int i = 0; i < types.length; i++) {
            // The capability string is the assertion message, so a failure names the case that
            // broke.
            assertEquals(capabilities[i], types[i], WiFiCapability.parseWiFiCapabilities(capabilities[i]).getAuthorizationType());
        }
    }

    @Test
    public void onlineUdpRecieverHandsEachDatagramToItsListenerUntilStopped() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The listener queues each text, which lets the test wait on it with a timeout.
        OnlineUdpReciever reciever = new OnlineUdpReciever(received::add);
        reciever.start();
        try (DatagramSocket camera = new DatagramSocket(0, loopback)) {
            // The non-ASCII letter makes the assertion depend on the datagram being decoded as
            // UTF-8.
            byte[] online = "{\"uid\":\"ÄBC\",\"password\":\"pw\"}".getBytes(UTF_8);
            camera.send(new DatagramPacket(online, online.length, loopback, OnlineUdpReciever.PORT));
            assertEquals("{\"uid\":\"ÄBC\",\"password\":\"pw\"}", received.poll(10, SECONDS));
            reciever.stop();
            // The port comes free once the reciever's thread leaves its receive; what is sent then reaches only this socket.
            try (DatagramSocket port = bind(new InetSocketAddress(loopback, OnlineUdpReciever.PORT))) {
                port.setSoTimeout(10000);
                // Only the first 3 bytes are sent, so a length of 3 shows this socket received the
                // late datagram.
                camera.send(new DatagramPacket(online, 3, loopback, OnlineUdpReciever.PORT));
                DatagramPacket late = new DatagramPacket(new byte[16], 16);
                port.receive(late);
                assertEquals(3, late.getLength());
            }
        }
        // Only the first datagram may have reached the listener; the later one must not.
        assertTrue(received.isEmpty());
    }

    private static DatagramSocket bind(InetSocketAddress address) throws Exception {
        // Retries the bind every 20 ms for up to 10 s, because the stopped thread may still hold
        // the port for a moment.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            try {
                return new DatagramSocket(address);
            } catch (BindException e) {
                // This fails only once the deadline has passed; before then the loop sleeps and
                // tries again.
                assertTrue("the port stays taken", System.currentTimeMillis() < end);
            }
        }
    }
}
