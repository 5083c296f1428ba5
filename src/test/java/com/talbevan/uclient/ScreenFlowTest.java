package com.talbevan.uclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Gallery;

import com.talbevan.mobitva.R;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.parser.ExpressionParser;
import com.talbevan.uclient.parser.ScriptEngine;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.NativeObject;
import com.talbevan.uclient.style.RadioButtonItem;
import com.talbevan.uclient.ui.AnimatedButton;
import com.talbevan.uclient.ui.Button;
import com.talbevan.uclient.ui.ChatPanel;
import com.talbevan.uclient.ui.CheckBox;
import com.talbevan.uclient.ui.ClickableCell;
import com.talbevan.uclient.ui.ImageBox;
import com.talbevan.uclient.ui.ImageWidget;
import com.talbevan.uclient.ui.OptionButton;
import com.talbevan.uclient.ui.ScriptPanel;
import com.talbevan.uclient.ui.SelectBox;
import com.talbevan.uclient.ui.TextLine;
import com.talbevan.uclient.ui.Textfield;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the server's commands make the app show and send, through UCApp, Launcher and a ServerPeer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenFlowTest {
    private ServerPeer peer;
    private ActivityController<Launcher> app;
    private ViewGroup content;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.pause().stop().destroy();
        if (peer != null) peer.close();
    }

    @Test
    public void failedConnectShowsErrorScreenAndRetryReconnects() throws Exception {
        app = Robolectric.buildActivity(Launcher.class).setup(); // nobody listens yet
        content = app.get().findViewById(android.R.id.content);
        String failed = app.get().getString(R.string.conn_disabled);
        ServerPeer.idleUntil(() -> AppHost.text(content).contains(failed));
        ScriptPanel error = Launcher.getController().getActiveScreen();
        assertEquals(-666, error.getCId());

        peer = new ServerPeer();
        error.getMenu().getItemById(-10).performClick();
        peer.accept();
    }

    @Test
    public void storedValueIsReadBack() throws Exception {
        start();
        send("cmd 12 short:5 utf:\"level 7\"  cmd 13 short:5");
        DataInputStream in = record('q');
        assertEquals(5, in.readShort());
        assertEquals(1, in.readByte());
        assertEquals("level 7", in.readUTF());
    }

    @Test
    public void devicePropertiesGoOutOnRequest() throws Exception {
        start();
        send("cmd 26");
        Map<String, String> props = new HashMap<>();
        DataInputStream in = record('z');
        for (int n = in.readUnsignedByte(); n > 0; n--) props.put(in.readUTF(), in.readByte() == 0 ? null : in.readUTF());
        assertEquals("4", props.get("PJID"));
        assertEquals("2.0.23-3", props.get("BN"));
        assertEquals("en", props.get("LOCALE_LANG"));
        assertTrue(props.get("UID").startsWith("0."));

        send("cmd 40 byte:2 utf:\" platform \" utf:nosuchname");
        in = record('v');
        assertEquals(2, in.readUnsignedByte());
        assertEquals("platform", in.readUTF());
        assertEquals("android", in.readUTF());
        assertEquals("nosuchname", in.readUTF());
        assertEquals("", in.readUTF()); // a name it lacks answers empty, and the client goes on sending
        send("cmd 13 short:5");
        in = record('q');
        assertEquals(5, in.readShort());
        assertEquals(0, in.readByte()); // nothing stored under 5
    }

    @Test
    public void locationIsSentWhenAsked() throws Exception {
        start();
        ShadowLocationManager locations = shadowOf((LocationManager) app.get().getSystemService(Context.LOCATION_SERVICE));
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) locations.setProviderEnabled(provider, false);
        // command 47, form 1: ints min, max, bytes speed, altitude, cost, ints base, power (none), max
        String ask = "cmd 47 byte:1 int:0 int:0 byte:0 byte:0 byte:0 int:0 int:0 int:0";
        send(ask);
        DataInputStream in = record('}');
        assertEquals(2, in.readByte()); // no provider

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        send(ask);
        ServerPeer.idleUntil(() -> !locations.getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAltitude(150);
        fix.setAccuracy(12);
        fix.setBearing(90);
        fix.setSpeed(3);
        fix.setTime(1234567L);
        locations.simulateLocation(fix);
        in = record('}');
        assertEquals(5, in.readByte());
        assertEquals(37.62, in.readDouble(), 0);
        assertEquals(55.75, in.readDouble(), 0);
        assertEquals(150f, in.readFloat(), 0);
        assertEquals(12f, in.readFloat(), 0);
        assertEquals(12f, in.readFloat(), 0);
        assertEquals(1, in.readInt()); // gps
        assertEquals(90f, in.readFloat(), 0);
        assertEquals(3f, in.readFloat(), 0);
        assertEquals(1234567L, in.readLong());
        assertEquals(0, in.readByte());
        assertTrue(locations.getLocationUpdateListeners().isEmpty()); // interval 0: one fix only
    }

    @Test
    public void pushedResourceIsStoredAndReportedPresent() throws Exception {
        start();
        send("cmd 3 utf:tile.png byte:1 byte:0 file:stubs/server/tile.png");
        ServerPeer.idleUntil(() -> ResourceType.IMAGE.resolveFile("tile.png", false).exists());
        send("cmd 8 utf:tile.png");
        DataInputStream in = record('l');
        assertEquals("tile.png", in.readUTF());
        assertEquals(1, in.readByte());
        send("cmd 35 byte:1 utf:other.png");
        in = record('x');
        assertEquals(1, in.readByte());
        assertEquals("other.png", in.readUTF());
        assertEquals(0, in.readByte());
    }

    @Test
    public void pushedSoundPlaysAndIsReleasedWhenDone() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // a second long
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        send("cmd 33 utf:beep.wav utf:wav byte:1 byte:0 file:stubs/server/tile.png cmd 32 utf:beep.wav");
        ServerPeer.idleUntil(() -> !players.isEmpty());
        ShadowMediaPlayer sound = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
    }

    @Test
    public void screenFromServerShowsItsElementsAndTapsSendTheirRecords() throws Exception {
        start();
        send(TILE + SCREEN + "cmd 1 short:1");
        ServerPeer.idleUntil(() -> AppHost.text(content).contains("Text on the first tab"));
        String shown = AppHost.text(content);
        for (String text : new String[] {"Hello from the server.", "Player", "Remember me", "Red", "Blue", "Small",
                "Send form", "Next screen", "Tick", "Cell A", "Cell B", "Tab one", "Tab two"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        assertFalse(shown.contains("Text on the second tab"));
        View image = find(ImageWidget.class, v -> v.getCId() == 13);
        Bitmap drawn = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(drawn));
        byte[] tile = Files.readAllBytes(Paths.get("stubs/server/tile.png"));
        assertTrue(drawn.sameAs(BitmapFactory.decodeByteArray(tile, 0, tile.length)));
        assertEquals(2, find(Gallery.class, v -> true).getCount());
        DataInputStream in = record('w'); // the chat asks for its font
        assertEquals(4, in.readByte());
        assertEquals("", in.readUTF());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the animation reaches its marked frame
        in = record('j');
        assertEquals(1, in.readShort());
        assertEquals(24, in.readShort());
        assertTrue(AppHost.text(find(AnimatedButton.class, v -> true)).contains("Tock"));

        Textfield field = find(Textfield.class, v -> v.getCId() == 20);
        field.setText("Alice");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        in = record('|');
        assertEquals(1, in.readShort());
        assertEquals(20, in.readShort());
        assertEquals("Alice", in.readUTF());

        find(CheckBox.class, v -> v.getCId() == 21).performClick();
        in = record('f');
        assertEquals(1, in.readShort());
        assertEquals(21, in.readShort());
        assertEquals(0, in.readByte());

        find(OptionButton.class, v -> v.getText().toString().equals("Blue")).performClick();
        SelectBox box = find(SelectBox.class, v -> v.getCId() == 23);
        box.performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RadioButtonItem.class,
                v -> AppHost.text(v).equals("Large")).performClick();
        in = record('h');
        assertEquals(1, in.readShort());
        assertEquals(23, in.readShort());
        assertEquals(3, in.readInt());
        assertEquals("Large", AppHost.text(box));

        tap("Send form");
        in = record('d');
        assertEquals(1, in.readShort());
        assertEquals(11, in.readShort());
        assertFormValues(in);

        tap("Next screen");
        in = record('e');
        assertEquals(1, in.readShort());
        assertEquals("next", in.readUTF());

        tap("Tab two");
        in = record('~');
        assertEquals(1, in.readShort());
        assertEquals(50, in.readShort());
        assertEquals(1, in.readShort());
        ServerPeer.idleUntil(() -> AppHost.text(content).contains("Text on the second tab"));

        tap("Send"); // the menu bar's right item
        in = record('r');
        assertEquals(1, in.readShort());
        assertEquals(1, in.readShort());
        assertFormValues(in);

        Textfield chatField = find(ChatPanel.class, v -> v.getCId() == 30).getTextfield();
        chatField.setText("hi all");
        chatField.onEditorAction(EditorInfo.IME_ACTION_SEND);
        in = record('+');
        assertEquals(1, in.readShort());
        assertEquals(30, in.readShort());
        assertEquals(4, in.readByte());
        assertEquals("hi all", in.readUTF());
    }

    @Test
    public void galleryWithoutStubShowsItsEmptySlotsSideBySide() throws Exception {
        start();
        // gallery 60 without a stub slot: 3 slots, one cell loaded
        send(TILE + "cmd 2 short:1 short:0 byte:30 byte:1 byte:1 short:1  el 31 short:60 byte:0 short:3 short:1"
                + " el 10 short:63 byte:2 int:0xFFFFFF short:-1 short:1 el 4 short:61 short:0 utf:tile.png byte:8 short:24 short:24"
                + " cmd 1 short:1");
        ServerPeer.idleUntil(() -> find(Gallery.class, v -> true) != null);
        Gallery gallery = find(Gallery.class, v -> true);
        gallery.setSelection(1); // the empty slots 1 and 2 come into view together
        ServerPeer.idleUntil(() -> gallery.getLastVisiblePosition() == 2);
        assertNotSame(gallery.getChildAt(1), gallery.getChildAt(2)); // a view fills one slot only
    }

    @Test
    public void scrollCellMeasuredAgainListensOnce() throws Exception {
        start();
        send("cmd 2 short:1 short:0 byte:30 byte:1 byte:1 short:1  el 15 short:90 short:0 byte:5  cmd 1 short:1");
        ServerPeer.idleUntil(() -> Launcher.getController().getActiveScreen() != null);
        ScriptPanel screen = Launcher.getController().getActiveScreen();
        int listeners = scrollListeners(screen);
        screen.refresh();
        assertEquals(listeners, scrollListeners(screen));
    }

    @Test
    public void chatFontLackingACharacterLeavesItOut() throws Exception {
        start();
        send(TILE + "cmd 2 short:1 short:0 byte:30 byte:1 byte:1 short:1"
                + " el 25 short:30 short:0 short:0 short:0 byte:2 utf:tile.png utf:\"\" utf:\"\" utf:\"\" int:0xFFFFFF int:0xC0C0FF"
                + " short:0 long:0 utf:\"\" byte:0 short:20 utf:\"\" byte:0 int:0xFFFFE0 short:0 short:1 long:1 utf:\"Welcome back\" byte:0"
                + " byte:0 byte:0  cmd 1 short:1");
        record('w'); // the chat asks for its font ""
        // the font: glyphs for "ab" only, fallback index 4 (none), ascent 9; its atlas is the tile
        send("cmd 41 byte:4 utf:\"\" byte:0 utf:ab byte:0 short:4 byte:8 byte:9 short:0 short:0 byte:4 byte:1"
                + " short:4 short:0 byte:4 byte:1 file:stubs/server/tile.png");
        ServerPeer.idleUntil(() -> find(TextLine.class, v -> true) != null);
        find(TextLine.class, v -> true).draw(new Canvas(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void animationRebuiltWithFewerFramesGoesOn() throws Exception {
        start();
        // button 24: three frames of 500 ms without entries, each naming the next (0, 1, 2, then 0)
        send("cmd 2 short:1 short:0 byte:30 byte:1 byte:1 short:1  el 8 short:24 short:64 short:32 int:0x203040"
                + " int:0xFFFFFF utf:\"\" byte:3 byte:0  short:500 byte:1 byte:0  short:500 byte:2 byte:0  short:500 byte:0 byte:0"
                + " cmd 1 short:1");
        ServerPeer.idleUntil(() -> find(AnimatedButton.class, v -> true) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // on frame 1, whose next is 2
        send("cmd 7 short:1 short:24 byte:1 byte:0  short:500 byte:0 byte:0  cmd 13 short:5"); // now one frame
        record('q');
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the next switch
    }

    @Test
    public void animationTextInBoldItalicIsNotPlain() throws Exception {
        start();
        // one frame with a text; its style byte follows: 0 plain, 3 bold italic
        String button = " short:64 short:20 int:0x203040 int:0xFFFFFF utf:\"\" byte:1 byte:0 short:500 byte:0 byte:1"
                + " byte:2 utf:Tick short:4 short:16 int:0xFFFFFF byte:14 byte:";
        send("cmd 2 short:1 short:0 byte:30 byte:1 byte:1 short:2  el 8 short:24" + button + "0 byte:16"
                + "  el 8 short:25" + button + "3 byte:16  cmd 1 short:1");
        ServerPeer.idleUntil(() -> find(AnimatedButton.class, v -> v.getCId() == 25) != null);
        Bitmap plain = Bitmap.createBitmap(64, 20, Bitmap.Config.ARGB_8888);
        find(AnimatedButton.class, v -> v.getCId() == 24).draw(new Canvas(plain));
        Bitmap boldItalic = Bitmap.createBitmap(64, 20, Bitmap.Config.ARGB_8888);
        find(AnimatedButton.class, v -> v.getCId() == 25).draw(new Canvas(boldItalic));
        assertFalse(plain.sameAs(boldItalic));
    }

    @Test
    public void serverScriptRunsOnScreen() throws Exception {
        start();
        // screen 2: the screen's script (element 23, no script canvas), a button that submits the script's values
        send("cmd 2 short:2 short:0 byte:30 byte:1 byte:1 short:2"
                + " el 23 short:71 utf:\"toServer.choice = 2;\"  el 1 short:72 short:0 byte:0 utf:Choose short:1 short:71"
                + " cmd 1 short:2");
        ServerPeer.idleUntil(() -> AppHost.text(content).contains("Choose"));
        ScriptPanel screen = Launcher.getController().getActiveScreen();
        ServerPeer.idleUntil(() -> !screen.getScriptEngine().getToServerTable().isEmpty()); // its thread ran
        send("cmd 42 short:2 utf:\"toServer.choice = toServer.choice + 5;\" byte:0"); // code pushed to the screen
        ServerPeer.idleUntil(() -> Integer.valueOf(7).equals(screen.getScriptEngine().getToServerTable().values()
                .iterator().next()));

        tap("Choose");
        DataInputStream in = record('d');
        assertEquals(2, in.readShort());
        assertEquals(72, in.readShort());
        assertEquals(1, in.readShort());
        assertEquals(71, in.readShort());
        assertEquals(23, in.readByte());
        assertEquals(3, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals("choice", in.readUTF());
        assertEquals(2, in.readByte());
        assertEquals(7, in.readInt());
        assertEquals(0, in.readByte());
    }

    /** The screen's calls, made from a thread of the script's own, as its engine makes them. */
    @Test
    public void screenScriptDrawsBindsImagesAndAddsText() throws Exception {
        start();
        send(TILE + "cmd 2 short:2 short:0 byte:30 byte:1 byte:1 short:4  el 24 short:70 short:40 short:20"
                + " el 4 short:73 short:0 utf:later.png byte:8 short:24 short:24  el 23 short:71 utf:\"toServer.a = 1;\""
                + " el 10 short:74 byte:2 int:0xC0C0C0 short:-1 short:0  cmd 1 short:2"); // a visible clickable cell
        ServerPeer.idleUntil(() -> Launcher.getController().getActiveScreen() != null);
        ScriptEngine engine = Launcher.getController().getActiveScreen().getScriptEngine();
        ServerPeer.idleUntil(() -> !engine.getToServerTable().isEmpty());
        NativeObject window = (NativeObject) engine.getVariable("window");
        Interpreter interp = new Interpreter(engine, new Node[0]);
        Thread script = new Thread(() -> { // the calls' case values: colour, filled rectangle, bind image, title,
            // flag (hide the cell), message, confirm popup
            window.callObject(interp, "", 1389555745, new ExpressionParser("16711680;", engine).compile());
            window.callObject(interp, "", -729134585, new ExpressionParser("0; 0; 10; 10;", engine).compile());
            window.callObject(interp, "", -1675005045, new ExpressionParser("73; 'tile.png';", engine).compile());
            window.callObject(interp, "", 854034, new ExpressionParser("'Added by the script';", engine).compile());
            window.callObject(interp, "", -1640390027, new ExpressionParser("74; false;", engine).compile());
            window.callObject(interp, "", 92899676, new ExpressionParser("'A message';", engine).compile());
            window.callObject(interp, "", 951117504, new ExpressionParser("'Go on?'; 'go'; 'stay';", engine).compile());
        });
        script.start();
        script.join();
        ServerPeer.idleUntil(() -> AppHost.text(content).contains("Added by the script"));
        assertEquals(View.GONE, find(ClickableCell.class, v -> v.getCId() == 74).getVisibility());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(AppHost.text(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView()).contains("A message"));
        String yes = app.get().getString(R.string.script_conf_yes);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, v -> AppHost.text(v).equals(yes)).performClick();
        record('w').readByte(); // first the screen asked for later.png
        peer.in.readUTF();
        DataInputStream in = record('e');
        assertEquals(2, in.readShort());
        assertEquals("confirm:go", in.readUTF());

        Bitmap drawn = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        find(ImageBox.class, v -> true).draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(5, 5));
        drawn = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        find(ImageWidget.class, v -> v.getCId() == 73).draw(new Canvas(drawn));
        byte[] tile = Files.readAllBytes(Paths.get("stubs/server/tile.png"));
        assertTrue(drawn.sameAs(BitmapFactory.decodeByteArray(tile, 0, tile.length)));
    }

    @Test
    public void serverRedirectConnectsToTheNamedHost() throws Exception {
        start();
        ServerPeer next = new ServerPeer(0); // another server, on a free port
        send("cmd 28 utf:127.0.0.1:" + next.port());
        peer.close(); // the client ends this connection itself
        peer = next;
        peer.accept();
    }

    @Test
    public void serverOrderedExitFinishesWithoutErrorScreen() throws Exception {
        start();
        send("cmd 17");
        ServerPeer.idleUntil(() -> app.get().isFinishing());
        peer.close(); // the server's end of stream: a client still reading would report a lost connection
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Launcher.getController().getActiveScreen());
    }

    @Test
    public void downloadIsSavedWholeAfterSave() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        byte[] tile = Files.readAllBytes(Paths.get("stubs/server/tile.png"));
        send("cmd 15 short:0 short:0 short:0 short:0 utf:tile.png int:" + tile.length); // four style ids, name, size
        ServerPeer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        String save = app.get().getString(R.string.fa_save);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class,
                v -> v.hasOnClickListeners() && AppHost.text(v).equals(save)).performClick();
        DataInputStream in = record('t');
        assertEquals("tile.png", in.readUTF());
        assertEquals(1, in.readByte());

        send("cmd 16 utf:tile.png file:stubs/server/tile.png");
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/tile.png");
        ServerPeer.idleUntil(() -> saved.length() == tile.length);
        assertArrayEquals(tile, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void declinedDownloadLeavesNoFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        send("cmd 15 short:0 short:0 short:0 short:0 utf:tile.png int:10");
        ServerPeer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        String cancel = app.get().getString(R.string.fa_cancel);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class,
                v -> v.hasOnClickListeners() && AppHost.text(v).equals(cancel)).performClick();
        DataInputStream in = record('t');
        assertEquals("tile.png", in.readUTF());
        assertEquals(0, in.readByte());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/tile.png").exists());
    }

    @Test
    public void pickedPictureGoesOutWithItsBytes() throws Exception {
        start();
        // screen 4: a file chooser (element 13; its filter jpg hands the choice to the gallery), a button submitting it
        send("cmd 2 short:4 short:0 byte:30 byte:1 byte:1 short:2"
                + " el 13 short:80 short:0 short:0 utf:jpg utf:Pick utf:\"\" byte:0"
                + " el 1 short:81 short:0 byte:0 utf:Upload short:1 short:80  cmd 1 short:4");
        ServerPeer.idleUntil(() -> AppHost.text(content).contains("Upload"));
        find(Button.class, v -> AppHost.text(v).equals("Pick")) // the chooser opens on touch
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent pick = shadowOf(app.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues row = new ContentValues(); // a picture in the gallery (Robolectric's media provider)
        row.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "tile.png");
        row.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        Uri picture = app.get().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        byte[] tile = Files.readAllBytes(Paths.get("stubs/server/tile.png"));
        try (OutputStream out = app.get().getContentResolver().openOutputStream(picture)) {
            out.write(tile);
        }
        shadowOf(app.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        tap("Upload");
        DataInputStream in = record('d');
        assertEquals(4, in.readShort());
        assertEquals(81, in.readShort());
        assertEquals(1, in.readShort());
        assertEquals(80, in.readShort());
        assertEquals(13, in.readByte());
        assertEquals(1, in.readByte());
        assertTrue(in.readUTF().startsWith("tile")); // the file's name, made unique by the provider
        byte[] sent = new byte[in.readInt()];
        in.readFully(sent);
        assertArrayEquals(tile, sent);
    }

    @Test
    public void optionsMenuItemSendsItsRecord() throws Exception {
        start();
        // option 13 on: screens hide their menu bar and offer its left items as the options menu
        send("cmd 27 byte:1 byte:13 utf:1  cmd 2 short:3 short:0 byte:30 byte:1 byte:1 short:1"
                + " el 11 short:0 byte:1 byte:1 utf:\"\" byte:1 short:2 utf:Next byte:3 byte:0 utf:next byte:0"
                + " cmd 1 short:3");
        ServerPeer.idleUntil(() -> Launcher.getController().getActiveScreen() != null);
        Menu menu = new RoboMenu(app.get());
        assertTrue(app.get().onPrepareOptionsMenu(menu));
        assertEquals("Next", menu.getItem(0).getTitle().toString());
        assertTrue(app.get().onOptionsItemSelected(menu.getItem(0)));
        DataInputStream in = record('e');
        assertEquals(3, in.readShort());
        assertEquals("next", in.readUTF());
    }

    @Test
    public void clearedMenuBarLeavesNoButtonToClick() throws Exception {
        start();
        // the left menu bar gets one item, then an empty list in its place
        send("cmd 2 short:3 short:0 byte:30 byte:1 byte:1 short:2"
                + " el 11 short:0 byte:1 byte:1 utf:\"\" byte:1 short:2 utf:Next byte:3 byte:0 utf:next byte:0"
                + " el 11 short:0 byte:1 byte:1 utf:\"\" byte:0  cmd 1 short:3");
        ServerPeer.idleUntil(() -> Launcher.getController().getActiveScreen() != null);
        Launcher.getController().getActiveScreen().getMenu().clickBar(true); // as a script opening the bar does
        send("cmd 13 short:5");
        assertEquals(5, record('q').readShort()); // and no 'e' from the removed item
    }

    @Test
    public void lowMemoryDropsCachedImages() throws Exception {
        start();
        String screen = " short:0 byte:30 byte:1 byte:1 short:1  el 4 short:13 short:0 utf:tile.png byte:8 short:24 short:24";
        send(TILE + "cmd 2 short:1" + screen + " cmd 1 short:1"); // the image is cached, not stored
        ServerPeer.idleUntil(() -> Launcher.getController().getActiveScreen() != null);
        app.get().onLowMemory();
        send("cmd 2 short:2" + screen + " cmd 1 short:2");
        DataInputStream in = record('w'); // the next screen asks for the image again
        assertEquals(ResourceType.IMAGE.getCode(), in.readByte());
        assertEquals("tile.png", in.readUTF());
    }

    @Test
    public void serverClosingAnEndedSessionLeavesTheNextStartAlone() throws Exception {
        start();
        app.pause().stop().destroy(); // the session ends with the activity
        peer.close(); // the old connection reads its end; a loss reported there would reach the next Launcher
        peer = new ServerPeer();
        app = Robolectric.buildActivity(Launcher.class).setup();
        content = app.get().findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content.getChildAt(0) instanceof SplashView); // not the old session's error screen
        peer.accept();
    }

    /** The count and the values of the form's field, checkbox, radio group and combo box after the taps above. */
    private static void assertFormValues(DataInputStream in) throws IOException {
        assertEquals(4, in.readShort());
        assertEquals(20, in.readShort());
        assertEquals(6, in.readByte());
        assertEquals("Alice", in.readUTF());
        assertEquals(21, in.readShort());
        assertEquals(2, in.readByte());
        assertEquals(0, in.readByte());
        assertEquals(22, in.readShort());
        assertEquals(22, in.readByte());
        assertEquals(2, in.readInt());
        assertEquals(23, in.readShort());
        assertEquals(3, in.readByte());
        assertEquals(3, in.readInt());
    }

    private static final String TILE = "cmd 3 utf:tile.png byte:0 byte:0 file:stubs/server/tile.png ";

    /**
     * Screen 1 of stubs/server/scenario.txt, with a reporting checkbox, a notifying combo box, a marked frame
     * and the form's menu item on the right (a chat panel hides the left button).
     */
    private static final String SCREEN = "cmd 2 short:1 short:0 byte:30 byte:1 byte:1 short:23"
            + " el 7 short:10 short:0 utf:\"Hello from the server.\" byte:0  el 9 byte:0"
            + " el 4 short:13 short:0 utf:tile.png byte:8 short:24 short:24  el 9 byte:0"
            + " el 6 short:20 short:0 utf:Player short:32 int:0 utf:\"\" byte:0  el 9 byte:0"
            + " el 2 short:21 short:0 utf:\"Remember me\" byte:3  el 9 byte:0"
            + " el 22 short:22 short:0 utf:Red int:1 byte:1  el 22 short:22 short:0 utf:Blue int:2 byte:0  el 9 byte:0"
            + " el 3 short:23 short:0 byte:1 short:3 short:0 int:1 utf:Small int:2 utf:Medium int:3 utf:Large  el 9 byte:0"
            + " el 1 short:11 short:0 byte:0 utf:\"Send form\" short:4 short:20 short:21 short:22 short:23"
            + " el 1 short:12 short:0 byte:2 utf:\"Next screen\" utf:next  el 9 byte:0"
            + " el 8 short:24 short:64 short:32 int:0x203040 int:0xFFFFFF utf:\"\" byte:2 byte:2"
            + "   short:500 byte:1 byte:1 byte:2 utf:Tick short:4 short:20 int:0xFFFFFF byte:14 byte:0 byte:16"
            + "   short:500 byte:0 byte:1 byte:2 utf:Tock short:4 short:20 int:0xFFFF00 byte:14 byte:0 byte:16"
            + " el 17 short:40 short:0 byte:0 byte:2 byte:1 byte:50 byte:50"
            + "   byte:1 byte:0 int:0xE0E0E0 byte:1 el 7 short:41 short:0 utf:\"Cell A\" byte:0"
            + "   byte:1 byte:0 int:0xC0C0FF byte:1 el 7 short:42 short:0 utf:\"Cell B\" byte:0"
            + " el 29 short:50 short:0 byte:2 byte:0"
            + "   short:51 utf:\"Tab one\" byte:1 short:1 el 7 short:53 short:0 utf:\"Text on the first tab\" byte:0"
            + "   short:52 utf:\"Tab two\" byte:0 short:1 el 7 short:54 short:0 utf:\"Text on the second tab\" byte:0"
            + " el 31 short:60 byte:1 short:2 short:2"
            + "   el 10 short:63 byte:2 int:0xFFFFFF short:-1 short:1 el 4 short:61 short:0 utf:tile.png byte:8 short:24 short:24"
            + "   el 10 short:64 byte:2 int:0xFFFFFF short:-1 short:1 el 4 short:62 short:0 utf:tile.png byte:8 short:24 short:24"
            + " el 25 short:30 short:0 short:0 short:0 byte:2 utf:tile.png utf:\"\" utf:\"\" utf:\"\" int:0xFFFFFF int:0xC0C0FF"
            + "   short:0 long:0 utf:\"\" byte:0 short:20 utf:\"\" byte:0 int:0xFFFFE0"
            + "   short:1 long:1 int:0 utf:Server byte:0  short:1 long:1 utf:\"Welcome to the chat.\" byte:0  byte:0 byte:0"
            + " el 11 short:0 byte:1 byte:1 utf:\"\" byte:1 short:2 utf:Next byte:3 byte:0 utf:next byte:0"
            + " el 11 short:0 byte:0 byte:1 utf:\"\" byte:1 short:1 utf:Send byte:0 byte:0 short:4 short:20 short:21 short:22 short:23 byte:0 ";

    /** Clicks the innermost shown clickable view that shows exactly this text. */
    private void tap(String text) {
        find(View.class, v -> v.isShown() && v.hasOnClickListeners() && AppHost.text(v).equals(text)).performClick();
    }

    private <T extends View> T find(Class<T> type, Predicate<T> test) {
        return find(app.get().getWindow().getDecorView(), type, test);
    }

    /** The first view under root (children first) of this type that passes the test. */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return type.isInstance(root) && test.test(type.cast(root)) ? type.cast(root) : null;
    }

    /** How many scroll listeners the view's tree observer holds. */
    private static int scrollListeners(View view) throws Exception {
        Field field = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
        field.setAccessible(true);
        Object list = field.get(view.getViewTreeObserver());
        Method size = list.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (Integer) size.invoke(list);
    }

    /** Starts the app against a listening peer and takes the handshake. */
    private void start() throws IOException {
        peer = new ServerPeer();
        app = Robolectric.buildActivity(Launcher.class).setup();
        content = app.get().findViewById(android.R.id.content);
        peer.accept();
    }

    private static final Pattern FIELD = Pattern.compile("(cmd|el) +(\\d+)|(\\w+):(\"[^\"]*\"|\\S+)");

    /** Writes commands in the syntax of stubs/server/scenario.txt ("cmd N", "el N", TYPE:VALUE), then flushes. */
    private void send(String fields) throws IOException {
        Matcher m = FIELD.matcher(fields);
        while (m.find()) {
            String v = m.group(1) != null ? m.group(2) : m.group(4).replaceAll("^\"|\"$", "");
            String type = m.group(1) != null ? "byte" : m.group(3);
            long n = type.equals("utf") || type.equals("file") ? 0 : Long.decode(v);
            switch (type) {
                case "byte" -> peer.out.writeByte((int) n);
                case "short" -> peer.out.writeShort((int) n);
                case "int" -> peer.out.writeInt((int) n);
                case "long" -> peer.out.writeLong(n);
                case "utf" -> peer.out.writeUTF(v);
                case "file" -> {
                    byte[] data = Files.readAllBytes(Paths.get(v));
                    peer.out.writeInt(data.length);
                    peer.out.write(data);
                }
                default -> throw new IllegalArgumentException(m.group());
            }
        }
        peer.out.flush();
    }

    /** Runs the main looper until the client's next record arrives, and checks its marker. */
    private DataInputStream record(char marker) throws IOException {
        ServerPeer.idleUntil(() -> {
            try {
                return peer.in.available() > 0;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        assertEquals(marker, (char) peer.in.readByte());
        return peer.in;
    }
}
