/*
 * Reads a group record: id, parent id, name and flags, then a byte-counted list of member names
 * when bit 1 of the flags is set. readServerNotice is called on the PacketReader after each member
 * name, so member entries and those calls interleave.
 */
package com.talbevan.uclient.protocol2;

import com.talbevan.uclient.protocol.PacketReader;
import java.io.DataInputStream;
import java.io.IOException;

public class GroupInfo {

	private short id;
	private short parentId;
	private String name;
	private byte flags;
	private String[] members;

	private GroupInfo() {

	}

	public static GroupInfo read(DataInputStream stream, PacketReader regularizer) throws IOException {
		GroupInfo info = new GroupInfo();
		info.id = stream.readShort();
		info.parentId = stream.readShort();
		info.name = stream.readUTF();
		info.flags = stream.readByte();
		
		if(info.hasMembers()) {
			// Signed byte count.
			byte count = stream.readByte();
			info.members = new String[count];
			
			for(int i = 0; i < count; i++) {
				info.members[i] = stream.readUTF();
				regularizer.readServerNotice();
			}
		}
		
		return info;
	}

	public boolean hasMembers() {
		return (flags & 1) == 1;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the id
	 */
	public short getId() {
		return id;
	}

	/**
	 * @return the parentId
	 */
	public short getParentId() {
		return parentId;
	}
}
