/*
 * Declares the callbacks that decoded server messages are delivered to, plus a few queries that
 * decoding needs answered, all as bare signatures with no behaviour of their own. Most methods
 * return void and take primitive codes, text, arrays or one protocol2 value. Only openStream,
 * getKeyBytes and getDisplaySize hand data back to the caller. Many names come in begin/end pairs,
 * and most end methods take no arguments, so any matching with the earlier begin call has to rest
 * on state an implementation keeps between the two calls.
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

import java.io.OutputStream;
import java.util.Map;

/**
 * Takes what ClientImpl and PacketReader decode from the server. Methods still named after their
 * parameter shapes fall into families: a bare code, a code plus one int, a code plus two ints, or
 * a code plus text. Only the signatures are fixed here.
 */
public interface MessageSink {
    /**
     * One of three methods that return something to the caller. name and streamType are passed
     * through here with no checks of their own.
     */
    OutputStream openStream(String name, int streamType);

    void showScreen(int screenId);

    /**
     * Belongs to the code-plus-one-int family, together with beginChildReplace, beginCellUpdate,
     * beginAnimationFrame, endShortInt, finishShortInt and beginGalleryUpdate.
     */
    void writeShortInt(int code, int value);

    /**
     * Despite the Shorts name, every argument is an int, so nothing here limits values to 16 bits.
     * sendThreeShorts, closeThreeShorts, endThreeShorts and resetThreeShorts share this shape.
     */
    void writeThreeShorts(int code, int depth, int kind);

    /**
     * endScreen receives only a String, not this id, so the id given here is not echoed back when
     * the screen ends.
     */
    void beginScreen(int id, int styleId, int event, int action, int flag);

    void showFileSaveDialog(int id, int styleId, int actionStyleId, int listStyleId, String text, int param);

    /**
     * top and bottom are ActorInfo values, the same type addImageWidget takes. endImageGrid takes
     * no arguments.
     */
    void beginImageGrid(int id, int styleId, int cellWidth, ActorInfo top, ActorInfo bottom);

    void writeStringRecord(int code, int groupId, int recordId, String name, String value, String free);

    void writeCodeText(int code, int group, String content);

    void writeNamedRecord(int code, int groupId, String name, String free, int captcha);

    void writeTripleText(int code, int group, String first, String last, String number);

    void writeArrayRecord(int code, int group, String free, int[] values, String[] texts);

    void writeFlag(int code, int group, boolean flag);

    /**
     * values is a plain int array, and this signature does not tie its length to columns or rows.
     */
    void beginGrid(int id, int styleId, boolean flag, int columns, int rows, int[] values);

    /**
     * The only code-plus-long method. writeMappedRecord and writeMapRecord put their long id first
     * instead.
     */
    void writeLongValue(int code, long value);

    void writeTextValue(int code, String content);

    /**
     * The matrix rows may differ in length, because Java arrays of arrays are not required to be
     * rectangular.
     */
    void writeMatrixRecord(int code, String guid, int cap, int[][] matrix);

    void writeObjectValue(int code, String content, Object value);

    void writeMatrix(int code, int[][] matrix);

    void writeMappedRecord(long id, int code, String content, int cap, Map<String, String> data);

    void writeMapRecord(long id, Map<String, String> data);

    /**
     * Each of these methods accepts exactly one protocol2 type. addSelectBoxAtFirst, addButton,
     * addOptionButton and addPlainTextfield below take the same types as four of them.
     */
    void addSelectBox(MapInfo msg);
    void dispatchChatMessage(ItemInfo msg);
    void addCheckBox(SkillInfo msg);
    void storeFont(AnimationData msg);
    void beginClickableCell(ProjectileInfo msg);
    void addImageWidget(ActorInfo msg);
    void addActionButton(GroupInfo msg);
    void startLocationTracker(StatsInfo msg);
    void setMenu(QuestInfo msg);
    void addChatPanel(PlayerData msg);
    void showTooltip(ShopItem msg);
    void beginGallery(TeleportInfo msg);
    void addSmiles(MonsterData msg);
    void putStyle(PositionData msg);
    void beginTabPage(TagInfo msg);
    void beginTabPanel(RecordHeader msg);
    void addTextfield(ItemInfo2 msg);
    void dispatchServerConfig(ServerNotice msg);

    /**
     * The string-first family starts here: each of the following write methods begins with a
     * String and then takes fixed primitives or arrays.
     */
    void writeString(String value);

    void writeStringShorts(String label, int firstValue, int secondValue, int thirdValue);

