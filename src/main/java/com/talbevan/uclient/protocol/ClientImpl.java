/*
 * Connects to a server on its own thread and runs a reader loop that reads a one-byte command code
 * and sends each code to a PacketReader method, a MessageSink call or a stream setting. The
 * ClientApi transmit methods each forward to one PacketWriter method on the caller's thread.
 * start() records the listener and address, then spawns the thread. run() connects, sends a
 * handshake of four key bytes and four display values, flushes, calls onConnected, then loops
 * until the volatile disconnected flag is set. An IOException on a connected session is logged and
 * becomes disconnect(), which reports showConnectionError(false); a failed connect reports
 * showConnectionError(true) instead.
 */
package com.talbevan.uclient.protocol;

import android.util.Log;

import com.talbevan.uclient.protocol.io.EscapedInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

public class ClientImpl implements ClientApi, Runnable {

    /**
     * Set by start() before the thread exists; run() and disconnect() report connection events to
     * it, and the reader is given the same object.
     */
    private volatile MessageSink listener;
    /**
     * Created in run() once the socket connects; every transmit method and flush() writes through
     * it, and each run() replaces it with one bound to the new socket.
     */
    private volatile PacketWriter writer;
    /**
     * Written in start() before Thread.start(), so run() sees these values without volatile.
     */
    private String host;
    private int port;
    /**
     * Starts true and stays true until the handshake is flushed and onConnected() returns. It is
     * set back to true by disconnect(), markDisconnected() and commands 17 and 28; isConnected()
     * and the reader loop's condition read it.
     */
    private volatile boolean disconnected = true;

    /**
     * Every transmit failure and every failure after connecting in run() ends here, so one failed
     * write ends the whole session, not just that record.
     */
    private void reportError(String key, Throwable e) {
        Log.e("Client", key, e);
        disconnect();
    }

    /**
     * This does not close the socket; run()'s finally block does that once the reader loop sees
     * the flag or its read fails. The listener gets false here, and true when connect() itself
     * fails in run().
     */
    private void disconnect() {
        disconnected = true;
        listener.showConnectionError(false);
    }

    @Override
    public String getAddress() {
        return this.host + ":" + this.port;
    }

    @Override
    public void transmitLocation(double longitude, double latitude, double altitude, float accuracy, int provider, float bearing, float speed, long time) {
        try {
            // Every transmit method has this shape: one writer call, and on IOException a
            // reportError logged under the method's name, which ends the session.
            writer.writePosition(longitude, latitude, altitude, accuracy, provider, bearing, speed, time);
        } catch (IOException e) {
            reportError("transmitLocation", e);
        }
    }

    @Override
    public void transmitLocationStatus(int status) {
        try {
            // Only the status value is passed on, with no other data.
            writer.writeOpcode(status);
        } catch (IOException e) {
            reportError("transmitLocationStatus", e);
        }
    }

    @Override
    public void transmitActionMessageBox(int actionId, int answer) {
        try {
            writer.writeByteShort(actionId, answer);
        } catch (IOException e) {
            reportError("transmitActionMessageBox", e);
        }
    }

    @Override
    public void transmitActionMenu(int id, int index, int valueCount) {
        try {
            writer.writeActionMenu(id, index, valueCount);
        } catch (IOException e) {
            reportError("transmitActionMenu", e);
        }
    }

    @Override
    public void transmitDisplaySize(int width, int height, int contentWidth, int contentHeight) {
        try {
            // This is the same writeFourShorts call that run() uses for the display part of the
            // handshake.
            writer.writeFourShorts(width, height, contentWidth, contentHeight);
        } catch (IOException e) {
            reportError("transmitDisplaySize", e);
        }
    }

    @Override
    public void transmitChatCommandMenuPressed(int screenId, int chatId, int type, int commandId, long memberId, String message) {
        try {
            writer.writeItemRecord(screenId, chatId, type, commandId, memberId, message);
        } catch (IOException e) {
            reportError("transmitChatCommandMenuPressed", e);
        }
    }

