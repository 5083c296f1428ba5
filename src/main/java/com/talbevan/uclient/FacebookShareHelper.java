/*
 * Drives three Facebook actions for one object id: publishing a message through the stream.publish
 * dialog, opening the object's link, and reporting the logged-in user back to the client. When the
 * session is not valid, each action first requests publish_stream authorization. pendingState
 * records the stage and pendingAction the action waiting on authorization, and onComplete uses
 * them to resume. Each action first loads the user's id, name and friend ids into fields that the
 * getters expose.
 */
package com.talbevan.uclient;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.talbevan.uclient.protocol.ClientApi;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs publish, link-share and login-report actions for one objectId. When session.isSessionValid()
 * returns false, authorization is requested first and the action resumes in onComplete(Bundle).
 */
public class FacebookShareHelper implements Facebook.DialogListener {
    private static final String TAG = "com.talbevan.uclient"+".e";
    /**
     * One helper per objectId, created on first request and returned afterwards, so pending state
     * and loaded user data persist across calls.
     */
    private static final Map<String, FacebookShareHelper> instances =
            new HashMap<String, FacebookShareHelper>();

    private final String objectId;
    private final Facebook session;
    private String message;

    private String userId;
    private String userName;
    private String[] friendIds;

    /**
     * 1 while waiting for authorization; 2, 3 or 4 once publishing, link sharing or login
     * reporting has begun.
     */
    private int pendingState;
    /**
     * The action onComplete resumes after authorization: 2 publishes, 3 shares the link, 4 saves
     * the login.
     */
    private int pendingAction;

    private FacebookShareHelper(String objectId) {
        this.objectId = objectId;
        this.session = new Facebook(objectId);
    }

    public static FacebookShareHelper getInstance(String objectId) {
        FacebookShareHelper facebookShareHelper = instances.get(objectId);
        if (facebookShareHelper == null) {
            facebookShareHelper = new FacebookShareHelper(objectId);
            instances.put(objectId, facebookShareHelper);
        }
        return facebookShareHelper;
    }

    public void authorizeAndSaveLogin() {
        if (!session.isSessionValid()) {
            pendingState = 1;
            pendingAction = 4;
            session.authorize(Launcher.getInstance(), new String[] {"publish_stream"}, this);
        } else {
            saveLoginResult();
        }
    }

    public void authorizeAndPublish(String message) {
        this.message = message;
        if (!session.isSessionValid()) {
            pendingState = 1;
            pendingAction = 2;
            session.authorize(Launcher.getInstance(), new String[] {"publish_stream"}, this);
        } else {
            publishMessage();
        }
    }

    private void saveLoginResult() {
        pendingState = 4;
        loadUserInfo();

        // Joins id and name with a single backslash. If loadUserInfo failed before setting them,
        // they are still null, and concatenation renders each as the text null.
        String s = userId + "\\" + userName;
        ClientApi client = Launcher.getClient();
        // The request key is fb\login\ followed by objectId; flush then sends the answer without
        // waiting for other traffic.
        client.transmitPlatformRequestAnswer("fb\\login\\" + objectId, s);
        client.flush();
    }

    private void loadUserInfo() {
        try {
            // The whole lookup is one try block. A failure at any step leaves the fields not yet
            // reached at their earlier values, and the error is swallowed.
            JSONObject meObj = Util.parseJson(session.request("me"));
            userId = meObj.getString("id");
            userName = meObj.getString("name");

            JSONArray friendsArray = Util.parseJson(session.request("me/friends")).
                    getJSONArray("data");
            // Sized to the returned data array; the loop keeps only each friend's id.
            friendIds = new String[friendsArray.length()];
            for (int i = 0; i < friendIds.length; i++) {
                JSONObject friendObj = friendsArray.getJSONObject(i);
                friendIds[i] = friendObj.getString("id");
            }
        } catch (Throwable th) {
        }
    }

    private void publishMessage() {
        pendingState = 2;
        loadUserInfo();
        Bundle b = new Bundle();
        b.putString("message", message);
        session.dialog(Launcher.getContext(), "stream.publish", b, this);
    }

    public void authorizeAndShareLink() {
        if (!session.isSessionValid()) {
            pendingState = 1;
            pendingAction = 3;
            session.authorize(Launcher.getInstance(), new String[] {"publish_stream"}, this);
        } else {
            shareLink();
        }
    }

    private void shareLink() {
        pendingState = 3;
        loadUserInfo();
        try {
            // Reads the link field of the object's record and opens it. Any failure, including a
            // missing field, is swallowed and nothing is opened.
            String s = Util.parseJson(session.request(objectId)).getString("link");
            Launcher.getInstance().openUrl(s);
        } catch (Throwable th) {
        }
    }

    // Resumes the action that was waiting for authorization
    @Override
    public void onComplete(Bundle values) {
        // Only a completion while in state 1 resumes anything; later completions, once an action
        // has started, are ignored.
        if (pendingState == 1) {
            if (pendingAction == 2) {
                publishMessage();
            } else if (pendingAction == 3) {
                shareLink();
            } else if (pendingAction == 4) {
                saveLoginResult();
            }
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * The other callbacks change nothing, so pendingState stays 1 and a later onComplete(Bundle) still
     * resumes the action.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onError(DialogError error) {

    }

    @Override
    public void onFacebookError(FacebookError error) {

    }

    public Vector<String> getFriendIds() {
        Vector<String> result = new Vector<String>();
        // friendIds stays null until a friends lookup completes; the list is empty till then.
        for (int i = 0; friendIds != null && i < friendIds.length; i++) {
            result.add(friendIds[i]);
        }
        return result;
    }
}
