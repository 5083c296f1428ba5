/*
 * A bar with two soft-key buttons and an optional centred clock: the top button sits in the left
 * corner and the bottom button in the right. Callers fill the two item lists with addItem and
 * setTitle. showBar then either uses the one plain item as the button, or makes a title button
 * that opens a scrolling dialog of the items; nested sub-items get nested dialogs. Every click
 * comes to onClick, which dispatches on the item id. onMeasure and onLayout place the buttons and
 * the clock, and currentDialog remembers the last dialog opened so dismissDialog can close it.
 */
package com.talbevan.uclient.ui;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talbevan.mobitva.R;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.parser.ScriptEngine;
import com.talbevan.uclient.style.MenuItem2;

import java.util.ArrayList;
import java.util.List;

public class ChatBar extends ViewGroup implements View.OnClickListener {
    /**
     * Has no margin, so the last row of each list gets no gap below it.
     */
    public static final LinearLayout.LayoutParams matchParentParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Shared by every row; the 2px bottom margin shows the layout's link-coloured background as a
     * separator between rows.
     */
    public static final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    static {
        itemParams.bottomMargin = 2;
    }

    /**
     * Supplies the colours for the bar, the list backgrounds and the clock, and is also given to
     * the generated title buttons.
     */
    private ClientStyle style;
    private String title;
    private String subtitle;
    /**
     * The view actually added to the bar: either the single plain top item or a generated title
     * button with id -1.
     */
    private MenuItem2 topItem;
    private MenuItem2 bottomItem;

    private Dialog topDialog;
    private Dialog bottomDialog;
    private TextView clockView;
    private ChatPanel modernChat;
    /**
     * Set only when showDialog really opens a dialog; dismissDialog acts on this one alone.
     */
    private Dialog currentDialog;

    /**
     * Top-level items in insertion order; findItem and populateMenu search only this list, never
     * bottomItems.
     */
    private final List<MenuItem2> topItems = new ArrayList<MenuItem2>();
    private final List<MenuItem2> bottomItems = new ArrayList<MenuItem2>();

    /**
     * Set up in applyStyle, drawn as the top border in onDraw, and handed out by getBorderPaint.
     */
    private final Paint borderPaintField = new Paint();

    /**
     * setStyle is final, so calling it here sets the background and border paint before the first
     * draw.
     */
    public ChatBar(ClientStyle style) {
        super(Launcher.getContext());
        setStyle(style);
    }