    @Override
    public void transmitActionTextfield(int id, int scriptId, String text) {
        try {
            // The interface names the second argument actionId; it is passed on unchanged as
            // scriptId.
            writer.writeNamedShort(id, scriptId, text);
        } catch (IOException e) {
            reportError("transmitActionTextfield", e);
        }
    }

    @Override
    public void transmitActionCheckbox(int id, int scriptId, boolean enabled) {
        try {
            writer.writeFlagShort(id, scriptId, enabled);
        } catch (IOException e) {
            reportError("transmitActionCheckbox", e);
        }
    }

    @Override
    public void transmitPhotoData(int id, InputStream inputStream, int length) {
        try {
            // inputStream is not closed here; the caller keeps ownership of it.
            writer.writeStreamRecord(id, inputStream, length);
        } catch (IOException e) {
            reportError("transmitPhotoData", e);
        }
    }

    @Override
    public void transmitResourceGet(int type, String name) {
        try {
            writer.writeByteText(type, name);
        } catch (IOException e) {
            reportError("transmitResourceGet", e);
        }
    }

    @Override
    public void transmitFileBrowserData(int id, String path, InputStream inputStream, int length) {
        try {
            // As with photo data, the stream is passed through unclosed, and length is forwarded
            // as the caller gave it.
            writer.writeNamedStream(id, path, inputStream, length);
        } catch (IOException e) {
            reportError("transmitFileBrowserData", e);
        }
    }

    @Override
    public void transmitResourceState(int type, String name, boolean exists) {
        try {
            writer.writeTextFlag(type, name, exists);
        } catch (IOException e) {
            reportError("transmitResourceState", e);
        }
    }

    @Override
    public void transmitScriptData(int id, List<Integer> valueTypes, List<Object> values) {
        try {
            writer.writeListRecord(id, valueTypes, values);
        } catch (IOException e) {
            reportError("transmitScriptData", e);
        }
    }

    @Override
    public void transmitCheckboxData(int id, boolean state) {
        try {
            writer.writeBoolRecord(id, state);
        } catch (IOException e) {
            reportError("transmitCheckboxData", e);
        }
    }

    @Override
    public void transmitResourceList(int id, String... availableIds) {
        try {
            // Because availableIds is varargs, a call with no ids passes an empty array, not null.
            writer.writeStringArray(id, availableIds);
        } catch (IOException e) {
            reportError("transmitResourceList", e);
        }
    }

    @Override
    public void start(MessageSink listener, String host, int port) {
        this.listener = listener;
        this.host = host;
        this.port = port;

        // Each call spawns a new thread running run() with the fields just set. The Thread is not
        // kept, so nothing here can join or interrupt it.
        new Thread(this, "ClientImpl").start();
    }

    @Override
    public void transmitEcho(String s) {
        try {
            writer.writeTextCode(s);
        } catch (IOException e) {
            reportError("transmitEcho", e);
        }
    }

    @Override
    public void transmitPlatformRequestAnswer(String type, String answer) {
        try {
            writer.writeTextPair(type, answer);
        } catch (IOException e) {
            reportError("transmitPlatformRequestAnswer", e);
        }
    }

    @Override
    public void transmitGCMRegistrationId(String command, Map<String, String> params) {
        try {
            writer.writeTextMap(command, params);
        } catch (IOException e) {
            reportError("transmitGCMRegistrationId", e);
        }
    }

    @Override
    public void transmitImageStatus(String path, boolean status) {
        try {
            writer.writeTextBool(path, status);
        } catch (IOException e) {
            reportError("transmitImageStatus", e);
        }
    }

    @Override
    public void transmitAppInfo(Map<String, String> params) {
        try {
            writer.writeMapOnly(params);
        } catch (IOException e) {
            reportError("transmitAppInfo", e);
        }
    }

    @Override
    public void transmitRmsImages(String... ids) {
        try {
            // A call with no ids passes an empty array, as in transmitResourceList.
            writer.writeStringList(ids);
        } catch (IOException e) {
            reportError("transmitRmsImages", e);
        }
    }

