/*
 * Encodes outgoing messages onto one DataOutputStream as big-endian primitives and as
 * modified-UTF-8 strings with a two-byte length. Each public method writes one message. Most start
 * with a single marker byte such as 'd' or '+'; the rest start with a two-byte id and a one-byte
 * type code (2, 6, 12, 13, 22, 23, or the caller's boxType). writeStream copies length-prefixed
 * binary content, and writeValues encodes typed value lists for two of the methods. The stream is
 * the only state, and only flushStream flushes it, so callers decide when written messages are
 * pushed on.
 */
package com.talbevan.uclient.protocol;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class PacketWriter {
    private final DataOutputStream out;

    public PacketWriter(DataOutputStream out) {
        this.out = out;
    }

    // Writes the length prefix followed by that many bytes from the stream, then closes it.
    private void writeStream(InputStream input, int expectedLength) throws IOException {
        // Copies in chunks of at most 4096 bytes and never asks for more than what remains. For
        // expectedLength 10000, the reads ask for 4096, 4096 and then 1808. A short read simply
        // loops again with a smaller remainder.
        final int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        int totalRead = 0;
        // The prefix goes out before any byte is read. If EOFException is thrown, the prefix and
        // the bytes copied so far are already on the stream.
        out.writeInt(expectedLength);
        try {
            while (totalRead != expectedLength) {
                int nextChunk = Math.min(bufferSize, expectedLength - totalRead);
                int bytesRead = input.read(buffer, 0, nextChunk);
                if (bytesRead < 0) {
                    throw new EOFException("Stream ended after " + totalRead + " of " + expectedLength + " bytes");
                }
                out.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
            }
        } finally {
            // Runs on both success and failure, so input is closed in either case.
            input.close();
        }
    }

    /**
     * Writes tag 3, then one type byte per entry, a String payload for type 1 or an int for type
     * 2, and a closing 0. values must hold at least as many elements as valueTypes. A type-1 value
     * must be a String and a type-2 value a non-null Integer, or a cast or unboxing exception is
     * thrown. For example, types [1, 2, 7] with values ["a", 5, null] produce 3, 1, "a", 2, 5, 7,
     * 0.
     */
    private void writeValues(List<Integer> valueTypes, List<Object> values) throws IOException {
        out.writeByte(3);
        for (int i = 0, n = valueTypes.size(); i < n; i++) {
            int valueType = valueTypes.get(i);
            Object value = values.get(i);
            // Type 11 is sent as 0; other types without a payload are sent as-is.
            switch (valueType) {
                case 11: out.writeByte(0); break;
                case 1: out.writeByte(1); out.writeUTF((String) value); break;
                case 2: out.writeByte(2); out.writeInt((Integer) value); break;
                default: out.writeByte(valueType); break;
            }
        }
        out.writeByte(0);
    }

    public void writeRmsFull() throws IOException {
        out.writeByte('o');
    }

    public void writePosition(double longitude, double latitude, double altitude, float accuracy, int provider, float bearing, float speed, long time) throws IOException {
        // The '}' marker is followed by sub-code 5. longitude and latitude keep double precision,
        // but altitude is narrowed to float.
        out.writeByte('}');
        // The message has a fixed size: 1 + 1 + 8 + 8 + 4 + 4 + 4 + 4 + 4 + 4 + 8 + 1 = 54 bytes,
        // with accuracy written into two consecutive float slots.
        out.writeByte(5);
        out.writeDouble(longitude);
        out.writeDouble(latitude);
        out.writeFloat((float) altitude);
        out.writeFloat(accuracy);
        out.writeFloat(accuracy);
        out.writeInt(provider);
        out.writeFloat(bearing);
        out.writeFloat(speed);
        out.writeLong(time);
        out.writeByte(0);
    }

    public void writeOpcode(int status) throws IOException {
        out.writeByte('}');
        // writeByte keeps only the low 8 bits, so a status above 255 wraps.
        out.writeByte(status);
    }

    /**
     * Uses the id-and-type layout with no marker byte: short id, type byte 22, int value, 7 bytes
     * in all. writeTextRecord, writeStreamRecord, writeNamedStream, writeListRecord,
     * writeBoolRecord and writeShortIntPair follow the same pattern with other type bytes.
     */
    public void writeShortByte(int id, int value) throws IOException {
        out.writeShort(id);
        out.writeByte(22);
        out.writeInt(value);
    }

    /**
     * writeShort keeps only the low 16 bits of each int, so 70000 goes out as 4464.
     */
    public void writeThreeShorts(int id, int scriptId, int valueCount) throws IOException {
        out.writeByte('d');
        out.writeShort(id);
        out.writeShort(scriptId);
        out.writeShort(valueCount);
    }

    public void writeFourShorts(int width, int height, int contentWidth, int contentHeight) throws IOException {
        out.writeByte('m');
        out.writeShort(width);
        out.writeShort(height);
        out.writeShort(contentWidth);
        out.writeShort(contentHeight);
    }

    /**
     * Shares the '+', screenId, chatId prefix with writeNamedText but uses sub-code 5 instead of
     * 4. The tail depends on kind: 11 and 12 add the 8-byte memberId, and 16 adds memberId then
     * message. Any other kind ends after commandId and ignores both memberId and message.
     */
    public void writeItemRecord(int screenId, int chatId, int kind, int commandId, long memberId, String message) throws IOException {
        out.writeByte('+');
        out.writeShort(screenId);
        out.writeShort(chatId);
        out.writeByte(5);
        out.writeByte(kind);
        out.writeShort(commandId);
        if (kind == 11 || kind == 16 || kind == 12) {
            out.writeLong(memberId);
        }
        if (kind == 16) {
            out.writeUTF(message);
        }
    }

    public void writeNamedShort(int id, int scriptId, String text) throws IOException {
        out.writeByte('|');
        out.writeShort(id);
        out.writeShort(scriptId);
        out.writeUTF(text);
    }

    public void writeFlagShort(int id, int scriptId, boolean flag) throws IOException {
        out.writeByte('f');
        out.writeShort(id);
        out.writeShort(scriptId);
        out.writeByte(flag ? 1 : 0);
    }

    public void writeStreamRecord(int id, InputStream dataStream, int size) throws IOException {
        out.writeShort(id);
        out.writeByte(12);
        // With size 0 the stream is never read or closed, so dataStream may be null. Any other
        // size hands the stream to writeStream, which closes it.
        if (size == 0) {
            out.writeInt(0);
        } else {
            writeStream(dataStream, size);
        }
    }

    public void writeTextRecord(int id, String value) throws IOException {
        out.writeShort(id);
        out.writeByte(6);
        out.writeUTF(value);
    }

    public void writeNamedStream(int id, String name, InputStream dataStream, int size) throws IOException {
        out.writeShort(id);
        out.writeByte(13);
        // If name or dataStream is null, only the 0 presence byte is written. size is then
        // ignored, and a non-null dataStream is left open.
        if (name != null && dataStream != null) {
            out.writeByte(1);
            out.writeUTF(name);
            writeStream(dataStream, size);
        } else {
            out.writeByte(0);
        }
    }

    public void writeTextFlag(int id, String text, boolean flag) throws IOException {
        out.writeByte('x');
        // The id is a single byte here, unlike the two-byte ids of most other methods.
        out.writeByte(id);
        out.writeUTF(text);
        out.writeByte(flag ? 1 : 0);
    }

    public void writeListRecord(int id, List<Integer> valueTypes, List<Object> values) throws IOException {
        out.writeShort(id);
        out.writeByte(23);
        writeValues(valueTypes, values);
    }

    public void writeBoolRecord(int id, boolean value) throws IOException {
        out.writeShort(id);
        out.writeByte(2);
        out.writeByte(value ? 1 : 0);
    }

    public void writeStringArray(int id, String... values) throws IOException {
        out.writeByte('y');
        out.writeByte(id);
        // The count is a short here, while writeStringList uses one byte. writeUTF throws
        // NullPointerException for a null element, after the earlier elements have already been
        // written.
        out.writeShort(values.length);
        for (String value : values) {
            out.writeUTF(value);
        }
    }

    public void writeTextOnly(String value) throws IOException {
        out.writeByte('k');
        out.writeUTF(value);
    }

    public void writeTextPair(String key, String value) throws IOException {
        out.writeByte('p');
        out.writeUTF(key);
        // Only value gets the null-to-empty substitution; a null key makes writeUTF throw.
        out.writeUTF(value == null ? "" : value);
    }

    public void writeTextMap(String name, Map<String, String> values) throws IOException {
        out.writeByte('b');
        out.writeUTF(name);
        // The count is a short, and every value must be non-null, unlike writeMapOnly and
        // writeMapNullable, which handle null values.
        out.writeShort(values.size());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
        }
    }

    public void writeTextBool(String value, boolean flag) throws IOException {
        out.writeByte('l');
        out.writeUTF(value);
        out.writeByte(flag ? 1 : 0);
    }

    public void writeMapOnly(Map<String, String> values) throws IOException {
        out.writeByte('v');
        // The count is one byte, so the map must hold at most 255 entries for the count to match
        // the entries that follow. 256 entries would be announced as 0.
        out.writeByte(values.size());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            // A name without a value (null) goes out as an empty string, as in writeTextPair.
            out.writeUTF(entry.getValue() == null ? "" : entry.getValue());
        }
    }

    public void writeStringList(String... values) throws IOException {
        out.writeByte('n');
        // Uses a one-byte count, with the same 255-entry limit as writeMapOnly.
        out.writeByte(values.length);
        for (String value : values) {
            out.writeUTF(value);
        }
    }

    /**
     * The only place in this class that flushes, so written bytes may wait in the stream until
     * this is called.
     */
    public void flushStream() throws IOException {
        out.flush();
    }

    public void writeShortPair(int id, int mark) throws IOException {
        out.writeByte('j');
        out.writeShort(id);
        out.writeShort(mark);
    }

    public void writeShortIntPair(int id, int boxType, int index) throws IOException {
        // The caller supplies the type byte here; the other id-first methods fix it themselves.
        out.writeShort(id);
        out.writeByte(boxType);
        out.writeInt(index);
    }

    /**
     * Each argument keeps only its low 8 bits, so an x of 300 is sent as 44.
     */
    public void writeByteQuad(int movePattern, int x, int y, int dir) throws IOException {
        out.writeByte('u');
        out.writeByte(movePattern);
        out.writeByte(x);
        out.writeByte(y);
        out.writeByte(dir);
    }

    public void writeNamedText(int screenId, int chatId, String message) throws IOException {
        out.writeByte('+');
        out.writeShort(screenId);
        out.writeShort(chatId);
        out.writeByte(4);
        out.writeUTF(message);
    }

    public void writeShortText(int id, String link) throws IOException {
        out.writeByte('e');
        out.writeShort(id);
        out.writeUTF(link);
    }

    public void writeListShort(int screenId, List<Integer> valueTypes, List<Object> values) throws IOException {
        out.writeByte('*');
        out.writeShort(screenId);
        out.writeByte(23);
        writeValues(valueTypes, values);
    }

    public void writeTextCode(String value) throws IOException {
        out.writeByte('{');
        out.writeUTF(value);
    }

    public void writeFileAcceptResult(String value, boolean flag) throws IOException {
        out.writeByte('t');
        out.writeUTF(value);
        out.writeByte(flag ? 1 : 0);
    }

    public void writeMapNullable(Map<String, String> values) throws IOException {
        out.writeByte('z');
        // Each value is preceded by 1 when present or 0 when null. The receiver can therefore tell
        // a null from an empty string, which writeMapOnly's encoding cannot.
        out.writeByte(values.size());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            out.writeUTF(k);
            if (v == null) {
                out.writeByte(0);
            } else {
                out.writeByte(1);
                out.writeUTF(v);
            }
        }
    }

    public void writeByteShort(int actionId, int answer) throws IOException {
        out.writeByte('s');
        out.writeShort(actionId);
        out.writeByte(answer);
    }

    public void writeShortsInt(int id, int scriptId, int selectedIndex) throws IOException {
        out.writeByte('h');
        out.writeShort(id);
        out.writeShort(scriptId);
        out.writeInt(selectedIndex);
    }

    public void writeNullableText(int id, String value) throws IOException {
        out.writeByte('q');
        out.writeShort(id);
        // Uses the same presence-byte convention as writeMapNullable.
        if (value == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            out.writeUTF(value);
        }
    }

    public void writeByteText(int type, String name) throws IOException {
        out.writeByte('w');
        out.writeByte(type);
        out.writeUTF(name);
    }

    public void writeActionTabPanel(int id, int actionId, int selectedTabId) throws IOException {
        out.writeByte('~');
        out.writeShort(id);
        out.writeShort(actionId);
        out.writeShort(selectedTabId);
    }

    /**
     * Package-private, so only classes in this package can call it.
     */
    void writeActionPageGallery(int id, int galleryId, int imageId) throws IOException {
        out.writeByte('c');
        out.writeShort(id);
        out.writeShort(galleryId);
        out.writeShort(imageId);
    }

    public void writeActionMenu(int id, int index, int valueCount) throws IOException {
        out.writeByte('r');
        out.writeShort(id);
        out.writeShort(index);
        out.writeShort(valueCount);
    }
}
