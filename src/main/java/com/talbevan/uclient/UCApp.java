/*
 * Creates the app's default notification channel at application start on Android 8.0 and above,
 * where FCMService's notifications must name a channel.
 */
package com.talbevan.uclient;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.talbevan.mobitva.R;

public class UCApp extends Application {

    public static String CHANNEL_ID = "default";

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                // Creating a channel that already exists leaves it in place and only updates its
                // name, so running this on every start is harmless.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.fcm_fallback_notification_channel_label), NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
        }
    }
}
