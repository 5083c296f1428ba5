package com.talbevan.uclient.ui;

import android.view.Gravity;

import com.talbevan.uclient.style.FlowLayout;

/**
 * Layout element that ends the current line and may switch alignment. LEFT, CENTER and RIGHT set
 * gravity; NL and SOFT only break the line.
 */
public final class NewLine implements Element {
    
    public static final NewLine LEFT = new NewLine(0, Gravity.LEFT, "LEFT");

    public static final NewLine CENTER = new NewLine(1, Gravity.CENTER_HORIZONTAL, "CENTER");
    
    public static final NewLine RIGHT = new NewLine(2, Gravity.RIGHT, "RIGHT");
    
    public static final NewLine NL = new NewLine(3, Gravity.NO_GRAVITY, "NL");
    
    /**
     * Breaks only a line that already holds something, so it never opens an empty line.
     */
    public static final NewLine SOFT = new NewLine(4, Gravity.NO_GRAVITY, "SOFT");
    
    private final int code;
    
    private final String label;
    
    private final int gravity;
    
    private NewLine(int code, int gravity, String label) {
        this.code = code;
        this.gravity = gravity;
        this.label = label;
    }


    @Override
    public void measureIn(FlowLayout layout) {
        // a plain or soft line break keeps the current gravity
        if (code == 4) {
            if (layout.isEmpty() || layout.getCurrLineOffsetX() == 0) {
                return;
            }
        } else if (code != 3) {
            layout.setCurrentGravity(gravity);
            // Skips the break when nothing has been laid out yet, so an alignment change does not
            // open an empty first line.
            if (layout.isEmpty()) {
                return;
            }
        }
        layout.newLine();
    }

    
    /* (non-Javadoc)
     * @see com.talbevan.uclient.ui.Element#getCId()
     */
    @Override
    public int getCId() {
        return -1;
    }

    
    /* (non-Javadoc)
     * @see com.talbevan.uclient.ui.Element#getMaxWidth()
     */
    @Override
    public int getMaxWidth() {
        return 0;
    }

    
    /* (non-Javadoc)
     * @see com.talbevan.uclient.ui.Element#getMinWidth()
     */
    @Override
    public int getMinWidth() {
        return 0;
    }
    
    
    /**
     * Only codes 0–2 map here. NL (code 3) and any other code throw.
     */
    public static NewLine fromCode(int code) {
        switch (code) {
            case 0:
                return LEFT;
            case 1:
                return CENTER;
            case 2:
                return RIGHT;
            default:
                throw new IllegalArgumentException("Unknown NewLine code: " + code);
        }
    }
    
    
    @Override
    public String toString() {
        return label;
    }
}
