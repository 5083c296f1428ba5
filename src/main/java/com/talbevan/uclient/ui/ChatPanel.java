/*
 * Shows chat lines in a capped column and keeps a sorted member list, passing member and message
 * events to optional script functions whose answers can add lines. Lines enter through addMessage,
 * at the end when mode is 2 and at index 0 otherwise. At the cap the opposite end is dropped, and
 * scrollOffset records the shift for onLayout unless scrollMode makes it snap to an edge. Touching
 * a line selects it, releasing calls clickBar on the screen menu, and the chosen action comes back
 * through handleAction, which sends commands over ClientApi. setScreen must come before setScript,
 * addMessage or attachment, since each uses screen.
 */
package com.talbevan.uclient.ui;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talbevan.mobitva.R;
import com.talbevan.uclient.KeyboardInputType;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.parser.ExpressionParser;
import com.talbevan.uclient.parser.ScriptEngine;
import com.talbevan.uclient.expr.FunctionDef;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.StringValue;
import com.talbevan.uclient.expr.call.Constant;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.MapObject;
import com.talbevan.uclient.runtime.ScriptFunctions;
import com.talbevan.uclient.runtime.ScriptList;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.style.FlowLayout;
import com.talbevan.uclient.style.MenuItem2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChatPanel extends TreeNodeView
        implements 
        View.OnClickListener, 
        View.OnTouchListener, 
        TextView.OnEditorActionListener, 
        ImageTarget,
        Activatable,
        SmilesTarget, 
        FontHolder {
    
    private static final String logTag = "ap";
    
    /**
     * Member list. Each batch change re-sorts it with Collections.reverseOrder, so it runs
     * opposite to TextItem's natural order, while addItem alone appends unsorted.
     */
    private final List<TextItem> items = new ArrayList<TextItem>();
    
    private final Rect hitRect = new Rect();
    
    /**
     * True for mode 2: new lines are appended at the end and auto-scroll follows the bottom;
     * otherwise lines are inserted at index 0 and the top is followed.
     */
    private final boolean atTop;

    /**
     * Cap on shown lines; at the cap each new line first removes one from the opposite end.
     */
    private final int maxChildren;
    
    private final byte lineStyle;
    
    /**
     * Author id of the local user; updateItemView hides per-line actions on lines carrying it.
     */
    private final long ownerId;
    
    private ClientStyle palette;
    
    private final Textfield textfield;
    
    private ScrollView scrollView;
    
    /**
     * Line picked by the last ACTION_DOWN on a message; handleAction reads its author id, nick and
     * text, and a drag away from it clears it.
     */
    private ChatMessage selectedItem;
    
    /**
     * Bits a line's flag must all contain for the line to get messageColor as background; 0 turns
     * highlighting off.
     */
    private int incomeMessageMask;
    
    private int focusColor;
    
    private int messageColor;
    
    /**
     * Set each time a line is added and cleared on ACTION_DOWN; while it is set, a drag on the
     * scroll view keeps the selection instead of dropping it.
     */
    private boolean scrolling;
    
    /**
     * 2 snaps to the bottom and 1 to the top on the next layout, while 0 applies scrollOffset
     * instead; set by onShow and computeScroll.
     */
    private byte scrollMode;
    
    /**
     * Pixel shift left over from dropping a line at the cap, applied by onLayout in mode 0 and
     * then reset to 0.
     */
    private int scrollOffset;
    
    private BitmapFont font;
    
    private Character ratingChar;
    
    private ScriptPanel screen;
    
    /**
     * Menu action that opened the member picker; onClick reads its type and id once a member is
     * tapped.
     */
    private MenuItem2 pendingItem;
    
    private Dialog dialog;
    
    /**
     * Passed as a map to every script hook; setAttributes replaces it whole.
     */
    private Hashtable<StringValue, StringValue> attributes;
    
    /**
     * Stays null until setScript fully succeeds, and while null every script hook does nothing.
     */
    private ScriptEngine script;
    
    public ChatPanel(int cId, ClientStyle style, ClientStyle sharedStyle, ClientStyle palette, byte mode,
            int maxChildren, byte lineStyle, String rateChar, long ownerId) {
        super(cId, style, true);
        setInterLine(0);
        atTop = mode == 2;
        this.maxChildren = maxChildren;
        this.lineStyle = lineStyle;
        this.ownerId = ownerId;
        this.palette = palette;
        // The input field uses sharedStyle rather than the panel style; the SEND action and key
        // events reach onEditorAction.
        textfield = new Textfield(-1, sharedStyle, 255, KeyboardInputType.ANY);
        textfield.setImeOptions(EditorInfo.IME_ACTION_SEND);
        textfield.setOnEditorActionListener(this);
    }
    
    /**
     * Wraps each key and value in a StringValue so a Java map can be handed to the script as a
     * MapObject; the table is presized to the map's entry count.
     */
    private Hashtable<StringValue, StringValue> toNameValueTable(Map<String, String> map) {
        Hashtable<StringValue, StringValue> result = new Hashtable<StringValue, StringValue>(
                map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            result.put(new StringValue(entry.getKey()), new StringValue(entry.getValue()));
        }
        return result;
    }
    
    /**
     * Calls script function changeUser with the member id, old and new text, old and new level,
     * the panel attributes and the given entries; any exception, including one raised by the
     * script or while handling its answer, is logged and swallowed.
     */
    private void callChangeUser(TextItem oldItem, TextItem newItem, Map<String, String> entries) {
        try {
            invokeScript("changeUser",
                    new Node[] {
                        new StringValue(Long.toString(newItem.getId())),
                        new StringValue(oldItem.getText()),
                        new StringValue(newItem.getText()),
                        Constant.of(null, -1).setValue(Integer.valueOf(oldItem.getLevel())),
                        Constant.of(null, -1).setValue(Integer.valueOf(newItem.getLevel())),
                        Constant.of(null, -1).setValue(new MapObject(attributes)),
                        Constant.of(null, -1).setValue(new MapObject(toNameValueTable(entries)))
                    });
            
        } catch (Exception ex) {
            Log.e(logTag, "callFuncChangeUser", ex);
        }
    }
    
    /**
     * Same pattern as callChangeUser for a member that left, passing throwAway the id, text and
     * level of the removed item.
     */
    private void callThrowAway(TextItem item, Map<String, String> entries) {
        try {
            invokeScript("throwAway",
                    new Node[] {
                            new StringValue(Long.toString(item.getId())), 
                            new StringValue(item.getText()), 
                            Constant.of(null, -1).setValue(Integer.valueOf(item.getLevel())),
                            Constant.of(null, -1).setValue(new MapObject(attributes)),
                            Constant.of(null, -1).setValue(new MapObject(toNameValueTable(entries)))
                    });
            
        } catch (Exception ex) {
            Log.e(logTag, "callFuncThrowAway", ex);
        }
    }
    
    /**
     * Used when atTop. At the cap the first child is removed and its height subtracted from
     * scrollOffset; e.g. dropping a 30-pixel line from offset 0 gives -30, and onLayout in mode 0
     * then scrolls by -30 so the remaining lines stay where they were on screen.
     */
    private void appendLine(ChatMessage item) {
        scrolling = true;
        if (getNumChilds() == maxChildren) {
            int h = ((View) removeChild(0)).getHeight();
            scrollOffset = scrollOffset - h;
        }
        addChild(item);
    }
    
    /**
     * Hands the text typed by the user, together with the attributes, to script function
     * writeMessage before the text goes to the server.
     */
    private void callWriteMessage(String message) {
        try {
            invokeScript("writeMessage",
                    new Node[] {
                        new StringValue(message),
                        Constant.of(null, -1).setValue(new MapObject(attributes))
                    });
            
        } catch (Exception ex) {
            Log.e(logTag, "callFuncWriteMessage", ex);
        }
    }
    
    /**
     * Reports a batch of members to script function enter or exit as three parallel lists of ids,
     * texts and levels, so index i in each list describes the same member; an empty batch calls
     * nothing.
     */
    private void callEnterExit(String name, List<TextItem> members) {
        if (members.isEmpty()) {
            return;
        }
        try {
            Vector<StringValue> scriptIds = new Vector<StringValue>(members.size());
            Vector<StringValue> scriptTexts = new Vector<StringValue>(members.size());
            Vector<Integer> scriptLevels = new Vector<Integer>(members.size());
            for (TextItem item : members) {
                scriptIds.add(new StringValue(Long.toString(item.getId())));
                scriptTexts.add(new StringValue(item.getText()));
                scriptLevels.add(Integer.valueOf(item.getLevel()));
            }
            invokeScript(name,
                    new Node[] {
                        Constant.of(null, -1).setValue(new ScriptList(scriptIds)),
                        Constant.of(null, -1).setValue(new ScriptList(scriptTexts)),
                        Constant.of(null, -1).setValue(new ScriptList(scriptLevels)),
                        Constant.of(null, -1).setValue(new MapObject(attributes))
                    });
            
        } catch (Exception ex) {
            Log.e(logTag, "callFuncEnterExit", ex);
        }
    }
    
    /**
     * Does nothing without a compiled script or without a function of that name. Runs the function
     * in a context from the engine and, if the answer is a ScriptList, turns it into chat lines;
     * exceptions propagate to the calling hook, which logs them.
     */
    private void invokeScript(String functionName, Node[] args) {
        ScriptEngine es = script;
        if (es == null) {
            return;
        }
        FunctionDef func = es.findFunction(functionName);
        if (func == null) {
            return;
        }
        Interpreter context = es.obtainContext();
        Object response = func.invoke(context, null, args);
        context.register();
        
        // the script answers with a flat list of (text, author id, flag) triples
        if (response instanceof ScriptList) {
            Vector<?> list = ((ScriptList) response).getItems();
            // Walks the list three entries at a time, so the entries hi, 42, 3 become
            // addMessage(42, "hi", 3).
            int i = 0;
            while (i < list.size()) {
                
                Object text = list.elementAt(i++);
                Object author = list.elementAt(i++);
                Object level = list.elementAt(i++);
                
                // A null text skips its triple; the index has already moved past all three
                // entries.
                if (text == null) {
                    continue;
                }
                
                // An author or level that is null or does not parse stays 0, so the entries x,
                // null, abc become addMessage(0, "x", 0).
                long n = 0;
                if (author != null) {
                    try {
                        n = Long.parseLong(author.toString());
                    } catch (NumberFormatException ex) {}
                }
                int l = 0;
                if (level != null) {
                    try {
                        l = Integer.parseInt(level.toString());
                    } catch (NumberFormatException ex) {}
                }
                
                addMessage(n, text.toString(), l);
                // The screen is refreshed after each line, not once per answer.
                refreshScreen();
            }
        }  
    }
    
    private TextItem findItem(long id) {
        for (TextItem item : items) {
            if (id == item.getId()) {
                return item;
            }
        }
        return null;
    }
    
    private void prependLine(ChatMessage item) {
        scrolling = true;
        if (getNumChilds() == maxChildren) {
            int h = ((View) removeChild(maxChildren - 1)).getHeight();
            scrollOffset = getHeight() - h - scrollOffset;
        }
        setChild(0, item);
    }
    
    /**
     * Builds a dialog listing the members whose level passes the action's high-flag test, in the
     * current list order; each entry carries its TextItem as tag and reports taps to onClick.
     */
    private void showItemMenu(MenuItem2 source) {
        LinearLayout panel = new LinearLayout(Launcher.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(palette.getLinkColor());
        for (TextItem item : items) {
            if (!source.matchesHighFlags(item.getLevel())) {
                continue;
            }
            String text = item.getText();
            // Members with a positive order get the rating character in front, but only once
            // setRatingChar has stored one.
            if (item.getOrder() > 0) {
                if (ratingChar != null) {
                    text = ratingChar.toString() + " " + text;
                }   
            }
            
            MenuItem2 child = MenuItem2.create(-1, palette, text);
            child.setInvertedFocusColor(true);
            child.setTag(item);
            child.setOnClickListener(this);
            panel.addView(child, ChatBar.itemParams);
        }
        // Only the last entry gets matchParentParams; an empty list skips this step.
        if (panel.getChildCount() > 0) {
            panel.getChildAt(panel.getChildCount() - 1).setLayoutParams(ChatBar.matchParentParams);
        }
        
        ScrollView scroll = new ScrollView(Launcher.getContext());
        scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        scroll.addView(panel);
        
        // Kept in a field so onClick can dismiss it after a member is picked.
        dialog = new Dialog(Launcher.getContext(), R.style.dialog);           
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(scroll);
        Launcher.showDialog(dialog);
    }
    
    /**
     * Skipped while the screen is not attached; setScreen must have run, as screen is dereferenced
     * here.
     */
    private void refreshScreen() {
        if (screen.isAttached()) {
            screen.refresh();
        }
    }


    /**
     * Removes and returns the first member with this id, or returns null when none matches; no
     * script is told.
     */
    public TextItem removeItem(long id) {
        for (int i = 0; i < items.size(); ++i) {
            if (id == items.get(i).getId()) {
                return items.remove(i);
            }
        }
        return null;
    }


    /**
     * Appends without sorting or notifying; callers sort afterwards.
     */
    public TextItem addItem(long id, int order, String text, int level) {
        TextItem item = new TextItem(id);
        item.setText(text);
        item.setOrder(order);
        item.setLevel(level);
        items.add(item);
        return item;
    }


    @Override
    public void onShow() {
        // On show, auto-scroll snaps to the edge where new lines appear: the bottom for atTop, the
        // top otherwise.
        scrollMode = atTop ? (byte) 2 : (byte) 1;
    }


    /**
     * Stores the colors for later lines and reapplies them to the existing ones.
     */
    public void applyColors(int backgroundColor, int focusColor, int messageColor) {
        setBackgroundColor(backgroundColor);
        this.focusColor = focusColor;
        this.messageColor = messageColor;
        int n = getNumChilds();
        if (n <= 0) {
            return;
        }
        for (int i = 0; i < n; ++i) {
            ChatMessage child = (ChatMessage) getChild(i);
            child.setFocusColor(focusColor);
            
            // A line is highlighted only if its flag holds every mask bit: mask 6 matches flag 7
            // but not flag 4. Lines that fail keep whatever background they had.
            if (incomeMessageMask != 0) {
                if ((child.getFlag() & incomeMessageMask) == incomeMessageMask) {
                    child.setBackgroundColor(messageColor);
                }
            }
        }
    }


    /**
     * Only an existing member is replaced: it is removed, added again with the new data, the list
     * re-sorted, and changeUser told both old and new. An unknown id changes nothing and calls no
     * script.
     */
    public void replaceItem(long id, int order, String text, int level, Map<String, String> entries) {
        TextItem oldItem = removeItem(id);
        if (oldItem != null) {
            TextItem item = addItem(id, order, text, level);
            Collections.sort(items, Collections.reverseOrder());
            callChangeUser(oldItem, item, entries);
        }
    }


    /**
     * Builds one line and places it but does not refresh; addMessageAndRefresh and addMessages
     * refresh afterwards. The level becomes the line's flag, tested against incomeMessageMask here
     * and by updateItemView later.
     */
    public void addMessage(long authorId, String text, int level) {
        ChatMessage item = new ChatMessage(-1, getStyle(), text, lineStyle);
        item.setScreen(screen);
        item.setPadding(1, 2, 0, 2);
        item.setOnTouchListener(this);
        item.setAuthorId(authorId);
        item.setFocusColor(focusColor);
        item.setFlag(level);
        if (incomeMessageMask != 0) {
            if ((level & incomeMessageMask) == incomeMessageMask) {
                item.setBackgroundColor(messageColor);
            }
        }
        
        // A font is applied only once setFont has supplied one.
        if (font != null) {
            item.setFont(font);
        }
        
        if (atTop) {
            appendLine(item);
        } else {
            prependLine(item);
        }
    }


    /**
     * throwAway is called only when the id was a member.
     */
    public void dropItem(long id, Map<String, String> entries) {
        TextItem item = removeItem(id);
        if (item != null) {
            callThrowAway(item, entries);
        }
    }


    /**
     * Author id 0 is the same value invokeScript uses when a script gives no valid author.
     */
    public void addMessageAndRefresh(String text, int level) {
        addMessage(0, text, level);
        refreshScreen();
    }


    /**
     * Ids not found are ignored; the removed members go to script function exit in a single call.
     */
    public void removeItems(long[] ids) {
        List<TextItem> deleted = new ArrayList<TextItem>();
        for (int i = 0; i < ids.length; i++) {
            TextItem item = removeItem(ids[i]);
            if (item != null) {
                deleted.add(item);
            }
        }
        callEnterExit("exit", deleted);
    }


    /**
     * The three arrays are read in parallel up to the length of authorIds, and the screen
     * refreshes once after all lines.
     */
    public void addMessages(long[] authorIds, String[] messages, int[] levels) {
        for (int i = 0; i < authorIds.length; ++i) {
            addMessage(authorIds[i], messages[i], levels[i]);
        }
        refreshScreen();
    }


    /**
     * Adds members without notifying the script, unlike updateItems. All four arrays must be at
     * least as long as ids.
     */
    public void addItems(long[] ids, int[] orders, String[] texts, int[] levels) {
        for (int i = 0; i < ids.length; ++i) {
            addItem(ids[i], orders[i], texts[i], levels[i]);
        }
        Collections.sort(items, Collections.reverseOrder());
    }


    @Override
    public void onHide() {}

    
    /**
     * Known ids are updated in place and unknown ids added; only the added ones are reported to
     * script function enter, after one re-sort.
     */
    public void updateItems(long[] ids, int[] orders, String[] texts, int[] levels) {
        List<TextItem> entered = new ArrayList<TextItem>();
        for (int i = 0; i < ids.length; i++) {
            TextItem item = findItem(ids[i]);
            if (item != null) {
                item.setOrder(orders[i]);
                item.setText(texts[i]);
                item.setLevel(levels[i]);
            } else {
                entered.add(addItem(ids[i], orders[i], texts[i], levels[i]));
            }
        }
        Collections.sort(items, Collections.reverseOrder());
        callEnterExit("enter", entered);
    }


    /**
     * Decides whether a menu action is shown for the selected line. It is hidden with no
     * selection, for a line without a simple nick, or for a line by the local user; otherwise it
     * shows if its low flags match the line's flag.
     */
    public void updateItemView(MenuItem2 item) {
        if (selectedItem == null) {
            item.setVisibility(View.GONE);
            return;
        }
        if (selectedItem.getSimpleNick() == null || selectedItem.getAuthorId() == ownerId) {
            item.setVisibility(View.GONE);
            
        } else if (item.matchesLowFlags(selectedItem.getFlag())) {
            item.setVisibility(View.VISIBLE);
            
        } else {
            item.setVisibility(View.GONE);
        }
        // Type 10 takes the line author's nick as its label, sized with
        // Launcher.toPercentWidth(80), whether the item is shown or hidden.
        if (item.getType() == 10) {
            item.setText(selectedItem.getNick(), Launcher.toPercentWidth(80));
        }
    }


    @Override
    public void measureIn(FlowLayout layout) {
        // Takes the full available width and starts a fresh line before each child, so every chat
        // line sits on its own row; the panel then joins the parent's line at that width.
        int width = layout.getAvailableWidth(true);
        startLayout(width);
        
        for (int i = 0, n = getNumChilds(); i < n; ++i) {
            Element child = getChild(i);
            newLine();
            child.measureIn(this);
        }
        layout.addToLine(this, width, true);
    }


    public void handleAction(MenuItem2 source) {
        int type = source.getType();
        ClientApi client;
        switch (type) {
            // Types 11 and 16 need a selection and send a menu command about the selected line's
            // author, 16 adding the line text; blockGui actions show progress before sending.
            case 11:
                if (selectedItem == null) {
                    return;
                }
                client = Launcher.getClient();
                if (source.isBlockGui()) {
                    Launcher.getController().showProgress();
                }
                client.transmitChatCommandMenuPressed(screen.getCId(), getCId(), type, source.getId(),
                        selectedItem.getAuthorId(), null);
                client.flush();
                return;
                
            // Types 12 and 14 open the member picker; the choice is completed in onClick.
            case 12:
            case 14:
                pendingItem = source;
                showItemMenu(source);
                return;
                
            case 13:
                if (selectedItem == null) {
                    return;
                }
                // Type 13 prefills the input with the selected author's simple nick and a colon.
                textfield.setText(selectedItem.getSimpleNick() + ": ");
                return;
                
            case 15:
                textfield.startEditing();
                return;
                
            case 16:
                if (selectedItem == null) {
                    return;
                }
                client = Launcher.getClient();
                if (source.isBlockGui()) {
                    Launcher.getController().showProgress();
                }
                client.transmitChatCommandMenuPressed(screen.getCId(), getCId(), type, source.getId(),
                        selectedItem.getAuthorId(), selectedItem.getMessage());
                client.flush();
                return;
                
            default:
                return;
        }
    }


    @Override
    public void computeScroll() {
        // Updates scrollMode from the user's position, but only when scrollY is above 0; at 0 the
        // previous mode stays.
        int height = getMeasuredHeight();
        int viewportHeight = scrollView.getMeasuredHeight();
        int scrollY = scrollView.getScrollY();
        if (scrollY > 0) {
            // keep following new lines while the view is within 3% of the edge they appear at
            int margin = viewportHeight * 3 / 100;
            // E.g. a 1000-pixel viewport gives margin 30; when atTop with content 5000 high,
            // scrollY 3975 reaches 4975 >= 4970 and gives mode 2; when not atTop, scrollY 20 gives
            // mode 1 and 31 gives mode 0.
            scrollMode = atTop && viewportHeight + scrollY >= height - margin ? (byte) 2
                    : !atTop && scrollY <= margin ? (byte) 1 : (byte) 0;
        }
    }
    
    
    public boolean isAtTop() {
        return atTop;
    }

    
    public Textfield getTextfield() {
        return textfield;
    }
    
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The screen's parent must be a ScrollView; its touches are routed to onTouch for
        // selection handling.
        scrollView = (ScrollView) screen.getParent();
        scrollView.setOnTouchListener(this);
    }
    
    
    /* (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    @Override
    public boolean onEditorAction(TextView tv, int action, KeyEvent event) {
        // Any key event, or the SEND action, submits the field.
        if (event != null || action == EditorInfo.IME_ACTION_SEND) {
            String message = tv.getText().toString();
            if (message.length() > 0) {
                tv.setText("");
                // The script hook sees the text before it is transmitted to the server.
                callWriteMessage(message);
                ClientApi client = Launcher.getClient();
                client.transmitChatCommandWriteNew(screen.getCId(), getCId(), message);
                client.flush();
            }
        }
        // Returning false leaves the event unconsumed by this listener.
        return false;
    }


    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The tapped entry's tag is the TextItem set in showItemMenu, and pendingItem tells which
        // action opened the picker.
        TextItem item = (TextItem) v.getTag();
        int type = pendingItem.getType();
        int id = pendingItem.getId();
        if (type == 14) {
            textfield.setText(item.getPlainText() + ": ");
           
        } else if (type == 12) {
            ClientApi client = Launcher.getClient();
            // Sends the picked member's id as the target.
            client.transmitChatCommandMenuPressed(screen.getCId(), getCId(), type, id, item.getId(), null);
            client.flush();
        }
        // The dialog closes after every pick, whatever the action type.
        dialog.dismiss();
    }


    /* (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        
        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        
        // Touches on the scroll view manage an existing selection; touches on a line start one.
        if (v == scrollView) {
            if (action == MotionEvent.ACTION_UP) {
                if (selectedItem != null) {
                    // On release the line stays selected so a menu action can still use it, but
                    // loses its pressed look.
                    screen.getMenu().clickBar(true);
                    selectedItem.setPressed(false);
                }
                
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (selectedItem != null) {
                    // The line's hit rectangle is shifted by the scroll position so it can be
                    // compared with the touch point.
                    selectedItem.getHitRect(hitRect);
                    hitRect.offset(-scrollView.getScrollX(), -scrollView.getScrollY());
                    if (hitRect.contains(x, y)) {
                        return true;
                    }
                    // If lines have been added since the touch began, the selection survives the
                    // drag.
                    if (scrolling) {
                        return true;
                    }
                    // Otherwise a drag off the line cancels the selection.
                    selectedItem.setPressed(false);
                    selectedItem = null;
                }
            }
            
        } else {
            if (v instanceof ChatMessage) {
                ChatMessage chatMessage = (ChatMessage) v;
                if (action == MotionEvent.ACTION_DOWN) {
                    scrolling = false;
                    selectedItem = chatMessage;
                    selectedItem.setPressed(true);
                }
            }
        }
        
        // Always false, so the scroll view still performs its own scrolling.
        return false;
    }


    /* (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        switch (scrollMode) {
            case 2:
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                break;
                
            case 1:
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                break;
                
            default:
                // Mode 0 applies the pending shift: appendLine's negative offset directly,
                // prependLine's as the panel height minus the stored value; the offset is then
                // cleared.
                if (atTop) {
                    scrollView.scrollBy(0, scrollOffset);
                } else {
                    scrollView.scrollBy(0, getHeight() - scrollOffset);
                }
                scrollOffset = 0;
        }
        
    }


    /**
     * Converts to script strings once so every later hook gets the same table.
     */
    public void setAttributes(Map<String, String> attrs) {
        attributes = toNameValueTable(attrs);
    }


    /* (non-Javadoc)
     * @see com.talbevan.uclient.ui.FontHolder#setFont(com.talbevan.uclient.ui.BitmapFont)
     */
    @Override
    public void setFont(BitmapFont font) {
        // Kept for lines added later, applied to the current ones, then the screen is refreshed.
        this.font = font;
        for (int i = 0, n = getNumChilds(); i < n; ++i) {
            ChatMessage child = (ChatMessage) getChild(i);
            child.setFont(font);
        }
        refreshScreen();
    }


    @Override
    public void setImage(CachedBitmap image) {
        // Images flagged keep-alive are not used as background.
        if (image.isKeepAlive()) {
            return;
        }
        BitmapDrawable drawable = image.toDrawable();
        if (drawable != null) {
            // Tiled in both directions; a null drawable leaves the background as it was.
            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            setBackgroundDrawable(drawable);
        }
    }


    public void setIncomeMessageMask(int mask) {
        incomeMessageMask = mask;
    }


    /**
     * Only the first character is kept; null or empty input leaves the previous one.
     */
    public void setRatingChar(String s) {
        if (s != null && s.length() > 0) {
            ratingChar = Character.valueOf(s.charAt(0));
        }
    }


    /**
     * Also registers the panel with the screen as an Activatable child.
     */
    public void setScreen(ScriptPanel screen) {
        this.screen = screen;
        screen.addChild((Activatable) this);
    }
    

    /**
     * Compiles the source, exposes ScriptFunctions as variable util, runs the top level once, and
     * only then keeps the engine; any failure is logged and the previous script stays.
     */
    public void setScript(String source) {
        try {
            ScriptEngine es = new ScriptEngine(screen);
            ExpressionParser parser = new ExpressionParser(source, es);
            es.setVariable("util", new ScriptFunctions());
            es.setNodes(parser.compile());
            es.run();
            this.script = es;
            
        } catch (Exception ex) {
            Log.e(logTag, "setScript", ex);
        }
    }


    @Override
    public void setSmiles(Smiles smiles) {
        // Smileys go to the input field only.
        textfield.setSmiles(smiles);
    }
}
