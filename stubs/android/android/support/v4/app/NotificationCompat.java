package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's NotificationCompat. Builder holds only the members the app
 * calls and hands each to the platform's Notification.Builder.
 */
public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public void setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
        }

        public void setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
        }

        public void setContentText(CharSequence text) {
            builder.setContentText(text);
        }

        public void setDefaults(int defaults) {
            builder.setDefaults(defaults);
        }

        public void setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
        }

        public void setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
        }

        public Notification build() {
            return builder.build();
        }
    }
}
