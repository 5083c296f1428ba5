package com.talbevan.uclient.protocol.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Undoes the byte stuffing the server may switch on between commands (commands 37 to 39). It
 * starts off, and while off every byte passes through unchanged. While on, byte 0x7D is an escape
 * marker: the marker and the byte after it stand for one data byte, the next byte XOR 0x20, so
 * 0x7D 0x5D reads as 0x7D and 0x7D 0x5E as 0x7E. Decoding is lazy, one data byte at a time, and
 * read() and read(byte[], int, int) decode alike; nothing is read ahead, so a switch takes effect
 * for the bytes read after the call. -1 comes only at the real end of the stream; a marker that is
 * the last byte of the stream stands for nothing.
 */
public class EscapedInputStream extends InputStream {
    private static final int ESCAPE = 0x7D;

    private final InputStream in;
    private boolean escaping;

    public EscapedInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Switches decoding on or off for the bytes read after this call.
     */
    public void setEscaping(boolean escaping) {
        this.escaping = escaping;
    }

    /**
     * Returns to the starting state: off, with nothing pending (a marker is always read together
     * with the byte after it, so no half-read pair is left between calls).
     */
    public void resetEscaping() {
        this.escaping = false;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (escaping && b == ESCAPE) {
            int next = in.read();
            return next == -1 ? -1 : (next ^ 0x20) & 0xFF;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (!escaping || len == 0) {
            return in.read(b, off, len);
        }
        // At most len raw bytes are read, and they decode to at most len data bytes, so nothing
        // beyond the request is consumed. The pairs are decoded in place.
        int n = in.read(b, off, len);
        if (n == -1) {
            return -1;
        }
        int end = off + n;
        int out = off;
        for (int i = off; i < end; i++) {
            int c = b[i] & 0xFF;
            if (c == ESCAPE) {
                // The byte after a marker that ends this chunk is read from the stream itself.
                int next = i + 1 < end ? b[++i] & 0xFF : in.read();
                if (next == -1) {
                    break;
                }
                c = (next ^ 0x20) & 0xFF;
            }
            b[out++] = (byte) c;
        }
        return out == off ? -1 : out - off;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
