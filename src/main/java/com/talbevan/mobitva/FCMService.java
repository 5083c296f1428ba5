/*
 * Receives Firebase Cloud Messaging pushes and token changes for the app. onMessageReceived takes
 * the JSON string in the data key "payload", reads its "message" field and posts that text through
 * showNotification; tapping the notification opens the app's launch activity. onNewToken stores a
 * changed token in the preferences file named after Launcher. If a Launcher instance exists and
 * its client is connected, it also sends the token to the server through registerDevice. On first
 * run it gathers identifiers for buildParams and then marks first run done.
 */
package com.talbevan.mobitva;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.PrefsStore;
import com.talbevan.uclient.UCApp;
import com.talbevan.uclient.protocol.ClientApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    /**
     * Asks the package manager for this package's launch activity; showNotification uses it as the
     * tap target.
     */
    public static Intent getLaunchIntent(Context context) {
        final String packageName = context.getPackageName();
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static void showNotification(Context context, String text) {
        String title = context.getResources().getString(R.string.app_label);
        // FLAG_ONE_SHOT lets this tap intent fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, getLaunchIntent(context), PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder ;
        // From Android 8.0 a notification must name a channel; UCApp creates CHANNEL_ID when the
        // application starts, so it exists before any message arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, UCApp.CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new NotificationCompat.Builder(context);
        }
        builder.setContentTitle(title);
        builder.setSmallIcon(R.drawable.unread_icon);
        builder.setContentText(text);
        // DEFAULT_ALL applies the system default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        if (manager != null) {
            // The fixed id 1 makes each new message replace the previous notification instead of
            // adding another.
            manager.notify(1, builder.build());
        }
    }

    /**
     * Sends the token in a two-entry map under the "GCM" type, then flushes the client; onNewToken
     * only calls this once it has checked that the client is connected.
     */
    public static void registerDevice(ClientApi client, String registrationId) {
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("SENDER", "YOUR_FCM_SENDER_ID");
        params.put("REG_ID", registrationId);
        client.transmitGCMRegistrationId("GCM", params);
        client.flush();
    }

    private void buildParams(String id, String deviceId, String imei, String uid, String partner) {
        Map<String, String> parameters = new HashMap<String, String>(5);
        parameters.put("id", id);
        parameters.put("imei", imei);
        parameters.put("uid", uid);
        parameters.put("deviceId", deviceId);
        parameters.put("partner", partner);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) return;

        message.a();
        // Check if message contains a data payload.
        Map<String, String> data = message.getData();
        // Messages with no data map, or with an empty or missing "payload" entry, return early and
        // post no notification.
        if (data == null || data.size() == 0) return;

        String payload = data.get("payload");
        if (TextUtils.isEmpty(payload)) return;

        String msg = null;
        // optString returns "" for a missing key, so {"message":"Hi"} gives the text "Hi" and
        // {"target":"x"} gives "". A malformed payload is only logged; msg stays null and the
        // notification is still posted.
        try {
            JSONObject json = new JSONObject(payload);
            msg = json.optString("message");
            json.optString("target");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Context context = getApplicationContext();
        showNotification(context, msg);
    }

    @Override
    public void onNewToken(String token) {
        // A null token is ignored and nothing is stored.
        if (token == null) return;

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(Launcher.class.getName(), Context.MODE_PRIVATE);
        PrefsStore prefStore = new PrefsStore(sharedPreferences);
        String oldToken = prefStore.getGcmRegId();
        // An unchanged token is neither stored again nor re-sent.
        if (token.equals(oldToken)) return;

        prefStore.setGcmRegId(token);
        // The token goes to the server now only when a Launcher instance exists and its client is
        // connected; otherwise it is only stored.
        Launcher launcher = Launcher.getInstance();
        if (launcher != null) {
            ClientApi clientApi = Launcher.getClient();
            if (clientApi != null && clientApi.isConnected()) registerDevice(clientApi, token);
        }

        // This block runs only while the first-run flag is set; markFirstRunDone clears it once
        // the values have been gathered.
        if (prefStore.isFirstRun()) {
            String id = token;
            String deviceId = Launcher.getDeviceIdentifier();
            String imei = Launcher.getDeviceIdentifier();
            String uid = prefStore.getOrCreateId();
            String partner = prefStore.getAltId();
            buildParams(id, deviceId, imei, uid, partner);
            prefStore.markFirstRunDone();
        }
    }
}
