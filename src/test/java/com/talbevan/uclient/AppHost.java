package com.talbevan.uclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The host of the start (start.sh, README "Start"): Robolectric creates UCApp and Launcher as Android does,
 * and the user drives the app with lines on standard input. After each step it prints the text of every
 * window and draws them into target/screens/step-N.png. Its name keeps it out of the test suite; main runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppHost {

    static final String HELP = "commands: tap TEXT | type TEXT | enter | back | menu [N] | rotate | result FILE|cancel"
            + " | grant | deny | sms N | show | quit";

    private ActivityController<Launcher> controller;
    private Menu menu;
    private int step;
    private Media media;

    public static void main(String[] args) {
        List<Failure> failures = JUnitCore.runClasses(AppHost.class).getFailures();
        for (Failure failure : failures) System.out.println(failure.getTrace());
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception e) {
                // the end of the input, as quit
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // storage, for downloads and photos
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // sounds play silently
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(Launcher.class).setup();
        settle(2000);
        show("start");
        System.out.println(HELP);
        for (String line; ; ) {
            System.out.print("> ");
            System.out.flush();
            while ((line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) pump(50); // the app lives on meanwhile
            String cmd = line.split(" ")[0], arg = line.substring(cmd.length()).trim();
            if (cmd.equals("quit")) break;
            try {
                if (!act(cmd, arg)) continue;
                settle(700);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            show(line);
        }
        controller.pause().stop().destroy();
    }

    /** Carries out one command; false when there is no screen to show after it. */
    private boolean act(String cmd, String arg) throws Exception {
        List<View> roots = roots();
        int top = 0; // the topmost window that takes keys; those under it are out of reach, as under a dialog
        for (int i = 0; i < roots.size(); i++) {
            int flags = ((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) top = i;
        }
        View view = null;
        switch (cmd) {
            case "tap": // a control that shows the text (the whole text first), or holds a view that does
                for (int pass = 0; pass < 2 && view == null; pass++) {
                    Predicate<String> fits = pass == 0 ? arg::equals : text -> text.contains(arg);
                    for (int i = roots.size() - 1; i >= top && view == null; i--)
                        view = find(roots.get(i), v -> (!(v instanceof ViewGroup) || v.hasOnClickListeners())
                                && control(v) != null && fits.test(text(v)));
                }
                if (view == null) return say("no control shows \"" + arg + "\"");
                view = control(view);
                if (view instanceof EditText) view.requestFocus(); // a tap on a field gives it the focus
                else for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    long now = SystemClock.uptimeMillis(); // a finger goes down and up at the control's centre
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f,
                            view.getHeight() / 2f, 0));
                }
                return true;
            case "type":
            case "enter": // the focused field, else the first one, of the topmost window that has one
                for (int i = roots.size() - 1; i >= top && view == null; i--) {
                    view = roots.get(i).findFocus();
                    if (!(view instanceof EditText)) view = find(roots.get(i), v -> v instanceof EditText);
                }
                if (view == null) return say("no text field");
                EditText field = (EditText) view;
                if (cmd.equals("type")) field.append(arg);
                else field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                return true;
            case "back":
                if (top == 0) controller.get().onBackPressed();
                else for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                    roots.get(top).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
                return true;
            case "menu":
                if (arg.isEmpty()) {
                    menu = new MenuBuilder(controller.get());
                    if (!controller.get().onCreateOptionsMenu(menu) || !controller.get().onPrepareOptionsMenu(menu)
                            || menu.size() == 0) return say("no options menu on this screen");
                } else {
                    int n = arg.matches("\\d+") ? Integer.parseInt(arg) - 1 : -1;
                    if (menu == null || n < 0 || n >= menu.size()) return say("no item " + arg + "; type menu first");
                    MenuItem item = menu.getItem(n);
                    if (!item.hasSubMenu()) {
                        if (!controller.get().onOptionsItemSelected(item)) say("the item did nothing");
                        return true;
                    }
                    menu = item.getSubMenu();
                }
                for (int i = 0; i < menu.size(); i++) System.out.println("  " + (i + 1) + ". " + menu.getItem(i).getTitle());
                return false;
            case "rotate":
                RuntimeEnvironment.setQualifiers(RuntimeEnvironment.getQualifiers().contains("-land") ? "+port" : "+land");
                controller.configurationChange();
                return true;
            case "result": // the camera or gallery that the app started answers: FILE taken or picked, or cancel
                Intent asked = asked(), answer = null;
                if (asked == null || asksPermission(asked)) return say("nothing waits for a result");
                boolean taken = !arg.equals("cancel");
                if (taken && !new File(arg).isFile()) return say("no file " + arg);
                if (taken && MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) { // writes where told
                    try (OutputStream photo = controller.get().getContentResolver().openOutputStream(
                            asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
                        Files.copy(new File(arg).toPath(), photo);
                    }
                } else if (taken) answer = new Intent().setData(media.add(arg)); // the gallery: a content uri
                shadowOf(controller.get()).getNextStartedActivityForResult();
                shadowOf(controller.get()).receiveResult(asked, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        answer);
                return true;
            case "grant":
            case "deny": // the system's dialog that the app's permission request opened
                asked = asked();
                if (asked == null || !asksPermission(asked)) return say("no permission request waits");
                String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                Arrays.fill(results, cmd.equals("grant") ? PackageManager.PERMISSION_GRANTED
                        : PackageManager.PERMISSION_DENIED);
                if (cmd.equals("grant")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                shadowOf(controller.get()).getNextStartedActivityForResult();
                shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                return true;
            case "sms": // the radio's result code for the last SMS the app sent (-1 sent, 1 generic failure, ...)
                ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
                if (radio.getLastSentTextMessageParams() == null) return say("no SMS waits for the radio");
                if (!arg.matches("-?\\d+")) return say("sms N: N is the result code, -1 when sent");
                PendingIntent sent = radio.getLastSentTextMessageParams().getSentIntent();
                radio.clearLastSentTextMessageParams();
                if (sent != null) sent.send(Integer.parseInt(arg));
                return true;
            case "show":
                return true;
            default:
                return say(HELP);
        }
    }

    /** The activity's window, then those over it (dialogs, popups), top last. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        View decor = controller.get().getWindow().getDecorView();
        if (!roots.contains(decor)) roots.add(0, decor);
        return roots;
    }

    private static boolean say(String text) {
        System.out.println(text);
        return false;
    }

    /** Runs what the main looper has due, then moves its clock on by ms; true if something was due. */
    private static boolean pump(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean busy = !looper.isIdle();
        looper.idleFor(Duration.ofMillis(ms));
        return busy;
    }

    /** Pumps until no other thread (the client's reader) has posted anything for quietMs, at most 10 s. */
    private static void settle(long quietMs) throws InterruptedException {
        for (long quiet = 0, total = 0; quiet < quietMs && total < 10000; total += 50) {
            Thread.sleep(50);
            quiet = pump(50) ? 0 : quiet + 50;
        }
    }

    /** Prints the text of every window and draws them, each where its gravity puts it, into the next picture. */
    private void show(String what) throws Exception {
        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        StringBuilder out = new StringBuilder();
        for (View root : roots()) {
            if (!shown(root)) continue;
            out.append(root == decor ? "" : "--- window ---\n");
            print(root, out);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            Rect at = new Rect(); // where the window manager puts the window
            Gravity.apply(params.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight()), params.x, params.y, at);
            root.jumpDrawablesToCurrentState(); // the end of state animations, as the text shows it
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens/step-" + step++ + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.print("==== " + what + " ====\n" + out + "==== picture: " + file.getPath() + "\n");
    }

    /** The intent of what the app started for a result and waits for (an activity or a permission), or null. */
    private Intent asked() {
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).peekNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private static boolean asksPermission(Intent intent) {
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction());
    }

    /** One line per text: controls [text], fields <text> or <(hint)>, checkable ones (x) or ( ) first. */
    private static void print(View v, StringBuilder out) {
        if (!shown(v)) return;
        if (v instanceof EditText) {
            EditText field = (EditText) v;
            boolean hint = field.length() == 0 && field.getHint() != null;
            out.append('<').append(hint ? "(" + text(v) + ")" : text(v)).append(">\n");
        } else if (v instanceof ViewGroup && (!v.hasOnClickListeners()
                || find(v, c -> c != v && (c.hasOnClickListeners() || c instanceof EditText)) != null)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out);
        } else if (!text(v).isEmpty()) { // a view, or a control whose parts do nothing by themselves
            String text = (v instanceof Checkable ? ((Checkable) v).isChecked() ? "(x) " : "( ) " : "") + text(v);
            out.append(v.hasOnClickListeners() || v instanceof android.widget.Button ? "[" + text + "]" : text).append('\n');
        }
    }

    /** The text a view shows: a TextView's text (or hint), else its content description, else the text it draws. */
    static String text(View v) {
        if (v instanceof TextView) {
            TextView view = (TextView) v;
            return String.valueOf(view.length() == 0 && view.getHint() != null ? view.getHint() : view.getText()).trim();
        }
        if (v.getContentDescription() != null) return v.getContentDescription().toString().trim();
        StringBuilder drawn = new StringBuilder();
        v.draw(new Canvas() { // draws nothing, notes the text; everything counts as inside the clip
            void add(CharSequence s, int start, int end) { drawn.append(drawn.length() > 0 ? " " : "").append(s, start, end); }
            @Override public boolean quickReject(float l, float t, float r, float b) { return false; }
            @Override public boolean getClipBounds(Rect bounds) { bounds.set(-99999, -99999, 99999, 99999); return true; }
            @Override public void drawText(String s, float x, float y, Paint p) { add(s, 0, s.length()); }
            @Override public void drawText(String s, int start, int end, float x, float y, Paint p) { add(s, start, end); }
            @Override public void drawText(CharSequence s, int start, int end, float x, float y, Paint p) { add(s, start, end); }
            @Override public void drawText(char[] s, int i, int n, float x, float y, Paint p) { add(new String(s), i, i + n); }
            @Override public void drawTextRun(CharSequence s, int start, int end, int cs, int ce, float x, float y,
                    boolean rtl, Paint p) { add(s, start, end); }
            @Override public void drawTextRun(char[] s, int i, int n, int cs, int cn, float x, float y,
                    boolean rtl, Paint p) { add(new String(s), i, i + n); }
        });
        return drawn.toString().trim();
    }

    /** The view itself or the nearest view around it that reacts to a tap, or null. */
    private static View control(View v) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.hasOnClickListeners() || v instanceof Checkable || v instanceof EditText) return v;
        return null;
    }

    /** Visible and of some size (it may lie outside the part a scroll view shows: a user would scroll there). */
    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE && v.getWidth() > 0 && v.getHeight() > 0;
    }

    /** The least media provider that the camera and the gallery need: files as rows (the id their index). */
    public static class Media extends ContentProvider {
        private final List<String> paths = new ArrayList<>();

        Uri add(String path) {
            paths.add(new File(path).getAbsolutePath());
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size() - 1);
        }

        private File file(Uri uri) {
            return new File(paths.get((int) ContentUris.parseId(uri)));
        }

        @Override public Bundle call(String method, String path, Bundle extras) { // scan_file: a camera intent's file
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(path));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.newRow().add(MediaStore.MediaColumns.DATA, file.getPath())
                    .add(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The deepest visible view under v (v included, children first) that matches. */
    private static View find(View v, Predicate<View> match) {
        if (!shown(v)) return null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return match.test(v) ? v : null;
    }
}
