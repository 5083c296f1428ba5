/*
 * Moves each MessageSink call onto one Android looper thread. Most methods pack their arguments
 * into a pooled Message under a fixed what code and enqueue it, and handleMessage later unpacks
 * the same fields and makes the matching call on the wrapped target. Small ints travel in arg1 and
 * arg2, and one object or array travels in obj. Anything else goes in a Bundle keyed by decimal
 * strings, so each sender and its case must agree on the code, the field and the key. openStream,
 * getKeyBytes and getDisplaySize skip the queue and return the target's answer directly. Calls
 * made from one thread are replayed in the order they were made, so paired begin and end calls
 * keep the nesting they were sent with.
 */
package com.talbevan.uclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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
import com.talbevan.uclient.protocol.MessageSink;

import java.io.OutputStream;
import java.util.Map;

/**
 * Posts every call as a message to this handler's looper and replays it there on the wrapped sink.
 */
public class MessageRelayHandler extends Handler implements MessageSink
{
	/**
	 * The queued calls reach this sink on the handler's looper thread. openStream, getKeyBytes and
	 * getDisplaySize reach it on the caller's thread instead. It must not be null, or the failure
	 * surfaces only when a message is handled, away from the call that queued it.
	 */
	private final MessageSink target;

	/**
	 * The implicit super() is Handler's no-argument constructor, which binds this handler to the
	 * Looper of the constructing thread. That thread must already have a Looper, and its thread is
	 * where handleMessage runs, and with it every queued call to the target.
	 */
	public MessageRelayHandler(MessageSink target)
	{
		this.target = target;
	}

	/**
	 * This runs at once on the calling thread, so the stream is opened ahead of any calls this
	 * handler has queued but not yet replayed, as with getKeyBytes.
	 */
	@Override
	public OutputStream openStream(String key, int value)
	{
		return target.openStream(key, value);
	}

	@Override
	public void showScreen(int key)
	{
		// obtainMessage takes a Message from the shared pool with this handler already set as its
		// target, so sendToTarget enqueues it here. Case 2 reads the key back from arg1.
		Message msg = obtainMessage(2);
		msg.arg1 = key;
		msg.sendToTarget();
	}

	@Override
	public void writeShortInt(int key, int value)
	{
		// Both ints fit the message's own arg1 and arg2, so no Bundle or array is allocated. Case
		// 10 hands them back in the same order.
		obtainMessage(10, key, value).sendToTarget();
	}

	@Override
	public void writeThreeShorts(int key, int value, int payload)
	{
		// obj must be an Object, so payload is boxed. Case 114 unboxes it through an Integer cast,
		// which never meets null because valueOf always returns an instance.
		obtainMessage(114, key, value, Integer.valueOf(payload)).sendToTarget();
	}

	@Override
	public void beginScreen(int key, int first, int second, int third, int fourth)
	{
		// Five ints exceed the two arg slots, so all of them go into one int[] in parameter order.
		// For example, beginScreen(9, 1, 2, 3, 4) is queued as {9, 1, 2, 3, 4}, and case 26 reads
		// indexes 0 to 4.
		Message msg = obtainMessage(26);
		msg.obj = new int[]{key, first, second, third, fourth};
		msg.sendToTarget();
	}

