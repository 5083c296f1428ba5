/*
 * Turns a stream of server callbacks into Android screens and sends the client's answers back
 * through the client bridge. Building runs on screenStack: each begin call pushes a screen or
 * container, the elements that follow are added to whatever is on top, and the matching end call
 * pops it and attaches it to its parent or, for a whole screen, registers it with the resource
 * loader. showScreen swaps the displayed screen (activeScreen), while currentScreen marks the one
 * being built or edited and modernChat marks a chat panel that the next chat update consumes.
 * Around these sit shared states, each set and cleared by its own calls: a progress dialog, a
 * popup menu, tooltips keyed by name, a running clock and a file save dialog.
 */
package com.talbevan.uclient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.vending.billing.BillingService;
import com.talbevan.mobitva.FCMService;
import com.talbevan.mobitva.R;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.protocol.MessageSink;
import com.talbevan.uclient.protocol2.ItemInfo;
import com.talbevan.uclient.protocol2.PlayerData;
import com.talbevan.uclient.protocol2.SkillInfo;
import com.talbevan.uclient.protocol2.ServerNotice;
import com.talbevan.uclient.protocol2.AnimationData;
import com.talbevan.uclient.protocol2.TeleportInfo;
import com.talbevan.uclient.protocol2.ActorInfo;
import com.talbevan.uclient.protocol2.ItemInfo2;
import com.talbevan.uclient.protocol2.GroupInfo;
import com.talbevan.uclient.protocol2.StatsInfo;
import com.talbevan.uclient.protocol2.MapInfo;
import com.talbevan.uclient.protocol2.QuestInfo;
import com.talbevan.uclient.protocol2.ConditionNode;
import com.talbevan.uclient.protocol2.ProjectileInfo;
import com.talbevan.uclient.protocol2.RecordHeader;
import com.talbevan.uclient.protocol2.MonsterData;
import com.talbevan.uclient.protocol2.PositionData;
import com.talbevan.uclient.protocol2.TagInfo;
import com.talbevan.uclient.protocol2.ShopItem;
import com.talbevan.uclient.parser.ExpressionParser;
import com.talbevan.uclient.parser.ScriptEngine;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.ui.ClickableCell;
import com.talbevan.uclient.ui.DimmedDrawable;
import com.talbevan.uclient.ui.ImageBox;
import com.talbevan.uclient.ui.ImageTarget;
import com.talbevan.uclient.ui.ImageWidget;
import com.talbevan.uclient.ui.ImageSlot;
import com.talbevan.uclient.ui.ActionButton;
import com.talbevan.uclient.ui.ChatBar;
import com.talbevan.uclient.ui.PopupMenu;
import com.talbevan.uclient.ui.ChatPanel;
import com.talbevan.uclient.ui.NewLine;
import com.talbevan.uclient.ui.GalleryPanel;
import com.talbevan.uclient.ui.SnapshotView;
import com.talbevan.uclient.ui.OptionButton;
import com.talbevan.uclient.ui.OptionGroup;
import com.talbevan.uclient.ui.ScriptPanel;
import com.talbevan.uclient.ui.Activatable;
import com.talbevan.uclient.ui.ScriptBinding;
import com.talbevan.uclient.ui.SeparatorView;
import com.talbevan.uclient.ui.ChildContainer;
import com.talbevan.uclient.ui.AnimatedButton;
import com.talbevan.uclient.ui.SmilesTarget;
import com.talbevan.uclient.ui.TabPage;
import com.talbevan.uclient.ui.TabPanel;
import com.talbevan.uclient.ui.GridPanel;
import com.talbevan.uclient.ui.TextShape;
import com.talbevan.uclient.ui.Textfield;
import com.talbevan.uclient.ui.ControlBar;
import com.talbevan.uclient.ui.Border;
import com.talbevan.uclient.ui.Button;
import com.talbevan.uclient.ui.AnimatedImage;
import com.talbevan.uclient.ui.FileSaveDialog;
import com.talbevan.uclient.ui.FileChooser;
import com.talbevan.uclient.ui.PaddedBox;
import com.talbevan.uclient.ui.FontHolder;
import com.talbevan.uclient.ui.Container;
import com.talbevan.uclient.ui.CountdownTimerAdapter;
import com.talbevan.uclient.ui.CountdownListener;
import com.talbevan.uclient.ui.LinkButton;
import com.talbevan.uclient.ui.TreeNode;
import com.talbevan.uclient.ui.Element;
import com.talbevan.uclient.ui.ClientStyle;
import com.talbevan.uclient.ui.SelectBox;
import com.talbevan.uclient.ui.ScrollCell;
import com.talbevan.uclient.ui.CheckBox;
import com.talbevan.uclient.ui.ColspanCell;
import com.talbevan.uclient.ui.AnimationShape;
import com.talbevan.uclient.style.MenuItem2;
import com.talbevan.uclient.style.ScrollContainer;
import com.talbevan.uclient.style.TextStyle;
import com.talbevan.uclient.style.Tooltip;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class UiManager implements MessageSink, CountdownListener {
	
	/**
	 * When true, sendTouch forwards pointer events to the server; key 10 of writeIntsAndStrings
	 * and enterFastMode set it.
	 */
	private boolean fastMode = false;
	/**
	 * Passed to createShell for each screen finished by endScreen; key 13 of writeIntsAndStrings
	 * sets it and enterFastMode clears it.
	 */
	private boolean alternateMode = false;
	
	private final PrefsStore prefs;
	private final ClientApi bridge;
	private final ResourceHandler screenRegistry;
	private final HtmlTextParser styleSource;
	private final Vibrator vibrator;
	
	/**
	 * Tooltips by their key
	 */
	private final Map<String, Tooltip> tooltips = 
			new HashMap<String, Tooltip>();
	
	/**
	 * Used to hide the soft keyboard while the progress dialog is up and to reopen it in
	 * reopenScreen.
	 */
	private InputMethodManager inputMethods;
	
	/**
	 * Message of the progress dialog; starts as the wait string and may be replaced by setWaitText
	 * before the next showProgress.
	 */
	private String waitText;
	
	private ProgressDialog progressDialog;
	
	/**
	 * True from showProgress until hideProgress; volatile, so a change made on one thread is seen
	 * by the others.
	 */
	private volatile boolean progressShown = false;
	
	/**
	 * Top and bottom images from beginImageGrid, applied by endLinkButton to each link in that
	 * grid and cleared by endImageGrid; either image may be null.
	 */
	private DimmedDrawable dialogPair;
	
	/**
	 * Semicolon-separated chain of hosts built by redirect and sent as HH by sendClientProperties;
	 * null until the first redirect.
	 */
	private String referrer;
	
	private LocationTracker locationTracker;
	
	/**
	 * Screen under construction or edit, set by beginScreen, beginChildReplace, beginCellUpdate
	 * and beginGalleryUpdate and cleared by their end calls; methods such as writeThreeShorts and
	 * endThreeShorts attach to it directly.
	 */
	private volatile ScriptPanel currentScreen;
	/**
	 * Screen on display; set only by showScreen and set to null only by showConnectionError.
	 * handleUrl ignores links while it is null.
	 */
	private volatile ScriptPanel activeScreen;
	
	/**
	 * Option groups of the screen being built, keyed by group id so option buttons with the same
	 * id share one group; cleared by beginScreen.
	 */
	private final Map<Integer, OptionGroup> itemListeners = 
			new HashMap<Integer, OptionGroup>();
	
	/**
	 * Containers under construction; the top receives each new element. Every begin call that
	 * pushes needs its end call to pop, or later elements go to the wrong parent.
	 */
	private final Stack<TreeNode> screenStack = new Stack<TreeNode>();
	
	/**
	 * Chat panel the next chat update applies to; set by addChatPanel and finishShortInt, and
	 * cleared by each update that uses it and by endScreen.
	 */
	private ChatPanel modernChat;
	
	/**
	 * Animated button that frames, background layers and marked frames go to; created by
	 * sendFiveShorts or picked from a screen by endShortInt.
	 */
	private volatile AnimatedButton backgroundWidget;
	
	/**
	 * Frame container opened by beginAnimationFrame; text shapes, animations and image layers are
	 * added to it until endAnimationFrame hands it to backgroundWidget.
	 */
	private volatile Container inputQueue;
	
	/**
	 * Null while no clock runs; created on the first clock start by writeLongValue.
	 */
	private CountdownTimerAdapter clockTimer;
	/**
	 * Clock value in milliseconds, shown in the active screen's menu when that screen has a clock.
	 */
	private long clockMillis;
	
	/**
	 * Set by showFileSaveDialog and cleared by closeFileSaveDialog; openStream and setFileProgress
	 * use it in between.
	 */
	private volatile FileSaveDialog fileSaveDialog;
	
	/**
	 * Static, so the entries survive across instances; sendClientProperties adds the device entries
	 * to this map and sends the whole map.
	 */
	private static final Map<String, String> systemProps = 
			new HashMap<String, String>();
	
	static {
		// Fixed entries set once when the class loads; they go out unchanged with every property
		// report.
		systemProps.put("RMSSIZE", "0");
		systemProps.put("RMSSIZEA", Integer.toString(Integer.MAX_VALUE));
		systemProps.put("SMS", "1");
		systemProps.put("FILESYSTEM", "1");
		systemProps.put("POINTER", "11");
		systemProps.put("PJID", "4");
		systemProps.put("AL", "256");
	}
	
	/**
	 * Last popup menu shown by writeArrayRecord; dismissing it does not clear the field.
	 */
	private PopupMenu pendingMenu;
	
	/**
	 * Dismisses the last popup menu if there is one, so a new menu or the error screen does not
	 * open over an old one.
	 */
	private void cancelPendingMenu() {
		PopupMenu menu = this.pendingMenu;
		if(menu != null) {
			menu.dismiss();
		}
	}
	
	/**
	 * Reads the preferences, client, loader and HTML parser from Launcher and looks up the
	 * vibrator and input method services once, so later calls reuse them.
	 */
	public UiManager() {
		Launcher launcher = Launcher.getInstance();
		
		this.prefs = new PrefsStore(launcher.getPreferences(Context.MODE_PRIVATE));
		this.bridge = Launcher.getClient();
		this.screenRegistry = Launcher.getLoader();
		this.styleSource = Launcher.getHtmlParser();
		
		vibrator = (Vibrator) launcher.getSystemService(Context.VIBRATOR_SERVICE);
		
		this.inputMethods = (InputMethodManager) launcher.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		this.waitText = launcher.getResources().getString(R.string.wait);
	}
	
	/**
	 * Cancelable warning dialog shown when a checkout link cannot start a purchase.
	 */
	private void showBillingNotSupported() {
		AlertDialog.Builder bld = new AlertDialog.Builder(Launcher.getContext());
		bld.setTitle(R.string.billing_not_supported_title);
		bld.setIcon(android.R.drawable.stat_sys_warning);
		bld.setMessage(R.string.billing_not_supported_message);
		bld.setCancelable(true);
		bld.setPositiveButton(android.R.string.ok, null);
		bld.show();
	}
	
	/**
	 * Child id that addComponent replaces instead of appending; -1 means no replacement is in
	 * progress.
	 */
	private volatile int replacedChildId = -1;
	
	/**
	 * Adds a finished element to the container on top of screenStack. During a child replace the
	 * top must be a ScriptPanel: an element whose id matches replacedChildId takes the old child's
	 * place and the screen is refreshed. Example: with replacedChildId 7, an element with id 7
	 * replaces child 7, while one with id 8 is appended as usual.
	 */
	private void addComponent(Element element) {
		TreeNode holder = this.screenStack.peek();
		if(!(this.replacedChildId < 0 || element.getCId() != this.replacedChildId)) {
			ScriptPanel screen = (ScriptPanel)holder;
			screen.replaceChild(replacedChildId, element);
			// A replaced button on the displayed screen also rebuilds its children, since it is
			// already on view.
			if(element instanceof Button && screen == activeScreen) {
				((Button)element).refreshChildren();
			}
			screen.refresh();
		} else {
			holder.addChild(element);
		}
	}
	
	/**
	 * Style lookup with two fallbacks: the registry table for the id, else the style of the
	 * container on top of screenStack, else the loader's defaults. An empty stack skips the middle
	 * step.
	 */
	private ClientStyle resolveStyle(int id) {
		ClientStyle result = screenRegistry.getResourceTable(id);
		if(result == null) {
			if(screenStack.size() > 0) {
				TreeNode top = screenStack.peek();
				result = top.getStyle();
			}
			if(result == null) {
				result = screenRegistry.getDefaultResources();
			}
		}
		return result;
	}
	
	/**
	 * Maps alignment bits to gravity flags, vertical and horizontal chosen apart. Vertical: bit 4
	 * centers, else bit 8 bottoms, else top; horizontal: bit 1 centers, else bit 2 right, else
	 * left. Example: 5 (4|1) gives CENTER_VERTICAL|CENTER_HORIZONTAL, 10 (8|2) gives BOTTOM|RIGHT,
	 * 0 gives TOP|LEFT, and 12 gives CENTER_VERTICAL because bit 4 is tested first.
	 */
	private int toGravity(int alignment) {
		return ((alignment & 4) > 0 ? Gravity.CENTER_VERTICAL : 
			(alignment & 8) > 0 ? Gravity.BOTTOM : 
			Gravity.TOP) | ((alignment & 1) > 0 ? Gravity.CENTER_HORIZONTAL : 
				(alignment & 2) > 0 ? Gravity.RIGHT : 
					Gravity.LEFT);
	}
	
	/**
	 * Case-insensitive match, using the default locale, against back labels in English and
	 * Russian; setMenu makes a matching item the screen's primary menu item.
	 */
	private boolean isBackWord(String name) {
		String narrowKey = name.toLowerCase();
		return narrowKey.equals("back") || 
				narrowKey.equals("назад") || 
				narrowKey.equals("главная");
	}
	
	/**
	 * Same check for exit labels; setMenu makes a matching item the fallback menu item.
	 */
	private boolean isExitWord(String name) {
		String narrowKey = name.toLowerCase();
		return narrowKey.equals("exit") || 
				narrowKey.equals("quit") || 
				narrowKey.equals("close") || 
				narrowKey.equals("выход") || 
				narrowKey.equals("выйти") || 
				narrowKey.equals("закрыть");
	}
	
	/**
	 * Backslash is the separator in these links. This list must stay in step with the branches of
	 * handlePlatformRequest; any other link goes to the server instead.
	 */
	private boolean isSpecialUrl(String uri) {
		return uri.startsWith("sms\\") || 
				uri.startsWith("web\\") || 
				uri.startsWith("call\\") || 
				uri.startsWith("fb\\login\\") || 
				uri.startsWith("fb\\wall\\") || 
				uri.startsWith("fb\\like\\") || 
				uri.startsWith("checkout\\") || 
				uri.startsWith("opts_menu\\") || 
				uri.startsWith("screen\\") || 
				uri.startsWith("flurry_ads\\") || 
				uri.startsWith("market\\");
	}
	
	/**
	 * True only when a screen is displayed and performMenuClick on it returns true.
	 */
	public boolean hasActiveMenu() {
		return activeScreen != null && activeScreen.performMenuClick();
	}
	
	/**
	 * Only dismisses; the tooltips stay in the map, so showTooltips can show them again.
	 */
	public void dismissTooltips() {
		for(Tooltip tooltip: tooltips.values()) {
			tooltip.dismiss();
		}
	}
	
	/**
	 * The flag keeps a second dialog from opening; nothing is shown while the activity is
	 * finishing or paused. hideProgress clears the flag and dismisses the dialog.
	 */
	public void showProgress() {
		if(!progressShown && activeScreen != null) {
			Launcher launcher = Launcher.getInstance();
			if(launcher.isFinishing() || launcher.isPaused()) {
				return;
			}
			progressShown = true;
			progressDialog = new ProgressDialog(launcher);
			progressDialog.setMessage(waitText);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(new SearchKeyListener());
			progressDialog.show();
			
			// The keyboard is hidden and the menu dialog closed so neither stays above the
			// blocking dialog.
			if(inputMethods.isActive()) {
				inputMethods.hideSoftInputFromWindow(activeScreen.getApplicationWindowToken(), 0);
			}
			
			activeScreen.getMenu().dismissDialog();
		}
	}
	
	public void setWaitText(String waitText) {
		this.waitText = waitText;
	}
	
	/**
	 * Refreshes the displayed screen after shared resources change, such as a newly cached image.
	 */
	public void redrawActive() {
		if(activeScreen != null) {
			activeScreen.refresh();
		}
	}

	/**
	 * Cancels the clock timer once its countdown ends.
	 */
	@Override
	public void onCountdownFinished() {
		clockTimer.cancel();
	}
	
	/**
	 * Switches on pointer forwarding, switches off alternate shells for later screens and resets
	 * text styles to their defaults.
	 */
	public void enterFastMode() {
		fastMode = true;
		alternateMode = false;
		TextStyle.resetDefaults();
	}

	@Override
	public OutputStream openStream(String destination, int port) {
		// Requires showFileSaveDialog to have created the dialog; after closeFileSaveDialog this
		// field is null.
		return this.fileSaveDialog.openOutputStream();
	}

	@Override
	public void showScreen(int screenId) {
		// An unknown id or the screen already shown leaves the display as it is, but hideProgress
		// still runs, so the progress dialog is dismissed either way.
		ScriptPanel screen = screenRegistry.getComponent(screenId);
		if(screen != null && screen != this.activeScreen) {
			if(this.activeScreen != null) {
				this.activeScreen.hide();
				dismissTooltips();
			}
			screen.show();
			this.activeScreen = screen;
			// The clock shows only while the timer exists and the new screen has one; otherwise
			// any clock on the menu is hidden.
			if(clockTimer != null && activeScreen.hasClock()) {
				activeScreen.getMenu().setClock(clockMillis);
			} else {
				activeScreen.getMenu().hideClock();
			}
		}
		hideProgress();
	}
	
	/**
	 * Moves focus to a child of a screen when that child is an Android View; the screen comes from
	 * the loader's lookup with a default.
	 */
	@Override
	public void writeShortInt(int screenId, int subId) {
		ScriptPanel screen = screenRegistry.getComponentOrDefault(screenId);
		Element child = screen.findChild(subId);
		if(child instanceof View) {
			((View)child).requestFocus();
		}
	}

	/**
	 * The bar joins the container on top and is also registered with the screen under construction
	 * as an activatable, so that screen must exist, as between beginScreen and endScreen.
	 */
	@Override
	public void writeThreeShorts(int barId, int styleId, int value) {
		ControlBar controlBar = new ControlBar(barId, this.resolveStyle(styleId), value);
		this.addComponent(controlBar);
		this.currentScreen.addChild((Activatable)controlBar);
	}
	
	/**
	 * Forwards a pointer event only in fast mode and while connected, first showing the wait
	 * dialog, which stays until a call such as showScreen hides it; otherwise the event is
	 * dropped.
	 */
	public void sendTouch(int x, int y, int action, int modifier) {
		if(fastMode && bridge.isConnected()) {
			showProgress();
			bridge.transmitDisplaySize(x, y, action, modifier);
			bridge.flush();
		}
	}

	@Override
	public void beginScreen(int id, int styleId, int event, int action, int flag) {
		// Starts building a screen; it stays on the stack until endScreen pops it. Option
		// groups are keyed by id per screen, so the old ones are dropped here.
		ScriptPanel screen = new ScriptPanel(id, this.resolveStyle(styleId), event);
		screen.setHorizontalPadding(action, flag);
		this.itemListeners.clear();
		this.screenStack.push(screen);
		this.currentScreen = screen;
	}

	/**
	 * Replaces any earlier dialog held in the field; the four ids are resolved through
	 * resolveStyle.
	 */
	@Override
	public void showFileSaveDialog(int id, int styleId, int actionStyleId, int listStyleId, String text, int param) {
		fileSaveDialog = new FileSaveDialog(this.resolveStyle(id), this.resolveStyle(styleId), this.resolveStyle(actionStyleId), this.resolveStyle(listStyleId), text, param);
		fileSaveDialog.show();
	}

	@Override
	public void beginImageGrid(int id, int styleId, int cellWidth, ActorInfo top, ActorInfo bottom) {
		// The grid stays on the stack for the cells that follow. The two images are kept as a pair
		// for endLinkButton until endImageGrid clears it.
		GridPanel holder = new GridPanel(id, this.resolveStyle(styleId), false);
		holder.setCellWidth(cellWidth);
		holder.setInterLine(Launcher.toPixels(5));
		holder.setIgnoreScreenOffset(true);
		// A NewLine.SOFT break goes into the parent before the grid, where beginGrid uses
		// NewLine.NL.
		this.screenStack.peek().addChild(NewLine.SOFT);
		this.screenStack.push(holder);
		ImageWidget alpha = null;
		ImageWidget delta = null;
		// The top image becomes the first of the pair and the bottom the second; a null side
		// leaves that slot null.
		if(top != null) {
			delta = new ImageWidget(top.getId(), this.resolveStyle(top.getType()), top.isVisible(), top.isFlying());
			delta.setSize(top.getSpeed(), top.getLevel());
			delta.setBounds(top.getHp(), top.getMp(), top.getAttackId(), top.getDefenseId());
			this.screenRegistry.loadImage(top.getName(), delta);
		}
		if(bottom != null) {
			alpha = new ImageWidget(bottom.getId(), this.resolveStyle(bottom.getType()), bottom.isVisible(), bottom.isFlying());
			alpha.setSize(bottom.getSpeed(), bottom.getLevel());
			alpha.setBounds(bottom.getHp(), bottom.getMp(), bottom.getAttackId(), bottom.getDefenseId());
			this.screenRegistry.loadImage(bottom.getName(), alpha);
		}
		this.dialogPair = new DimmedDrawable(delta, alpha);
	}

	/**
	 * Builds and initializes the chooser, then adds it like any other element.
	 */
	@Override
	public void writeStringRecord(int id, int styleId, int labelStyleId, String text, String caption, String action) {
		FileChooser track = new FileChooser(id, this.resolveStyle(styleId), this.resolveStyle(labelStyleId), text, caption, action, true);
		track.initialize();
		this.addComponent(track);
	}

	/**
	 * Appends a new action button to an existing scroll cell of a built screen, such as one from
	 * sendThreeShorts; an unknown screen or a child that is not a scroll cell is ignored.
	 */
	@Override
	public void writeCodeText(int screenId, int sequenceId, String choice) {
		ScriptPanel screen = this.screenRegistry.getComponent(screenId);
		if(screen != null) {
			Element subject = screen.findChild(sequenceId);
			if(subject instanceof ScrollCell) {
				ScrollCell bucket = (ScrollCell)subject;
				ActionButton action = ActionButton.create(-1, bucket.getStyle(), this.styleSource, choice);
				bucket.insertChild(action);
				bucket.refresh(screen);
			}
		}
	}
	
	/**
	 * The image is tied to the screen under construction and its picture loaded under the kind key
	 * before it joins the container on top.
	 */
	@Override
	public void writeNamedRecord(int id, int styleId, String kind, String label, int sceneId) {
		AnimatedImage scene = new AnimatedImage(id, this.resolveStyle(styleId), label, sceneId);
		scene.setScreen(this.currentScreen);
		this.screenRegistry.loadImage(kind, scene);
		this.addComponent(scene);
	}

	@Override
	public void writeTripleText(int id, int styleId, String name, String modelName, String value) {
		SnapshotView titleBox = new SnapshotView(id, this.resolveStyle(styleId), name, modelName, value);
		this.addComponent(titleBox);
	}
	
	/**
	 * Shows a popup menu at once instead of adding it to a screen; nothing happens while the
	 * activity is finishing or paused. Entries pair ids and labels by index, so entryLabels needs
	 * at least as many items as entryIds; with empty arrays, as openScreenWithText passes, the
	 * menu has only its title.
	 */
	@Override
	public void writeArrayRecord(int id, int styleId, String name, int[] entryIds, String[] entryLabels) {
		Launcher launcher = Launcher.getInstance();
		if(launcher.isFinishing() || launcher.isPaused()) {
			return;
		}
		// Unlike resolveStyle, the fallback here is the displayed screen's style, since no screen
		// need be under construction.
		ClientStyle style = this.screenRegistry.getResourceTable(styleId);
		if(style == null) {
			if(this.activeScreen != null) {
				style = this.activeScreen.getStyle();
			} else {
				style = this.screenRegistry.getDefaultResources();
			}
		}
		PopupMenu popupMenu = new PopupMenu(id, style, name);
		for(int i = 0; i < entryIds.length; ++i) {
			int entryId = entryIds[i];
			String title = entryLabels[i];
			Button entryElement = new Button(entryId, style, null, title);
			popupMenu.addItem(entryElement);
		}
		// The previous menu is dismissed first so only the new one stays open.
		this.cancelPendingMenu();
		popupMenu.show();
		this.pendingMenu = popupMenu;
	}

	/**
	 * Shows or hides a clickable cell on a built screen and refreshes it; other children are left
	 * alone.
	 */
	@Override
	public void writeFlag(int screenId, int blockId, boolean value) {
		ScriptPanel screen = this.screenRegistry.getComponentOrDefault(screenId);
		Element block = screen.findChild(blockId, true);
		if(block instanceof ClickableCell) {
			ClickableCell cell = (ClickableCell)block;
			cell.setVisible(value);
			screen.refresh();
		}
	}

	/**
	 * Cells then come from beginGridCell and endGridCell, and endGrid adds the grid to its parent.
	 */
	@Override
	public void beginGrid(int id, int styleId, boolean flag, int columns, int rows, int[] values) {
		GridPanel array = new GridPanel(id, this.resolveStyle(styleId), flag);
		array.setGrid(columns, rows, values);
		this.screenStack.peek().addChild(NewLine.NL);
		this.screenStack.push(array);
	}
	
	/**
	 * Kind 1 sets the clock from seconds, any other kind stops it and hides the clock. Example:
	 * count 3600 gives 3,600,000 ms. The timer is made only when none exists, so a second start
	 * just resets the value.
	 */
	@Override
	public void writeLongValue(int kind, long count) {
		if(kind == 1) { // start or update the clock
			clockMillis = count * 1000; // seconds to millis
			if(clockTimer == null) {
				clockTimer = new CountdownTimerAdapter(this, Long.MAX_VALUE, 6000);
				clockTimer.start();
			}
		} else {
			if(clockTimer != null) {
				clockTimer.cancel();
				clockTimer = null;
			}
			
			if(activeScreen != null) {
				activeScreen.getMenu().hideClock();
			}
		}
	}
	
	/**
	 * Shows the tooltips bound to the given screen and those bound to every screen (id 0).
	 */
	public void showTooltips(int screenId, ScrollContainer container) {
		for(Map.Entry<String, Tooltip> entry : tooltips.entrySet()) {
			Tooltip tooltip = entry.getValue();
			int tooltipScreenId = tooltip.getScreenId();
			if(tooltipScreenId == screenId || tooltipScreenId == 0) {
				tooltip.show(activeScreen.getShell());
			}
		}
	}

	/**
	 * Stores the text under the numeric key; sendCode later reads it back and sends it to the
	 * server.
	 */
	@Override
	public void writeTextValue(int key, String value) {
		this.prefs.putValue(key, value);
	}

	/**
	 * Value 0 builds a Border, any other value a PaddedBox; the result is registered as a texture
	 * under the id, which beginClickableCell looks up, and as an image target under the key.
	 */
	@Override
	public void writeMatrixRecord(int id, String key, int value, int[][] items) {
		Border border;
		if(value == 0) {
			border = new Border(items);
		} else {
			border = new PaddedBox(items);
		}
		this.screenRegistry.loadImage(key, border);
		this.screenRegistry.putTexture(id, border);
	}

	/**
	 * Routes a downloaded item by kind: 1 image bytes, 2 sound bytes, 3 script text, 6 raw bytes;
	 * other kinds are ignored. The item must have the type its kind casts to, or a
	 * ClassCastException is thrown.
	 */
	@Override
	public void writeObjectValue(int kind, String name, Object item) {
		if(kind == 1) {
			this.screenRegistry.cacheImage(name, true, false, (byte[])item);
		} else if(kind == 2) {
			this.screenRegistry.saveSound(name, (byte[])item, true);
		} else if(kind == 3) {
			this.screenRegistry.saveScript(name, (String)item);
		} else if(kind == 6) {
			this.screenRegistry.saveRaw(name, true, (byte[])item);
		}
	}

	@Override
	public void writeMatrix(int id, int[][] data) {
	}

	@Override
	public void onCountdownTick(long millisLeft) {
		// Each tick adds six seconds; from 3,600,000 ms two ticks give 3,612,000 ms.
		clockMillis += 6000;
		if(activeScreen != null && activeScreen.hasClock()) {
			activeScreen.getMenu().setClock(clockMillis);
		}
	}
	
	
	@Override
	public void writeMappedRecord(long randomId, int phraseLevel, String script, int modeId, Map<String, String> attrs) {
		// The selected chat is a one-shot target: each update consumes it, so the next update
		// needs finishShortInt or a newly built chat. Without one, the message is dropped.
		if(modernChat != null) {
			modernChat.replaceItem(randomId, phraseLevel, script, modeId, attrs);
			modernChat = null;
		}
	}
	
	/**
	 * Same one-shot rule as writeMappedRecord; the selected chat drops the item with this id.
	 */
	@Override
	public void writeMapRecord(long captchaId, Map<String, String> map) {
		if(modernChat != null) {
			modernChat.dropItem(captchaId, map);
			modernChat = null;
		}
	}
	
	/**
	 * Ids and labels pair by index; the spawn id becomes the selected item, where
	 * addSelectBoxAtFirst passes 0.
	 */
	@Override
	public void addSelectBox(MapInfo info) {
		SelectBox comboBox = new SelectBox(info.getMapId(), this.resolveStyle(info.getVersion()), info.isPrivate());
		int[] entryIds = info.getKeys();
		String[] entryLabels = info.getValues();
		for(int i = 0; i < entryIds.length; ++i) {
			comboBox.addItem(entryIds[i], entryLabels[i]);
		}
		comboBox.setCurrentItem(info.getSpawnId());
		this.addComponent(comboBox);
	}

	@Override
	public void dispatchChatMessage(ItemInfo item) {}

	/**
	 * The skill's level picks the style and its active flag the initial check state.
	 */
	@Override
	public void addCheckBox(SkillInfo skill) {
		CheckBox toggle = new CheckBox(skill.getId(), this.resolveStyle(skill.getLevel()), skill.getTitle(), skill.isPassive());
		toggle.setChecked(skill.isActive());
		this.addComponent(toggle);
	}

	@Override
	public void storeFont(AnimationData anim) {
		this.screenRegistry.storeFont(anim);
	}

	/**
	 * Opens a clickable cell on top of screenStack after a line break; its style is the parent's,
	 * not resolved by id, and its textures come from ids that writeMatrixRecord registered.
	 * endClickableCell pops it and adds it to the parent.
	 */
	@Override
	public void beginClickableCell(ProjectileInfo projectile) {
		TreeNode holder = this.screenStack.peek();
		ClickableCell logo = new ClickableCell(projectile.getId(), holder.getStyle(), this.screenRegistry.getTexture(projectile.getDamage()), projectile.isHoming());
		// Extra data adds a second label, color and texture.
		logo.setVisible(projectile.isPiercing());
		logo.setBackgroundColor(ClientStyle.toArgb(projectile.getSpeed()));
		if(projectile.hasExtraData()) {
			logo.setStyle(projectile.getLabel(), ClientStyle.toArgb(projectile.getRange()), this.screenRegistry.getTexture(projectile.getExtra()));
		}
		holder.addChild(NewLine.NL);
		this.screenStack.push(logo);
	}

	/**
	 * Same image setup as the pair in beginImageGrid, plus a link target; the widget joins the
	 * container on top.
	 */
	@Override
	public void addImageWidget(ActorInfo actor) {
		ImageWidget widget = new ImageWidget(actor.getId(), this.resolveStyle(actor.getType()), actor.isVisible(), actor.isFlying());
		widget.setSize(actor.getSpeed(), actor.getLevel());
		widget.setBounds(actor.getHp(), actor.getMp(), actor.getAttackId(), actor.getDefenseId());
		widget.setHref(actor.getTitle());
		this.screenRegistry.loadImage(actor.getName(), widget);
		this.addComponent(widget);
	}

	@Override
	public void addActionButton(GroupInfo group) {
		ActionButton actionButton = ActionButton.create(group.getId(), this.resolveStyle(group.getParentId()), this.styleSource, group.getName());
		this.addComponent(actionButton);
	}

	/**
	 * Any running tracker is stopped first, so only one runs at a time.
	 */
	@Override
	public void startLocationTracker(StatsInfo stats) {
		stopLocationTracker();
		locationTracker = new LocationTracker(stats);
		locationTracker.start();
	}
	
	/**
	 * Fills the menu bar of a screen: the one on top of screenStack when that is a screen, else
	 * the screen under construction. Steps of type 1 are skipped. The repeatable flag goes to
	 * every bar call, so title, clearing, items and showing all use the same setting.
	 */
	@Override
	public void setMenu(QuestInfo quest) {
		ScriptPanel screen = this.currentScreen;
		TreeNode broadcast = this.screenStack.peek();
		if(broadcast instanceof ScriptPanel) {
			screen = (ScriptPanel)broadcast;
		}
		ClientStyle bubbleStyle = this.resolveStyle(quest.getId());
		ChatBar menu = screen.getMenu();
		menu.setTitle(quest.getTitle(), quest.isRepeatable());
		menu.setStyle(bubbleStyle);
		menu.clearBar(quest.isRepeatable());
		// Passes the chat currently selected, which may be null.
		menu.setModernChat(modernChat);
		ConditionNode[] alphas = quest.getSteps();
		for(int i = 0; i < alphas.length; ++i) {
			ConditionNode delta = alphas[i];
			if(delta.getType() != 1) {
				MenuItem2 beta = MenuItem2.create(delta.getId(), bubbleStyle, delta.getLabel(), delta.getType(), delta.getText());
				beta.setLinkedComponentIds(delta.getArgs());
				beta.setBlockGui(delta.isNegated());
				beta.setFlag(delta.getValue());
				beta.setSubItems(delta.getChildren());
				menu.addItem(beta, quest.isRepeatable());
				// A back label makes the item the screen's primary menu item, an exit label its
				// fallback.
				if(this.isBackWord(delta.getLabel())) {
					screen.setPrimaryMenu(menu, beta);
				} else if(this.isExitWord(delta.getLabel())) {
					screen.setFallbackMenu(menu, beta);
				}
			}
		}
		menu.showBar(quest.isRepeatable());
	}

	@Override
	public void addChatPanel(PlayerData player) {
		ClientStyle headerStyle = this.resolveStyle(player.getMapId());
		ClientStyle timeStyle = this.resolveStyle(player.getX());
		ClientStyle messageStyle = this.resolveStyle(player.getY());
		// The record's fields meet the panel's by type and order; it has no labels, limits or
		// options. Its first list holds the members and its second the messages.
		ChatPanel chat = new ChatPanel(player.getClassId(), headerStyle, timeStyle, messageStyle, player.getState(), player.getZone(), player.getRank(), player.getEmail(), player.getLastLogin());
		chat.setScreen(this.currentScreen);
		chat.setIncomeMessageMask(player.getHp());
		chat.setRatingChar(player.getEmail());
		chat.applyColors(ClientStyle.toArgb(player.getExp()), ClientStyle.toArgb(player.getGold()), ClientStyle.toArgb(player.getMp()));
		chat.setAttributes(player.getProperties());
		chat.setScript(player.getMotto());
		this.screenRegistry.loadImage(player.getName(), (ImageTarget)chat);
		this.screenRegistry.loadFont(player.getGuild(), (FontHolder)chat);
		this.screenRegistry.loadSmiles(player.getNickname(), (SmilesTarget)chat);
		chat.addItems(player.getAchievementTimes(), player.getAchievementIds(), player.getAchievementNames(), player.getAchievementFlags());
		chat.addMessages(player.getItemTimes(), player.getItemNames(), player.getItemFlags());
		// The panel becomes the chat target, so the chat calls that follow apply to it.
		this.addComponent(chat);
		modernChat = chat;
	}

	/**
	 * Tooltips are keyed by name, so a new one with the same name dismisses and replaces the old;
	 * the price field carries the screen id it is bound to.
	 */
	@Override
	public void showTooltip(ShopItem shop) {
		Tooltip oldTip = tooltips.get(shop.getName());
		if(oldTip != null) {
			oldTip.dismiss();
		}
		Tooltip newTip = new Tooltip(this.resolveStyle(shop.getId()), shop.getDescription());
		newTip.setOffset(shop.getCategory(), shop.getLevel());
		newTip.setScreenId(shop.getPrice());
		tooltips.put(shop.getName(), newTip);
		// Tooltips with screen id 0 are not shown here; they appear through showTooltips.
		if(activeScreen != null && activeScreen.getCId() == shop.getPrice()) {
			// show at once when bound to the active screen
			newTip.show(activeScreen.getShell());
		}
	}

	/**
	 * Opens a gallery in the parent's style after a line break; endGallery builds its views and
	 * adds it.
	 */
	@Override
	public void beginGallery(TeleportInfo teleport) {
		TreeNode top = this.screenStack.peek();
		GalleryPanel message = new GalleryPanel(teleport.getId(), top.getStyle(), teleport.isActive(), teleport.getTarget());
		top.addChild(NewLine.NL);
		this.screenStack.push(message);
	}

	@Override
	public void addSmiles(MonsterData monster) {
		this.screenRegistry.addSmiles(monster);
	}

	/**
	 * Defines a style table under pos X from the table under pos Y, or from the defaults when that
	 * id is unknown, then applies each key and value pair by index. Example: keys {1, 2} with
	 * values {a, b} set entries 1 and 2 on the new table before it is stored.
	 */
	@Override
	public void putStyle(PositionData pos) {
		ClientStyle style = this.screenRegistry.getResourceTable(pos.getY());
		if(style == null) {
			style = this.screenRegistry.getDefaultResources();
		}
		style = new ClientStyle(style);
		short[] styleKeys = pos.getIndices();
		int[] styleValues = pos.getValues();
		for(int i = 0; i < styleKeys.length; ++i) {
			style.setValue(styleKeys[i], styleValues[i]);
		}
		this.screenRegistry.putResourceTable(pos.getX(), style);
	}

	/**
	 * The page takes the style of the container on top, normally the tab panel it belongs to;
	 * endTabPage pops it and adds it to that panel.
	 */
	@Override
	public void beginTabPage(TagInfo tag) {
		TabPage holder = new TabPage(tag.getId(), this.screenStack.peek().getStyle(), tag.getName(), tag.isVisible());
		this.screenStack.push(holder);
	}

	@Override
	public void beginTabPanel(RecordHeader header) {
		TabPanel holder = new TabPanel(header.getOwnerId(), this.resolveStyle(header.getItemId()), header.getLevel());
		// Paired with end in endTabPanel.
		holder.begin();
		this.screenStack.push(holder);
	}

	/**
	 * The cost code picks the keyboard input type through KeyboardInputType.fromCode.
	 */
	@Override
	public void addTextfield(ItemInfo2 item) {
		Textfield loginBox = new Textfield(item.getItemId(), this.resolveStyle(item.getGroup()), item.getCount(), KeyboardInputType.fromCode(item.getCost()));
		loginBox.setText(item.getTitle());
		this.screenRegistry.loadSmiles(item.getDescription(), loginBox);
		this.addComponent(loginBox);
	}

	@Override
	public void dispatchServerConfig(ServerNotice notice) {}
	
	/**
	 * Adds a line break to the container on top; openCode calls it with a break made from a
	 * numeric code.
	 */
	public void addLineBreak(NewLine newLine) {
		this.screenStack.peek().addChild(newLine);
	}

	/**
	 * Tells the server whether an image with this name is stored, then flushes.
	 */
	@Override
	public void writeString(String filename) {
		boolean has = this.screenRegistry.resourceExists(ResourceType.IMAGE, filename);
		bridge.transmitImageStatus(filename, has);
		bridge.flush();
	}

	/**
	 * Applies three colors and an image to the selected chat, consuming the selection.
	 */
	@Override
	public void writeStringShorts(String key, int textColor, int bgColor, int borderColor) {
		if (modernChat != null) {
			modernChat.applyColors(ClientStyle.toArgb(textColor), ClientStyle.toArgb(bgColor), ClientStyle.toArgb(borderColor));
			screenRegistry.loadImage(key, (ImageTarget)this.modernChat);
			modernChat = null;
		}
	}

	@Override
	public void writeStringSixInts(String key, int x, int y, int width, int height, int margin,
			int rowHeight) {
		TextStyle style = new TextStyle(height, ClientStyle.toArgb(width), margin);
		TextShape wdt = new TextShape(key, x, y, style, rowHeight);
		// Requires beginAnimationFrame to have created the container first.
		inputQueue.addChild(wdt);
	}

	/**
	 * Requires backgroundWidget from sendFiveShorts or endShortInt; the layer becomes its
	 * background instead of a frame item.
	 */
	@Override
	public void writeStringFlagInts(String key, int x, int y, boolean visible, int width, int height,
			int rotation, int frameIndex) {
		ImageSlot layer = new ImageSlot(x, y, visible, width, height, rotation, frameIndex);
		screenRegistry.loadImage(key, layer);
		backgroundWidget.setBackground(layer);
	}

	/**
	 * The animation uses the default style and is wrapped in a shape added to the frame from
	 * beginAnimationFrame.
	 */
	@Override
	public void writeStringBytes(String filename, String key, byte frameCount, short duration,
			short scroll, short margin, byte stopAtEnd) {
		AnimatedImage chat = new AnimatedImage(screenRegistry.getDefaultResources(), filename, frameCount, duration);
		screenRegistry.loadImage(key, chat);
		AnimationShape dialog = new AnimationShape(chat, scroll, margin, stopAtEnd);
		inputQueue.addChild(dialog);
	}

	/**
	 * Shows a title-only menu with the label, then answers the platform request with both URLs and
	 * flushes.
	 */
	public void openPage(String rootUrl, String url, String captchaLabel) {
		this.openScreenWithText(-1, 0, captchaLabel);
		bridge.transmitPlatformRequestAnswer(rootUrl, url);
		bridge.flush();
	}

	@Override
	public void writeStringPair(String filename, String extension, boolean appendToMap, boolean appendToCache, byte[] resource) {
		screenRegistry.saveSound(filename, resource, appendToMap);
	}

	/**
	 * Caches the image, then redraws the displayed screen so it picks up the new image.
	 */
	@Override
	public void writeStringBlob(String filename, boolean appendToMap, boolean appendToCache, byte[] resource) {
		screenRegistry.cacheImage(filename, appendToMap, appendToCache, resource);
		redrawActive();
	}

	@Override
	public void writeStringBytesFlag(String gradientId, boolean appendToCollection, byte[] resource) {
		this.screenRegistry.saveRaw(gradientId, appendToCollection, resource);
	}

	@Override
	public void writeMap(Map<String, String> attributes) {
		if(this.modernChat != null) {
			this.modernChat.setAttributes(attributes);
			this.modernChat = null;
		}
	}

	/**
	 * Builds the error screen once under id -666 with a message and two menu items, ids -10 and
	 * -11, and registers it; later calls reuse it. Then it hides the wait dialog and popup, shows
	 * the screen and releases the wake lock.
	 */
	@Override
	public void showConnectionError(boolean connectFailed) {
		ScriptPanel screen = this.screenRegistry.getComponent(-666);
		if(screen == null) {
			ClientStyle style = this.screenRegistry.getDefaultResources();
			Resources rec = Launcher.getAppResources();
			String description = rec.getString(connectFailed ? R.string.conn_disabled : R.string.conn_err_message);
			String portrait = rec.getString(R.string.conn_err_lmi);
			String text = rec.getString(R.string.conn_err_rmi);
			screen = new ScriptPanel(-666, style);
			screen.setHorizontalPadding(1, 1);
			ActionButton menu = ActionButton.create(-1, style, this.styleSource, description);
			MenuItem2 beta = MenuItem2.create(-10, style, portrait);
			MenuItem2 delta = MenuItem2.create(-11, style, text);
			screen.addChild(menu);
			ChatBar chatBar = screen.getMenu();
			chatBar.addItem(beta, true);
			chatBar.addItem(delta, false);
			chatBar.showBar(true);
			chatBar.showBar(false);
			screen.createShell(false);
			this.screenRegistry.addComponent(screen);
		}
		this.hideProgress();
		this.cancelPendingMenu();
		// showScreen ignores the screen already shown, so the field is cleared to make it run
		// show again.
		if(this.activeScreen == screen) {
			this.activeScreen = null;
		}
		this.showScreen(-666);
		Launcher app = Launcher.getInstance();
		app.releaseWakeLock();
	}

	/**
	 * Applies client settings; keys and values pair by index and unknown keys are ignored.
	 */
	@Override
	public void writeIntsAndStrings(int[] keys, String[] values) {
		for(int i = 0; i < keys.length; ++i) {
			int key = keys[i];
			String value = values[i];
			switch(key) {
			case 10:
				this.fastMode = "1".equals(value);
				break;
			case 12: {
				boolean cacheEnabled = "1".equals(value);
				// Stored images are cleared before caching is switched, so nothing cached under
				// the old setting stays.
				this.screenRegistry.clearImages();
				this.screenRegistry.setCacheEnabled(cacheEnabled);
				break;
			}
			case 13:
				// Applied to screens finished after this point, in endScreen.
				this.alternateMode = "1".equals(value);
				break;
			// Only "SansSerif" and "Serif" change the typeface; any other value breaks out of the
			// switch and leaves it as it is.
			case 14: {
				Typeface typeface;
				if("SansSerif".equals(value)) {
					typeface = Typeface.SANS_SERIF;
				} else {
					if(!"Serif".equals(value)) {
						break;
					}
					typeface = Typeface.SERIF;
				}
				TextStyle.setTypeface(typeface);
				break;
			}
			case 15: // font sizes
				// Sizes are semicolon-separated; a part that fails to parse or is not positive
				// keeps 16. Example: "12;x;0" gives {12, 16, 16}, and " 14" is trimmed to 14. An
				// empty value leaves the sizes unchanged.
				if(value.length() > 0) {
					String[] rawSizes = value.split(";");
					int[] sizes = new int[rawSizes.length];
					Arrays.fill(sizes, 16);
					for(int j = 0; j < rawSizes.length; ++j) {
						String rawSize = rawSizes[j];
						int size = 16;
						try {
							size = Integer.parseInt(rawSize.trim());
						} catch(NumberFormatException error) {
						}
						if(size > 0) {
							sizes[j] = size;
						}
					}
					TextStyle.setTextSizes(sizes);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void writeLongs(long[] bytes) {
		if(this.modernChat != null) {
			this.modernChat.removeItems(bytes);
			this.modernChat = null;
		}
	}

	@Override
	public void writeLongsAndArrays(long[] times, int[] mediaTypes, String[] urls, int[] avAttributes) {
		if(this.modernChat != null) {
			this.modernChat.updateItems(times, mediaTypes, urls, avAttributes);
			this.modernChat = null;
		}
	}

	@Override
	public void writeLongsStringsInts(long[] id, String[] from, int[] type) {
		if(this.modernChat != null) {
			this.modernChat.addMessages(id, from, type);
			this.modernChat = null;
		}
	}

	/**
	 * Resolves properties for the given file names, sends the resulting map and flushes.
	 */
	@Override
	public void writeStrings(String[] filenames) {
		Map<String, String> extensions = screenRegistry.resolveProperties(filenames);
		bridge.transmitAppInfo(extensions);
		bridge.flush();
	}
	
	@Override
	public byte[] getKeyBytes() {
		return Launcher.KEY_BYTES;
	}

	@Override
	public void sendCode(int key) {
		String value = this.prefs.getValue(key);
		this.bridge.transmitParam(key, value);
	}

	@Override
	public void beginChildReplace(int screenId, int subId) {
		// The next element added with this id replaces the existing child instead of being
		// appended; endChildReplace resets this to -1.
		replacedChildId = subId;
		ScriptPanel screen = this.screenRegistry.getComponentOrDefault(screenId);
		screenStack.push(screen);
		currentScreen = screen;
	}
	
	/**
	 * Adds a scroll cell that writeCodeText can later fill with action buttons.
	 */
	@Override
	public void sendThreeShorts(int id, int styleId, int value) {
		this.addComponent(new ScrollCell(id, this.resolveStyle(styleId), value));
	}
	
	// rebuilds the views, sends the pointer event and reopens the keyboard on the focused field
	public void reopenScreen(int screenId, int arg2, int eventCode, int modifier) {
		dismissTooltips();
		
		int focusedViewId = -1;
		
		if(this.activeScreen != null) {
			// The focused id is read before refreshComponents rebuilds the views and set again
			// after restore; it is kept for the keyboard only when an input method is active.
			int viewId = this.activeScreen.getFocusedViewId();
			boolean acceptInput = this.inputMethods.isActive();
			if(acceptInput) {
				focusedViewId = viewId;
			}
			this.screenRegistry.refreshComponents();
			this.activeScreen.restore();
			this.activeScreen.setFocusedViewId(viewId);
		} else {
			this.screenRegistry.refreshComponents();
		}
		
		// In fast mode this forwards the event and shows the wait dialog.
		this.sendTouch(screenId, arg2, eventCode, modifier);
		
		// show the keyboard again for the focused text field
		if(focusedViewId != -1) {
			View v = this.activeScreen.findViewById(focusedViewId);
			if(v instanceof EditText) {
				this.inputMethods.showSoftInput(v, 0);
			}
		}
	}

	/**
	 * Creates the animated button and registers it with the screen under construction;
	 * sendCodeText later configures it and adds it to the container on top.
	 */
	@Override
	public void sendFiveShorts(int heartId, int promptId, int decoratorId, int messageStyleId, int iconsStyleId) {
		this.backgroundWidget = new AnimatedButton(heartId, promptId, decoratorId, ClientStyle.toArgb(messageStyleId), ClientStyle.toArgb(iconsStyleId));
		this.currentScreen.addChild((Activatable)this.backgroundWidget);
	}

	/**
	 * Requires backgroundWidget; marks a frame, applies text and style, then adds the widget
	 * through addComponent.
	 */
	@Override
	public void sendCodeText(int code, int screenId, String value) {
		this.backgroundWidget.setMarkedFrame(code);
		ClientStyle style = resolveStyle(screenId);
		this.backgroundWidget.configure(value, style);
		this.addComponent(this.backgroundWidget);
	}

	/**
	 * Reports whether a resource of the coded type exists.
	 */
	@Override
	public void sendTextValue(int type, String s) {
		boolean has = this.screenRegistry.resourceExists(ResourceType.fromCode(type), s);
		this.bridge.transmitResourceState(type, s, has);
	}

	@Override
	public void addSelectBoxAtFirst(MapInfo info) {
		SelectBox dlg = new SelectBox(info.getMapId(), this.resolveStyle(info.getVersion()), info.isPrivate());
		int[] mapIds = info.getKeys();
		String[] maps = info.getValues();
		for(int i = 0; i < mapIds.length; ++i) {
			dlg.addItem(mapIds[i], maps[i]);
		}
		dlg.setCurrentItem(0);
		this.addComponent(dlg);
	}

	/**
	 * Builds a button with its child ids. For a tradable item, data holds four prefix bytes read
	 * from index 3 down to 0; each positive byte binds the container's last child with that byte
	 * and index. Example: data {0, 5, 0, 7} binds with 7 at index 3, then 5 at index 1. Data needs
	 * at least four bytes, and the container needs a child when any byte is positive.
	 */
	@Override
	public void addButton(ItemInfo item) {
		Button tab = new Button(item.getId(), this.resolveStyle(item.getType()), item.getText(), item.getName(), item.getDescription());
		tab.setChildIds(item.getSlots());
		if(item.isTradable()) { // shortcuts point to the last child added
			TreeNode top = this.screenStack.peek();
			byte[] prefixes = item.getData();
			for(int i = 3; i >= 0; --i) {
				byte ch = prefixes[i];
				if(ch > 0) {
					tab.addChild(top.getChild(top.getNumChilds() - 1), ch, i);
				}
			}
		}
		this.addComponent(tab);
	}

	/**
	 * Option buttons with the same skill id share one group: the first creates it and adds it
	 * before its button, later ones join it. Example: ids 4, 4, 9 give two groups, the first
	 * holding two buttons. The buttons themselves get id -1.
	 */
	@Override
	public void addOptionButton(SkillInfo skill) {
		OptionButton checkbox = new OptionButton(-1, this.resolveStyle(skill.getLevel()), skill.getTitle(), skill.getCost());
		checkbox.setChecked(skill.isActive());
		OptionGroup listener = this.itemListeners.get((int) skill.getId());
		if(listener == null) {
			listener = new OptionGroup(skill.getId());
			this.addComponent(listener);
			this.itemListeners.put((int) skill.getId(), listener);
		}
		checkbox.setOnCheckedChangeListener(listener);
		listener.addButton(checkbox);
		this.addComponent(checkbox);
	}

	@Override
	public void addPlainTextfield(ItemInfo2 item) {
		// Always uses KeyboardInputType.ANY, unlike addTextfield; this form carries no cost.
		Textfield loginBox = new Textfield(item.getItemId(), this.resolveStyle(item.getGroup()), item.getCount(), KeyboardInputType.ANY);
		loginBox.setText(item.getTitle());
		this.screenRegistry.loadSmiles(item.getDescription(), loginBox);
		this.addComponent(loginBox);
	}

	/**
	 * Deletes the stored image with this name.
	 */
	@Override
	public void sendString(String s) {
		this.screenRegistry.deleteResource(ResourceType.IMAGE, s);
	}

	@Override
	public void sendStringInt(String s, int value) {
		if(this.modernChat != null) {
			this.modernChat.addMessageAndRefresh(s, value);
			this.modernChat = null;
		}
	}

	@Override
	public void sendStringFlagInts(String key, int x, int y, boolean visible, int width, int height,
			int rotation, int frameIndex) {
		ImageSlot layer = new ImageSlot(x, y, visible, width, height, rotation, frameIndex);
		screenRegistry.loadImage(key, layer);
		inputQueue.addChild(layer);
	}

	/**
	 * Order: screen width, screen height, content width, content height.
	 */
	@Override
	public int[] getDisplaySize() {
		return new int[] {Launcher.getScreenWidth(), Launcher.getScreenHeight(), Launcher.getContentWidth(), Launcher.getContentHeight()};
	}

	/**
	 * Acts only after showProgress; the dialog is dismissed just when it is still on view.
	 */
	@Override
	public void hideProgress() {
		if(progressShown) {
			progressShown = false;
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Removes the component with this id from the loader.
	 */
	@Override
	public void closeCode(int id) {
		this.screenRegistry.removeComponent(id);
	}
	
	@Override
	public void beginCellUpdate(int id, int width) {
		// Edits a copy of the existing cell, or a new empty one when the id is not a cell. Screen
		// then cell are pushed; endCellUpdate pops them in reverse and swaps the copy in by id.
		ScriptPanel screen = this.screenRegistry.getComponentOrDefault(id);
		Element element = screen.findChild(width, true);
		ClickableCell panel;
		if(element instanceof ClickableCell) {
			panel = new ClickableCell((ClickableCell)element);
		} else {
			panel = new ClickableCell(width, screen.getStyle(), null, false);
		}
		this.screenStack.push(screen);
		this.screenStack.push(panel);
		this.currentScreen = screen;
	}

	/**
	 * Adds a separator with the resolved style; stopCode adds one with the default style and 0.
	 */
	@Override
	public void closeThreeShorts(int offscreenY, int styleId, int background) {
		SeparatorView positioner = new SeparatorView(offscreenY, this.resolveStyle(styleId), background);
		this.addComponent(positioner);
	}

	/**
	 * Shows a popup menu titled with the text and no entries, through writeArrayRecord.
	 */
	public void openScreenWithText(int screenId, int types, String text) {
		writeArrayRecord(screenId, types, text, new int[0], new String[0]);
	}
	
	/**
	 * Deletes the stored resource of the coded type with this name.
	 */
	@Override
	public void closeTextValue(int type, String s) {
		this.screenRegistry.deleteResource(ResourceType.fromCode(type), s);
	}

	/**
	 * Handles the special links listed by isSpecialUrl, each a prefix followed by
	 * backslash-separated parts. The sms, fb login, checkout, opts_menu, screen and flurry_ads
	 * branches return on their own; web, market, call, fb wall and fb like fall through to an
	 * empty answer at the end. A link with no known prefix is ignored.
	 */
	@Override
	public void handlePlatformRequest(String uri) {
		Launcher launcher = Launcher.getInstance();
		if(uri.startsWith("sms\\")) {
			launcher.requestSms(uri);
			return;
		} else if(uri.startsWith("web\\")) {
			launcher.openUrl("http://" + uri.substring(4));
		} else if(uri.startsWith("market\\")) {
			launcher.openUrl("market://" + uri.substring(7));
		} else if(uri.startsWith("call\\")) {
			launcher.dial(uri.substring(5));
		} else if(uri.startsWith("fb\\login\\")) {
			FacebookShareHelper fb = FacebookShareHelper.getInstance(uri.substring(9));
			fb.authorizeAndSaveLogin();
			return;
		} else if(uri.startsWith("fb\\wall\\")) {
			// Example: fb\wall\42\hi gives app id 42 and message hi; without a second backslash
			// the message is empty.
			int separator = uri.indexOf('\\', "fb\\wall\\".length());
			String appId;
			String message;
			if(separator > 0) {
				appId = uri.substring("fb\\wall\\".length(), separator);
				message = uri.substring(separator + 1);
			} else {
				appId = uri.substring("fb\\wall\\".length());
				message = "";
			}
			FacebookShareHelper fb = FacebookShareHelper.getInstance(appId);
			fb.authorizeAndPublish(message);
		} else if(uri.startsWith("fb\\like\\")) {
			FacebookShareHelper fb = FacebookShareHelper.getInstance(uri.substring("fb\\like\\".length()));
			fb.authorizeAndShareLink();
		} else if(uri.startsWith("checkout\\")) {
			// Example: checkout\item\extra gives sku item and payload extra; without a second
			// backslash the payload stays null.
			String sku, developerPayload = null;
			int separator = uri.indexOf('\\', "checkout\\".length());
			if(separator > -1) {
				sku = uri.substring("checkout\\".length(), separator);
				developerPayload = uri.substring(separator + 1);
			} else {
				sku = uri.substring("checkout\\".length());
			}
			
			com.android.vending.billing.c handler = new com.android.vending.billing.c(launcher, new Handler());
			
			BillingService service = new BillingService();
			service.a(launcher);

			BillingService.a(handler);
			
			// When the purchase call returns true, no answer is sent here; otherwise the user sees
			// the warning and the server gets a canceled answer.
			if(service.a(sku, developerPayload)) {
				return;
			}
			showBillingNotSupported();
			bridge.transmitPlatformRequestAnswer(uri, com.android.vending.billing.a_2.a.CANCELED + ":Billing not supported!");
			bridge.flush();
			return;
		} else if(uri.startsWith("opts_menu\\")) {
			Launcher.getInstance().openOptionsMenu();
			return;
		} else if(uri.startsWith("screen\\")) {
			// Example: screen\12 shows screen 12 and answers with an empty string; screen\abc, or
			// an id with no built screen, answers with an error naming the part.
			String switchedName;
			int separator = uri.indexOf('\\', "screen\\".length());
			if(separator > -1) {
				switchedName = uri.substring("screen\\".length(), separator);
			} else {
				switchedName = uri.substring("screen\\".length());
			}
			int screenId = -1;
			boolean hasError = false;
			try {
				screenId = Integer.parseInt(switchedName);
			} catch(NumberFormatException e) {
				hasError = true;
			}
			
			if(!hasError) {
				if(screenRegistry.getComponent(screenId) == null) {
					hasError = true;
				} else {
					showScreen(screenId);
				}
			}
			
			if(hasError) {
				bridge.transmitPlatformRequestAnswer(uri, "ERROR: screen '" + switchedName + "' not found!");
			} else {
				bridge.transmitPlatformRequestAnswer(uri, "");
			}
			bridge.flush();
			return;
		} else if(uri.startsWith("flurry_ads\\")) {
			String interval, targetUrl = null;
			int separator = uri.indexOf('\\', "flurry_ads\\".length());
			if(separator > -1) {
				interval = uri.substring("flurry_ads\\".length(), separator);
				targetUrl = uri.substring(separator + 1);
			} else {
				interval = null;
			}
			if(interval != null) {
				try {
		            Long.parseLong(interval);
		        } catch(NumberFormatException e) {
		        }
			}
			return;
		} else {
			return;
		}
		bridge.transmitPlatformRequestAnswer(uri, "");
	}

	/**
	 * Sends the static property map after filling it. The UID, I, MEMORY, PLATFORM, PARTNER and BN
	 * entries are computed only once per process; MARKET_REFERRER, DEVICE_ID, LOCALE_LANG and HH
	 * are refreshed on every call when available, and an entry stays from an earlier call when its
	 * source is now null.
	 */
	@Override
	public void sendClientProperties() {
		Launcher launcher = Launcher.getInstance();
		
		String userId = systemProps.get("UID");
		if(userId == null) {
			userId = this.prefs.getOrCreateId();
			systemProps.put("UID", userId);
		}
		
		String deviceIdentifier = systemProps.get("I");
		if(deviceIdentifier == null) {
			deviceIdentifier = Launcher.getDeviceIdentifier();
			if(deviceIdentifier != null) {
				systemProps.put("I", deviceIdentifier);
			}
		}
		if(systemProps.get("MEMORY") == null) {
			long memory = Runtime.getRuntime().totalMemory();
			systemProps.put("MEMORY", Long.toString(memory));
		}
		if(systemProps.get("PLATFORM") == null) {
			String platform = System.getProperty("http.agent", "Android");
			systemProps.put("PLATFORM", platform);
		}
		if(systemProps.get("PARTNER") == null) {
			String partnerId = launcher.getString(R.string.partner_id);
			systemProps.put("PARTNER", partnerId);
		}
		// Example: leading key bytes 1, 2, 3 and 4 give 1.2.3-4.
		if(systemProps.get("BN") == null) {
			String buildNumber = (int)Launcher.KEY_BYTES[0] + "." + 
					(int)Launcher.KEY_BYTES[1] + "." + 
					(int)Launcher.KEY_BYTES[2] + "-" + 
					(int)Launcher.KEY_BYTES[3];
			systemProps.put("BN", buildNumber);
		}
		String referrer = prefs.getAltId();
		if(referrer != null) {
			systemProps.put("MARKET_REFERRER", referrer);
		}
		String androidId = Launcher.getDeviceIdentifier();
		if(androidId != null) {
			systemProps.put("DEVICE_ID", androidId);
		}
		
		String localLang = Locale.getDefault().getLanguage();
		systemProps.put("LOCALE_LANG", localLang);
		
		String hosts = this.referrer;
		if(hosts != null) {
			systemProps.put("HH", hosts);
		}
		
		bridge.transmitClientProperties(systemProps);

		bridge.flush();
	}

	@Override
	public void vibrate(int timeout) {
		vibrator.vibrate(timeout);
	}
	
	/**
	 * Starts a new frame container, replacing any earlier one; the add calls fill it and
	 * endAnimationFrame hands it to backgroundWidget.
	 */
	@Override
	public void beginAnimationFrame(int id, int top) {
		this.inputQueue = new Container(id, top);
	}
	
	@Override
	public void beginGridCell(int vertical, int gravity, int backgroundColor) {
		// The cell inherits the style of the container on top; endGridCell later adds it to the
		// grid below it.
		ColspanCell layout = new ColspanCell(-1, this.screenStack.peek().getStyle(), vertical);
		layout.setBackgroundColor(ClientStyle.toArgb(backgroundColor));
		layout.setGravity(this.toGravity(gravity));
		this.screenStack.push(layout);
	}
	
	@Override
	public void discardTextValue(int argument, String script) {
		// runs the script in the screen's own engine
		ScriptPanel screen = screenRegistry.getComponent(argument);
		if(screen != null) {
			ScriptEngine scriptEngine = screen.getScriptEngine();
			if(scriptEngine != null) {
				// Any exception from parsing or running is logged and swallowed, so a bad script
				// does not stop message handling. An unknown screen or one without an engine is
				// skipped.
				try {
					ExpressionParser parser = new ExpressionParser(script, scriptEngine);
					Node[] script2 = parser.compile();
					Interpreter interpreter = new Interpreter(scriptEngine, script2);
					// The interpreter is registered with the engine before it runs.
					scriptEngine.addActiveContext(interpreter);
					interpreter.run();
				} catch(Exception error) {
					Log.e("Manager", "script", error);
				}
			}
		}
	}

	/**
	 * Expects host:port; for example name:7000 connects to name on port 7000. Any other number of
	 * colon-separated parts skips the reconnect, and the wait dialog is hidden either way.
	 */
	@Override
	public void redirect(String host) {
		String[] parts = host.split(":");
		if(parts.length == 2) {
			// The current host is appended to a semicolon-separated chain that sendClientProperties
			// sends as HH.
			referrer = referrer != null? referrer + ";" + bridge.getAddress() : bridge.getAddress();
			String hostName = parts[0];
			int port = Integer.valueOf(parts[1]);
			Launcher.getInstance().connect(hostName, port);
		}
		hideProgress();
	}
	
	@Override
	public void clearStoredImages() {
		this.screenRegistry.clearResources(ResourceType.IMAGE);
	}
	
	/**
	 * Lists the stored resources of the coded type and sends them back under the same code.
	 */
	@Override
	public void endCode(int resourceCode) {
		String[] imageIds = this.screenRegistry.listResources(ResourceType.fromCode(resourceCode));
		this.bridge.transmitResourceList(resourceCode, imageIds);
		this.bridge.flush();
	}
	
	/**
	 * Selects an existing animated button as backgroundWidget and clears its frames so new ones
	 * can be built; if the child is not one, the previous widget stays selected.
	 */
	@Override
	public void endShortInt(int parentScreenId, int childTabId) {
		Element element = screenRegistry.getComponentOrDefault(parentScreenId).findChild(childTabId);
		if(element instanceof AnimatedButton) {
			backgroundWidget = (AnimatedButton)element;
			backgroundWidget.clearFrames();
		}
	}
	
	/**
	 * The image box is set on the screen under construction and also added to the container on
	 * top.
	 */
	@Override
	public void endThreeShorts(int barId, int screenId, int value) {
		ImageBox controlBar = new ImageBox(barId, screenId, value);
		this.currentScreen.setImageBox(controlBar);
		this.addComponent(controlBar);
	}
	
	/**
	 * The binding keeps the script and the screen under construction, and is added like an
	 * element.
	 */
	@Override
	public void endTextValue(int argument, String script) {
		ScriptBinding call = new ScriptBinding(argument, script, this.currentScreen);
		this.addComponent(call);
	}
	
	@Override
	public void playSound(String s) {
		this.screenRegistry.playSound(s);
	}

	@Override
	public void endChildReplace() {
		// Closes a screen opened by beginChildReplace and ends in-place replacement.
		ScriptPanel screen = (ScriptPanel)screenStack.pop();
		replacedChildId = -1;
		currentScreen = null;
	}
	
	/**
	 * Pushes an already built screen so the elements that follow are added to it; endScreenUpdate
	 * pops and refreshes it.
	 */
	@Override
	public void beginScreenUpdate(int parentScreenId) {
		ScriptPanel screen = screenRegistry.getComponentOrDefault(parentScreenId);
		screenStack.push(screen);
	}

	/**
	 * Selects an existing chat panel as the target of the next chat update; anything else leaves
	 * the target as it was.
	 */
	@Override
	public void finishShortInt(int screenId, int chatId) {
		ScriptPanel screen = screenRegistry.getComponent(screenId);
		if(screen != null) {
			Element element = screen.findChild(chatId);
			if(element instanceof ChatPanel) {
				modernChat = (ChatPanel)element;
			}
		}
	}

	/**
	 * Pushes the existing page at the position, after reopen, to take new children; when the
	 * screen, panel or page is missing, a spare container is pushed instead so endTabPageUpdate
	 * still pops the right item.
	 */
	@Override
	public void beginTabPageUpdate(int screenId, int widgetId, int position) {
		ScriptPanel screen = screenRegistry.getComponent(screenId);
		boolean createEmpty = true;
		if(screen != null) {
			Element image = screen.findChild(widgetId);
			if(image instanceof TabPanel) {
				TabPage pane = ((TabPanel)image).getPage(position);
				if(pane != null) {
					pane.reopen();
					this.screenStack.push(pane);
					createEmpty = false;
				}
			}
		}
		if(createEmpty) { 
			this.screenStack.push(new ChildContainer(position, this.screenRegistry.getDefaultResources())); // fake cell so widget can be closed later
		}
	}

	@Override
	public void endScreen(String s) {
		// Pops the screen started by beginScreen; the alternate mode in effect now is stamped
		// on it.
		ScriptPanel poll = (ScriptPanel)screenStack.pop();
		poll.createShell(alternateMode);
		if(s != null) {
			this.screenRegistry.loadImage(s, poll);
		}
		this.screenRegistry.addComponent(poll);
		// The build targets are cleared so later chat or screen calls do not reach the finished
		// screen.
		currentScreen = null;
		modernChat = null;
		// When the finished screen has the id of the displayed one, showScreen is asked for that
		// id again; it displays whatever the loader now returns when that is a different object.
		if(activeScreen != null && poll.getCId() == activeScreen.getCId()) {
			showScreen(poll.getCId()); // show the new version of the active screen
		}
	}

	@Override
	public void endCellUpdate() {
		// Pops in the reverse of the order beginCellUpdate pushed.
		ClickableCell holder = (ClickableCell)screenStack.pop();
		ScriptPanel screen = (ScriptPanel)screenStack.pop();
		screen.replaceChild(holder.getCId(), holder);
		screen.refresh();
		currentScreen = null;
	}
	
	/**
	 * Requires the dialog from showFileSaveDialog.
	 */
	@Override
	public void setFileProgress(int argument) {
		this.fileSaveDialog.setProgress(argument);
	}
	
	/**
	 * When the child is not a gallery, a placeholder not attached to the screen is pushed, so what
	 * is added to it is not shown.
	 */
	@Override
	public void beginGalleryUpdate(int screenId, int elementId) {
		ScriptPanel screen = screenRegistry.getComponentOrDefault(screenId);
		Element element = screen.findChild(elementId);
		GalleryPanel gallery;
		if(element instanceof GalleryPanel) {
			gallery = (GalleryPanel)element;
		} else {
			gallery = new GalleryPanel(-1, screenRegistry.getDefaultResources(), false, 1); // placeholder
		}
		// Screen then gallery are pushed; endGalleryUpdate pops both.
		screenStack.push(screen);
		screenStack.push(gallery);
		currentScreen = screen;
	}

	/**
	 * Selects a tab on an existing tab panel; missing screens and other child types are ignored.
	 */
	@Override
	public void resetThreeShorts(int screenId, int barId, int position) {
		ScriptPanel screen = this.screenRegistry.getComponent(screenId);
		if(screen != null) {
			Element element = screen.findChild(barId);
			if(element instanceof TabPanel) {
				TabPanel bar = (TabPanel)element;
				bar.selectTab(position);
			}
		}
	}
	
	/**
	 * The link takes the style of the container on top, normally an image grid.
	 */
	@Override
	public void beginLinkButton(String s) {
		LinkButton frame = new LinkButton(this.screenStack.peek().getStyle(), s);
		this.screenStack.push(frame);
	}
	
	@Override
	public void endScreenUpdate() {
		ScriptPanel pane = (ScriptPanel)this.screenStack.pop();
		pane.refresh();
	}
	
	/**
	 * Turns the numeric code into a line break and adds it to the container on top.
	 */
	@Override
	public void openCode(int sequence) {
		NewLine separator = NewLine.fromCode(sequence);
		this.addLineBreak(separator);
	}
	
	@Override
	public void sendEcho(String s) {
		this.bridge.transmitEcho(s);
		this.bridge.flush();
	}
	
	/**
	 * Closes the wait dialog, popup and tooltips before finishing the activity.
	 */
	@Override
	public void closeApp() {
		hideProgress();
		cancelPendingMenu();
		dismissTooltips();
		Launcher.getInstance().finish();
	}
	
	/**
	 * Unlike sendCodeText, this marks a frame only when a widget exists.
	 */
	@Override
	public void startCode(int id) {
		if(this.backgroundWidget != null) {
			this.backgroundWidget.setMarkedFrame(id);
		}
	}
	
	/**
	 * Loads a font into the selected chat, consuming the selection.
	 */
	@Override
	public void startString(String s) {
		if(modernChat != null) {
			screenRegistry.loadFont(s, (FontHolder)modernChat);
			modernChat = null;
		}
	}
	
	@Override
	public void closeFileSaveDialog() {
		// Requires the dialog from showFileSaveDialog.
		this.fileSaveDialog.dismissProgress();
		this.fileSaveDialog = null;
	}
	
	@Override
	public void stopCode(int guid) {
		SeparatorView finish = new SeparatorView(guid, this.screenRegistry.getDefaultResources(), 0);
		this.addComponent(finish);
	}
	
	@Override
	public void stopString(String s) {
		if(this.modernChat != null) {
			this.modernChat.setScript(s);
			this.modernChat = null;
		}
	}
	
	@Override
	public void loadChatSmiles(String s) {
		if(this.modernChat != null) {
			this.screenRegistry.loadSmiles(s, (SmilesTarget)this.modernChat);
			this.modernChat = null;
		}
	}
	
	/**
	 * Sends the names of all stored images.
	 */
	@Override
	public void sendImageList() {
		String[] images = screenRegistry.listResources(ResourceType.IMAGE);
		bridge.transmitRmsImages(images);
	}
	
	/**
	 * Registers the stored push token with the server after connecting; nothing is sent when no
	 * token is stored.
	 */
	@Override
	public void onConnected() {
		String token = prefs.getGcmRegId();
		if(token != null) {
			FCMService.registerDevice(bridge, token);
		}
	}
	
	/**
	 * Unlike dismissTooltips, this also removes the tooltip from the map, so showTooltips will not
	 * bring it back.
	 */
	@Override
	public void dismissTooltip(String s) {
		Tooltip tooltip = this.tooltips.remove(s);
		if(tooltip != null) {
			tooltip.dismiss();
		}
	}
	
	/**
	 * Pops the clickable cell from beginClickableCell and adds it to the new top.
	 */
	@Override
	public void endClickableCell() {
		this.addComponent(this.screenStack.pop());
	}
	
	/**
	 * Links on the displayed screen: special prefixes are handled on the device, others are sent
	 * with the screen id while the wait dialog shows. One flush follows either way; nothing
	 * happens when no screen is displayed.
	 */
	public void handleUrl(String url) {
		if(activeScreen == null) { // no screen is shown
			return;
		}
		if(isSpecialUrl(url)) {
			handlePlatformRequest(url);
		} else {
			showProgress();
			bridge.transmitActionLink(activeScreen.getCId(), url);
		}
		bridge.flush();
	}
	
	@Override
	public void endGridCell() {
		// The top must be a cell from beginGridCell with a grid directly below it.
		ColspanCell item = (ColspanCell)this.screenStack.pop();
		GridPanel parent = (GridPanel)this.screenStack.peek();
		parent.addCell((Element)item);
	}
	
	/**
	 * Pops the grid from beginGrid and adds it to its parent.
	 */
	@Override
	public void endGrid() {
		this.addComponent(this.screenStack.pop());
	}
	
	/**
	 * Adds the frame built since beginAnimationFrame to backgroundWidget; both must be set.
	 */
	@Override
	public void endAnimationFrame() {
		this.backgroundWidget.addFrame(this.inputQueue);
	}
	
	@Override
	public void requestQuit() {
		
	}
	
	@Override
	public void endLinkButton() {
		// The link from beginLinkButton gets the image pair from beginImageGrid; the grid below
		// receives it.
		LinkButton button = (LinkButton)this.screenStack.pop();
		button.applyBorder(dialogPair);
		GridPanel loginBox = (GridPanel)this.screenStack.peek();
		loginBox.addCell((Element)button);
	}
	
	/**
	 * Pops the image grid and adds it to the parent, then drops the image pair so later links do
	 * not get it.
	 */
	@Override
	public void endImageGrid() {
		this.addComponent(this.screenStack.pop());
		this.dialogPair = null;
	}
	
	@Override
	public void stopLocationTracker() {
		LocationTracker tracker = this.locationTracker;
		if(tracker != null) {
			// Stops the tracker started by startLocationTracker; a second call does nothing.
			tracker.stop();
			this.locationTracker = null;
		}
	}
	
	/**
	 * Pops the page and adds it to the tab panel directly below, which must be a TabPanel.
	 */
	@Override
	public void endTabPage() {
		TabPage table = (TabPage)this.screenStack.pop();
		TabPanel bar = (TabPanel)this.screenStack.peek();
		bar.addPage((Element)table);
	}
	
	@Override
	public void endTabPanel() {
		// Closes the panel opened by beginTabPanel and adds it to its parent.
		TabPanel bar = (TabPanel)this.screenStack.pop();
		bar.end();
		this.addComponent(bar);
	}
	
	/**
	 * Pops what beginTabPageUpdate pushed, page or spare, and redraws the displayed screen.
	 */
	@Override
	public void endTabPageUpdate() {
		this.screenStack.pop();
		this.redrawActive();
	}
	
	@Override
	public void endGallery() {
		// Closes the gallery opened by beginGallery and adds it to its parent.
		GalleryPanel holder = (GalleryPanel)this.screenStack.pop();
		holder.initViews();
		this.addComponent(holder);
	}
	
	@Override
	public void endGalleryUpdate() {
		// Closes what beginGalleryUpdate opened; the edited gallery is already part of the screen, so
		// only the screen is refreshed.
		GalleryPanel holder = (GalleryPanel)this.screenStack.pop();
		ScriptPanel screen = (ScriptPanel)this.screenStack.pop();
		screen.refresh();
		currentScreen = null;
	}

	/**
	 * Returns the displayed screen, or null when none is displayed.
	 */
	public ScriptPanel getActiveScreen() {
		return activeScreen;
	}
}
