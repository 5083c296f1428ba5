/*
 * Moves every ClientApi call off the calling thread. Each transmit method packs its arguments into
 * a Message and posts it to a Handler bound to a private looper thread. On that thread,
 * handleMessage unpacks the same fields and makes the matching call on the wrapped ClientImpl.
 * start launches the looper thread through run, blocks until run has published the new handler,
 * and only then starts the client. Because one looper drains the queue, client transmits run one
 * at a time in the order they were posted, so a flush posted last is handled after the transmits
 * before it; getAddress, isConnected and markDisconnected skip the queue and go straight to the
 * client.
 */
package com.talbevan.uclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.protocol.ClientImpl;
import com.talbevan.uclient.protocol.MessageSink;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class AsyncClientBridge implements Handler.Callback, ClientApi, Runnable {
    /**
     * Message what codes. Each transmit method posts one and handleMessage switches on it, so
     * every code must stay distinct, and each posting side must agree with its case on where each
     * argument travels: arg1, arg2, obj or the Bundle.
     */
    private static final int MSG_GET_RESOURCE = 1;
    private static final int MSG_SET_RESOURCE = 2;
    private static final int MSG_GET_RESOURCE_LIST = 3;
    private static final int MSG_PARAM = 4;
    private static final int MSG_IMAGE_STATUS = 5;
    private static final int MSG_RMS_IMAGES = 6;
    private static final int MSG_APP_INFO = 7;
    private static final int MSG_CLIENT_PROPERTIES = 8;
    private static final int MSG_PLATFORM_REQUEST_ANSWER = 9;
    private static final int MSG_GET_IMAGE = 10;
    private static final int MSG_ACTION_MENU = 11;
    private static final int MSG_ACTION_MESSAGE_BOX = 12;
    private static final int MSG_ACTION_LINK = 13;
    private static final int MSG_ACTION_COMBOBOX = 14;
    private static final int MSG_ACTION_CHECKBOX = 15;
    private static final int MSG_ACTION_ANIMATION_MARK = 16;
    private static final int MSG_ACTION_BUTTON = 17;
    private static final int MSG_ACTION_TAB_PANEL = 18;
    private static final int MSG_CHECKBOX_DATA = 19;
    private static final int MSG_RADIO_BUTTON_DATA = 20;
    private static final int MSG_TEXTFIELD_DATA = 21;
    private static final int MSG_BOX_DATA = 22;
    private static final int MSG_PHOTO_DATA = 23;
    private static final int MSG_FILE_BROWSER_DATA = 24;
    private static final int MSG_SCRIPT_DATA = 25;
    private static final int MSG_FILE_ACCEPT_RESULT = 26;
    private static final int MSG_RESOURCES_TRANSMITTED = 27;
    private static final int MSG_SCRIPT_AJAX = 28;
    private static final int MSG_ECHO = 29;
    private static final int MSG_DISPLAY_SIZE = 30;
    private static final int MSG_CHAT_COMMAND_WRITE_NEW = 31;
    private static final int MSG_CHAT_COMMAND_MENU_PRESSED = 32;
    private static final int MSG_LOCATION_STATUS = 33;
    private static final int MSG_TRANSMIT_LOCATION = 34;
    private static final int MSG_FLUSH = 35;
    private static final int MSG_ACTION_TEXTFIELD = 36;
    private static final int MSG_ACTION_PAGE_GALLERY = 37;
    private static final int MSG_GCM_REGISTRATION_ID = 38;

    /**
     * The wrapped client. Protocol transmits reach it only from handleMessage on the looper
     * thread, while the pass-through queries and start call it directly from whichever thread
     * asks.
     */
    private final ClientImpl client;
    /**
     * Assigned only by run() on the worker thread. Every transmit method dereferences it, so start
     * waits until run() has made it.
     */
    private volatile Handler handler;

    public AsyncClientBridge(ClientImpl client) {
        this.client = client;
    }

    @Override
    public String getAddress() {
        return client.getAddress();
    }

    @Override
    public void transmitActionAnimationMark(int actionId, int mark) {
        // Both ints fit in arg1 and arg2, so nothing is boxed and obj stays null.
        handler.obtainMessage(MSG_ACTION_ANIMATION_MARK, actionId, mark).sendToTarget();
    }

    @Override
    public void transmitActionButton(int actionId, int key, int valueCount) {
        // The four-argument obtainMessage autoboxes valueCount into obj as an Integer. handleMessage
        // unboxes it with (Integer) msg.obj, so the types must agree; a null obj there would throw
        // on unboxing.
        handler.obtainMessage(MSG_ACTION_BUTTON, actionId, key, valueCount).sendToTarget();
    }

    @Override
    public void transmitActionCheckbox(int actionId, int key, boolean checked) {
        // checked is autoboxed to a Boolean in obj, and the (Boolean) cast in handleMessage
        // unboxes it again.
        handler.obtainMessage(MSG_ACTION_CHECKBOX, actionId, key, checked).sendToTarget();
    }

    @Override
    public void transmitActionCombobox(int actionId, int key, int newIndex) {
        // newIndex travels in obj as an Integer; handleMessage reads it back as index and passes
        // it as the third argument.
        handler.obtainMessage(MSG_ACTION_COMBOBOX, actionId, key, newIndex).sendToTarget();
    }

    @Override
    public void transmitActionLink(int actionId, String href) {
        // obtainMessage hands out a cleared Message, so arg2 stays 0 here and only arg1 and obj
        // carry data.
        Message msg = handler.obtainMessage(MSG_ACTION_LINK);
        msg.arg1 = actionId;
        msg.obj = href;
        msg.sendToTarget();
    }

    @Override
    public void transmitActionMenu(int actionId, int selectedIndex, int valueCount) {
        // Three ints need the object slot for the third, so valueCount is boxed into obj.
        handler.obtainMessage(MSG_ACTION_MENU, actionId, selectedIndex, valueCount).sendToTarget();
    }

    @Override
    public void transmitActionMessageBox(int actionId, int answer) {
        handler.obtainMessage(MSG_ACTION_MESSAGE_BOX, actionId, answer).sendToTarget();
    }

    @Override
    public void transmitActionTabPanel(int id, int actionId, int selectedTabId) {
        // id, actionId and selectedTabId land in arg1, arg2 and obj. handleMessage passes them to
        // the client in that same order, so the positions line up even though its local names
        // differ.
        handler.obtainMessage(MSG_ACTION_TAB_PANEL, id, actionId, selectedTabId).sendToTarget();
    }

    @Override
    public void transmitBoxData(int actionId, int num, int value) {
        // value is boxed into obj, and handleMessage unboxes it as the third client argument;
        // since it comes from an int it is never null.
        handler.obtainMessage(MSG_BOX_DATA, actionId, num, value).sendToTarget();
    }

    @Override
    public void transmitCheckboxData(int actionId, boolean checked) {
        Message msg = handler.obtainMessage(MSG_CHECKBOX_DATA);
        msg.arg1 = actionId;
        // The boolean is boxed into obj rather than encoded in arg2, so handleMessage casts obj to
        // Boolean.
        msg.obj = checked;
        msg.sendToTarget();
    }

    @Override
    public void transmitPhotoData(int actionId, InputStream stream, int length) {
        // Only the stream reference is queued; nothing is read from it here, and whatever reading
        // happens takes place later on the looper thread.
        handler.obtainMessage(MSG_PHOTO_DATA, actionId, length, stream).sendToTarget();
    }

    @Override
    public void transmitFileBrowserData(int actionId, String name, InputStream stream, int length) {
        // Four values need one more slot than arg1, arg2 and obj offer, so the name goes into a
        // Bundle under key "1", which handleMessage reads as filePath.
        Message msg = handler.obtainMessage(MSG_FILE_BROWSER_DATA, actionId, length, stream);
        Bundle extra = new Bundle();
        extra.putString("1", name);
        msg.setData(extra);
        msg.sendToTarget();
    }

    @Override
    public void transmitRadioButtonData(int actionId, int index) {
        handler.obtainMessage(MSG_RADIO_BUTTON_DATA, actionId, index).sendToTarget();
    }

    @Override
    public void transmitTextfieldData(int actionId, String text) {
        Message msg = handler.obtainMessage(MSG_TEXTFIELD_DATA);
        msg.arg1 = actionId;
        msg.obj = text;
        msg.sendToTarget();
    }

    @Override
    public void transmitActionTextfield(int actionId, int key, String text) {
        // text rides in obj; handleMessage casts it back to String.
        handler.obtainMessage(MSG_ACTION_TEXTFIELD, actionId, key, text).sendToTarget();
    }

    @Override
    public void transmitActionPageGallery(int id, int galleryId, int imageId) {
        handler.obtainMessage(MSG_ACTION_PAGE_GALLERY, id, galleryId, imageId).sendToTarget();
    }

    @Override
    public void transmitEcho(String str) {
        // The two-argument obtainMessage leaves arg1 and arg2 at 0; only obj carries the string.
        handler.obtainMessage(MSG_ECHO, str).sendToTarget();
    }

    @Override
    public void transmitScriptData(int id, List<Integer> valueTypes, List<Object> values) {
        Message msg = handler.obtainMessage(MSG_SCRIPT_DATA);
        msg.arg1 = id;
        // Index 0 holds the types and index 1 the values, matching the unpacking order. The lists
        // themselves are not copied, so changes made before the message is handled are seen by the
        // client.
        msg.obj = new Object[] {valueTypes, values};
        msg.sendToTarget();
    }

    @Override
    public void transmitScriptAjax(int screenId, List<Integer> valueTypes, List<Object> values) {
        Message msg = handler.obtainMessage(MSG_SCRIPT_AJAX);
        msg.arg1 = screenId;
        msg.obj = new Object[] {valueTypes, values};
        msg.sendToTarget();
    }

    @Override
    public void transmitDisplaySize(int width, int height, int contentWidth, int contentHeight) {
        // Order is width, height, contentWidth, contentHeight; handleMessage reads them back as
        // wh[0] to wh[3].
        handler.obtainMessage(MSG_DISPLAY_SIZE, new int[] {width, height, contentWidth, contentHeight}).
                sendToTarget();
    }

    @Override
    public void transmitParam(int key, String paramValue) {
        // key goes in arg1 and the value string in obj, read back with a (String) cast.
        Message msg = handler.obtainMessage(MSG_PARAM);
        msg.arg1 = key;
        msg.obj = paramValue;
        msg.sendToTarget();
    }

    @Override
    public void transmitImageStatus(String path, boolean ok) {
        // No arg or obj field is used. path and ok go into the Bundle under keys "1" and "2",
        // which handleMessage reads with the matching getString and getBoolean.
        Message msg = handler.obtainMessage(MSG_IMAGE_STATUS);
        Bundle data = new Bundle();
        data.putString("1", path);
        data.putBoolean("2", ok);
        msg.setData(data);
        msg.sendToTarget();
    }

    @Override
    public void transmitResourceList(int id, String... names) {
        // The varargs array itself is queued in obj and cast back to String[] on the other side; a
        // call with no names posts an empty array.
        Message msg = handler.obtainMessage(MSG_GET_RESOURCE_LIST);
        msg.arg1 = id;
        msg.obj = names;
        msg.sendToTarget();
    }

    @Override
    public void transmitResourceState(int type, String name, boolean exists) {
        Message msg = handler.obtainMessage(MSG_SET_RESOURCE);
        msg.arg1 = type;
        // A boolean cannot go into arg2 directly, so exists is encoded as 1 or 0 and decoded by
        // comparing arg2 with 1.
        msg.arg2 = exists ? 1 : 0;
        msg.obj = name;
        msg.sendToTarget();
    }

    @Override
    public void transmitRmsImages(String... names) {
        // names, a String[], sits in obj with no arg fields used.
        handler.obtainMessage(MSG_RMS_IMAGES, names).sendToTarget();
    }

    @Override
    public void transmitClientProperties(Map<String, String> properties) {
        // The map goes into obj by reference, so its contents are read when the looper thread
        // reaches this message, not at call time.
        handler.obtainMessage(MSG_CLIENT_PROPERTIES, properties).sendToTarget();
    }

    @Override
    public void transmitAppInfo(Map<String, String> info) {
        handler.obtainMessage(MSG_APP_INFO, info).sendToTarget();
    }

    @Override
    public void transmitResourceGet(int type, String name) {
        // type in arg1 and name in obj, unpacked in the same positions by the MSG_GET_RESOURCE
        // case.
        Message msg = handler.obtainMessage(MSG_GET_RESOURCE);
        msg.arg1 = type;
        msg.obj = name;
        msg.sendToTarget();
    }

    @Override
    public void transmitPlatformRequestAnswer(String s1, String s2) {
        Message msg = handler.obtainMessage(MSG_PLATFORM_REQUEST_ANSWER);
        // Both strings go into the Bundle under keys "1" and "2" in parameter order.
        Bundle data = new Bundle();
        data.putString("1", s1);
        data.putString("2", s2);
        msg.setData(data);
        msg.sendToTarget();
    }

    @Override
    public void transmitLocationStatus(int status) {
        // Only arg1 is used, for status.
        Message msg = handler.obtainMessage(MSG_LOCATION_STATUS);
        msg.arg1 = status;
        msg.sendToTarget();
    }

    @Override
    public void transmitLocation(double longitude, double latitude, double altitude, float accuracy, int provider,
                                 float bearing, float speed, long time) {
        Message msg = handler.obtainMessage(MSG_TRANSMIT_LOCATION);
        // Eight mixed-type values go into the Bundle under keys "1" to "8" in parameter order.
        // Each key must be read back with the getter of the same type, because a Bundle getter of
        // another type returns the default value instead.
        Bundle data = new Bundle();
        data.putDouble("1", longitude);
        data.putDouble("2", latitude);
        data.putDouble("3", altitude);
        data.putFloat("4", accuracy);
        data.putInt("5", provider);
        data.putFloat("6", bearing);
        data.putFloat("7", speed);
        data.putLong("8", time);
        msg.setData(data);
        msg.sendToTarget();
    }

    @Override
    public void transmitGCMRegistrationId(String command, Map<String, String> props) {
        // props go in obj and command in the Bundle under "1". It is stored as a CharSequence and
        // read back with getString.
        Message msg = handler.obtainMessage(MSG_GCM_REGISTRATION_ID, props);
        Bundle data = new Bundle();
        data.putCharSequence("1", command);
        msg.setData(data);
        msg.sendToTarget();
    }

    @Override
    public void transmitFileAcceptResult(String filePath, boolean accept) {
        Message msg = handler.obtainMessage(MSG_FILE_ACCEPT_RESULT);
        Bundle data = new Bundle();
        data.putString("1", filePath);
        data.putBoolean("2", accept);
        msg.setData(data);
        msg.sendToTarget();
    }

    @Override
    public void transmitChatCommandWriteNew(int screenId, int chatId, String message) {
        handler.obtainMessage(MSG_CHAT_COMMAND_WRITE_NEW, screenId, chatId, message).sendToTarget();
    }

    @Override
    public void transmitChatCommandMenuPressed(int screenId, int chatId, int type, int commandId, long memberId, String message) {
        // Six values, including a long memberId that no arg field can hold, so the whole set goes
        // into the Bundle under keys "1" to "6".
        Message msg = handler.obtainMessage(MSG_CHAT_COMMAND_MENU_PRESSED);
        Bundle data = new Bundle();
        data.putInt("1", screenId);
        data.putInt("2", chatId);
        data.putInt("3", type);
        data.putInt("4", commandId);
        data.putLong("5", memberId);
        data.putString("6", message);
        msg.setData(data);
        msg.sendToTarget();
    }

    @Override
    public void flush() {
        // Carries no data. Because it is queued after earlier transmits and the single looper
        // handles messages in order, the client flushes only after those have been passed on.
        handler.obtainMessage(MSG_FLUSH).sendToTarget();
    }

    @Override
    public boolean isConnected() {
        // Answered by the client on the calling thread, not through the queue.
        return client.isConnected();
    }

    @Override
    public void markDisconnected() {
        // Goes straight to the client, ahead of any messages still waiting in the queue.
        client.markDisconnected();
    }

    @Override
    public synchronized void start(MessageSink sink, String host, int port) {
        // The worker thread is started before client.start, and its handler is waited for, so a
        // transmit right after start finds the new looper.
        Handler old = handler;
        // Each start creates a fresh looper thread, and run quits the previous looper if there is
        // one.
        new Thread(this, "AsyncClient").start();
        while (handler == old) {
            try {
                // wait releases this object's monitor, which run needs in order to enter its
                // synchronized block and publish the handler. Interruptions are swallowed and the
                // loop keeps waiting.
                wait();
            } catch (InterruptedException ignored) {
            }
        }
        // Reached only once the handler is live, so anything the client triggers during start can
        // already post messages.
        client.start(sink, host, port);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages handled while the client reports no connection are dropped rather than kept.
        // Returning true tells Handler the message was consumed.
        if (!client.isConnected()) {
            return true;
        }
        switch (msg.what) {
            case MSG_GET_RESOURCE:
                int key = msg.arg1;
                String name = (String)msg.obj;
                client.transmitResourceGet(key, name);
                break;
            case MSG_SET_RESOURCE:
                key = msg.arg1;
                name = (String)msg.obj;
                // arg2 equal to 1 means true; any other value means false.
                boolean exists = (msg.arg2 == 1);
                client.transmitResourceState(key, name, exists);
                break;
            case MSG_GET_RESOURCE_LIST:
                int id = msg.arg1;
                // The same array object that transmitResourceList queued.
                String[] names = (String[])msg.obj;
                client.transmitResourceList(id, names);
                break;
            case MSG_PARAM:
                key = msg.arg1;
                String paramValue = (String)msg.obj;
                client.transmitParam(key, paramValue);
                break;
            case MSG_IMAGE_STATUS:
                Bundle data = msg.getData();
                String path = data.getString("1");
                boolean ok = data.getBoolean("2");
                client.transmitImageStatus(path, ok);
                break;
            case MSG_RMS_IMAGES:
                names = (String[])msg.obj;
                client.transmitRmsImages(names);
                break;
            case MSG_APP_INFO:
                // These unchecked casts rely on each code having been posted with the object type
                // its transmit method puts in obj; a mismatch throws ClassCastException on the
                // looper thread.
                Map<String, String> info = (Map<String, String>)msg.obj;
                client.transmitAppInfo(info);
                break;
            case MSG_CLIENT_PROPERTIES:
                Map<String, String> properties = (Map<String, String>)msg.obj;
                client.transmitClientProperties(properties);
                break;
            case MSG_PLATFORM_REQUEST_ANSWER:
                data = msg.getData();
                String s1 = data.getString("1");
                String s2 = data.getString("2");
                client.transmitPlatformRequestAnswer(s1, s2);
                break;
            case MSG_GET_IMAGE:
                name = (String)msg.obj;
                client.transmitGetImage(name);
                break;
            case MSG_ACTION_MENU:
                int actionId = msg.arg1;
                key = msg.arg2;
                // For a menu action, arg2 carries selectedIndex and obj carries valueCount.
                int valueCount = (Integer)msg.obj;
                client.transmitActionMenu(actionId, key, valueCount);
                break;
            case MSG_ACTION_MESSAGE_BOX:
                actionId = msg.arg1;
                int answer = msg.arg2;
                client.transmitActionMessageBox(actionId, answer);
                break;
            case MSG_ACTION_LINK:
                actionId = msg.arg1;
                String href = (String)msg.obj;
                client.transmitActionLink(actionId, href);
                break;
            case MSG_ACTION_COMBOBOX:
                actionId = msg.arg1;
                key = msg.arg2;
                int index = (Integer)msg.obj;
                client.transmitActionCombobox(actionId, key, index);
                break;
            case MSG_ACTION_CHECKBOX:
                actionId = msg.arg1;
                key = msg.arg2;
                // Unboxes the Boolean that transmitActionCheckbox autoboxed.
                boolean checked = (Boolean)msg.obj;
                client.transmitActionCheckbox(actionId, key, checked);
                break;
            case MSG_ACTION_ANIMATION_MARK:
                actionId = msg.arg1;
                key = msg.arg2;
                client.transmitActionAnimationMark(actionId, key);
                break;
            case MSG_ACTION_BUTTON:
                actionId = msg.arg1;
                key = msg.arg2;
                valueCount = (Integer)msg.obj;
                client.transmitActionButton(actionId, key, valueCount);
                break;
            case MSG_ACTION_TAB_PANEL:
                actionId = msg.arg1;
                key = msg.arg2;
                // obj here holds the selectedTabId boxed by transmitActionTabPanel.
                index = (Integer)msg.obj;
                client.transmitActionTabPanel(actionId, key, index);
                break;
            case MSG_CHECKBOX_DATA:
                actionId = msg.arg1;
                checked = (Boolean)msg.obj;
                client.transmitCheckboxData(actionId, checked);
                break;
            case MSG_RADIO_BUTTON_DATA:
                actionId = msg.arg1;
                key = msg.arg2;
                client.transmitRadioButtonData(actionId, key);
                break;
            case MSG_TEXTFIELD_DATA:
                actionId = msg.arg1;
                String value = (String)msg.obj;
                client.transmitTextfieldData(actionId, value);
                break;
            case MSG_BOX_DATA:
                actionId = msg.arg1;
                key = msg.arg2;
                index = (Integer)msg.obj;
                client.transmitBoxData(actionId, key, index);
                break;
            case MSG_PHOTO_DATA:
                actionId = msg.arg1;
                int length = msg.arg2;
                // The stream queued by transmitPhotoData, with its length taken from arg2.
                InputStream stream = (InputStream)msg.obj;
                client.transmitPhotoData(actionId, stream, length);
                break;
            case MSG_FILE_BROWSER_DATA:
                actionId = msg.arg1;
                length = msg.arg2;
                stream = (InputStream)msg.obj;
                // The name stored under Bundle key "1" by transmitFileBrowserData.
                String filePath = msg.getData().getString("1");
                client.transmitFileBrowserData(actionId, filePath, stream, length);
                break;
            case MSG_SCRIPT_DATA:
                id = msg.arg1;
                // obj is the two-element array built in transmitScriptData: valueTypes at index 0,
                // values at index 1.
                List<Integer> valueTypes = (List<Integer>)((Object[])msg.obj)[0];
                List<Object> values = (List<Object>)((Object[])msg.obj)[1];
                client.transmitScriptData(id, valueTypes, values);
                break;
            case MSG_FILE_ACCEPT_RESULT:
                data = msg.getData();
                filePath = data.getString("1");
                boolean accept = data.getBoolean("2");
                client.transmitFileAcceptResult(filePath, accept);
                break;
            case MSG_RESOURCES_TRANSMITTED:
                client.transmitRmsFull();
                break;
            case MSG_SCRIPT_AJAX:
                int screenId = msg.arg1;
                valueTypes = (List<Integer>)((Object[])msg.obj)[0];
                values = (List<Object>)((Object[])msg.obj)[1];
                client.transmitScriptAjax(screenId, valueTypes, values);
                break;
            case MSG_ECHO:
                client.transmitEcho((String)msg.obj);
                break;
            case MSG_DISPLAY_SIZE:
                int[] wh = (int[]) msg.obj;
                client.transmitDisplaySize(wh[0], wh[1], wh[2], wh[3]);
                break;
            case MSG_CHAT_COMMAND_WRITE_NEW:
                screenId = msg.arg1;
                int chatId = msg.arg2;
                String message = (String) msg.obj;
                client.transmitChatCommandWriteNew(screenId, chatId, message);
                break;
            case MSG_CHAT_COMMAND_MENU_PRESSED: {
                data = msg.getData();
                // Keys "1" to "6" match the order transmitChatCommandMenuPressed used when filling
                // the Bundle.
                screenId = data.getInt("1");
                chatId = data.getInt("2");
                int type = data.getInt("3");
                int commandId = data.getInt("4");
                long memberId = data.getLong("5");
                message = data.getString("6");
                client.transmitChatCommandMenuPressed(screenId, chatId, type, commandId, memberId, message);
                break;
            }
            case MSG_LOCATION_STATUS: {
                int code = msg.arg1;
                client.transmitLocationStatus(code);
                break;
            }
            case MSG_TRANSMIT_LOCATION: {
                data = msg.getData();
                double longitude = data.getDouble("1");
                double latitude = data.getDouble("2");
                double altitude = data.getDouble("3");
                float accuracy = data.getFloat("4");
                int provider = data.getInt("5");
                float bearing = data.getFloat("6");
                float speed = data.getFloat("7");
                long time = data.getLong("8");
                client.transmitLocation(longitude, latitude, altitude, accuracy, provider, bearing, speed, time);
                break;
            }
            case MSG_FLUSH: {
                client.flush();
                break;
            }
            case MSG_ACTION_TEXTFIELD: {
                actionId = msg.arg1;
                key = msg.arg2;
                String str = (String) msg.obj;
                client.transmitActionTextfield(actionId, key, str);
                break;
            }
            case MSG_ACTION_PAGE_GALLERY: {
                actionId = msg.arg1;
                key = msg.arg2;
                int imageId = (Integer) msg.obj;
                client.transmitActionPageGallery(actionId, key, imageId);
                break;
            }
            case MSG_GCM_REGISTRATION_ID: {
                data = msg.getData();
                String command = data.getString("1");
                properties = (Map<String, String>) msg.obj;
                client.transmitGCMRegistrationId(command, properties);
                break;
            }
            // Unknown codes are ignored but still reported as handled.
            default:
                break;
        }
        return true;
    }

    @Override
    public void run() {
        // On a restart the previous looper is quit here, from the new thread, before the field is
        // replaced; quit discards the messages still in the old queue.
        if (handler != null) {
            handler.getLooper().quit();
        }
        // Binds a looper to this new thread, and the Handler created below attaches to it because
        // it is made on the same thread.
        Looper.prepare();
        synchronized (this) {
            // Publishing the handler under the lock and calling notifyAll wakes start, which is
            // waiting on this object for the field to change.
            handler = new Handler(this);
            notifyAll();
        }
        // Blocks here, dispatching messages to handleMessage until a later run quits this looper.
        Looper.loop();
    }
}
