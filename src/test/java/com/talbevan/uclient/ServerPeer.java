package com.talbevan.uclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * The server's side for the app tests: listens where the app connects (server.example, which
 * stubs/hosts points at 127.0.0.1, port 4404), takes the handshake, then lets a test write commands
 * to `out` and read the client's records from `in`.
 */
public class ServerPeer implements Closeable {
    private final ServerSocket server;
    private volatile Socket socket;
    public DataInputStream in;
    public DataOutputStream out;

    public ServerPeer() throws IOException {
        this(4404);
    }

    /** Listens on another port of 127.0.0.1 (0: a free one), as a server the app is sent to. */
    public ServerPeer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1);
        server.setSoTimeout(10000);
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Waits for the app's connection while running the main looper (the app connects from there),
     * then reads its handshake: 'u' and the key bytes, 'm' and four sizes.
     */
    public void accept() throws IOException {
        Thread acceptor = new Thread(() -> {
            try {
                socket = server.accept();
            } catch (IOException e) {
                // the wait below times out
            }
        });
        acceptor.start();
        idleUntil(() -> socket != null);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        assertEquals('u', in.readByte());
        byte[] key = new byte[4];
        in.readFully(key);
        assertEquals(23, key[2]);
        assertEquals('m', in.readByte());
        for (int i = 0; i < 4; i++) {
            assertTrue(in.readShort() > 0);
        }
    }

    /** Reads records until one with this marker, and returns the stream positioned after the marker. */
    public DataInputStream expect(char marker) throws IOException {
        int b;
        while ((b = in.read()) != marker) {
            assertTrue("stream ended before '" + marker + "'", b != -1);
        }
        return in;
    }

    /**
     * Ends the stream, then reads what the client still sends until it closes its end: a close with
     * unread data would reach the client as a reset, an error it reports, instead of the end.
     */
    @Override
    public void close() throws IOException {
        if (socket != null && !socket.isClosed()) {
            socket.shutdownOutput();
            try {
                while (in.read() != -1) {
                    // drained
                }
            } catch (IOException e) {
                // closed below all the same
            }
            socket.close();
        }
        server.close();
    }

    /** Runs the main looper, where the client's messages arrive, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting on the main looper");
    }
}