    @Override
    public void transmitActionAnimationMark(int id, int mark) {
        try {
            writer.writeShortPair(id, mark);
        } catch (IOException e) {
            reportError("transmitActionAnimationMark", e);
        }
    }

    @Override
    public void transmitActionCombobox(int id, int i, int selectedIndex) {
        try {
            writer.writeShortsInt(id, i, selectedIndex);
        } catch (IOException e) {
            reportError("transmitActionCombobox", e);
        }
    }

    @Override
    public void transmitChatCommandWriteNew(int screenId, int chatId, String message) {
        try {
            writer.writeNamedText(screenId, chatId, message);
        } catch (IOException e) {
            reportError("transmitChatCommandWriteNew", e);
        }
    }

    @Override
    public void transmitParam(int paramId, String paramValue) {
        try {
            writer.writeNullableText(paramId, paramValue);
        } catch (IOException e) {
            reportError("transmitParam", e);
        }
    }

    @Override
    public void transmitScriptAjax(int screenId, List<Integer> valueTypes, List<Object> values) {
        try {
            writer.writeListShort(screenId, valueTypes, values);
        } catch (IOException e) {
            reportError("transmitScriptAjax", e);
        }
    }

    /**
     * This is public but not declared in ClientApi, so callers need a ClientImpl reference to
     * reach it.
     */
    public void transmitGetImage(String id) {
        try {
            writer.writeTextOnly(id);
        } catch (IOException e) {
            reportError("transmitGetImage", e);
        }
    }

    @Override
    public void transmitFileAcceptResult(String path, boolean accept) {
        try {
            writer.writeFileAcceptResult(path, accept);
        } catch (IOException e) {
            reportError("transmitFileAcceptResult", e);
        }
    }

    @Override
    public void transmitClientProperties(Map<String, String> props) {
        try {
            writer.writeMapNullable(props);
        } catch (IOException e) {
            reportError("transmitClientProperties", e);
        }
    }

    @Override
    public boolean isConnected() {
        // True only between the handshake flush in run() and the first of disconnect(),
        // markDisconnected(), command 17 or command 28.
        return !disconnected;
    }

    @Override
    public void markDisconnected() {
        // Unlike disconnect(), this calls no listener method. The reader loop exits at its next
        // condition check, and if end of stream arrives first, it breaks without notifying.
        disconnected = true;
    }

    @Override
    public void transmitRadioButtonData(int id, int i) {
        try {
            writer.writeShortByte(id, i);
        } catch (IOException e) {
            reportError("transmitRadioButtonData", e);
        }
    }

    @Override
    public void transmitActionPageGallery(int id, int galleryId, int imageId) {
        try {
            writer.writeActionPageGallery(id, galleryId, imageId);
        } catch (IOException e) {
            reportError("transmitActionPageGallery", e);
        }
    }

    @Override
    public void transmitActionLink(int id, String link) {
        try {
            writer.writeShortText(id, link);
        } catch (IOException e) {
            reportError("transmitActionLink", e);
        }
    }

    @Override
    public void flush() {
        try {
            // flushStream is called only here and in run()'s handshake; a failure here ends the
            // session like any write failure.
            writer.flushStream();
        } catch (IOException e) {
            reportError("flush", e);
        }
    }

    @Override
    public void transmitActionButton(int id, int scriptId, int valueCount) {
        try {
            writer.writeThreeShorts(id, scriptId, valueCount);
        } catch (IOException e) {
            reportError("transmitActionButton", e);
        }
    }

    @Override
    public void transmitTextfieldData(int id, String text) {
        try {
            writer.writeTextRecord(id, text);
        } catch (IOException e) {
            reportError("transmitTextfieldData", e);
        }
    }

    /**
     * Not part of ClientApi either; it sends writer.writeRmsFull().
     */
    public void transmitRmsFull() {
        try {
            writer.writeRmsFull();
        } catch (IOException e) {
            reportError("transmitRmsFull", e);
        }
    }

    @Override
    public void transmitActionTabPanel(int id, int actionId, int selectedTabId) {
        try {
            writer.writeActionTabPanel(id, actionId, selectedTabId);
        } catch (IOException e) {
            reportError("transmitActionTabPanel", e);
        }
    }

