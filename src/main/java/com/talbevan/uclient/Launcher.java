/*
 * Main activity of the client. It keeps the live instance in a static field and exposes the
 * client, UI controller, resource loader, HTML helpers and screen metrics through static getters.
 * onCreate measures the screen, builds these helpers and shows a SplashView for the default host
 * and port. connect, which ConnectTask calls, starts the client with a MessageRelayHandler. The
 * lifecycle callbacks pause and resume the active script panel, hold a screen-dim wake lock in the
 * foreground and mark the client disconnected when the activity ends. The no-internet dialog can
 * send the user to wireless settings and retry on resume.
 */
package com.talbevan.uclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import com.talbevan.FileUtils;
import com.talbevan.mobitva.R;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.protocol.ClientImpl;
import com.talbevan.uclient.style.MenuItem2;
import com.talbevan.uclient.ui.ScriptPanel;

import java.io.File;

public class Launcher extends Activity
		implements OnCancelListener, OnClickListener {

	public static final byte[] KEY_BYTES = new byte[] {2, 0, 23, 3};

	/**
	 * Set in onCreate. Every static getter dereferences it, so calling one before the activity is
	 * created throws a NullPointerException.
	 */
	private static volatile Launcher instance;

	private ClientApi client;

	private UiManager controller;

	private ResourceHandler loader;

	/**
	 * Records which dialog is showing, so the shared onClick and onCancel handlers know how to
	 * react.
	 */
	private int dialogMode;
	private HtmlTextParser htmlParser;
	private HtmlTagHandler htmlTagHandler;
	private int screenWidth;
	private int screenHeight;
	private int contentWidth;
	private int contentHeight;
	private float density;

	private volatile OnActivityResultListener activityResultListener;

	/**
	 * paused follows onPause and onResume; retryOnResume is set when the user goes to wireless
	 * settings, so onResume reconnects.
	 */
	private boolean paused, retryOnResume;
	private WakeLock wakeLock;
	/**
	 * Volatile because extractAssets runs on the ConnectTask background thread; once it is true,
	 * storage setup is skipped.
	 */
	private volatile boolean storageReady;
	
	/**
	 * Keeps the margin between screen and content from the previous call (x, y) and applies it to
	 * the new screen size when the visible frame has not changed yet; on the first call every
	 * value is 0, so the margin is 0.
	 */
	public void updateScreenSize() {
		int x = screenWidth - contentWidth;
		int y = screenHeight - contentHeight;
		
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		View rootView = getWindow().getDecorView();
		if (rootView != null) {
			Rect frame = new Rect();
			rootView.getWindowVisibleDisplayFrame(frame);
			// Example: old screen 480x800 with content 480x762 gives x=0, y=38; after rotation the
			// screen is 800x480 while the frame still reports 480x762, so content becomes
			// 800-0=800 by 480-38=442.
			contentWidth = frame.width() == contentWidth ? screenWidth - x : frame.width();
			contentHeight = frame.height() == contentHeight ? screenHeight - y : frame.height();
		} else {
			contentWidth = screenWidth - x;
			contentHeight =  screenHeight - y;
		}
	}

	public void setActivityResultListener(OnActivityResultListener listener) {
		activityResultListener = listener;
	}
	
	/**
	 * Holds the SMS uri from requestSms until the permission result arrives.
	 */
	private String pendingPath;

	public static ClientApi getClient() {
		return instance.client;
	}

	public static UiManager getController() {
		return instance.controller;
	}

	public static ResourceHandler getLoader() {
		return instance.loader;
	}

	public static HtmlTextParser getHtmlParser() {
		return instance.htmlParser;
	}

	public static HtmlTagHandler getHtmlTagHandler() {
		return instance.htmlTagHandler;
	}

	public static Resources getAppResources() {
		return instance.getResources();
	}

	public static Context getContext() {
		return instance;
	}

	public static String getDeviceIdentifier() {
		return null;
	}

	public static Launcher getInstance() {
		return instance;
	}

	public static int getScreenWidth() {
		return instance.screenWidth;
	}

	public static int getScreenHeight() {
		return instance.screenHeight;
	}

	public static int getContentWidth() {
		return instance.contentWidth;
	}

	public static int getContentHeight() {
		return instance.contentHeight;
	}
	
	public static int getMinContentSize() {
		return Math.min(instance.contentWidth, instance.contentHeight);
	}
	
	/**
	 * Rounds to the nearest pixel: 11 dp at density 1.5 gives (int)(16.5+0.5)=17.
	 */
	public static int toPixels(int dp) {
		return (int) (dp * instance.density + 0.5f);
	}
	
	/**
	 * Multiplies before dividing, so precision is lost only once: 25 percent of 480 is
	 * 25*480/100=120.
	 */
	public static int toPercentWidth(int w) {
		return w * instance.screenWidth / 100;
	}
	
	/**
	 * A view that still has a parent cannot become the content view, so it is detached first.
	 */
	public static void setInstanceContentView(View v) {
		ViewParent parent = v.getParent();
		if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(v);
		instance.setContentView(v);
	}

	public static void showDialog(Dialog dialog) {
		// Showing a dialog on a finishing activity can fail with a window error, so the dialog is
		// skipped then.
		if (!instance.isFinishing()) dialog.show();
	}

	private final static int DIALOG_ERROR = 1;
	private final static int DIALOG_NO_INTERNET = 2;

	public void showPage(String host, int port) {
		SplashView splashView = new SplashView(this, host, port);
		setContentView(splashView);
	}

	public void connectDefault() {
		String host = "server.example";
		int port = 4404;
		showPage(host, port);
	}
	
	/**
	 * Clears cached resources and puts the controller into fast mode, marks any live connection
	 * disconnected, then starts the client with a handler that relays to the controller. Each call
	 * also takes the wake lock.
	 */
	public void connect(String host, int port) {
		loader.clearAll();
		controller.enterFastMode();
		if (client.isConnected()) {
			client.markDisconnected();
		}
		client.start(new MessageRelayHandler(controller), host, port);
		acquireWakeLock();
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void acquireWakeLock() {
		// A new screen-dim lock is made only when none is held, so repeated calls from connect and
		// onResume keep one lock; onPause releases it.
		if (wakeLock == null || !wakeLock.isHeld()) {
			PowerManager powerManager = (PowerManager) getSystemService(
					Context.POWER_SERVICE);

			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
			wakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		if (wakeLock.isHeld()) wakeLock.release();
	}

	public void pickImage(int resultCode) {
		// resultCode is passed as the request code, and the picked image comes back through
		// onActivityResult to the registered listener. If no picker app exists, nothing happens.
		final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		try {
			startActivityForResult(intent, resultCode);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Returns a named directory on external storage, or null when it is not mounted. Above API 7
	 * this is the app's external files directory; otherwise it is storage/package/name.
	 */
	private File getStorageDir(String name) {
		File dir;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			dir = null;
		} else {
			if (Build.VERSION.SDK_INT > 7) {
				dir = getExternalFilesDir(name);
			} else {
				dir = FileUtils.subDir(FileUtils.subDir(Environment.getExternalStorageDirectory(), getPackageName()), name);
			}
		}
		FileUtils.makeDirs(dir);
		return dir;
	}

	// Deletes the other "storage_" directories next to the given one
	private boolean cleanStorageDirs(File currentDir) {
		boolean result = false;
		if (currentDir == null) {
			return result;
		}
		File rootDir = currentDir.getParentFile();
		if (rootDir != null) {
			File[] files = rootDir.listFiles();
			if (files != null) {
				result = true;
				for (File file : files) {
					String name = file.getName();
					// Only directories that differ from currentDir and have "storage_" in their
					// name are deleted, so beside storage_3 a sibling storage_2 would go while
					// plain files stay. The result is true whenever the parent could be listed,
					// even if nothing was deleted.
					if (file.isDirectory() && !file.equals(currentDir) && name.contains("storage_")) {
						FileUtils.deleteRecursive(file);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Runs once per instance, guarded by storageReady. It removes old storage siblings next to
	 * both the internal and the external directory, then points every ResourceType at the two base
	 * dirs. ConnectTask uses the OR of both cleanup results to decide whether to reload defaults.
	 * Later calls return false.
	 */
	public boolean extractAssets() {
		boolean extracted = false;
		if (!storageReady) {
			File dataDir = getDir("storage_3", 0);
			File localDir = getStorageDir("storage_3");
			extracted |= cleanStorageDirs(dataDir);
			extracted |= cleanStorageDirs(localDir);
			ResourceType[] values = ResourceType.values();
			for (ResourceType value : values) {
				value.setBaseDirs(dataDir, localDir);
			}
			storageReady = true;
		}
		return extracted;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the one registered listener; the request code is not filtered here.
		if (activityResultListener != null) {
			activityResultListener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the default back handling that would finish the activity does
		// not run.
		controller.hasActiveMenu();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the no-internet dialog, for example with the back key, closes the activity.
		if (dialogMode == DIALOG_NO_INTERNET)
			finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// For the no-internet dialog, Yes opens wireless settings and sets a reconnect for
		// onResume, while No finishes. Any button on the error dialog finishes.
		switch (dialogMode) {
		case DIALOG_NO_INTERNET:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				openWirelessSettings();
				retryOnResume = true;
				break;
			}
			if (which == DialogInterface.BUTTON_NEGATIVE)
				finish();
			break;
		case DIALOG_ERROR:
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the width is compared, because rotation swaps width and height; when it changes,
		// the controller reopens its screen with the new sizes.
		int rotation = screenWidth;
		updateScreenSize();
		if (rotation != screenWidth) {
			controller.reopenScreen(screenWidth, screenHeight, contentWidth, contentHeight);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any content view is set; connectDefault sets one at the end of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setDefaultKeyMode(DEFAULT_KEYS_DISABLE);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// Clears any notifications this app has posted, such as FCMService's, when the
			// activity opens.
			notificationManager.cancelAll();
		}

		density = getResources().getDisplayMetrics().density;

		updateScreenSize();

		// Published after the screen is measured but before the helpers below exist; until they
		// are created, the static getters return null for them.
		instance = this;

		client = new AsyncClientBridge(new ClientImpl());

		loader = new ResourceHandler();
		// Passes true when the activity starts in landscape, that is, when width is greater than
		// height.
		loader.setExternal(screenWidth > screenHeight);

		htmlParser = new HtmlTextParser();
		htmlTagHandler = new HtmlTagHandler();
		
		controller = new UiManager();

		connectDefault();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroyed activity leaves no connection marked live.
		if (client.isConnected()) client.markDisconnected();
	}

	@Override
	public void onLowMemory() {
		// Only images and fonts are dropped under memory pressure; other cached resources stay.
		loader.clearImages();
		loader.clearFonts();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Maps the platform item back to the active screen's MenuItem2 by id. Items with sub-items
		// are left alone, and returning false lets the platform continue.
		ScriptPanel activeScreen = controller.getActiveScreen();
		if (activeScreen != null) {
			MenuItem2 menuItem = activeScreen.getMenu().getItemById(item.getItemId());
			if (menuItem != null && !menuItem.hasSubItems()) {
				menuItem.performClick();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		// The wake lock and script stop on every pause; the client is marked disconnected only
		// when the activity is finishing, not when it just goes to the background.
		releaseWakeLock();
		ScriptPanel activeScreen = controller.getActiveScreen();
		if (activeScreen != null) {
			activeScreen.pauseScript();
		}
		if (isFinishing()) {
			if (client.isConnected()) {
				client.markDisconnected();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from the active screen on every open, and offered only when the
		// screen's own bar is hidden. Returning false hides it.
		menu.clear();
		ScriptPanel activeScreen = controller.getActiveScreen();
		if (activeScreen != null && activeScreen.getShell().isMenuHidden()) {
			activeScreen.getMenu().populateMenu(menu);
			return true;
		}
		return false;
	}

	private final static int SMS_CONFIRM_MESSAGE = 1;

	public void requestSms(String uri) {
		// The request waits in pendingPath until onRequestPermissionsResult shows the confirmation.
		pendingPath = uri;
		requestPermissions(new String[] {Manifest.permission.SEND_SMS}, SMS_CONFIRM_MESSAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked because only SEND_SMS is requested; a denied or
		// cancelled request (an empty array) shows nothing.
		boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (permissionGranted && requestCode == SMS_CONFIRM_MESSAGE) {
			new SmsConfirmReceiver(controller).showConfirmation(pendingPath);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Reverses onPause: retakes the wake lock and resumes the script.
		acquireWakeLock();
		ScriptPanel activeScreen = controller.getActiveScreen();
		if (activeScreen != null) {
			activeScreen.resumeScript();
		}
		if (retryOnResume) {
			// A retry set by the wireless-settings button reconnects to the default host and port
			// once, then clears the flag.
			connect("server.example", 4404);
			retryOnResume = false;
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// CONNECTING also counts, so a network that is still coming up does not bring up the
		// dialog.
		return networkInfo != null && (networkInfo.getState() == NetworkInfo.State.CONNECTED ||
				networkInfo.getState() == NetworkInfo.State.CONNECTING);
	}

	public void openUrl(String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(url));

		try {
			// A missing browser is ignored without notice.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	public void dial(String phoneNumber) {
		// ACTION_DIAL only opens the dialer with the number filled in; it places no call, so it
		// needs no call permission.
		final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel",
				phoneNumber, null));

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	public void showNoInternetDialog() {
		// Set before showing, so onClick and onCancel, both this activity, treat the buttons as
		// the no-internet dialog's.
		dialogMode = DIALOG_NO_INTERNET;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.no_internet_title);
		builder.setMessage(R.string.no_internet);
		builder.setPositiveButton(android.R.string.yes, this);
		builder.setNegativeButton(android.R.string.no, this);
		builder.setOnCancelListener(this);
		builder.setOnKeyListener(new SearchKeyListener());
		builder.show();
	}

	public void openWirelessSettings() {
		// A missing settings screen is ignored, but retryOnResume is still set by the caller.
		final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
}
