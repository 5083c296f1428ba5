/*
 * A table cell that lays its content into an inner FlowLayout tagged with marker, which lets
 * children such as Button tell they sit in a spanned cell. layoutSingle adds the inner layout
 * fitted, with no minimum height. layoutSpanned adds it at the full content width with a
 * caller-given minimum height. Each mode ends by measuring the cell with the given width as an
 * upper bound.
 */
package com.talbevan.uclient.ui;

import android.view.Gravity;

import com.talbevan.uclient.style.FlowLayout;

public class ColspanCell extends TreeNodeView {
    private final FlowLayout inner;
    private final int colspan;
    
    /**
     * Shared identity tag; Button.measureIn compares the parent's tag with it by reference.
     */
    public static final Object marker = new Object();
    
    public ColspanCell(int cId, ClientStyle style, int colspan) {
        super(cId, style, false);
        
        this.setSingleLined(true);
        
        this.colspan = colspan;
        
        this.setPadding(1,0,1,0);
        inner = new FlowLayout(false);
        inner.setTag(marker);
        
    }
    
    public void layoutSingle(int w) {
        startLayout(w);
        
        this.setMinimumHeight(-1);
        
        inner.startLayout(getContentMaxWidth());
        measureIn(inner);

        addViewFitted(inner);
        
        this.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }
    
    public void layoutSpanned(int rWidth, int minHeight) {
        startLayout(rWidth);
        
        this.setMinimumHeight(minHeight);
        
        final int renderWidth = getContentMaxWidth();
        
        inner.startLayout(renderWidth);
        
        measureIn(inner);

        addToLine(inner, renderWidth);
        
        this.measure(MeasureSpec.makeMeasureSpec(rWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }
    
    public int getColspan() {
        return colspan;
    }
    
    /**
     * Vertical gravity goes to the cell and horizontal gravity to the inner layout.
     */
    public void setGravity(int gravity) {
        setInitGravity(gravity & Gravity.VERTICAL_GRAVITY_MASK);
        inner.setInitGravity(gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
    }
}
