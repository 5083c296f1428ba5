/*
 * Decodes a notice in fixed order: a short code, UTF text, short x and y, an urgent byte and a
 * type byte.
 */
package com.talbevan.uclient.protocol2;

import java.io.DataInputStream;
import java.io.IOException;

public class ServerNotice {

	private short code;
	private String text;
	private short x;
	private short y;
	private boolean urgent;
	private byte type;
	
	private ServerNotice() {}

	public static ServerNotice read(DataInputStream input) throws IOException {
		ServerNotice notice = new ServerNotice();
		notice.code = input.readShort();
		notice.text = input.readUTF();
		notice.x = input.readShort();
		notice.y = input.readShort();
		// Only a byte of exactly 1 counts as urgent; 0 and every other value read as false.
		notice.urgent = input.readByte() == 1;
		notice.type = input.readByte();
		return notice;
	}
	

}
