/*
 * Decodes a binary message stream from a DataInputStream into calls on a MessageSink. Each public
 * read method consumes one fixed layout of fields from the shared stream and reports the decoded
 * values to the sink, so the caller must pick the method that matches the next bytes. Tree-shaped
 * content is handled recursively: readNested reads a type byte and readMessageOfType decodes that
 * body, wrapping child messages in begin and end sink calls. Several record classes decode their
 * own parts and also receive this reader. checkLength guards counts before arrays are allocated,
 * and readBytes handles length-prefixed blobs.
 */
package com.talbevan.uclient.protocol;

import com.talbevan.uclient.protocol2.ActorInfo;
import com.talbevan.uclient.protocol2.AnimationData;
import com.talbevan.uclient.protocol2.GroupInfo;
import com.talbevan.uclient.protocol2.ItemInfo;
import com.talbevan.uclient.protocol2.ItemInfo2;
import com.talbevan.uclient.protocol2.MapInfo;
import com.talbevan.uclient.protocol2.MonsterData;
import com.talbevan.uclient.protocol2.PlayerData;
import com.talbevan.uclient.protocol2.PositionData;
import com.talbevan.uclient.protocol2.ProjectileInfo;
import com.talbevan.uclient.protocol2.QuestInfo;
import com.talbevan.uclient.protocol2.RecordHeader;
import com.talbevan.uclient.protocol2.ServerNotice;
import com.talbevan.uclient.protocol2.ShopItem;
import com.talbevan.uclient.protocol2.SkillInfo;
import com.talbevan.uclient.protocol2.StatsInfo;
import com.talbevan.uclient.protocol2.TagInfo;
import com.talbevan.uclient.protocol2.TeleportInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class PacketReader{
	/**
	 * The single stream every method reads from. There is no framing between fields, so a method
	 * that reads one byte too many or too few shifts every later message.
	 */
	private final DataInputStream input;
	/**
	 * Receives every decoded value; apart from these two references the reader holds no state
	 * between calls.
	 */
	private final MessageSink handler;
	
	public PacketReader(DataInputStream input, MessageSink handler)
	{
		this.input = input;
		this.handler = handler;
	}

	/**
	 * Throws an IOException for a negative count or length before it can reach an array
	 * allocation, and otherwise returns the value unchanged so it can wrap a read inline. Zero
	 * passes and yields empty results.
	 */
	private static int checkLength(int length) throws IOException
	{
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		return length;
	}

	/**
	 * Reads an int length, then that many bytes. The buffer is capped at 8192 and the output grows
	 * only as bytes actually arrive, so a large declared length is not allocated up front; for
	 * 20000 the loop copies 8192, 8192 and 3616. A zero length returns an empty array, and
	 * readFully throws if the stream ends early.
	 */
	private byte[] readBytes() throws IOException
	{
		int length = checkLength(input.readInt());
		byte[] buffer = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(buffer.length, remaining);
			input.readFully(buffer, 0, n);
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
public void readShortCode()  throws IOException
{
	short a = input.readShort();
	handler.showScreen(a);
}
public void readUtfArgument()  throws IOException
{
	handler.redirect(input.readUTF());
}
/**
 * Shared body for readNestedUtf and for type 1 of readTypedValue: two flag bytes, then a
 * length-prefixed blob. A flag byte is true only for 1 to 127, because readByte returns wire
 * values 128 to 255 as negative numbers.
 */
private void readBinaryValue(String a)  throws IOException
{
	boolean b = input.readByte() > 0;
	boolean c = input.readByte() > 0;
	byte[] d = readBytes();
	handler.writeStringBlob(a, b, c, d);	
}
public void readNestedUtf()  throws IOException
{
	readBinaryValue(input.readUTF());
}
/**
 * Same layout as readBinaryValue with one more UTF string before the flags; used by readUtfBinary
 * and by type 2 of readTypedValue.
 */
private void readUtfBinaryValue(String a) throws IOException
{
	String b = input.readUTF();
	boolean c = input.readByte() > 0;
	boolean d = input.readByte() > 0;
	byte[] e = readBytes();
	handler.writeStringPair(a, b, c, d, e);	
}
public void readUtfBinary()  throws IOException
{
	readUtfBinaryValue(input.readUTF());
}
/**
 * The count is a signed byte, so wire values 128 to 255 arrive negative and checkLength throws.
 * That caps the array at 127 entries, each a byte code followed by a UTF name.
 */
public void readIndexedArray() throws IOException 
{
	byte count = input.readByte();
	checkLength(count);
	int[] codes = new int[count];
	String[] names = new String[count];
	for(int i=0; i < count; i++)
	{
		codes[i] = input.readByte();
		names[i] = input.readUTF();
	}
	handler.writeIntsAndStrings(codes, names);
}
/**
 * Each row holds a signed byte in column 0 and a short in column 1, both widened to int. The count
 * has the same 127-entry limit as readIndexedArray.
 */
public void readIntPairs() throws IOException{
	short id = input.readShort();
	byte count = input.readByte();
	checkLength(count);
	int[][] matrix = new int[count][2];
	for(int i=0; i < count; i++)
	{
		matrix[i][0] = input.readByte();
		matrix[i][1] = input.readShort();
	}
	handler.writeMatrix(id, matrix);
}
public void readObjectBlock()  throws IOException
{
	short a = input.readShort();
	// The byte between the id and the quest record is consumed and dropped so the quest fields
	// start at the right offset.
	input.readByte();
	// The quest is reported between beginScreenUpdate and endScreenUpdate, so the sink receives it
	// as part of that screen's update.
	handler.beginScreenUpdate(a);
	QuestInfo quest = QuestInfo.read(input);
	handler.setMenu(quest);
	handler.endScreenUpdate();
}
public void readShortEvent() throws IOException
{
	short code = input.readShort();
	handler.vibrate(code);
}
public void readByteLong() throws IOException
{
	byte a = input.readByte();
	long b = input.readLong();
	handler.writeLongValue(a, b);
}
public void readUtfString() throws IOException
{
	String name = input.readUTF();
	handler.playSound(name);
}
public void readByteEvent()  throws IOException
{
	byte code = input.readByte();
	handler.endCode(code);
}
public void readByteUtf()  throws IOException
{
	byte a = input.readByte();
	String b = input.readUTF();
	handler.sendTextValue(a, b);
}

public void readByteUtfPair()  throws IOException
{
	byte a = input.readByte();
	String b = input.readUTF();
	handler.closeTextValue(a, b);
}
public void readStringArray()  throws IOException
{
	byte count = input.readByte();
	checkLength(count);
	String[] values = new String[count];
	
	for (int i = 0; i < values.length; i++) {
		// Leading and trailing whitespace is stripped from each string before it is stored.
		values[i] = input.readUTF().trim();
	}

	handler.writeStrings(values);
	
}
/**
 * The type byte chooses the layout that follows the shared UTF parameter. A type outside 1 to 6
 * consumes only the type byte and the parameter.
 */
public void readTypedValue()  throws IOException
{
	byte type = input.readByte();
	String param = input.readUTF();
	if (type == 1){
		readBinaryValue(param);
	} else if (type == 2) {		
		readUtfBinaryValue(param);
	} else if (type == 3) {
		String str = input.readUTF();
		handler.writeObjectValue(type, param, str);
	} else if (type == 4) {
		AnimationData anim = AnimationData.read(param, input);
		handler.storeFont(anim);
	} else if (type == 5) {
		MonsterData mon = MonsterData.read(param, input);
		handler.addSmiles(mon);
	} else if (type == 6) {
		boolean flag = input.readByte() > 0;
		byte[] data = readBytes();
		handler.writeStringBytesFlag(param, flag, data);
	}
}
public void readShortUtfByte()  throws IOException
{
	short a = input.readShort();
	String b = input.readUTF();
	// The trailing byte is read and ignored so the next message starts after it.
	input.readByte();
	handler.discardTextValue(a, b);
}
public void readUtfHeader() throws IOException 
{
	String str = input.readUTF();
	handler.sendEcho(str);    
}
/**
 * The two leading shorts are reported before anything else. A subtype byte then selects one of the
 * bodies; a subtype without a branch, such as 4 or 5, reads nothing more.
 */
public void readMultiRecord() throws IOException {
	short a = input.readShort();
	short b = input.readShort();
	handler.finishShortInt(a, b);
	
      byte c = input.readByte();
	 if (c == 0x01) {
        short count = input.readShort();
        // A negative short count throws here, so the three parallel arrays always have the same
        // non-negative length.
        checkLength(count);

        long[] ids = new long[count];
        String[] names = new String[count];
		int []values = new int[count];
        for (int i = 0; i < count; i++) {
			ids[i] = input.readLong();
			names[i] = input.readUTF();
			// read() returns one unsigned byte from 0 to 255, or -1 at end of stream instead of
			// throwing as the readX methods do.
			values[i] = input.read();
        }

        handler.writeLongsStringsInts( ids, names, values);
    } else if (c == 0x02) {
        short count = input.readShort();
        checkLength(count);

        long[] ids = new long[count];
		int[] levels = new int[count];
        String[] names = new String[count];
        int[] values = new int[count];
		
		// Same record as subtype 1, with an int level inserted after each id.
		for (int i = 0; i < count; i++) {
			ids[i] = input.readLong();
			levels[i] = input.readInt();
			names[i] = input.readUTF();
			values[i] = input.read();
		}

        handler.writeLongsAndArrays(ids, levels, names, values);
    } else if (c == 0x03) {
		short count = input.readShort();
		checkLength(count);

		long[] ids = new long[count];
		for (int i = 0; i < count; i++)
			ids[i] = input.readLong();

		handler.writeLongs(ids);
    }  else if (c == 0x06) {
        Map<String, String> t = readStringMap();
        handler.writeMap(t);
    } else if (c == 0x07) {
        String a2 = input.readUTF();
        handler.startString(a2);
    } else if (c == 0x08) {
        String a2 = input.readUTF();
        handler.loadChatSmiles(a2);
    } else if (c == 0x09) {
        long id = input.readLong();
        int level =  input.readInt();
        String name = input.readUTF();
        // clazz is an unsigned byte taken by read(), so it ranges from 0 to 255, or -1 at end of
        // stream.
        int clazz = input.read();
        Map<String, String> data = readStringMap();
        handler.writeMappedRecord(id, level, name, clazz, data);
    } else if (c == 0x0A) {
        long id = input.readLong();
        Map<String, String> data = readStringMap();
        handler.writeMapRecord(id, data);
    } else if (c == 0x0B) {
        String a3 = input.readUTF();
        int b2 = input.read();
        handler.sendStringInt(a3, b2);
    } else if (c == 0x0C) {
        String a2 = input.readUTF();
        handler.stopString(a2);
    } else if (c == 0x0D) {
        String a2 = input.readUTF();
        // The three ints are passed on unchanged in wire order.
        int b2 =  input.readInt();
        int b3 =  input.readInt();
        int b4 =  input.readInt();
        handler.writeStringShorts(a2, b2, b3, b4);
    }
 }
 
 /**
  * Reads a short count, then that many UTF key and value pairs. A repeated key keeps only its last
  * value, and the map iterates in HashMap order rather than wire order. A negative count throws.
  */
 public Map<String, String> readStringMap() throws IOException {
 	int count = checkLength(input.readShort());
	Map<String, String> data = new HashMap<String, String>(count);
	for (int i = 0; i < count; i++)
		data.put(input.readUTF(), input.readUTF());
	return data;
}
 public void readPackedRecord() throws IOException {
	ShopItem item = ShopItem.read(input);	
	handler.showTooltip(item);    
}
public void readUtfTag() throws IOException {          
	String text3 = input.readUTF();
	handler.dismissTooltip(text3);    
}
public void readServerNotice() throws IOException {
    ServerNotice info1 = ServerNotice.read(input);
    handler.dispatchServerConfig(info1);
}
/**
 * Flags 1 and 2 both decode a StatsInfo and start the tracker; they differ only in the boolean
 * passed to StatsInfo.read. Flag 3 stops the tracker and reads no further bytes, and any other
 * value reads nothing.
 */
public void readOptionalStats() throws IOException {
    byte flag = input.readByte();
    if (flag == 1) {
        StatsInfo info2 = StatsInfo.read(input, false);
        handler.startLocationTracker(info2);
    } else if (flag == 2) {
		StatsInfo info2 = StatsInfo.read(input, true);
        handler.startLocationTracker(info2);
    } else if (flag == 3) {
		handler.stopLocationTracker();
    }  
}
/**
 * Type 1 reads three shorts, then a short count and that many nested messages between
 * beginTabPageUpdate and endTabPageUpdate; a zero or negative count reads no children. Type 2
 * reads the same three shorts and resets them with no nested content.
 */
public void readGroupTable() throws IOException 
{
	byte type = input.readByte();
	if (type == 1) {
		short cmd2 = input.readShort();
        short cmd3 = input.readShort();
        short cmd4 = input.readShort();
        handler.beginTabPageUpdate(cmd2, cmd3, cmd4);
        short count = input.readShort();   
        for (int i = 0; i < count; i++) {
            readNested();
        }   
		handler.endTabPageUpdate();
    } else if (type == 2) {
		short cmd2 = input.readShort();
        short cmd3 = input.readShort();
        short cmd4 = input.readShort();                
		handler.resetThreeShorts(cmd2, cmd3, cmd4);
    }
}
public void readPairGroup() throws IOException 
{
	short a = input.readShort();
	short b = input.readShort();
	handler.beginGalleryUpdate(a, b);
	// Exactly one nested message sits between the two shorts and the end call.
	readNested();
	handler.endGalleryUpdate();	
}
/**
 * Decodes one nested message body chosen by type. Record types are read by their own classes,
 * which receive both the stream and this reader. Container types read child messages through
 * readNested between begin and end calls, so the sink sees the tree depth first.
 */
public void readMessageOfType(int type) throws IOException {	
	
	switch (type){
		case 1: {
			ItemInfo item = ItemInfo.read(input, this);	
			handler.addButton(item);
			break;
		}
		case 2: {
			SkillInfo info5 = SkillInfo.read(input, this);
			handler.addCheckBox(info5);
			break;
		}
		case 3: {
			MapInfo info6 = MapInfo.read(input, this);
			handler.addSelectBox(info6);
			break;
		}
		case 4: {
			ActorInfo info7 = ActorInfo.read(input, this);
			handler.addImageWidget(info7);
			break;
		}
		case 5: {
			MapInfo map = MapInfo.readLegacy(input, this);
			handler.addSelectBoxAtFirst(map);
			break;
		}
		case 6: {
			ItemInfo2 item2 = ItemInfo2.read(input, this);
			handler.addTextfield(item2);
			break;
		}
		case 7: {
			GroupInfo group = GroupInfo.read(input, this);
			handler.addActionButton(group);
			break;
		}
		case 8: {
			short a = input.readShort();
			short b = input.readShort();
			short c = input.readShort();
			int d = input.readInt();
			int e = input.readInt();
			// The five header values are reported before the optional sprite, so the sink sees
			// them first.
			handler.sendFiveShorts(a, b, c, d, e);
			String path = input.readUTF();
			// An empty path means that no sprite fields follow.
			if (path.length() > 0) {
				short s1 = input.readShort();
				short s2 = input.readShort();
				boolean flip = input.readByte() > 0;
				short s3 = input.readShort();
				short s4 = input.readShort();
				short s5 = input.readShort();
				short s6 = input.readShort();
				handler.writeStringFlagInts(path, s1, s2, flip, s3, s4, s5, s6);
			}
			// Both bytes are read before the frames, but code is reported only after the last
			// frame, together with index -1 and a null text.
			byte layers = input.readByte();
			byte code = input.readByte();
			for (int i = 0; i < layers; i++) {
				short id = input.readShort();
				byte kind = input.readByte();
				byte entries = input.readByte();
				handler.beginAnimationFrame(id, kind);
				for (int j = 0; j < entries; j++) {
					// Entry types 1, 2 and 3 each have a fixed list of fields. Any other entry
					// type reads no fields, so the next byte is taken as the following entry's
					// type.
					byte entryType = input.readByte();
					if (entryType == 1) {
						String spritePath = input.readUTF();
						short s1 = input.readShort();
						short s2 = input.readShort();
						boolean flip = input.readByte() > 0;
						short s3 = input.readShort();
						short s4 = input.readShort();
						short s5 = input.readShort();
						short s6 = input.readShort();
						handler.sendStringFlagInts(spritePath, s1, s2, flip, s3, s4, s5, s6);
					} else if (entryType == 2) {
						String name = input.readUTF();
						short x = input.readShort();
						short y = input.readShort();
						int time = input.readInt();
						byte rot = input.readByte();
						byte scale = input.readByte();
						byte colorIndex = input.readByte();
						handler.writeStringSixInts(name, x, y, time, rot, scale, colorIndex);
					} else if (entryType == 3) {
						String name = input.readUTF();
						String text = input.readUTF();
						byte sound = input.readByte();
						short x = input.readShort();
						short y = input.readShort();
						short time = input.readShort();
						byte size = input.readByte();
						handler.writeStringBytes(name, text, sound, x, y, time, size);
					}
				}
				handler.endAnimationFrame();
			}
			handler.sendCodeText(code, -1, null);
			break;
		}
		case 9: {
			byte cmd = input.readByte();
			handler.openCode(cmd);
			break;
		}
		case 10: {
			ProjectileInfo info = ProjectileInfo.read(input, this);
			handler.beginClickableCell(info);
			int count = input.readShort();
			for (int i = 0; i < count; i++) {
				readNested(); 
			}
			handler.endClickableCell();
			break;
		}
		case 11: {
			// Same quest record as readObjectBlock, without the leading id and the skipped byte.
			QuestInfo quest = QuestInfo.read(input);
			handler.setMenu(quest);
			break;
		}
		case 12: {
			short a = input.readShort();
			short b = input.readShort();
			String c = input.readUTF();
			String d = input.readUTF();
			String e = input.readUTF();
			// Only bit 0 of this byte is tested. When it is set, the server notice is decoded and
			// dispatched before writeTripleText is called.
			if ((input.readByte() & 1) == 1) {
				readServerNotice();
			}
			handler.writeTripleText(a, b, c, d, e);
			break;
		}
		case 13: {
			short a = input.readShort();
			short b = input.readShort();
			short c = input.readShort();
			String d = input.readUTF();
			String e = input.readUTF();
			String f = input.readUTF();
			// As in case 12, a notice flagged by bit 0 is dispatched before writeStringRecord.
			if ((input.readByte() & 1) == 1) {
				readServerNotice();
			}
			handler.writeStringRecord(a, b, c, d, e, f);
			break;
		}
		case 14: {
			short a = input.readShort();
			short b = input.readShort();
			short c = input.readShort();        
			handler.writeThreeShorts(a, b, c);
			break;
		}
		case 15: {
			short b = input.readShort();
			short c = input.readShort();
			byte a = input.readByte();        
			handler.sendThreeShorts(b, c, a);
			break;
		}
		case 16: {
			short b = input.readShort();
			short c = input.readShort();
			byte a = input.readByte();        
			handler.closeThreeShorts(b, c, a);
			break;
		}
		case 17: {
			short a = input.readShort();
			short b = input.readShort();
			boolean flag = input.readByte() > 0;
			byte columns = input.readByte();
			byte rows = input.readByte();
			// A negative columns count throws here. rows is not checked, so a zero or negative
			// rows count reads no cells.
			checkLength(columns);
			int[] values = new int[columns];
			for (int i = 0; i < values.length; i++) {
				values[i] = input.readByte();
			}
			handler.beginGrid(a, b, flag, columns, rows, values);
			for (int i = 0; i < rows; i++) {
				int column = 0;
				// For example, 4 columns with spans 2, 1 and 1 give three cells in the row. The
				// row ends as soon as the summed spans reach or pass columns.
				while (column < columns) {
					byte span = input.readByte();
					byte kind = input.readByte();
					int value = input.readInt();
					handler.beginGridCell(span, kind, value);
					// a cell covers as many columns as its span
					column += span;
					byte count = input.readByte();
					// The children of each cell are nested messages read before endGridCell.
					for (int j = 0; j < count; j++) {
						readNested();
					}
					handler.endGridCell();
				}
			}
			handler.endGrid();
			break;
		}
		case 18: {
			// the record is read and skipped
			input.readShort();
			input.readShort();
			input.readShort();
			input.readInt();
			input.readInt();
			input.readUTF();
			// Each of the count entries holds two strings, six shorts, one string and six more
			// shorts. All of them are consumed so the following message starts at the right byte.
			byte count = input.readByte();
			for (int i = 0; i < count; i++) {
				input.readUTF();
				input.readUTF();
				input.readShort();
				input.readShort();
				input.readShort();
				input.readShort();
				input.readShort();
				input.readShort();
				input.readUTF();
				input.readShort();
				input.readShort();
				input.readShort();
				input.readShort();
				input.readShort();
				input.readShort();
			}
			break;
		}
		case 19: {
			ItemInfo basic = ItemInfo.readBasic(input);
			handler.dispatchChatMessage(basic);
			break;
		}
		case 20: {
			short a = input.readShort();
			short b = input.readShort();
			short c = input.readShort();
			int d = input.readInt();
			int e = input.readInt();
			// flags is read here but only used after the frames: bit 0 adds an index and a text,
			// and bit 1 adds a server notice.
			byte flags = input.readByte();
			handler.sendFiveShorts(a, b, c, d, e);
			String path = input.readUTF();
			if (path.length() > 0) {
				short s1 = input.readShort();
				short s2 = input.readShort();
				// Unlike case 8, this flag uses read(), so any wire value from 1 to 255 counts as
				// true.
				boolean flip = input.read() > 0;
				short s3 = input.readShort();
				short s4 = input.readShort();
				short s5 = input.readShort();
				short s6 = input.readShort();
				handler.writeStringFlagInts(path, s1, s2, flip, s3, s4, s5, s6);
			}
			// Path and sprite counts are unsigned bytes from read(), so each table holds up to 255
			// entries. The -1 returned at end of stream is rejected by checkLength.
			int pathCount = checkLength(input.read());
			String[] paths = new String[pathCount];
			for (int i = 0; i < pathCount; i++) {
				paths[i] = input.readUTF();
			}
			int spriteCount = checkLength(input.read());
			int[] pathIndex = new int[spriteCount];
			int[] first = new int[spriteCount];
			int[] second = new int[spriteCount];
			int[] third = new int[spriteCount];
			int[] fourth = new int[spriteCount];
			boolean[] flips = new boolean[spriteCount];
			// Each sprite row stores a path index, four shorts and a flip flag. Frame entries then
			// refer to a row by number instead of repeating these fields.
			for (int i = 0; i < spriteCount; i++) {
				pathIndex[i] = input.read();
				first[i] = input.readShort();
				second[i] = input.readShort();
				third[i] = input.readShort();
				fourth[i] = input.readShort();
				flips[i] = input.read() > 0;
			}
			// Here layers, code and the per-frame id, kind and entry count are shorts, while case
			// 8 uses bytes for most of them.
			short layers = input.readShort();
			short code = input.readShort();
			for (int i = 0; i < layers; i++) {
				short id = input.readShort();
				short kind = input.readShort();
				short entries = input.readShort();
				handler.beginAnimationFrame(id, kind);
				for (int j = 0; j < entries; j++) {
					int header = input.read();
					// the lowest set bit of the header selects the entry type
					int entryType = header & 1;
					// For example, header 0x06 gives type 2 because bit 0 is clear and bit 1 is
					// set, and 0x0B gives type 1. A header with none of its low three bits set
					// gives 0, and that entry reads no further bytes.
					if (entryType == 0) {
						entryType = header & 2;
						if (entryType == 0) {
							entryType = header & 4;
						}
					}
					if (entryType == 1) {
						// When bit 0 is set, the upper seven bits hold the sprite row, so header
						// 0x0B names row 5. At end of stream read() returns -1, which has bit 0
						// set and gives row -1, so the check below throws.
						int sprite = header >> 1;
						if (sprite < 0 || sprite >= spriteCount
								|| pathIndex[sprite] < 0 || pathIndex[sprite] >= pathCount) {
							throw new IOException("Invalid sprite index: " + sprite);
						}
						int high = input.read();
						int middle = input.read();
						int low = input.read();
						// two signed 11-bit coordinates packed into three bytes
						int x = ((high & 0x7f) << 4 | (middle & 0xf0) >> 4) * ((high & 0x80) != 0 ? -1 : 1);
						int y = ((middle & 7) << 8 | low & 0xff) * ((middle & 8) != 0 ? -1 : 1);
						// The position comes from the three packed bytes, while the path, flip and
						// four shorts come from the shared tables.
						String spritePath = paths[pathIndex[sprite]];
						boolean flip = flips[sprite];
						int s3 = first[sprite];
						int s4 = second[sprite];
						int s5 = third[sprite];
						int s6 = fourth[sprite];
						handler.sendStringFlagInts(spritePath, x, y, flip, s3, s4, s5, s6);
					} else if (entryType == 2) {
						String name = input.readUTF();
						short x = input.readShort();
						short y = input.readShort();
						int time = input.readInt();
						byte rot = input.readByte();
						byte scale = input.readByte();
						byte colorIndex = input.readByte();
						handler.writeStringSixInts(name, x, y, time, rot, scale, colorIndex);
					} else if (entryType == 4) {
						String name = input.readUTF();
						String text = input.readUTF();
						byte sound = input.readByte();
						short x = input.readShort();
						short y = input.readShort();
						short time = input.readShort();
						byte size = input.readByte();
						handler.writeStringBytes(name, text, sound, x, y, time, size);
					}
				}
				handler.endAnimationFrame();
			}
			short index;
			String text;
			if ((flags & 1) == 1) {
				index = input.readShort();
				text = input.readUTF();
			} else {
				// Without bit 0 the code is reported with index -1 and a null text, matching case
				// 8.
				index = -1;
				text = null;
			}
			if ((flags & 2) == 2) {
				// The notice is dispatched before sendCodeText, so the sink receives it ahead of
				// the code.
				readServerNotice();
			}
			handler.sendCodeText(code, index, text);
			break;
		}
		case 21: {
			ItemInfo2 item3 = ItemInfo2.readWithOptions(input, this);
			handler.addPlainTextfield(item3);
			break;
		}
		case 22: {
			SkillInfo info5 = SkillInfo.readWithCost(input, this);
			handler.addOptionButton(info5);
			break;
		}
		case 23: {
			short a = input.readShort();
			String name = input.readUTF();
			handler.endTextValue(a, name);
			break;
		}
		case 24: {
			short a = input.readShort();
			short b = input.readShort();
			short c = input.readShort();        
			handler.endThreeShorts(a, b, c);
			break;
		}
		case 25: {
			PlayerData data = PlayerData.read(input, this);
			handler.addChatPanel(data);
			break;
		}
		case 26: {
			short a = input.readShort();
			short b = input.readShort();
			byte code = input.readByte();
			String first = input.readUTF();
			String second = input.readUTF();
			handler.writeNamedRecord(a, b, first, second, code);
			break;
		}
		case 27:
			handler.requestQuit();
			break;
		case 28: {
			short a = input.readShort();
			handler.stopCode(a);
			break;
		}
		case 29: {
			RecordHeader head = RecordHeader.read(input);
			handler.beginTabPanel(head);
			
			// Each of these passes reads a tag record, then its own short count of nested
			// messages, then reports endTabPage.
			int base = head.getLevel();
			for (int i = 0; i < base; i++) {
				TagInfo sub = TagInfo.read(input);
				handler.beginTabPage(sub);
				
				int nsub = input.readShort();
				
				for (int j = 0; j < nsub; j++) {                
					readNested();
				}

				handler.endTabPage();
			}
			
			handler.endTabPanel();
			break;
		}
		case 30: {
			short a = input.readShort();
			short b = input.readShort();
			ActorInfo first;
			// An optional actor is present only when this byte is 1; one further byte is then
			// skipped before the actor record. Any other value means null, and no actor bytes
			// follow.
			if (input.readByte() == 1) {
				input.readByte();
				first = ActorInfo.read(input, this);
			} else {
				first = null;
			}
			ActorInfo second;
			if (input.readByte() == 1) {
				input.readByte();
				second = ActorInfo.read(input, this);
			} else {
				second = null;
			}
			short c = input.readShort();
			handler.beginImageGrid(a, b, c, first, second);
			// Each link button has a UTF name and one nested message, plus a second nested message
			// when the byte after the first equals 1.
			byte count = input.readByte();
			for (int i = 0; i < count; i++) {
				String name = input.readUTF();
				handler.beginLinkButton(name);
				readNested();
				if (input.readByte() == 1) {
					readNested();
				}
				handler.endLinkButton();
			}
			handler.endImageGrid();
			break;
		}
		case 31: {
			TeleportInfo info = TeleportInfo.read(input);
			handler.beginGallery(info);
			int count = input.readShort();
			for (int i = 0; i < count; i++) {
				readNested();
			}
			handler.endGallery();
			break;
		}
		// An unknown type consumes nothing beyond its type byte.
		default:
			break;
	}				
}
public void readNested() throws IOException 
{
	// Negative type bytes widen to negative ints and fall through to the default case.
	byte b = input.readByte();
	readMessageOfType(b);	
}

public void readPositionData() throws IOException {
    PositionData info8 = new PositionData();
    // PositionData decodes its own fields from the stream before it is handed to putStyle.
    info8.readFrom(input);
    handler.putStyle(info8);
}

public void readHeaderBlock()  throws IOException
{
	short a = input.readShort();
	short b = input.readShort();
	byte c = input.readByte();
	byte d = input.readByte();
	byte e = input.readByte();
	handler.beginScreen(a, b, c, d, e);
	
    // The child count is a short; zero or a negative value reads no nested messages.
    int count = input.readShort();
	int i=0;
    for (i = 0; i < count; i++) {
		readNested();
    }
    // Bit 0 of c, the flag byte that also goes to beginScreen, says whether a UTF string follows.
    // It can only be read after the children because it sits last on the wire.
    String t = ((c & 1) == 1) ? input.readUTF() : null;
    handler.endScreen(t);
}
/**
 * Uses the same frame layout as case 8 with byte-sized counts. c is the number of frames, and
 * count is read before the frames but passed to startCode only after them.
 */
public void readLayerBlock()  throws IOException{
	short a = input.readShort();
	short b = input.readShort();
	handler.endShortInt(a, b);

	byte c = input.readByte();
	byte count = input.readByte();
	for (int i = 0; i < c; i++) {
		short id = input.readShort();
		byte kind = input.readByte();
		byte entries = input.readByte();
		handler.beginAnimationFrame(id, kind);
		for (int j = 0; j< entries; j++) {
			byte type = input.readByte();
			if (type == 1) {
				String path = input.readUTF();
				short s1 = input.readShort();
				short s2 = input.readShort();
				boolean flip = input.readByte() > 0;
				short s3 = input.readShort();
				short s4 = input.readShort();
				short s5 = input.readShort();
				short s6 = input.readShort();
				handler.sendStringFlagInts(path, s1, s2, flip, s3, s4, s5, s6);
			} else if (type == 2) {
				String name = input.readUTF();
				short x = input.readShort();
				short y = input.readShort();
				int time = input.readInt();
				byte rot = input.readByte();
				byte scale = input.readByte();
				byte colorIndex = input.readByte();
				handler.writeStringSixInts(name, x, y, time, rot, scale, colorIndex);
			} else if (type == 3) {
				String name = input.readUTF();
				String text = input.readUTF();
				byte sound = input.readByte();
				short x = input.readShort();
				short y = input.readShort();
				short time = input.readShort();
				byte size = input.readByte();
				handler.writeStringBytes(name, text, sound, x, y, time, size);
			}
		}
		handler.endAnimationFrame();
	}
	handler.startCode(count);
}

public void readUtfEvent() throws IOException
{
	handler.writeString(input.readUTF());	
}
public void readUtfEventAlt() throws IOException
{
	handler.sendString(input.readUTF());	
}
/**
 * Reads no bytes from the stream and only tells the sink to clear stored images.
 */
public void readEndEvent()
{
	handler.clearStoredImages();
}

public void readShortEventAlt() throws IOException
{
	handler.sendCode(input.readShort());
}
public void readNamedArray() throws IOException
{
	short a = input.readShort();
	short b = input.readShort();
	String name = input.readUTF();
	byte count = input.readByte();
	checkLength(count);
	int[] codes = new int[count];
	String[] names = new String[count];
	for(int i=0; i < count; i++)
	{
		codes[i] = input.readByte();
		names[i] = input.readUTF();            
	}
	handler.writeArrayRecord(a, b, name, codes, names);   
}
/**
 * Copies a declared number of bytes to the sink's output stream in chunks of up to 1024 bytes. If
 * openStream returns null, the bytes are still consumed so the stream stays aligned. Progress
 * starts at 0 and then reports the running total, so a size of 2500 gives 1024, 2048 and 2500. A
 * zero or negative size copies nothing.
 */
public void readFileStream() throws IOException
{
	String name = input.readUTF();
	int size = input.readInt();

	OutputStream out = handler.openStream(name, size);
	handler.setFileProgress(0);

	byte[] buffer = new byte[1024];
	int received = 0;
	try {
		while (received < size) {
			int read = Math.min(buffer.length, size - received);
			input.readFully(buffer, 0, read);
			if (out != null) {
				out.write(buffer, 0, read);
			}
			received += read;
			handler.setFileProgress(received);
		}

		// Called only after every byte has arrived; if a read throws, the dialog is not closed,
		// but the finally block still closes the output.
		handler.closeFileSaveDialog();
	} finally {
		if (out != null) {
			out.close();
		}
	}

}
public void readQuadRecord()  throws IOException
{        	
	short a = input.readShort();
	short b = input.readShort();
	short c = input.readShort();
	short d = input.readShort();
	
    String name = input.readUTF();
    int f = input.readInt();
    handler.showFileSaveDialog(a, b, c, d, name, f);
}
public void readShortIndexEvent()  throws IOException
{
	short a = input.readShort();
	handler.closeCode(a);
}
public void readObjectRef()  throws IOException
{
	short x = input.readShort();
	short y = input.readShort();
	handler.writeShortInt(x, y);
}
public void readCoordTable()  throws IOException
{
	short cmd = input.readShort();
    String value = input.readUTF();
    byte flag = input.readByte();

    int[][] matrix;

    // Flag 0 selects nine rows of four shorts, 72 bytes in all. Any other flag value selects three
    // rows of two shorts, 12 bytes.
    if (flag == 0) {
        matrix = new int[9][4];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i][0] = input.readShort();
            matrix[i][1] = input.readShort();
            matrix[i][2] = input.readShort();
            matrix[i][3] = input.readShort();
        }
    } else {
        matrix = new int[3][2];
        for (int i = 0; i < 3; i++) {
            matrix[i][0] = input.readShort();
            matrix[i][1] = input.readShort();
        }
    }

    handler.writeMatrixRecord(cmd, value, flag, matrix);
}
public void readShortUtf() throws IOException
{
	short id = input.readShort();
	String name = input.readUTF();
	handler.writeTextValue(id, name);	    
}
public void readShortPairUtf() throws IOException
{
	short a = input.readShort();
	short b = input.readShort();
	String text = input.readUTF();
	handler.writeCodeText(a, b, text);
}
public void readGroupEnd() throws IOException
{
	short a = input.readShort();
	short b = input.readShort();
	handler.beginCellUpdate(a, b);	
	// A short count of nested messages follows, all read between beginCellUpdate and
	// endCellUpdate.
	short count = input.readShort();   
    for (int i = 0; i < count; i++) {
        readNested();
    }
	
	handler.endCellUpdate();
}
public void readUtfIndex() throws IOException {

    String name = input.readUTF();
    handler.handlePlatformRequest(name);
    
}
/**
 * Reads no bytes; it only asks the sink to send client properties.
 */
public void readVoidEvent() {
    handler.sendClientProperties();
    
}

public void readShortPairTrue()  throws IOException
{
	short a = input.readShort();
	short b = input.readShort();        
	// Paired with readShortPairFalse: both read the same two shorts and differ only in the
	// constant passed to writeFlag.
	handler.writeFlag(a, b, true);

}

public void readShortPairFalse()  throws IOException
{
	short a = input.readShort();
	short b = input.readShort();        
	handler.writeFlag(a, b, false);
}
public void readPairThenNested()  throws IOException
{       
	short id = input.readShort();
    // count is passed to the sink, but exactly one nested message is read whatever its value.
    short count = input.readShort();
    handler.beginChildReplace(id, count);
    readNested();
    handler.endChildReplace();
}
}
