package com.talbevan.uclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.view.ViewGroup;

import com.talbevan.mobitva.R;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** The server's platform requests (command 25) as the running app carries them out and answers them ('p'). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformRequestTest {
    private ServerPeer peer;
    private ActivityController<Launcher> app;
    private Launcher launcher;

    @Before
    public void connect() throws Exception {
        peer = new ServerPeer();
        app = Robolectric.buildActivity(Launcher.class).setup();
        launcher = app.get();
        peer.accept();
    }

    @After
    public void tearDown() throws Exception {
        if (app != null) app.pause().stop().destroy();
        if (peer != null) peer.close();
    }

    @Test
    public void webAndCallStartTheirIntentsAndAnswerEmpty() throws Exception {
        ShadowActivity activity = shadowOf(launcher);
        request("web\\example.org/news");
        ServerPeer.idleUntil(() -> activity.peekNextStartedActivity() != null);
        Intent web = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.org/news", web.getDataString());
        expectAnswer("web\\example.org/news", "");

        request("call\\5550100");
        ServerPeer.idleUntil(() -> activity.peekNextStartedActivity() != null);
        Intent call = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
        expectAnswer("call\\5550100", "");
    }

    @Test
    public void screenSwitchShowsTheScreenAndAnswers() throws Exception {
        ViewGroup content = launcher.findViewById(android.R.id.content);
        screen(1, "First screen");
        screen(2, "Second screen");
        peer.out.writeByte(1); peer.out.writeShort(1); // command 1: show screen 1
        peer.out.flush();
        ServerPeer.idleUntil(() -> AppHost.text(content).contains("First screen"));

        request("screen\\2");
        ServerPeer.idleUntil(() -> AppHost.text(content).contains("Second screen"));
        assertSame(content.getChildAt(0), Launcher.getController().getActiveScreen().getShell());
        expectAnswer("screen\\2", "");
    }

    @Test
    public void checkoutShowsBillingNotSupportedAndAnswersCanceled() throws Exception {
        request("checkout\\gold_100\\order-7");
        String title = launcher.getString(R.string.billing_not_supported_title);
        ServerPeer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(launcher.getString(R.string.billing_not_supported_message),
                shadowOf(dialog).getMessage().toString());
        expectAnswer("checkout\\gold_100\\order-7", "CANCELED:Billing not supported!");
    }

    @Test
    public void smsAsksPermissionConfirmsSendsAndReportsTheSentResult() throws Exception {
        String uri = "sms\\5550100\\JOIN 42\\msg-9\\failed-9";
        request(uri);
        ServerPeer.idleUntil(() -> shadowOf(launcher).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.SEND_SMS}, asked.requestedPermissions);
        assertEquals(1, asked.requestCode);

        launcher.onRequestPermissionsResult(1, new String[] {Manifest.permission.SEND_SMS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.sms_alert_text, "5550100", "JOIN 42"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ServerPeer.idleUntil(() -> sms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals("JOIN 42", sent.getText());
        // the radio reports a failure (a code that an empty default cannot pass for): the server gets the
        // cause, the user sees the callback data
        sent.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        ServerPeer.idleUntil(() -> AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("failed-9"));
        expectAnswer(uri, "Generic failure");
    }

    /** Command 25: a platform request. */
    private void request(String uri) throws IOException {
        peer.out.writeByte(25);
        peer.out.writeUTF(uri);
        peer.out.flush();
    }

    /** Command 2: a screen with one text (element 7), as AppStartTest builds it. */
    private void screen(int id, String text) throws IOException {
        peer.out.writeByte(2);
        peer.out.writeShort(id); peer.out.writeShort(0); peer.out.writeByte(30); peer.out.writeByte(1); peer.out.writeByte(1);
        peer.out.writeShort(1);
        peer.out.writeByte(7); peer.out.writeShort(10); peer.out.writeShort(0); peer.out.writeUTF(text); peer.out.writeByte(0);
    }

    /** The next 'p' record (transmitPlatformRequestAnswer): the request, then the answer. */
    private void expectAnswer(String uri, String answer) throws IOException {
        DataInputStream in = peer.expect('p');
        assertEquals(uri, in.readUTF());
        assertEquals(answer, in.readUTF());
    }
}
