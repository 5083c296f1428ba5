package com.talbevan.uclient;

import android.os.Bundle;

import com.a.a.a;
import com.a.a.b;
import com.a.a.c;
import com.a.a.e;
import com.talbevan.uclient.protocol.ClientApi;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs publish, link-share and login-report actions for one objectId. When session.a() returns
 * false, authorization is requested first and the action resumes in a(Bundle).
 */
public class FacebookShareHelper implements b.a {
    private static final String TAG = "com.talbevan.uclient"+".e";
    /**
     * One helper per objectId, reused for the life of the process.
     */
    private static final Map<String, FacebookShareHelper> instances =
            new HashMap<String, FacebookShareHelper>();

    private final String objectId;
    private final b session;
    private String message;

    private String userId;
    private String userName;
    private String[] friendIds;

    /**
     * pendingState 1 means waiting for authorization. pendingAction then chooses the resumed step:
     * 2 publish, 3 share link, 4 save login.
     */
    private int pendingState;
    private int pendingAction;

    private FacebookShareHelper(String objectId) {
        this.objectId = objectId;
        this.session = new b(objectId);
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
        if (!session.a()) {
            pendingState = 1;
            pendingAction = 4;
            session.a(Launcher.getInstance(), new String[] {"publish_stream"}, this);
        } else {
            saveLoginResult();
        }
    }

    public void authorizeAndPublish(String message) {
        this.message = message;
        if (!session.a()) {
            pendingState = 1;
            pendingAction = 2;
            session.a(Launcher.getInstance(), new String[] {"publish_stream"}, this);
        } else {
            publishMessage();
        }
    }

    private void saveLoginResult() {
        // Leaving state 1 means a repeated authorization callback does not run this again.
        pendingState = 4;
        loadUserInfo();

        // The answer takes the form fb\login\<objectId> with value <userId>\<userName>; for
        // objectId "42", user "7" and name "Ann", that is "fb\login\42" and "7\Ann". A failed
        // lookup leaves earlier values, which print as "null" if never set.
        String s = userId + "\\" + userName;
        ClientApi client = Launcher.getClient();
        client.transmitPlatformRequestAnswer("fb\\login\\" + objectId, s);
        client.flush();
    }

    private void loadUserInfo() {
        // Any failure is swallowed. Fields filled before the failure keep their new values; the
        // rest keep earlier ones.
        try {
            JSONObject meObj = e.c(session.a("me"));
            userId = meObj.getString("id");
            userName = meObj.getString("name");

            JSONArray friendsArray = e.c(session.a("me/friends")).
                    getJSONArray("data");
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
        session.a(Launcher.getContext(), "stream.publish", b, this);
    }

    public void authorizeAndShareLink() {
        if (!session.a()) {
            pendingState = 1;
            pendingAction = 3;
            session.a(Launcher.getInstance(), new String[] {"publish_stream"}, this);
        } else {
            shareLink();
        }
    }

    private void shareLink() {
        pendingState = 3;
        loadUserInfo();
        try {
            String s = e.c(session.a(objectId)).getString("link");
            Launcher.getInstance().openUrl(s);
        } catch (Throwable th) {
        }
    }

    // Resumes the action that was waiting for authorization
    @Override
    public void a(Bundle values) {
        // Acts only while waiting, so a callback in any other state is ignored.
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
     * The other callbacks change nothing, so pendingState stays 1 and a later a(Bundle) still
     * resumes the action.
     */
    @Override
    public void a() {

    }

    @Override
    public void a(a error) {

    }

    @Override
    public void a(c error) {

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
