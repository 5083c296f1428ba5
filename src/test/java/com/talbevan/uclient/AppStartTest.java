package com.talbevan.uclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.talbevan.mobitva.R;
import com.talbevan.uclient.style.ScrollContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The start as Android runs it: UCApp and Launcher, the splash, then the server's first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private ServerPeer peer;
    private ActivityController<Launcher> app;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.pause().stop().destroy();
        if (peer != null) peer.close();
    }

    @Test
    public void startReachesServerAndFirstScreenReplacesSplash() throws Exception {
        peer = new ServerPeer();
        app = Robolectric.buildActivity(Launcher.class).setup();
        ViewGroup content = app.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SplashView);

        peer.accept();
        // command 2: screen 1, style 0, options 30, menu mode 1 1, one element: a text (element 7)
        peer.out.writeByte(2);
        peer.out.writeShort(1); peer.out.writeShort(0); peer.out.writeByte(30); peer.out.writeByte(1); peer.out.writeByte(1);
        peer.out.writeShort(1);
        peer.out.writeByte(7); peer.out.writeShort(10); peer.out.writeShort(0); peer.out.writeUTF("Hello there"); peer.out.writeByte(0);
        // command 1: show screen 1
        peer.out.writeByte(1); peer.out.writeShort(1);
        peer.out.flush();

        ServerPeer.idleUntil(() -> AppHost.text(content).contains("Hello there"));
        View shown = content.getChildAt(0);
        assertTrue(shown instanceof ScrollContainer);
        assertSame(shown, Launcher.getController().getActiveScreen().getShell());
    }

    @Test
    public void withoutNetworkTheStartOffersWirelessSettingsAndConnectsOnReturn() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager shadowConnectivity = shadowOf(connectivity);
        shadowConnectivity.setActiveNetworkInfo(null);
        peer = new ServerPeer();
        app = Robolectric.buildActivity(Launcher.class).setup();
        String noInternet = app.get().getString(R.string.no_internet);
        ServerPeer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noInternet.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app.get()).getNextStartedActivity().getAction());
        app.pause().stop(); // the settings screen is in front
        shadowConnectivity.setActiveNetworkInfo(network);
        app.restart().resume();
        peer.accept();
    }
}