	@Override
	public void showFileSaveDialog(int id, int styleId, int actionStyleId, int listStyleId, String text, int param)
	{
		Message msg = obtainMessage(31);
		// param is stored last, at index 4, even though text comes before it in the parameter
		// list. Case 31 relies on this order and takes text from Bundle key "6".
		msg.obj = new int[]{id, styleId, actionStyleId, listStyleId, param};
		// A String cannot share the int[], so text travels in the data Bundle, which is carried
		// next to obj in the same message.
		Bundle b = new Bundle();
		b.putString("6", text);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void beginImageGrid(int id, int styleId, int cellWidth, ActorInfo top, ActorInfo bottom)
	{
		// The three ints and both actors are packed in one Object[]. Case 141 expects the int[] at
		// index 0, then the top actor at 1 and the bottom actor at 2.
		obtainMessage(141, new Object[]{new int[]{id, styleId, cellWidth}, top, bottom}).sendToTarget();
	}

	@Override
	public void writeStringRecord(int key, int id, int count, String nickname, String avatar, String presence)
	{
		// key and id take arg1 and arg2. The rest go in the Bundle under keys that repeat each
		// parameter's 1-based position: count is the third parameter, so it is "3", and presence
		// is the sixth, so it is "6". Every Bundle in this class follows that rule except
		// showFileSaveDialog's text.
		Message msg = obtainMessage(113, key, id);
		Bundle b = new Bundle();
		b.putInt("3", count);
		b.putString("4", nickname);
		b.putString("5", avatar);
		b.putString("6", presence);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeCodeText(int key, int payload, String text)
	{
		// The four-argument obtainMessage fills arg1, arg2 and obj in one call. Case 11 passes
		// them back in that order.
		obtainMessage(11, key, payload, text).sendToTarget();
	}

	@Override
	public void writeNamedRecord(int id, int x, String label, String hint, int y)
	{
		// All five values go through the Bundle, even though id and x would fit the arg fields.
		// Case 133 reads all five from it, and a missing key would come back as 0 or null rather
		// than throw.
		Message msg = obtainMessage(133);
		Bundle b = new Bundle();
		b.putInt("1", id);
		b.putInt("2", x);
		b.putString("3", label);
		b.putString("4", hint);
		b.putInt("5", y);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeTripleText(int key, int code, String first, String second, String third)
	{
		// The three strings share one String[] in obj. Case 112 reads indexes 0 to 2, so this
		// array must keep exactly this order and length.
		obtainMessage(112, key, code, new String[]{first, second, third}).sendToTarget();
	}

	@Override
	public void writeArrayRecord(int key, int id, String label, int[] values, String[] tags)
	{
		// Setting arg1 and arg2 directly has the same effect as the three-argument obtainMessage
		// used elsewhere. Case 30 reads them back together with Bundle keys "3" to "5".
		Message msg = obtainMessage(30);
		msg.arg1 = key;
		msg.arg2 = id;
		Bundle b = new Bundle();
		b.putString("3", label);
		b.putIntArray("4", values);
		b.putStringArray("5", tags);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeFlag(int key, int id, boolean flag)
	{
		// arg1 and arg2 already carry key and id, so the boolean is boxed into obj. Case 4 unboxes
		// it through a Boolean cast.
		obtainMessage(4, key, id, Boolean.valueOf(flag)).sendToTarget();
	}

	@Override
	public void beginGrid(int key, int code, boolean flag, int first, int second, int[] values)
	{
		// values goes into obj as the same array instance the caller passed. Any change the caller
		// makes to it before case 117 runs is what the target sees.
		Message msg = obtainMessage(117, key, code, values);
		Bundle b = new Bundle();
		b.putBoolean("3", flag);
		b.putInt("4", first);
		b.putInt("5", second);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeLongValue(int key, long value)
	{
		// A long does not fit the int arg fields, so it is boxed into obj. Case 17 unboxes it
		// through a Long cast.
		Message msg = obtainMessage(17);
		msg.arg1 = key;
		msg.obj = Long.valueOf(value);
		msg.sendToTarget();
	}

	@Override
	public void writeTextValue(int key, String value)
	{
		// writeTextValue (7), sendTextValue (21), closeTextValue (22), discardTextValue (24) and
		// endTextValue (122) share this layout, with key in arg1 and the string in obj. Only the
		// code tells them apart, so a code must appear in no more than one case at any level of
		// handleMessage.
		Message msg = obtainMessage(7);
		msg.arg1 = key;
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void writeMatrixRecord(int key, String label, int id, int[][] values)
	{
		// label is the second parameter and id the third, but id goes in arg2 and label in the
		// Bundle under "2". Case 32 rebuilds the call in parameter order.
		Message msg = obtainMessage(32);
		msg.arg1 = key;
		msg.arg2 = id;
		Bundle b = new Bundle();
		b.putString("2", label);
		msg.setData(b);
		msg.obj = values;
		msg.sendToTarget();
	}

	@Override
	public void writeObjectValue(int key, String label, Object value)
	{
		// value can be of any type, including null. It reaches the target as the same reference
		// with no cast applied.
		Message msg = obtainMessage(46);
		msg.arg1 = key;
		Bundle b = new Bundle();
		b.putString("2", label);
		msg.setData(b);
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void writeMatrix(int key, int[][] values)
	{
		Message msg = obtainMessage(36);
		msg.arg1 = key;
		msg.obj = values;
		msg.sendToTarget();
	}

	@Override
	public void writeMappedRecord(long id, int left, String label, int right, Map<String, String> values)
	{
		// The map goes in obj, and the long id goes in the Bundle because it cannot fit arg1. Case
		// 56 casts obj back to Map<String, String>, and that cast does not check the key and value
		// types at runtime.
		Message msg = obtainMessage(56, values);
		Bundle b = new Bundle();
		b.putLong("1", id);
		b.putInt("2", left);
		b.putString("3", label);
		b.putInt("4", right);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeMapRecord(long id, Map<String, String> values)
	{
		// The layout matches writeMappedRecord with only the id kept, and case 62 reads it the
		// same way.
		Message msg = obtainMessage(62, values);
		Bundle b = new Bundle();
		b.putLong("1", id);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void addSelectBox(MapInfo info)
	{
		// Single-object calls put the argument in obj with arg1 and arg2 left at 0. The code alone
		// picks the target method: 107 here and 109 for addSelectBoxAtFirst carry the same MapInfo
		// type.
		obtainMessage(107, info).sendToTarget();
	}

	@Override
	public void dispatchChatMessage(ItemInfo info)
	{
		// Code 103 carries an ItemInfo, as does 104 for addButton, so the two must not be swapped.
		obtainMessage(103, info).sendToTarget();
	}

	@Override
	public void addCheckBox(SkillInfo info)
	{
		// Code 105 carries a SkillInfo, as does 106 for addOptionButton.
		obtainMessage(105, info).sendToTarget();
	}

	@Override
	public void storeFont(AnimationData info)
	{
		obtainMessage(49, info).sendToTarget();
	}

	@Override
	public void beginClickableCell(ProjectileInfo info)
	{
		obtainMessage(101, info).sendToTarget();
	}

	@Override
	public void addImageWidget(ActorInfo info)
	{
		obtainMessage(108, info).sendToTarget();
	}

	@Override
	public void addActionButton(GroupInfo info)
	{
		obtainMessage(121, info).sendToTarget();
	}

	@Override
	public void startLocationTracker(StatsInfo info)
	{
		obtainMessage(67, info).sendToTarget();
	}

	@Override
	public void setMenu(QuestInfo info)
	{
		obtainMessage(124, info).sendToTarget();
	}

	@Override
	public void addChatPanel(PlayerData info)
	{
		obtainMessage(135, info).sendToTarget();
	}

	@Override
	public void showTooltip(ShopItem info)
	{
		obtainMessage(63, info).sendToTarget();
	}

	@Override
	public void beginGallery(TeleportInfo info)
	{
		obtainMessage(145, info).sendToTarget();
	}

	@Override
	public void addSmiles(MonsterData info)
	{
		obtainMessage(51, info).sendToTarget();
	}

	@Override
	public void putStyle(PositionData info)
	{
		obtainMessage(33, info).sendToTarget();
	}

	@Override
	public void beginTabPage(TagInfo info)
	{
		obtainMessage(138, info).sendToTarget();
	}

	@Override
	public void beginTabPanel(RecordHeader info)
	{
		obtainMessage(137, info).sendToTarget();
	}

	@Override
	public void addTextfield(ItemInfo2 info)
	{
		obtainMessage(110, info).sendToTarget();
	}

	@Override
	public void dispatchServerConfig(ServerNotice info)
	{
		obtainMessage(65, info).sendToTarget();
	}

	@Override
	public void writeString(String value)
	{
		// A null value is queued as a null obj and reaches the target as null, because the String
		// cast in case 5 accepts null.
		Message msg = obtainMessage(5);
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void writeStringShorts(String value, int first, int second, int third)
	{
		// The three ints are stored with putInt and must be read with getInt, as case 53 does.
		// Each typed Bundle getter matches only the type that was put.
		Message msg = obtainMessage(53);
		Bundle b = new Bundle();
		b.putString("1", value);
		b.putInt("2", first);
		b.putInt("3", second);
		b.putInt("4", third);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeStringSixInts(String key, int code, int id, int left, int middle, int right, int tail)
	{
		// The string is the first parameter but travels in obj, while code and id fill arg1 and
		// arg2. The four trailing ints use Bundle keys "4" to "7".
		Message msg = obtainMessage(129, code, id, key);
		Bundle b = new Bundle();
		b.putInt("4", left);
		b.putInt("5", middle);
		b.putInt("6", right);
		b.putInt("7", tail);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeStringFlagInts(String key, int code, int id, boolean flag, int left, int middle, int right, int tail)
	{
		// The layout matches sendStringFlagInts, so only codes 126 and 128 keep the two calls
		// apart.
		Message msg = obtainMessage(126, code, id, key);
		Bundle b = new Bundle();
		b.putBoolean("4", flag);
		b.putInt("5", left);
		b.putInt("6", middle);
		b.putInt("7", right);
		b.putInt("8", tail);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeStringBytes(String key, String value, byte left, short topLeft, short topRight, short bottomLeft, byte bottomRight)
	{
		// putByte and putShort keep each value at its own width, so case 134 reads it back with
		// getByte and getShort and needs no narrowing cast.
		Message msg = obtainMessage(134);
		Bundle b = new Bundle();
		b.putString("1", key);
		b.putString("2", value);
		b.putByte("3", left);
		b.putShort("4", topLeft);
		b.putShort("5", topRight);
		b.putShort("6", bottomLeft);
		b.putByte("7", bottomRight);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeStringPair(String first, String second, boolean flag, boolean secondFlag, byte[] payload)
	{
		Message msg = obtainMessage(18);
		Bundle b = new Bundle();
		b.putString("1", first);
		b.putString("2", second);
		b.putBoolean("3", flag);
		b.putBoolean("4", secondFlag);
		b.putByteArray("5", payload);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeStringBlob(String key, boolean flag, boolean secondFlag, byte[] payload)
	{
		// Both booleans and the byte array ride in the Bundle, under keys "2", "3" and "4".
		Message msg = obtainMessage(3);
		Bundle b = new Bundle();
		b.putString("1", key);
		b.putBoolean("2", flag);
		b.putBoolean("3", secondFlag);
		b.putByteArray("4", payload);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeStringBytesFlag(String key, boolean flag, byte[] payload)
	{
		// Unlike writeStringBlob, which uses a Bundle, these three values go in an Object[] in
		// obj. Case 50 reads index 0 as a String, 1 as a Boolean and 2 as a byte[].
		Message msg = obtainMessage(50);
		msg.obj = new Object[]{key, Boolean.valueOf(flag), payload};
		msg.sendToTarget();
	}

	@Override
	public void writeMap(Map<String, String> values)
	{
		// The map reaches the target as the same instance, unwrapped from obj by case 55.
		obtainMessage(55, values).sendToTarget();
	}

	@Override
	public void showConnectionError(boolean value)
	{
		// The two-argument obtainMessage leaves arg1 and arg2 at 0. Only the boxed Boolean in obj
		// is read by case 47.
		obtainMessage(47, Boolean.valueOf(value)).sendToTarget();
	}

	@Override
	public void writeIntsAndStrings(int[] numbers, String[] values)
	{
		Message msg = obtainMessage(14);
		Bundle b = new Bundle();
		b.putIntArray("1", numbers);
		b.putStringArray("2", values);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeLongs(long[] values)
	{
		// The long[] travels in obj as the caller's array, not in the Bundle.
		obtainMessage(60, values).sendToTarget();
	}

	@Override
	public void writeLongsAndArrays(long[] longs, int[] first, String[] strings, int[] second)
	{
		Message msg = obtainMessage(59);
		Bundle b = new Bundle();
		b.putLongArray("1", longs);
		b.putIntArray("2", first);
		b.putStringArray("3", strings);
		b.putIntArray("4", second);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeLongsStringsInts(long[] longs, String[] strings, int[] numbers)
	{
		Message msg = obtainMessage(52);
		Bundle b = new Bundle();
		b.putLongArray("1", longs);
		b.putStringArray("2", strings);
		b.putIntArray("3", numbers);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public void writeStrings(String[] values)
	{
		Message msg = obtainMessage(23);
		msg.obj = values;
		msg.sendToTarget();
	}

	@Override
	public byte[] getKeyBytes()
	{
		// This is a pass-through like openStream: the target's key bytes are taken immediately,
		// possibly before queued writes have reached it.
		return target.getKeyBytes();
	}

	@Override
	public void sendCode(int key)
	{
		// sendCode (8), closeCode (9), vibrate (16), endCode (20), startCode (42), setFileProgress
		// (43) and openCode (100) all carry a single int in arg1.
		Message msg = obtainMessage(8);
		msg.arg1 = key;
		msg.sendToTarget();
	}

	@Override
	public void beginChildReplace(int key, int id)
	{
		Message msg = obtainMessage(28);
		msg.arg1 = key;
		msg.arg2 = id;
		msg.sendToTarget();
	}

	@Override
	public void sendThreeShorts(int key, int value, int payload)
	{
		// The layout matches writeThreeShorts, with a different code (115), and case 115 unboxes
		// the payload the same way.
		obtainMessage(115, key, value, Integer.valueOf(payload)).sendToTarget();
	}

	@Override
	public void sendFiveShorts(int key, int id, int first, int second, int third)
	{
		// key and id use arg1 and arg2, so only the remaining three values need the int[].
		// beginScreen, by contrast, puts all five in the array.
		obtainMessage(125, key, id, new int[]{first, second, third}).sendToTarget();
	}

	@Override
	public void sendCodeText(int key, int payload, String text)
	{
		// The layout matches writeCodeText, with only the code (131 against 11) differing.
		obtainMessage(131, key, payload, text).sendToTarget();
	}

	@Override
	public void sendTextValue(int key, String value)
	{
		Message msg = obtainMessage(21);
		msg.arg1 = key;
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void addSelectBoxAtFirst(MapInfo info)
	{
		obtainMessage(109, info).sendToTarget();
	}

	@Override
	public void addButton(ItemInfo info)
	{
		obtainMessage(104, info).sendToTarget();
	}

	@Override
	public void addOptionButton(SkillInfo info)
	{
		obtainMessage(106, info).sendToTarget();
	}

	@Override
	public void addPlainTextfield(ItemInfo2 info)
	{
		obtainMessage(111, info).sendToTarget();
	}

	@Override
	public void sendString(String value)
	{
		Message msg = obtainMessage(6);
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void sendStringInt(String key, int value)
	{
		// value takes arg1, and arg2 is fixed at 0. Case 61 calls sendStringInt(obj, arg1), which
		// restores the parameter order, and it never reads arg2.
		obtainMessage(61, value, 0, key).sendToTarget();
	}

	@Override
	public void sendStringFlagInts(String key, int code, int id, boolean flag, int left, int middle, int right, int tail)
	{
		Message msg = obtainMessage(128, code, id, key);
		Bundle b = new Bundle();
		b.putBoolean("4", flag);
		b.putInt("5", left);
		b.putInt("6", middle);
		b.putInt("7", right);
		b.putInt("8", tail);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public int[] getDisplaySize()
	{
		// This is not queued, so it is subject to the same ordering caveat as getKeyBytes.
		return target.getDisplaySize();
	}

	@Override
	public void hideProgress()
	{
		// There are no arguments, so only the code is queued, and case 1 makes the call.
		obtainMessage(1).sendToTarget();
	}

	@Override
	public void closeCode(int key)
	{
		Message msg = obtainMessage(9);
		msg.arg1 = key;
		msg.sendToTarget();
	}

	@Override
	public void beginCellUpdate(int key, int id)
	{
		Message msg = obtainMessage(34);
		msg.arg1 = key;
		msg.arg2 = id;
		msg.sendToTarget();
	}

	@Override
	public void closeThreeShorts(int key, int value, int payload)
	{
		// The layout matches writeThreeShorts (114), sendThreeShorts (115), endThreeShorts (123),
		// resetThreeShorts (71) and beginTabPageUpdate (69).
		obtainMessage(116, key, value, Integer.valueOf(payload)).sendToTarget();
	}

	@Override
	public void closeTextValue(int key, String value)
	{
		Message msg = obtainMessage(22);
		msg.arg1 = key;
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void handlePlatformRequest(String value)
	{
		Message msg = obtainMessage(12);
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void sendClientProperties()
	{
		obtainMessage(13).sendToTarget();
	}

	@Override
	public void vibrate(int key)
	{
		Message msg = obtainMessage(16);
		msg.arg1 = key;
		msg.sendToTarget();
	}

	@Override
	public void beginAnimationFrame(int key, int id)
	{
		// Both ints fit arg1 and arg2, and case 127 reads them straight back.
		obtainMessage(127, key, id).sendToTarget();
	}

	@Override
	public void beginGridCell(int key, int value, int payload)
	{
		obtainMessage(118, key, value, Integer.valueOf(payload)).sendToTarget();
	}

	@Override
	public void discardTextValue(int key, String value)
	{
		Message msg = obtainMessage(24);
		msg.arg1 = key;
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void redirect(String value)
	{
		Message msg = obtainMessage(15);
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void clearStoredImages()
	{
		obtainMessage(25).sendToTarget();
	}

	@Override
	public void endCode(int key)
	{
		Message msg = obtainMessage(20);
		msg.arg1 = key;
		msg.sendToTarget();
	}

	@Override
	public void endShortInt(int key, int id)
	{
		// endShortInt (41) and finishShortInt (66) share this layout and differ only by code.
		obtainMessage(41, key, id).sendToTarget();
	}

	@Override
	public void endThreeShorts(int key, int value, int payload)
	{
		obtainMessage(123, key, value, Integer.valueOf(payload)).sendToTarget();
	}

	@Override
	public void endTextValue(int key, String value)
	{
		Message msg = obtainMessage(122);
		msg.arg1 = key;
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void playSound(String value)
	{
		Message msg = obtainMessage(19);
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void endChildReplace()
	{
		obtainMessage(29).sendToTarget();
	}

	@Override
	public void beginScreenUpdate(int key)
	{
		Message msg = obtainMessage(37);
		msg.arg1 = key;
		msg.sendToTarget();
	}

	@Override
	public void finishShortInt(int key, int id)
	{
		obtainMessage(66, key, id).sendToTarget();
	}

	@Override
	public void beginTabPageUpdate(int key, int value, int payload)
	{
		obtainMessage(69, key, value, Integer.valueOf(payload)).sendToTarget();
	}

	@Override
	public void endScreen(String value)
	{
		// The string goes in obj and case 27 passes it on unchanged, null included.
		Message msg = obtainMessage(27);
		msg.obj = value;
		msg.sendToTarget();
	}

	@Override
	public void endCellUpdate()
	{
		obtainMessage(35).sendToTarget();
	}

	@Override
	public void setFileProgress(int key)
	{
		Message msg = obtainMessage(43);
		msg.arg1 = key;
		msg.sendToTarget();
	}

	@Override
	public void beginGalleryUpdate(int key, int id)
	{
		obtainMessage(72, key, id).sendToTarget();
	}

	@Override
	public void resetThreeShorts(int key, int value, int payload)
	{
		obtainMessage(71, key, value, Integer.valueOf(payload)).sendToTarget();
	}

	@Override
	public void beginLinkButton(String value)
	{
		// The two-argument obtainMessage fills only obj. Case 142 casts it back to String.
		obtainMessage(142, value).sendToTarget();
	}

	@Override
	public void endScreenUpdate()
	{
		obtainMessage(38).sendToTarget();
	}

	@Override
	public void openCode(int key)
	{
		Message msg = obtainMessage(100);
		msg.arg1 = key;
		msg.sendToTarget();
	}

	@Override
	public void sendEcho(String value)
	{
		obtainMessage(48, value).sendToTarget();
	}

	/**
	 * This runs on the looper thread. The first switch handles code 100 alone and sends every
	 * other code down nested defaults: first 107 to 146, then 1 to 39, then 41 to 74, then 101 to
	 * 106. Each code this class sends has a case at one of these levels. A code listed at none of
	 * them, such as 40 or 75, reaches no call and is dropped without error. An exception thrown by
	 * the target leaves handleMessage and propagates to the looper.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		// m, b and ints are scratch locals shared by several cases. Each case assigns them before
		// reading, so no value carries over from an earlier message.
		Message m;
		Bundle b;
		int[] ints;
		switch (msg.what)
		{
			// Code 100 is matched here first, so a case 100 added at a deeper level would never be
			// reached.
			case 100:
				target.openCode(msg.arg1);
				break;

			default:
				switch (msg.what)
				{
					case 107:
						target.addSelectBox((MapInfo) msg.obj);
						break;

					case 108:
						// A local declared in a case without braces, like actorInfo, stays in
						// scope for the rest of this switch, so a later case cannot reuse the
						// name. The braced cases avoid that.
						ActorInfo actorInfo = (ActorInfo) msg.obj;
						target.addImageWidget(actorInfo);
						break;

					case 109:
						target.addSelectBoxAtFirst((MapInfo) msg.obj);
						break;

					case 110:
						ItemInfo2 itemInfo2 = (ItemInfo2) msg.obj;
						target.addTextfield(itemInfo2);
						break;

					case 111:
						ItemInfo2 itemInfo2_1 = (ItemInfo2) msg.obj;
						target.addPlainTextfield(itemInfo2_1);
						break;

					case 112:
					{
						// writeTripleText always builds exactly three elements, which is what
						// indexes 0 to 2 rely on.
						String[] values = (String[]) msg.obj;
						target.writeTripleText(msg.arg1, msg.arg2, values[0], values[1],
								values[2]);
					}
					break;

					case 113:
					{
						Bundle data = msg.getData();
						target.writeStringRecord(msg.arg1, msg.arg2, data.getInt("3"),
								data.getString("4"), data.getString("5"), data.getString("6"));
					}
					break;

					case 114:
						// The Integer cast is followed by auto-unboxing to int, and every sender
						// of 114 boxes a non-null value.
						target.writeThreeShorts(msg.arg1, msg.arg2, (Integer) msg.obj);
						break;

					case 115:
						target.sendThreeShorts(msg.arg1, msg.arg2, (Integer) msg.obj);
						break;

					case 116:
						target.closeThreeShorts(msg.arg1, msg.arg2, (Integer) msg.obj);
						break;

					case 117:
					{
						Bundle b53 = msg.getData();
						// flag, first and second come from the Bundle, while values comes from obj
						// as the array the sender passed.
						target.beginGrid(msg.arg1, msg.arg2, b53.getBoolean("3"),
								b53.getInt("4"), b53.getInt("5"), (int[]) msg.obj);
					}
					break;

					case 118:
						target.beginGridCell(msg.arg1, msg.arg2, (Integer) msg.obj);
						break;

					case 119:
						target.endGridCell();
						break;

					case 120:
						target.endGrid();
						break;

					case 121:
						target.addActionButton((GroupInfo) msg.obj);
						break;

					case 122:
						target.endTextValue(msg.arg1, (String) msg.obj);
						break;

					case 123:
						target.endThreeShorts(msg.arg1, msg.arg2, (Integer) msg.obj);
						break;

					case 124:
						target.setMenu((QuestInfo) msg.obj);
						break;

					case 125:
						// ints holds the three values after key and id. For example,
						// sendFiveShorts(1, 2, 3, 4, 5) arrives with arg1 1, arg2 2 and ints {3,
						// 4, 5}.
						ints = (int[]) msg.obj;
						target.sendFiveShorts(msg.arg1, msg.arg2, ints[0], ints[1], ints[2]);
						break;

					case 126:
					{
						Bundle b63 = msg.getData();
						// obj holds the string, so it becomes the first argument again. The Bundle
						// supplies parameters four to eight by their positional keys.
						target.writeStringFlagInts((String) msg.obj, msg.arg1, msg.arg2,
								b63.getBoolean("4"), b63.getInt("5"), b63.getInt("6"),
								b63.getInt("7"), b63.getInt("8"));
					}
					break;

					case 127:
						target.beginAnimationFrame(msg.arg1, msg.arg2);
						break;

					case 128:
					{
						Bundle b62 = msg.getData();
						target.sendStringFlagInts((String) msg.obj, msg.arg1, msg.arg2,
								b62.getBoolean("4"), b62.getInt("5"), b62.getInt("6"),
								b62.getInt("7"), b62.getInt("8"));
					}
					break;

					case 129:
					{
						Bundle b61 = msg.getData();
						// Keys "4" to "7" line up with left, middle, right and tail as stored by
						// writeStringSixInts.
						target.writeStringSixInts((String) msg.obj, msg.arg1, msg.arg2,
								b61.getInt("4"), b61.getInt("5"), b61.getInt("6"),
								b61.getInt("7"));
					}
					break;

					case 130:
						target.endAnimationFrame();
						break;

					case 131:
						target.sendCodeText(msg.arg1, msg.arg2, (String) msg.obj);
						break;

					case 132:
						target.requestQuit();
						break;

					case 133:
					{
						Bundle b52 = msg.getData();
						target.writeNamedRecord(b52.getInt("1"), b52.getInt("2"),
								b52.getString("3"), b52.getString("4"), b52.getInt("5"));
					}
					break;

					case 134:
					{
						Bundle data = msg.getData();
						target.writeStringBytes(data.getString("1"), data.getString("2"),
								data.getByte("3"), data.getShort("4"), data.getShort("5"),
								data.getShort("6"), data.getByte("7"));
					}
					break;

					case 135:
						target.addChatPanel((PlayerData) msg.obj);
						break;

					case 136:
						// stopCode queues key in both arg1 and arg2, and only arg1 is read here.
						target.stopCode(msg.arg1);
						break;

					case 137:
						target.beginTabPanel((RecordHeader) msg.obj);
						break;

					case 138:
						target.beginTabPage((TagInfo) msg.obj);
						break;

					case 139:
						target.endTabPage();
						break;

					case 140:
						target.endTabPanel();
						break;

					case 141:
					{
						// objects[0] is the three-int array. objects[1] and objects[2] may be
						// null, and the ActorInfo casts pass null through unchanged.
						Object[] objects = (Object[]) msg.obj;
						int[] ints1 = (int[]) objects[0];
						target.beginImageGrid(ints1[0], ints1[1], ints1[2], (ActorInfo) objects[1],
								(ActorInfo) objects[2]);
					}
					break;

					case 142:
						target.beginLinkButton((String) msg.obj);
						break;

					case 143:
						target.endLinkButton();
						break;

					case 144:
						target.endImageGrid();
						break;

					case 145:
						target.beginGallery((TeleportInfo) msg.obj);
						break;

					case 146:
						target.endGallery();
						break;

					default:
						// This third level covers codes 1 to 39, which is reached only when
						// neither 100 nor 107 to 146 matched.
						switch (msg.what)
						{
							case 1:
								target.hideProgress();
								break;

							case 2:
								target.showScreen(msg.arg1);
								break;

							case 3:
							{
								Bundle data1 = msg.getData();
								target.writeStringBlob(data1.getString("1"), data1.getBoolean("2"),
										data1.getBoolean("3"), data1.getByteArray("4"));
							}
							break;

							case 4:
								// The Boolean in obj is unboxed, and writeFlag always stores a
								// non-null value there.
								target.writeFlag(msg.arg1, msg.arg2, (Boolean) msg.obj);
								break;

							case 5:
								target.writeString((String) msg.obj);
								break;

							case 6:
								target.sendString((String) msg.obj);
								break;

							case 7:
								target.writeTextValue(msg.arg1, (String) msg.obj);
								break;

							case 8:
								target.sendCode(msg.arg1);
								break;

							case 9:
								target.closeCode(msg.arg1);
								break;

							case 10:
								target.writeShortInt(msg.arg1, msg.arg2);
								break;

							case 11:
								target.writeCodeText(msg.arg1, msg.arg2, (String) msg.obj);
								break;

							case 12:
								target.handlePlatformRequest((String) msg.obj);
								break;

							case 13:
								target.sendClientProperties();
								break;

							case 14:
								Bundle data2 = msg.getData();
								target.writeIntsAndStrings(data2.getIntArray("1"), data2.getStringArray("2"));
								break;

							case 15:
								target.redirect((String) msg.obj);
								break;

							case 16:
								target.vibrate(msg.arg1);
								break;

							case 17:
								// The Long in obj is unboxed back to the long that writeLongValue
								// boxed.
								target.writeLongValue(msg.arg1, (Long) msg.obj);
								break;

							case 18:
								Bundle data4 = msg.getData();
								target.writeStringPair(data4.getString("1"), data4.getString("2"),
										data4.getBoolean("3"), data4.getBoolean("4"),
										data4.getByteArray("5"));
								break;

							case 19:
								target.playSound((String) msg.obj);
								break;

							case 20:
								target.endCode(msg.arg1);
								break;

							case 21:
								target.sendTextValue(msg.arg1, (String) msg.obj);
								break;

							case 22:
								target.closeTextValue(msg.arg1, (String) msg.obj);
								break;

							case 23:
								target.writeStrings((String[]) msg.obj);
								break;

							case 24:
								target.discardTextValue(msg.arg1, (String) msg.obj);
								break;

							case 25:
								target.clearStoredImages();
								break;

							case 26:
								ints = (int[]) msg.obj;
								// The indexes follow beginScreen's parameter order, so
								// beginScreen(9, 1, 2, 3, 4) is replayed with the same five
								// values.
								target.beginScreen(ints[0], ints[1], ints[2], ints[3], ints[4]);
								break;

							case 27:
								target.endScreen((String) msg.obj);
								break;

							case 28:
								target.beginChildReplace(msg.arg1, msg.arg2);
								break;

							case 29:
								target.endChildReplace();
								break;

							case 30:
								b = msg.getData();
								target.writeArrayRecord(msg.arg1, msg.arg2, b.getString("3"),
										b.getIntArray("4"), b.getStringArray("5"));
								break;

							case 31:
								ints = (int[]) msg.obj;
								Bundle b51 = msg.getData();
								target.showFileSaveDialog(ints[0], ints[1], ints[2], ints[3],
										b51.getString("6"), ints[4]);
								break;

							case 32:
								b = msg.getData();
								// label is read from the Bundle and put back between key and id,
								// its place in the parameter list.
								target.writeMatrixRecord(msg.arg1, b.getString("2"), msg.arg2,
										(int[][]) msg.obj);
								break;

							case 33:
								target.putStyle((PositionData) msg.obj);
								break;

							case 34:
								target.beginCellUpdate(msg.arg1, msg.arg2);
								break;

							case 35:
								target.endCellUpdate();
								break;

							case 36:
								target.writeMatrix(msg.arg1, (int[][]) msg.obj);
								break;

							case 37:
								target.beginScreenUpdate(msg.arg1);
								break;

							case 38:
								target.endScreenUpdate();
								break;

							case 39:
								target.closeApp();
								break;

							default:
								// This fourth level covers codes 41 to 74, which is reached only
								// when all earlier levels failed to match.
								switch (msg.what)
								{
									case 41:
										target.endShortInt(msg.arg1, msg.arg2);
										break;

									case 42:
										target.startCode(msg.arg1);
										break;

									case 43:
										target.setFileProgress(msg.arg1);
										break;

									case 44:
										target.closeFileSaveDialog();
										break;

									case 45:
										target.sendImageList();
										break;

									case 46:
										// obj is forwarded as an Object with no cast, so
										// writeObjectValue receives exactly what was queued.
										target.writeObjectValue(msg.arg1, msg.getData().getString("2"),
												msg.obj);
										break;

									case 47:
										target.showConnectionError((Boolean) msg.obj);
										break;

									case 48:
										target.sendEcho((String) msg.obj);
										break;

									case 49:
										target.storeFont((AnimationData) msg.obj);
										break;

									case 50:
										Object[] objects1 = (Object[]) msg.obj;
										target.writeStringBytesFlag((String) objects1[0],
												(Boolean) objects1[1], (byte[]) objects1[2]);
										break;

									case 51:
										target.addSmiles((MonsterData) msg.obj);
										break;

									case 52:
										b = msg.getData();
										target.writeLongsStringsInts(b.getLongArray("1"), b.getStringArray("2"),
												b.getIntArray("3"));
										break;

									case 53:
										b = msg.getData();
										target.writeStringShorts(b.getString("1"), b.getInt("2"), b.getInt("3"),
												b.getInt("4"));
										break;

									case 54:
										target.startString((String) msg.obj);
										break;

									case 55:
										// This is an unchecked cast. A map of other element types
										// would fail only later, when the target uses an element.
										target.writeMap((Map<String, String>) msg.obj);
										break;

									case 56:
										target.writeMappedRecord(msg.getData().getLong("1"), msg.getData().getInt("2"),
												msg.getData().getString("3"), msg.getData().getInt("4"),
												(Map<String, String>) msg.obj);
										break;

									case 57:
										target.stopString((String) msg.obj);
										break;

									case 58:
										target.loadChatSmiles((String) msg.obj);
										break;

									case 59:
										b = msg.getData();
										target.writeLongsAndArrays(b.getLongArray("1"), b.getIntArray("2"),
												b.getStringArray("3"), b.getIntArray("4"));
										break;

									case 60:
										target.writeLongs((long[]) msg.obj);
										break;

									case 61:
										// The arguments are obj then arg1, the reverse of the
										// field order sendStringInt used to store them.
										target.sendStringInt((String) msg.obj, msg.arg1);
										break;

									case 62:
										m = msg;
										target.writeMapRecord(m.getData().getLong("1"), (Map<String, String>) m.obj);
										break;

									case 63:
										target.showTooltip((ShopItem) msg.obj);
										break;

									case 64:
										target.dismissTooltip((String) msg.obj);
										break;

									case 65:
										target.dispatchServerConfig((ServerNotice) msg.obj);
										break;

									case 66:
										target.finishShortInt(msg.arg1, msg.arg2);
										break;

									case 67:
										target.startLocationTracker((StatsInfo) msg.obj);
										break;

									case 68:
										target.stopLocationTracker();
										break;

									case 69:
										target.beginTabPageUpdate(msg.arg1, msg.arg2, (Integer) msg.obj);
										break;

									case 70:
										target.endTabPageUpdate();
										break;

									case 71:
										target.resetThreeShorts(msg.arg1, msg.arg2, (Integer) msg.obj);
										break;

									case 72:
										target.beginGalleryUpdate(msg.arg1, msg.arg2);
										break;

									case 73:
										target.endGalleryUpdate();
										break;

									case 74:
										target.onConnected();
										break;

									default:
										// This innermost level covers codes 101 to 106, which is
										// the last place a code can match.
										switch (msg.what)
										{
											case 101:
												target.beginClickableCell((ProjectileInfo) msg.obj);
												break;

											case 102:
												target.endClickableCell();
												break;

											case 103:
												target.dispatchChatMessage((ItemInfo) msg.obj);
												break;

											case 104:
												target.addButton((ItemInfo) msg.obj);
												break;

											case 105:
												target.addCheckBox((SkillInfo) msg.obj);
												break;

											case 106:
												target.addOptionButton((SkillInfo) msg.obj);
												break;
										}
										break;
								}
								break;
						}
						break;
				}
				break;
		}
	}

	/**
	 * This is queued like the rest, so the target's closeApp runs only after every call queued
	 * before it from the same thread.
	 */
	@Override
	public void closeApp()
	{
		obtainMessage(39).sendToTarget();
	}

	@Override
	public void startCode(int key)
	{
		Message msg = obtainMessage(42);
		msg.arg1 = key;
		msg.sendToTarget();
	}

	@Override
	public void startString(String value)
	{
		obtainMessage(54, value).sendToTarget();
	}

	@Override
	public void closeFileSaveDialog()
	{
		obtainMessage(44).sendToTarget();
	}

	@Override
	public void stopCode(int key)
	{
		// key fills both arg slots, and case 136 reads only arg1.
		obtainMessage(136, key, key).sendToTarget();
	}

	@Override
	public void stopString(String value)
	{
		obtainMessage(57, value).sendToTarget();
	}

	@Override
	public void sendImageList()
	{
		obtainMessage(45).sendToTarget();
	}

	@Override
	public void loadChatSmiles(String value)
	{
		obtainMessage(58, value).sendToTarget();
	}

	@Override
	public void onConnected()
	{
		// This is queued under code 74, and case 74 calls the target's onConnected with no
		// arguments.
		obtainMessage(74).sendToTarget();
	}

	@Override
	public void dismissTooltip(String value)
	{
		obtainMessage(64, value).sendToTarget();
	}

	@Override
	public void endClickableCell()
	{
		obtainMessage(102).sendToTarget();
	}

	@Override
	public void endGridCell()
	{
		obtainMessage(119).sendToTarget();
	}

	@Override
	public void endGrid()
	{
		obtainMessage(120).sendToTarget();
	}

	@Override
	public void endAnimationFrame()
	{
		obtainMessage(130).sendToTarget();
	}

	@Override
	public void requestQuit()
	{
		obtainMessage(132).sendToTarget();
	}

	@Override
	public void endLinkButton()
	{
		obtainMessage(143).sendToTarget();
	}

	@Override
	public void endImageGrid()
	{
		obtainMessage(144).sendToTarget();
	}

	@Override
	public void stopLocationTracker()
	{
		obtainMessage(68).sendToTarget();
	}

	@Override
	public void endTabPage()
	{
		obtainMessage(139).sendToTarget();
	}

	@Override
	public void endTabPanel()
	{
		obtainMessage(140).sendToTarget();
	}

	@Override
	public void endTabPageUpdate()
	{
		obtainMessage(70).sendToTarget();
	}

	@Override
	public void endGallery()
	{
		obtainMessage(146).sendToTarget();
	}

	@Override
	public void endGalleryUpdate()
	{
		// This is queued under code 73. Case 73 runs after any beginGalleryUpdate (72) sent
		// earlier from the same thread.
		obtainMessage(73).sendToTarget();
	}

}
