/*
 * A cell that stacks its children one per line, keeps at most maxChildren of them, and tracks when
 * its parent last scrolled. insertChild puts a new item at index 0 and drops the last one when
 * full. refresh either rebuilds the panel or only lays this cell out again, depending on that
 * scroll time.
 */
package com.talbevan.uclient.ui;

import android.view.ViewTreeObserver;

import com.talbevan.uclient.style.FlowLayout;

public class ScrollCell extends TreeNodeView implements ViewTreeObserver.OnScrollChangedListener {
    private final int maxChildren;
    private long lastScrollTime;
    
    public ScrollCell(int cId, ClientStyle style, int maxChildren) {
        super(cId, style, true);
        
        this.maxChildren = maxChildren;
    }
    
    /**
     * Every child starts on a new line and is measured into this cell at width rw.
     */
    public void layoutChildren(int rw) {
        startLayout(rw);
       
        final int n = getNumChilds();
        
        for (int i = 0; i < n; i++) {
            final Element child = getChild(i);
            
            newLine();
            
            child.measureIn(this);
        }
    }
    
    public void insertChild(ActionButton newChild) {
        int count = getNumChilds();
        // Example: with maxChildren 5 and 5 children, index 4 is removed before the new child is
        // set at index 0.
        if (count == maxChildren) {
            removeChild(--count);
        }
        
        setChild(0, newChild);
        
    }
    
    public void refresh(ScriptPanel panel) {
        final long delta = System.currentTimeMillis() - lastScrollTime;
        
        // rebuild the whole panel if it was not scrolled for 10 seconds
        if (delta > 10000) {
            panel.refresh();
        } else {
            final int rw = panel.getContentMaxWidth();
            layoutChildren(rw);
        }
    }
    
    
    
    public void measureIn(FlowLayout parent) {
        int rw = parent.getContentMaxWidth();
        
        layoutChildren(rw);
        
        parent.addToLine(this, rw);
        
        // Being measured counts as activity, so a refresh within ten seconds of layout lays the
        // cell out again instead of rebuilding.
        lastScrollTime = System.currentTimeMillis();
        // Removed first, so a cell measured again stays registered once.
        parent.getViewTreeObserver().removeOnScrollChangedListener(this);
        parent.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    public void onScrollChanged() {
        lastScrollTime = System.currentTimeMillis();
    }
}
