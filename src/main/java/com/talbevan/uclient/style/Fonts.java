package com.talbevan.uclient.style;

import android.graphics.Paint;

/**
 * The default font; an empty FlowLayout line takes its height.
 */
public class Fonts {
    public static final Fonts defaultFont = new Fonts(TextStyle.DEFAULT);

    private final TextStyle style;

    private Fonts(TextStyle style) {
        this.style = style;
    }

    /**
     * From the top to the bottom of the font, the same height a TextLabel line gets.
     */
    public int getHeight() {
        Paint paint = new Paint();
        TextStyle.applyTo(style, paint);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        return metrics.bottom - metrics.top;
    }
}
