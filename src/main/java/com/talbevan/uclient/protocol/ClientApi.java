/*
 * Outbound half of the client protocol: one transmit method for each kind of client event
 * (location, widget actions, resource and file data, chat commands, properties), plus connection
 * lifecycle calls. A caller first calls start() with a MessageSink and the server address, then
 * sends through the transmit methods and calls flush() to push the output. isConnected() and
 * markDisconnected() read and end the session state. In ClientImpl, each transmit method forwards
 * to one writer call and turns an IOException into a disconnect.
 */
package com.talbevan.uclient.protocol;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface ClientApi {
    /**
     * Returns string like "host:port"
     */
    String getAddress();

    void transmitLocation(double longitude, double latitude, double altitude, float accuracy, int provider, float bearing, float speed, long time);

    void transmitLocationStatus(int status);

    void transmitActionMessageBox(int actionId, int answer);

    void transmitActionMenu(int id, int index, int valueCount);

    void transmitDisplaySize(int width, int height, int contentWidth, int contentHeight);

    void transmitChatCommandMenuPressed(int screenId, int chatId, int type, int commandId, long memberId, String message);

    void transmitActionTextfield(int id, int actionId, String text);

    void transmitActionCheckbox(int id, int actionId, boolean enabled);

    void transmitPhotoData(int id, InputStream inputStream, int length);

    void transmitResourceGet(int type, String name);

    void transmitFileBrowserData(int id, String path, InputStream inputStream, int length);

    void transmitResourceState(int type, String name, boolean exists);

    void transmitScriptData(int id, List<Integer> valueTypes, List<Object> values);

    void transmitCheckboxData(int id, boolean state);

    void transmitResourceList(int id, String... availableIds);

    /**
     * In ClientImpl this stores the arguments and connects on a new thread, so it returns before
     * the socket is open and before the handshake is sent.
     */
    void start(MessageSink listener, String host, int port);

    void transmitEcho(String s);

    void transmitPlatformRequestAnswer(String type, String answer);

    void transmitGCMRegistrationId(String command, Map<String, String> params);

    void transmitImageStatus(String path, boolean status);

    void transmitAppInfo(Map<String, String> params);

    void transmitRmsImages(String... ids);

    void transmitActionAnimationMark(int id, int mark);

    void transmitActionCombobox(int id, int i, int selectedIndex);

    void transmitChatCommandWriteNew(int screenId, int chatId, String message);

    void transmitParam(int paramId, String paramValue);

    void transmitScriptAjax(int screenId, List<Integer> valueTypes, List<Object> values);

    void transmitFileAcceptResult(String path, boolean accept);

    void transmitClientProperties(Map<String, String> props);

    boolean isConnected();

    /**
     * This only sets the state, with no error notification; in ClientImpl the reader loop stops at
     * its next check and ends the session quietly.
     */
    void markDisconnected();

    void transmitRadioButtonData(int id, int i);

    void transmitActionPageGallery(int id, int galleryId, int imageId);

    void transmitActionLink(int id, String link);

    void flush();

    void transmitActionButton(int id, int scriptId, int valueCount);

    void transmitTextfieldData(int id, String text);

    void transmitActionTabPanel(int id, int actionId, int selectedTabId);

    void transmitBoxData(int id, int boxType, int index);
}
