/*
 * Lays out its children one per line within the parent layout's maximum content width, then adds
 * itself to that parent as a single fitted element.
 */
package com.talbevan.uclient.ui;

import com.talbevan.uclient.style.FlowLayout;

public class SelectList extends TreeNodeView {

    private int selected;

    protected SelectList() {
        super(0, null, false);
    }

    @Override
    public void measureIn(FlowLayout layout) {
        startLayout(layout.getContentMaxWidth());
        for (int i = 0, e = getNumChilds(); i < e; i++) {
            Element node = getChild(i);
            newLine();
            node.measureIn(this);
        }
        layout.addViewFitted(this);
    }

    public int getSelected() {
        return selected;
    }
}
