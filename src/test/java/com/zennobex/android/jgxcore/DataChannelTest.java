/*
 * Exercises JNIDataChannel against a local ServerSocket. A channel created on the GL thread with
 * an id queues sends, connects to "host:port", and reports to the engine through logged
 * nativeOnStateChange and nativeOnRecvData calls carrying that id. The first test checks the order
 * of data queued before connecting, a later send, a receive and a local close. The second checks
 * that a refused port, a non-numeric port and a peer that closes at once are each reported with
 * state -1.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telnolor.android.m5jp.GameHost;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data channel the engine opens over TCP. */
@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {
    @Test
    public void channelConnectsSendsReceivesAndCloses() throws Exception {
        GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        // The sizes and fill bytes differ so that the split at 40000 of the 110000 bytes read
        // shows both order and completeness.
        byte[] big = new byte[40000];
        byte[] more = new byte[70000];
        Arrays.fill(big, (byte) 1);
        Arrays.fill(more, (byte) 2);
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            long mark = GameHost.logMark();
            JNIDataChannel[] channel = new JNIDataChannel[1];
            // The sends are made before connect in the same GL task, so they are queued.
            GameHost.onGL(app, () -> {
                channel[0] = (JNIDataChannel) app.createDataChannel(7);
                // Queued before the connection: sent in order, in two writes, one past 64 KB.
                channel[0].send(big);
                channel[0].send(more);
                channel[0].connect("127.0.0.1:" + server.getLocalPort());
            });
            // accept blocks the test thread until the channel connects; the 20 s read timeout
            // turns a stall into a failure rather than a hang.
            Socket peer = server.accept();
            peer.setSoTimeout(20000);
            // State 1 is reported once the connection is made.
            GameHost.awaitCall(mark, "JNIDataChannel.nativeOnStateChange(7, 1, null)");
            DataInputStream in = new DataInputStream(peer.getInputStream());
            byte[] got = new byte[110000];
            // readFully collects all 110000 bytes however TCP splits them.
            in.readFully(got);
            assertArrayEquals(big, Arrays.copyOf(got, 40000));
            assertArrayEquals(more, Arrays.copyOfRange(got, 40000, 110000));

            GameHost.onGL(app, () -> channel[0].send("ping".getBytes()));
            byte[] ping = new byte[4];
            in.readFully(ping);
            assertEquals("ping", new String(ping));
            peer.getOutputStream().write("pong!".getBytes());
            // The logged receive shows a 65536-byte buffer and a length of 5, the bytes of
            // "pong!".
            GameHost.awaitCall(mark, "JNIDataChannel.nativeOnRecvData(7, byte[65536], 5)");

            GameHost.onGL(app, () -> channel[0].close());
            // After the local close the peer reads end of stream.
            assertEquals(-1, in.read());
            peer.close();
            // Gives a late callback time to be logged; a local close must not report state -1.
            Thread.sleep(100);
            assertFalse(GameHost.engineCalls(mark).contains("JNIDataChannel.nativeOnStateChange(7, -1, null)"));
        }
    }

    @Test
    public void refusedBadOrEndedConnectionIsReported() throws Exception {
        GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        int port;
        // Takes a free port and closes it, so a connect there is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        long mark = GameHost.logMark();
        GameHost.onGL(app, () -> ((JNIDataChannel) app.createDataChannel(8)).connect("127.0.0.1:" + port));
        GameHost.awaitCall(mark, "JNIDataChannel.nativeOnStateChange(8, -1, null)");
        // "http" is not a numeric port, and the channel reports that as state -1.
        GameHost.onGL(app, () -> ((JNIDataChannel) app.createDataChannel(9)).connect("127.0.0.1:http"));
        GameHost.awaitCall(mark, "JNIDataChannel.nativeOnStateChange(9, -1, null)");
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            JNIDataChannel ended = (JNIDataChannel) app.createDataChannel(10);
            GameHost.onGL(app, () -> ended.connect("127.0.0.1:" + server.getLocalPort()));
            // The peer closes right after accepting, which must also be reported as state -1.
            server.accept().close();
            GameHost.awaitCall(mark, "JNIDataChannel.nativeOnStateChange(10, -1, null)");
            ended.close();
        }
    }
}
