/*
 * Draws a horizontal bar centred in a full line of the flow layout. A percent of 0 gives a bar one
 * pixel high and makes the view focusable in touch mode. Any other percent gives a bar
 * Launcher.toPixels(3) high whose width is that percentage of the content width. measureIn
 * computes the bar width and onMeasure centres it, so measureIn must run first.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.style.FlowLayout;

public class SeparatorView extends View implements Element {

    private final int cId;
    private final int percent;
    private final ClientStyle style;
    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private int barWidth;
    private int barHeight;
    private int offsetX;

    public SeparatorView(int cId, ClientStyle style, int percent) {
        super(Launcher.getContext());
        this.cId = cId;
        this.style = style;
        this.percent = percent;

        initPaints();
    }

    private void initPaints() {
        fillPaint.setColor(style.getFillColor());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(style.getLinkColor());

        if (percent == 0) {
            barHeight = 1;
            setFocusableInTouchMode(true);
        } else {
            barHeight = Launcher.toPixels(3);
        }
    }

    @Override
    public void measureIn(FlowLayout layout) {
        int maxWidth = layout.getContentMaxWidth();
        // Example: percent 50 with a content width of 320 gives barWidth 160.
        barWidth = percent * maxWidth / 100;
        layout.addToLine(this, maxWidth);
    }

    @Override
    public int getCId() {
        return cId;
    }

    @Override
    public int getMaxWidth() {
        return -1;
    }

    @Override
    public int getMinWidth() {
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(offsetX, 0.0f, offsetX + barWidth, barHeight, fillPaint);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int maxWidth = MeasureSpec.getSize(widthSpec);
        // Centres the bar in the measured width: (320 - 160) / 2 = 80 for the example above.
        offsetX = (maxWidth - barWidth) / 2;
        setMeasuredDimension(maxWidth, barHeight);
    }

}
