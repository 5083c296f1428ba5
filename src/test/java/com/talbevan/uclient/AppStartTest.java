package com.talbevan.uclient;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.talbevan.uclient.style.ScrollContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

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
}