    /**
     * The ScrollView lets long lists scroll, and touching outside the dialog closes it.
     */
    private Dialog createDialog(LinearLayout items) {
        final ScrollView scrollView = new ScrollView(getContext());
        scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        scrollView.addView(items);

        final Dialog dialog = new Dialog(getContext(), R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(scrollView);
        return dialog;
    }

    /**
     * Recurses into sub-items, so each nested list gets its own dialog, stored on its parent item
     * for onClick to open.
     */
    private LinearLayout createLayout(List<MenuItem2> items) {
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(style.getLinkColor());
        for (final MenuItem2 item : items) {
            bindClick(item);
            layout.addView(item, itemParams);
            if (item.hasSubItems()) {
                item.setSubDialog(createDialog(createLayout(item.getSubItems())));
            }
        }
        // The last row swaps to matchParentParams to drop its trailing margin; the list must not
        // be empty, and showBar only calls this when count > 0.
        layout.getChildAt(layout.getChildCount() - 1).setLayoutParams(matchParentParams);
        return layout;
    }

    /**
     * Depth-first: an item is checked before its sub-items and earlier siblings win, so the first
     * match in list order is returned, or null if none.
     */
    private MenuItem2 findItem(List<MenuItem2> orig, int id) {
        for (final MenuItem2 item : orig) {
            if (item.getId() == id) {
                return item;
            }
            if (item.hasSubItems()) {
                MenuItem2 subItem = findItem(item.getSubItems(), id);
                if (subItem != null) {
                    return subItem;
                }
            }
        }
        return null;
    }

    /**
     * Takes the millisecond count as given, with no time zone applied, and keeps it within a day;
     * e.g. 45,296,000 ms is 754 minutes, giving "12:34", and 3,660,000 ms gives "01:01".
     */
    private String formatTime(long time) {
        final StringBuilder sb = new StringBuilder();
        long minutes = (time / 1000 / 60) % 60;
        long hours = (time / 1000 / 60 / 60) % 24;

        if (hours <= 9) {
            sb.append('0');
        }
        sb.append(hours).append(':');
        if (minutes <= 9) {
            sb.append('0');
        }
        sb.append(minutes);
        return sb.toString();
    }

    private void addMenuItem(Menu menu, MenuItem2 item) {
        // Inactive-type items are left out of the options menu, as bindClick leaves them without
        // a click listener.
        if (!item.isInactiveType()) {
            if (item.hasSubItems()) {
                // Menu ids are the item ids, so a chosen entry can be found again through
                // getItemById.
                SubMenu sub = menu.addSubMenu(0, item.getId(), 0, item.getRawText());
                for (final MenuItem2 subItem : item.getSubItems()) {
                    addMenuItem(sub, subItem);
                }
            } else {
                menu.add(0, item.getId(), 0, item.getRawText());
            }
        }
    }

    private void bindClick(MenuItem2 item) {
        if (!item.isInactiveType()) {
            item.setOnClickListener(this);
        }
    }

    /**
     * With a chat panel, checkable items are refreshed in it first, and the dialog opens only if
     * some item is not checkable or is still visible afterwards; two hidden checkable items open
     * nothing. Without the panel it always opens.
     */
    private void showDialog(List<MenuItem2> items, Dialog dialog) {
        if (modernChat != null) {
            boolean showDialog = false;
            for (final MenuItem2 item : items) {
                if (item.isCheckableType()) {
                    modernChat.updateItemView(item);
                    showDialog |= item.getVisibility() == View.VISIBLE;
                } else {
                    showDialog = true;
                }
            }
            if (!showDialog) {
                return;
            }
        }
        Launcher.showDialog(dialog);
        currentDialog = dialog;
    }

    private void applyStyle() {
        setBackgroundColor(style.getFillColor());
        borderPaintField.setColor(style.getLinkColor());
        borderPaintField.setStyle(Paint.Style.STROKE);
        borderPaintField.setStrokeWidth(2);
    }

    public MenuItem2 getItemById(int id) {
        return findItem(topItems, id);
    }

    /**
     * Closes only the most recent dialog from showDialog, and only if it is still showing.
     */
    public void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    public void populateMenu(Menu menu) {
        for (final MenuItem2 item : topItems) {
            addMenuItem(menu, item);
        }
    }

    public void addItem(MenuItem2 action, boolean top) {
        (top ? topItems : bottomItems).add(action);
    }

    public void setTitle(String title, boolean top) {
        if (top) {
            this.title = title;
        } else {
            this.subtitle = title;
        }
    }

    /**
     * One item without sub-items becomes the button itself; otherwise a title button with id -1
     * (top) or -2 (bottom) is made, and onClick maps those ids to opening the list dialog. Each
     * call adds the button as a child view.
     */
    public void showBar(boolean top) {
        if (top) {
            final int count = topItems.size();
            if (count > 0) {
                if (count == 1 && !topItems.get(0).hasSubItems()) {
                    topItem = topItems.get(0);
                } else {
                    topDialog = createDialog(createLayout(topItems));
                    topItem = MenuItem2.create(-1, style, title);
                }
                bindClick(topItem);
                addView(topItem);
                if (modernChat != null) {
                    // Hidden while a chat panel is set, but still measured and laid out, so it
                    // keeps its space.
                    topItem.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            final int count = bottomItems.size();
            if (count > 0) {
                if (count == 1 && !bottomItems.get(0).hasSubItems()) {
                    bottomItem = bottomItems.get(0);
                } else {
                    bottomDialog = createDialog(createLayout(bottomItems));
                    bottomItem = MenuItem2.create(-2, style, subtitle);
                }
                bindClick(bottomItem);
                addView(bottomItem);
            }
        }
        // Any dialog that is open is closed once the bar side is rebuilt.
        dismissDialog();
    }

    /**
     * Removing the view and dropping the reference lets onMeasure give each button half the width
     * again and leave out the clock's height.
     */
    public void hideClock() {
        if (clockView != null) {
            clockView.setVisibility(View.INVISIBLE);
            removeView(clockView);
            clockView = null;
        }
    }

    /**
     * The list is always cleared; if no button was shown for that side there is nothing left to
     * remove.
     */
    public void clearBar(boolean top) {
        if (top) {
            topItems.clear();
            if (topItem == null) {
                return;
            }
        } else {
            bottomItems.clear();
            if (bottomItem == null) {
                return;
            }
        }
        removeView(top ? topItem : bottomItem);
        // The removed button is let go too, so an empty list leaves none to measure or click.
        if (top) {
            topItem = null;
        } else {
            bottomItem = null;
        }
    }

    /**
     * performClick goes through onClick, so for a title button this opens its list dialog as a tap
     * would.
     */
    public void clickBar(boolean top) {
        final MenuItem2 item = top ? topItem : bottomItem;
        if (item != null) {
            item.performClick();
        }
    }

    /**
     * Opens the top list as its button would, or closes whatever dialog is open.
     */
    public void setExpanded(boolean expanded) {
        if (expanded) {
            clickBar(true);
        } else {
            dismissDialog();
        }
    }

    public Paint getBorderPaint() {
        return borderPaintField;
    }

    public ChatPanel getModernChat() {
        return modernChat;
    }

    @Override
    public void onClick(View v) {
        // With no active screen, a click does nothing at all.
        final ScriptPanel screen = Launcher.getController().getActiveScreen();
        if (screen == null) {
            return;
        }
        final MenuItem2 menuItem = (MenuItem2) v;
        final int id = menuItem.getId();
        final ImageBox imageBox = screen.getImageBox();
        // Negative ids are bar controls: -1 and -2 first send key 1 or 2 to the image box scripts
        // (press, then up) and then open their list, -3 closes the dialog, -10 connects and -11
        // closes the app.
        switch (id) {
            case -1:
                if (imageBox != null) {
                    final ScriptEngine scriptEngine = screen.getScriptEngine();
                    imageBox.callScriptOnKey(scriptEngine, "onKeyPress", 1);
                    imageBox.callScriptOnKey(scriptEngine, "onKeyUp", 1);
                }
                showDialog(topItems, topDialog);
                break;
            case -2:
                if (imageBox != null) {
                    final ScriptEngine scriptEngine = screen.getScriptEngine();
                    imageBox.callScriptOnKey(scriptEngine, "onKeyPress", 2);
                    imageBox.callScriptOnKey(scriptEngine, "onKeyUp", 2);
                }
                showDialog(bottomItems, bottomDialog);
                break;
            case -3:
                dismissDialog();
                break;
            case -10:
                Launcher.getInstance().connectDefault();
                break;
            case -11:
                Launcher.getController().closeApp();
                break;
            default:
                // The open dialog is closed first, so a sub-list replaces its parent list rather
                // than stacking on top of it.
                dismissDialog();
                if (menuItem.hasSubItems()) {
                    showDialog(menuItem.getSubItems(), menuItem.getSubDialog());
                } else if (menuItem.isSelectableType() && modernChat != null) {
                    modernChat.handleAction(menuItem);
                } else {
                    final ClientApi client = Launcher.getClient();
                    if (menuItem.hasHref()) {
                        Launcher.getController().handleUrl(menuItem.getHref());
                    } else {
                        List<Element> datas = Button.collectChildren(screen, menuItem.getLinkedIds());
                        // The progress indicator is shown before anything is sent.
                        if (menuItem.isBlockGui()) {
                            Launcher.getController().showProgress();
                        }
                        // The element count goes out before the values it counts; flush then sends
                        // all of it together.
                        client.transmitActionMenu(screen.getCId(), id, datas.size());
                        Button.submitValues(datas, client, screen);
                        client.flush();
                    }
                }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With the 2px stroke, a line centred at y=1 covers the top two pixels, which onMeasure
        // adds to the height.
        canvas.drawLine(0, 1, getWidth(), 1, borderPaintField);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both buttons are bottom-aligned, top in the left corner and bottom in the right; the
        // clock is centred, e.g. width 480 and a clock 80 wide spans 200 to 280.
        final int width = r - l;
        final int height = b - t;
        if (topItem != null) {
            topItem.layout(0, height - topItem.getMeasuredHeight(), topItem.getMeasuredWidth(), height);
        }
        if (bottomItem != null) {
            bottomItem.layout(width - bottomItem.getMeasuredWidth(), height - bottomItem.getMeasuredHeight(), width, height);
        }
        if (clockView != null) {
            int clockWidth = clockView.getMeasuredWidth();
            int clockHeight = clockView.getMeasuredHeight();
            clockView.layout(
                    (width - clockWidth) / 2, (height - clockHeight) / 2,
                    (width + clockWidth) / 2, (height + clockHeight) / 2
            );
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is always the full spec size. Each button may use up to half of what the clock
        // leaves: width 480 with an 80px clock gives 200 each, and 240 without a clock.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        int clockHeight = 0;
        int panelWidth;
        if (clockView != null) {
            clockView.measure(widthMeasureSpec, heightMeasureSpec);
            final int clockWidth = clockView.getMeasuredWidth();
            clockHeight = clockView.getMeasuredHeight();
            panelWidth = MeasureSpec.makeMeasureSpec((width - clockWidth) / 2, MeasureSpec.AT_MOST);
        } else {
            panelWidth = MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.AT_MOST);
        }
        int topHeight = 0;
        if (topItem != null) {
            topItem.measure(panelWidth, heightMeasureSpec);
            topHeight = topItem.getMeasuredHeight();
        }

        int bottomHeight = 0;
        if (bottomItem != null) {
            bottomItem.measure(panelWidth, heightMeasureSpec);
            bottomHeight = bottomItem.getMeasuredHeight();
        }

        // The height is the tallest of the three plus 2 for the border, or 0 when nothing is
        // shown.
        height = Math.max(Math.max(topHeight, bottomHeight), clockHeight);
        setMeasuredDimension(width, height > 0 ? height + 2 : height);
    }

    /**
     * The clock view is made on the first call; its text colour is set again on every call, so a
     * new style shows on the next update.
     */
    public void setClock(long aTime) {
        if (clockView == null) {
            clockView = new TextView(getContext());
            addView(clockView);
            invalidate();
        }
        clockView.setTextColor(style.getTextColor());
        clockView.setText(formatTime(aTime));
        clockView.setVisibility(View.VISIBLE);
    }

    public void setModernChat(ChatPanel modernChat) {
        this.modernChat = modernChat;
    }

    /**
     * Only the bar and its border paint are restyled here; existing item views are not touched.
     */
    public final void setStyle(ClientStyle style) {
        this.style = style;
        applyStyle();
    }
}
