package com.talbevan.uclient.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.talbevan.uclient.AsyncClientBridge;

/**
 * ClientImpl against a loopback server socket that plays the server's side. The sink records each
 * call as "name[args]".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClientImplTest {
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
    private final MessageSink sink = (MessageSink) Proxy.newProxyInstance(MessageSink.class.getClassLoader(),
            new Class<?>[] {MessageSink.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getKeyBytes": return new byte[] {2, 0, 23, 3};
                    case "getDisplaySize": return new int[] {480, 800, 480, 760};
                    case "openStream": return null;
                    default:
                        calls.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
                        return null;
                }
            });
    private final ClientImpl client = new ClientImpl();
    private final AsyncClientBridge bridge = new AsyncClientBridge(client);
    private ServerSocket server;
    private Socket peer;
    private DataInputStream in;
    private DataOutputStream out;

    private String next() throws InterruptedException {
        String call = calls.poll(5, TimeUnit.SECONDS);
        assertNotNull("no sink call", call);
        return call;
    }

    /** Starts the client against a fresh server socket and returns the handshake bytes it sent. */
    private byte[] connect() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        bridge.start(sink, "server.example", server.getLocalPort());
        bridge.flush(); // a transmit right after start meets the worker's handler
        peer = server.accept();
        peer.setSoTimeout(5000);
        in = new DataInputStream(peer.getInputStream());
        out = new DataOutputStream(peer.getOutputStream());
        byte[] hello = new byte[14];
        in.readFully(hello);
        assertEquals("onConnected[]", next());
        return hello;
    }

    @After
    public void close() throws IOException {
        if (peer != null) peer.close();
        if (server != null) server.close();
    }

    @Test
    public void handshakeCommandAndAction() throws Exception {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(expected);
        e.write(new byte[] {'u', 2, 0, 23, 3, 'm'});
        for (int v : new int[] {480, 800, 480, 760}) e.writeShort(v);
        assertArrayEquals(expected.toByteArray(), connect());

        // command 23: short, short, UTF
        out.writeByte(23);
        out.writeShort(5);
        out.writeShort(6);
        out.writeUTF("hi");
        out.flush();
        assertEquals("writeCodeText[5, 6, hi]", next());

        bridge.transmitActionLink(9, "go");
        assertEquals('e', in.readByte());
        assertEquals(9, in.readShort());
        assertEquals("go", in.readUTF());
    }

    @Test
    public void escapedCommandDecoded() throws Exception {
        connect();
        // 39 turns escaping on: command 12 with short 0x7D00 and the UTF "}~" (0x7D 0x7E). 38 turns it
        // off, so the same marker byte then reads as itself.
        out.write(new byte[] {39, 12, 0x7D, 0x5D, 0, 0, 2, 0x7D, 0x5D, 0x7D, 0x5E,
                38, 12, 0x7D, 1, 0, 1, 0x7D});
        out.flush();
        assertEquals("writeTextValue[32000, }~]", next());
        assertEquals("writeTextValue[32001, }]", next());
    }

    @Test
    public void refusedAndEndedConnectionsReachSink() throws Exception {
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        new ClientImpl().start(sink, "server.example", gone.getLocalPort());
        assertEquals("showConnectionError[true]", next());

        connect();
        peer.shutdownOutput();
        assertEquals("showConnectionError[false]", next());
        assertFalse(client.isConnected());
    }

    @Test
    public void unknownCommandAndShortUploadEndTheSession() throws Exception {
        connect();
        out.writeByte(200);
        out.flush();
        assertEquals("showConnectionError[false]", next());
        assertFalse(client.isConnected());

        close();
        connect();
        client.transmitPhotoData(4, new ByteArrayInputStream(new byte[2]), 5); // the stream ends 3 bytes short
        assertEquals("showConnectionError[false]", next());
        assertFalse(client.isConnected());
    }
}
