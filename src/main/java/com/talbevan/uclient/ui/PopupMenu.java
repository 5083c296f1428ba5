/*
 * A modal message box. Its dialog is built once in the constructor, 80% of the screen wide, with a
 * scrolling flow layout inside. show lays out the title centred on its own line, then the added
 * buttons, or a single "OK" button with cId -1 when none were added. A click on a button with a
 * real cId either sends the message-box action for this box and that button, or follows the
 * button's href. Every click closes the dialog.
 */
package com.talbevan.uclient.ui;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;

import com.talbevan.mobitva.R;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.SearchKeyListener;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.style.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu implements View.OnClickListener {
    private final List<Button> items = new ArrayList<Button>();
    private final ClientStyle style;
    private final String title;
    private final int cId;

    private Dialog dialog;

    private FlowLayout content;
    private int contentWidth;

    public PopupMenu(int cId, ClientStyle style, String title) {
        this.cId = cId;
        this.style = style;
        this.title = title;
        buildDialog();
    }

    private void buildDialog() {
        content = new FlowLayout(true);
        content.setInitGravity(Gravity.CENTER_HORIZONTAL);
        ScrollView scrollView = new ScrollView(Launcher.getContext());

        scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        scrollView.setBackgroundColor(style.getShadowColor());
        scrollView.setPadding(0, 3, 0, 3);
        scrollView.addView(content);
        scrollView.setFocusable(true);

        contentWidth = Launcher.toPercentWidth(80);
        dialog = new Dialog(Launcher.getContext(), R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.addContentView(scrollView, new ViewGroup.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Not cancelable, so the dialog closes only through a button click or dismiss.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new SearchKeyListener());
    }

    /**
     * Runs on every show, and binds this as the click listener of each button it lays out.
     */
    private void layoutItems() {
        content.startLayout(contentWidth);
        ActionButton.createDefault(style, title).measureIn(content);
        content.newLine();
        content.setGravityAndRelayout(Gravity.CENTER_HORIZONTAL);
        // The fallback button has cId -1, so clicking it only closes the dialog.
        if (items.isEmpty()) {
            Button item = new Button(-1, style, null, "OK");
            item.setOnClickListener(this);
            item.measureIn(content);
        } else {
            for (Button item : items) {
                item.setOnClickListener(this);
                item.measureIn(content);
            }
        }
    }

    public void show() {
        layoutItems();
        Launcher.showDialog(dialog);
    }

    public void addItem(Button item) {
        items.add(item);
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.hide();
        }
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        final Button button = (Button) v;
        if (button.getCId() != -1) {
            final ClientApi client = Launcher.getClient();
            String href = button.getHref();
            // A null or empty href sends the action with the progress indicator showing; any other
            // href is handled as a URL and nothing is sent.
            if (href == null || href.equals("")) {
                Launcher.getController().showProgress();
                client.transmitActionMessageBox(cId, button.getCId());
                client.flush();
            } else {
                Launcher.getController().handleUrl(href);
            }
        }
        dialog.dismiss();
    }
}
