/*
 * Parses an item record from a packet stream through two static factories that read fields in a
 * fixed order. They differ only in the middle of the record: read takes an int cost, while
 * readWithOptions takes key/value option pairs instead, so cost stays 0 there. Both end with a
 * flags byte whose bits drive the is* checks. When the discount bit is set, both then ask the
 * packet reader for a server notice and do not keep its result.
 */
package com.talbevan.uclient.protocol2;

import com.talbevan.uclient.protocol.PacketReader;

import java.io.DataInputStream;
import java.io.IOException;

public class ItemInfo2 {

	private short itemId;
	private short group;
	private String title;
	private short count;
	
	//string - название опции
	//string - значение опции
	private String[] optionKeys, optionValues;

	private String description;
	private int cost;
	private byte flags;

	private ItemInfo2() {

	}
	
	public static ItemInfo2 read(DataInputStream input, PacketReader packetReader) throws IOException {
		ItemInfo2 item = new ItemInfo2();
		item.itemId = input.readShort();
		item.group = input.readShort();
		item.title = input.readUTF();
		item.count = input.readShort();
		item.cost = input.readInt();
		item.description = input.readUTF();
		item.flags = input.readByte();

		if (item.isDiscounted()) {
			packetReader.readServerNotice();
		}

		return item;
	}

	/**
	 * Read optional information of item.
	 * @param input packet data stream
	 * @return item data object
	 * @throws IOException
	 */
	public static ItemInfo2 readWithOptions(DataInputStream input, PacketReader packetReader) throws IOException {
		ItemInfo2 item = new ItemInfo2();
		item.itemId = input.readShort();
		item.group = input.readShort();
		item.title = input.readUTF();
		item.count = input.readShort();
		
		// read() takes one unsigned byte, so there are 0 to 255 pairs; at end of stream it gives
		// -1 and allocating the arrays throws.
		int c = input.read();
		item.optionKeys = new String[c];
		item.optionValues = new String[c];
		for (int i = 0; i < c; i++) {
			item.optionKeys[i] = input.readUTF();
			item.optionValues[i] = input.readUTF();
		}
		
		item.description = input.readUTF();
		item.flags = input.readByte();

		if (item.isDiscounted()) {
			packetReader.readServerNotice();
		}

		return item;
	}


	/**
	 * Flag bits are 0x01 equippable, 0x02 stackable, 0x04 tradable and 0x08 discounted; for
	 * example, flags 0x0A makes isStackable and isDiscounted true.
	 */
	public boolean isEquippable() {
		return (flags & 0x01) == 1;
	}

	public boolean isStackable() {
		return (flags & 0x02) == 2;
	}

	public boolean isTradable() {
		return (flags & 0x04) == 4;
	}

	public boolean isDiscounted() {
		return (flags & 0x08) == 8;
	}

	public int getCost() {
		return cost;
	}

	public short getItemId() {
		return itemId;
	}

	public short getCount() {
		return count;
	}

	public short getGroup() {
		return group;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
