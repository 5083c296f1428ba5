package com.talbevan.uclient.ui;

import android.view.View;
import android.view.ViewParent;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.style.FlowLayout;
import com.talbevan.uclient.style.MenuItem2;

/**
 * A row of tabs above the content of the selected TabPage. The pages are its children, so their
 * elements are found and replaced like any others. A tap on a tab shows its page and reports the
 * tab index to the server.
 */
public class TabPanel extends TreeNodeView implements View.OnClickListener {

    private int selected;

    /**
     * tabCount is the number of pages that follow; the pages are counted as they are added.
     */
    public TabPanel(int cId, ClientStyle style, int tabCount) {
        super(cId, style, true);
    }

    /**
     * Starts taking pages; any earlier ones are dropped.
     */
    public void begin() {
        clearChildren();
        selected = 0;
    }

    /**
     * Ends taking pages and selects the first one marked selected, or the first page.
     */
    public void end() {
        for (int i = getNumChilds() - 1; i >= 0; i--) {
            if (((TabPage) getChild(i)).isSelected()) {
                selected = i;
            }
        }
    }

    public void addPage(Element page) {
        addChild(page);
    }

    /**
     * Null when there is no page at this index.
     */
    public TabPage getPage(int index) {
        return index >= 0 && index < getNumChilds() ? (TabPage) getChild(index) : null;
    }

    /**
     * Lays out the screen that shows this panel again, so the new page appears. Before the panel
     * has been laid out the choice only takes effect at its first layout.
     */
    public void selectTab(int index) {
        selected = index;
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof ScriptPanel)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((ScriptPanel) parent).refresh();
        }
    }

    /**
     * The tabs are rebuilt with every layout; the selected one is drawn in the focus colour.
     */
    @Override
    public void measureIn(FlowLayout layout) {
        final int width = layout.getContentMaxWidth();
        startLayout(width);
        final int n = getNumChilds();
        for (int i = 0; i < n; i++) {
            final MenuItem2 tab = MenuItem2.create(i, getStyle(), ((TabPage) getChild(i)).getTitle());
            tab.setInvertedFocusColor(i == selected);
            tab.setOnClickListener(this);
            addViewFitted(tab);
        }
        newLine();
        if (selected < n) {
            getChild(selected).measureIn(this);
        }
        layout.addToLine(this, width);
    }

    @Override
    public void onClick(View v) {
        final int index = v.getId();
        final ScriptPanel screen = Launcher.getController().getActiveScreen();
        selectTab(index);
        if (screen != null) {
            final ClientApi client = Launcher.getClient();
            client.transmitActionTabPanel(screen.getCId(), getCId(), index);
            client.flush();
        }
    }
}
