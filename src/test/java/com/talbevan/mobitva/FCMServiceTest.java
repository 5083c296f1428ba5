package com.talbevan.mobitva;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.PrefsStore;
import com.talbevan.uclient.ServerPeer;

import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Push messages and tokens as the host hands them to FCMService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FCMServiceTest {

    @Test
    public void dataMessageShowsNotificationAndEmptyOneNone() {
        FCMService service = Robolectric.setupService(FCMService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(new RemoteMessage(new HashMap<>()));
        assertEquals(0, shadowOf(manager).size());

        service.onMessageReceived(new RemoteMessage(Map.of("payload", "{\"message\":\"Your turn\"}")));
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals(service.getString(R.string.app_label), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your turn", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void newTokenIsStoredAndSentWhenConnected() throws Exception {
        try (ServerPeer peer = new ServerPeer()) {
            ActivityController<Launcher> app = Robolectric.buildActivity(Launcher.class).setup();
            peer.accept();
            ServerPeer.idleUntil(() -> Launcher.getClient().isConnected());

            Robolectric.setupService(FCMService.class).onNewToken("token-1");
            // stored where the app reads it back for the next connection (UiManager's preferences)
            assertEquals("token-1", new PrefsStore(app.get().getPreferences(Activity.MODE_PRIVATE)).getGcmRegId());
            DataInputStream in = peer.expect('b');
            assertEquals("GCM", in.readUTF());
            Map<String, String> sent = new HashMap<>();
            for (int n = in.readShort(); n > 0; n--) sent.put(in.readUTF(), in.readUTF());
            assertEquals(Map.of("SENDER", "YOUR_FCM_SENDER_ID", "REG_ID", "token-1"), sent);
            app.pause().stop().destroy();
        }
    }
}
