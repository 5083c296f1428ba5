/*
 * Reads a fixed six-byte header in order: owner id and item id as big-endian shorts, then level
 * and slot as signed single bytes. The private constructor leaves read as the only way to build
 * one.
 */
package com.talbevan.uclient.protocol2;

import java.io.DataInputStream;
import java.io.IOException;

public class RecordHeader {

	private short ownerId;
	private short itemId;
	private byte level;
	private byte slot;
	
	private RecordHeader() {}
	
	public static RecordHeader read(DataInputStream input) throws IOException {
		RecordHeader header = new RecordHeader();
		header.ownerId = input.readShort();
		header.itemId = input.readShort();
		header.level = input.readByte();
		header.slot = input.readByte();
		
		return header;
	}

	public byte getSlot() {
		return slot;
	}
	public short getOwnerId() {
		return ownerId;
	}
	public short getItemId() {
		return itemId;
	}
	public byte getLevel() {
		return level;
	}
}
