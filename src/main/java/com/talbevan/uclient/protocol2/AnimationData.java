/*
 * Holds one animation definition and converts it between its binary form and fields. read takes a
 * looping byte and then delegates to readFrom, while writeTo emits the layout readFrom consumes.
 * The per-entry arrays xs, ys, offsets and alphas are sized from the name length and must all keep
 * that length for writeTo to succeed. Frame data is a raw byte block with an int length prefix.
 */
package com.talbevan.uclient.protocol2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class AnimationData {
    
    private String name;
    private short[] xs;
    private short[] ys;
    private byte[] offsets;
    private byte[] alphas;
    private byte[] frameData;
    private byte type;
    private short duration;
    private byte flags;
    private byte delay;
    /**
     * Set only by the constructor; it is never read from or written to the stream.
     */
    private String source;
    private boolean looping;

    public AnimationData(String source) {
        this.source = source;
    }
   
    public static AnimationData read(String source, DataInputStream stream) throws IOException {
        AnimationData data = new AnimationData(source);
        // Only the exact byte 1 counts as looping; any other value, including 2, gives false.
        data.looping = stream.readByte() == 1;
        data.readFrom(stream);
        return data;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Can be called on an existing instance; it overwrites every field except source and looping.
     */
    public void readFrom(DataInputStream stream) throws IOException {
        this.name = stream.readUTF();
        this.type = stream.readByte();
        this.duration = stream.readShort();
        this.flags = stream.readByte();
        this.delay = stream.readByte();
        
        // One entry per character of the name
        int size = name.length();
        
        this.xs = new short[size];
        this.ys = new short[size];
        this.offsets = new byte[size];
        this.alphas = new byte[size];
        
        for(int i = 0; i < size; i++) {
            this.xs[i] = stream.readShort();
            this.ys[i] = stream.readShort();
            this.offsets[i] = stream.readByte();
            this.alphas[i] = stream.readByte();
        }
        
        // Signed int prefix; a negative value is rejected here, while zero yields an empty array.
        int frameLength = stream.readInt();
        if (frameLength < 0) {
            throw new IOException("Invalid frame data length: " + frameLength);
        }
        
        this.frameData = readBytes(stream, frameLength);
    }
    
    /**
     * Reads exactly length bytes in chunks of up to 8192, looping because read may return fewer
     * bytes than asked; end of stream before length bytes throws EOFException. The initial
     * capacity is capped so a large declared length is not allocated up front, e.g. length 20000
     * is read in chunks of 8192, 8192 and 3616.
     */
    private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = stream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
    /**
     * Writes fields in the same order readFrom reads them and does not write the looping byte that
     * read consumes first, so its output matches readFrom rather than read.
     */
    public void writeTo(DataOutputStream stream) throws IOException {
        stream.writeUTF(name);
        stream.writeByte(type);
        stream.writeShort(duration);
        stream.writeByte(flags);
        stream.writeByte(delay);
        
        // Uses the current name length, so xs, ys, offsets and alphas need at least that many
        // entries or an ArrayIndexOutOfBoundsException is thrown.
        int size = name.length();
        
        for(int i = 0; i < size; i++) {
            stream.writeShort(xs[i]);
            stream.writeShort(ys[i]);
            stream.writeByte(offsets[i]);
            stream.writeByte(alphas[i]);
        }
        
        stream.writeInt(frameData.length);
        stream.write(frameData);
    }

	public byte getType() {
		return type;
	}

	public short getDuration() {
		return duration;
	}

	public byte[] getFrameData() {
		return frameData;
	}

	public byte getFlags() {
		return flags;
	}

	public byte[] getOffsets() {
		return offsets;
	}

	public short[] getXs() {
		return xs;
	}

	public short[] getYs() {
		return ys;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	public boolean isLooping() {
		return looping;
	}

	public byte[] getAlphas() {
		return alphas;
	}

	public byte getDelay() {
		return delay;
	}
	
}
