package com.talbevan.uclient.ui;

/**
 * One page of a TabPanel: a titled list of elements, laid out only while its tab is selected.
 */
public class TabPage extends ChildContainer {

    private final String title;
    private final boolean selected;

    public TabPage(int cId, ClientStyle style, String title, boolean selected) {
        super(cId, style);
        this.title = title;
        this.selected = selected;
    }

    /**
     * Drops the elements, so the page can be filled again from the start.
     */
    public void reopen() {
        clearChildren();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Whether the server opened the panel on this page.
     */
    public boolean isSelected() {
        return selected;
    }
}