    @Override
    public void transmitBoxData(int id, int boxType, int index) {
        try {
            writer.writeShortIntPair(id, boxType, index);
        } catch (IOException e) {
            reportError("transmitBoxData", e);
        }
    }

    @Override
    public void run() {
        // This is reset on each run, so isConnected() stays false while the socket connects and
        // the handshake is written.
        disconnected = true;

        Socket socket;
        DataInputStream inputStream;
        DataOutputStream outputStream;

        socket = new Socket();
        InetSocketAddress address = new InetSocketAddress(host, port);
        long startTime = System.currentTimeMillis();
        try {
            // Waits at most 20 seconds (20 * 1000 ms); a timeout throws an IOException subclass
            // and takes the same path as a refusal.
            socket.connect(address, 20 * 1000);
        } catch (IOException e) {
            // keep at least a second between connection attempts
            long connectTime = System.currentTimeMillis() - startTime;
            // A refusal after 300 ms sleeps 700 ms before reporting; a 20-second timeout reports
            // at once.
            if(connectTime < 1000) {
                try {
                    Thread.sleep(1000 - connectTime);
                } catch (InterruptedException ignored) {
                }
            }
            // The method returns here, before the stream setup and before the finally block below.
            listener.showConnectionError(true);
            return;
        }
        // The streams start null, so the finally block closes only those that were created before
        // a failure.
        inputStream = null;
        outputStream = null;
        try {
            // Kept as a typed local because commands 37 to 39 change its escaping mode;
            // inputStream reads through it.
            final EscapedInputStream input = new EscapedInputStream(socket.getInputStream());
            inputStream = new DataInputStream(input);
            outputStream = new DataOutputStream(socket.getOutputStream());

            // The reader is given the listener directly; the loop below only chooses which reader
            // method handles each command.
            final PacketReader reader = new PacketReader(inputStream, listener);
            // Assigned before the handshake, so the writes below and later transmit calls share
            // this connection's writer.
            this.writer = new PacketWriter(outputStream);

            // Both arrays are indexed 0 to 3 below, so the listener must supply at least four
            // entries in each.
            final byte[] headers = listener.getKeyBytes();
            final int[] params = listener.getDisplaySize();

            // Handshake order: the four key bytes first, then width, height and the two content
            // sizes.
            writer.writeByteQuad(headers[0], headers[1], headers[2], headers[3]);
            writer.writeFourShorts(params[0], params[1], params[2], params[3]);

            // The handshake is flushed before onConnected() and before disconnected becomes false,
            // so it is on the wire before the session counts as connected.
            writer.flushStream();
            listener.onConnected();
            disconnected = false;

            // The flag is checked only between commands, so a flag set while read() blocks takes
            // effect once the next byte or end of stream arrives.
            while(!disconnected) {
                // One byte per command: read() returns 0 to 255, or -1 at end of stream.
                int command = inputStream.read();
                // End of stream: disconnect() notifies the listener with false, unless
                // markDisconnected() has already ended the session.
                if(command == -1) {
                    if(!disconnected) {
                        disconnect();
                    }
                    break;
                }

                // Each case must read exactly its command's payload before the next code is read;
                // reading too few or too many bytes misaligns every command after it.
                switch(command) {
                    case 1:
                        reader.readShortCode();
                        break;
                    case 2:
                        reader.readHeaderBlock();
                        break;
                    case 3:
                        reader.readNestedUtf();
                        break;
                    case 4:
                        reader.readPairThenNested();
                        break;
                    case 5:
                        reader.readShortPairTrue();
                        break;
                    case 6:
                        reader.readShortPairFalse();
                        break;
                    case 7:
                        reader.readLayerBlock();
                        break;
                    case 8:
                        reader.readUtfEvent();
                        break;
                    case 9:
                        // Commands 9 and 10 read no payload here and go straight to the listener.
                        listener.hideProgress();
                        break;
                    case 10:
                        listener.sendImageList();
                        break;
                    case 11:
                        reader.readUtfEventAlt();
                        break;
                    case 12:
                        reader.readShortUtf();
                        break;
                    case 13:
                        reader.readShortEventAlt();
                        break;
                    case 14:
                        reader.readNamedArray();
                        break;
                    case 15:
                        reader.readQuadRecord();
                        break;
                    case 16:
                        reader.readFileStream();
                        break;
                    case 17:
                        // Ends the loop after this command and closes the app, without the
                        // false notification that disconnect() sends.
                        disconnected = true;
                        listener.closeApp();
                        break;
                    case 18:
                        reader.readEndEvent();
                        break;
                    case 19:
                        reader.readShortIndexEvent();
                        break;
                    case 20:
                        reader.readObjectRef();
                        break;
                    case 21:
                        reader.readCoordTable();
                        break;
                    case 22:
                        reader.readPositionData();
                        break;
                    case 23:
                        reader.readShortPairUtf();
                        break;
                    case 24:
                        reader.readGroupEnd();
                        break;
                    case 25:
                        reader.readUtfIndex();
                        break;
                    case 26:
                        reader.readVoidEvent();
                        break;
                    case 27:
                        reader.readIndexedArray();
                        break;
                    case 28:
                        reader.readUtfArgument();
                        // The payload is read first, then the loop ends like command 17 but
                        // without closeApp(). The exit is a normal one, so the listener gets no
                        // showConnectionError.
                        disconnected = true;
                        break;
                    case 29:
                        reader.readIntPairs();
                        break;
                    case 30:
                        reader.readShortEvent();
                        break;
                    case 31:
                        reader.readByteLong();
                        break;
                    case 32:
                        reader.readUtfString();
                        break;
                    case 33:
                        reader.readUtfBinary();
                        break;
                    case 34:
                        reader.readByteEvent();
                        break;
                    case 35:
                        reader.readByteUtf();
                        break;
                    case 36:
                        reader.readByteUtfPair();
                        break;
                    case 37:
                        // Commands 37 to 39 act on the wrapped stream rather than the reader, so
                        // they apply to every read that follows, including the next command code.
                        input.resetEscaping();
                        break;
                    case 38:
                        input.setEscaping(false);
                        break;
                    case 39:
                        input.setEscaping(true);
                        break;
                    case 40:
                        reader.readStringArray();
                        break;
                    case 41:
                        reader.readTypedValue();
                        break;
                    case 42:
                        reader.readShortUtfByte();
                        break;
                    case 43:
                        reader.readMultiRecord();
                        break;
                    case 44:
                        reader.readPackedRecord();
                        break;
                    case 45:
                        reader.readUtfTag();
                        break;
                    case 46:
                        reader.readUtfHeader();
                        break;
                    case 47:
                        reader.readOptionalStats();
                        break;
                    case 48:
                        reader.readGroupTable();
                        break;
                    case 49:
                        reader.readPairGroup();
                        break;
                    // 119 is the only code handled outside 1 to 49; every other value reaches the
                    // default case.
                    case 119:
                        reader.readObjectBlock();
                        break;
                    default:
                        // Caught below like any other read failure: the session ends and the
                        // listener is told.
                        throw new IOException("Received unknown command: " + command);
                }
            }
        } catch(UnknownHostException e) {
            // The two subclasses are caught before the general IOException. All three log under
            // different keys and end the same way, through disconnect().
            reportError("Unknown host!", e);
        } catch(SocketException e) {
            reportError("SocketException!", e);
        } catch(IOException e) {
            reportError("Exception!", e);
        } finally {
            // The finally block runs on normal exit and after errors alike. Each close has its own
            // try, so one failure does not skip the closes after it.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch(IOException e) {
                    Log.e("Client", "Can't close input stream!", e);
                }
            }
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch(IOException e) {
                    Log.e("Client", "Can't close output stream!", e);
                }
            }

            try {
                // The socket is closed last, after both of its streams.
                socket.close();
            } catch(IOException e) {
                Log.e("Client", "Can't close socket!", e);
            }
        }
    }
}