    void writeStringSixInts(String label, int firstValue, int secondValue, int thirdValue, int fourthValue, int fifthValue, int sixthValue);

    void writeStringFlagInts(String label, int count, int metroVersion, boolean debugMode, int totalRecords, int pageIndex, int pageSize, int timeout);

    /**
     * total and resultCountMode are byte, and requestIndex, pageSize and userId are short. A
     * caller holding ints must cast them, which keeps only the low 8 or 16 bits.
     */
    void writeStringBytes(String label, String value, byte total, short requestIndex, short pageSize, short userId, byte resultCountMode);

    void writeStringPair(String header, String content, boolean hasFlags, boolean reject, byte[] bytes);

    void writeStringBlob(String label, boolean flags, boolean size, byte[] bytes);

    void writeStringBytesFlag(String first, boolean second, byte[] bytes);

    void writeMap(Map<String, String> value);

    void showConnectionError(boolean connectFailed);

    void writeIntsAndStrings(int[] ints, String[] strings);

    void writeLongs(long[] longs);

    void writeLongsAndArrays(long[] longs, int[] ints, String[] strings, int[] expected);

    void writeLongsStringsInts(long[] longs, String[] strings, int[] ints);

    void writeStrings(String[] values);

    /**
     * The length of the returned array is not fixed by this declaration.
     */
    byte[] getKeyBytes();

    /**
     * Belongs to the code-only family: sendCode, closeCode, endCode, openCode, startCode and
     * stopCode each take just one int.
     */
    void sendCode(int code);

    void beginChildReplace(int code, int value);

    void sendThreeShorts(int code, int depth, int kind);

    void sendFiveShorts(int code, int x, int y, int dir, int pact);

    void sendCodeText(int code, int myTeam, String value);

    /**
     * Belongs to the code-plus-text family, repeated by writeTextValue, closeTextValue,
     * discardTextValue and endTextValue.
     */
    void sendTextValue(int code, String value);

    /**
     * Takes MapInfo like addSelectBox, so both can consume the same kind of decoded value.
     */
    void addSelectBoxAtFirst(MapInfo msg);

    void addButton(ItemInfo msg);

    void addOptionButton(SkillInfo msg);

    void addPlainTextfield(ItemInfo2 msg);

    void sendString(String value);

    void sendStringInt(String value, int code);

    void sendStringFlagInts(String name, int sessionID, int state, boolean token, int limit, int component, int bossLevel, int rumor);

    /**
     * Another value-returning query; the element count and order of the int array are not fixed by
     * this declaration.
     */
    int[] getDisplaySize();

    void hideProgress();

    void closeCode(int code);

    void beginCellUpdate(int code, int value);

    void closeThreeShorts(int code, int depth, int kind);

    void closeTextValue(int code, String value);

    void handlePlatformRequest(String uri);

    void sendClientProperties();

    void vibrate(int millis);

    void beginAnimationFrame(int code, int value);

    /**
     * Has the same three-int shape as writeThreeShorts, with the parameters named code, type and
     * id here.
     */
    void beginGridCell(int code, int type, int id);

    void discardTextValue(int code, String value);

    void redirect(String address);

    void clearStoredImages();

    void endCode(int code);

    void endShortInt(int code, int value);

    void endThreeShorts(int code, int type, int id);

    void endTextValue(int code, String value);

    void playSound(String name);

    /**
     * Takes none of the code and value that beginChildReplace received.
     */
    void endChildReplace();

    void endScreen(String value);

    void beginScreenUpdate(int screenId);

    void finishShortInt(int code, int value);

    void beginTabPageUpdate(int code, int type, int id);

    void endCellUpdate();

    void beginLinkButton(String value);

    /**
     * bytesReceived is an int, so a count above Integer.MAX_VALUE cannot be expressed.
     */
    void setFileProgress(int bytesReceived);

    void beginGalleryUpdate(int code, int value);

    void resetThreeShorts(int code, int type, int id);

    void endScreenUpdate();

    void sendEcho(String value);

    void openCode(int code);

    void closeApp();

    void startString(String value);

    void startCode(int code);

    void closeFileSaveDialog();

    void stopString(String value);

    void stopCode(int code);

    void sendImageList();

    void loadChatSmiles(String value);

    void onConnected();

    void dismissTooltip(String name);

    void endClickableCell();

    void endGridCell();

    void endGrid();

    void endAnimationFrame();

    void requestQuit();

    void endLinkButton();

    void endImageGrid();

    void stopLocationTracker();

    void endTabPage();

    void endTabPanel();

    void endTabPageUpdate();

    void endGallery();

    void endGalleryUpdate();
}
