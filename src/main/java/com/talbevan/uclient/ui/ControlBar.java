package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.style.FlowLayout;

/**
 * Time bar across the content width. Each time its screen is shown it starts full and empties over
 * the given number of seconds; hiding the screen stops it.
 */
public class ControlBar extends View implements Element, Activatable, CountdownListener {

    private final int cId;
    private final long duration;
    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private long remaining;
    private CountdownTimerAdapter timer;

    public ControlBar(int cId, ClientStyle style, int seconds) {
        super(Launcher.getContext());
        this.cId = cId;
        this.duration = seconds * 1000L;
        this.remaining = duration;

        fillPaint.setColor(style.getFillColor());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(style.getLinkColor());
    }

    @Override
    public void onShow() {
        remaining = duration;
        timer = new CountdownTimerAdapter(this, duration, 100);
        timer.start();
        invalidate();
    }

    @Override
    public void onHide() {
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onCountdownTick(long millisUntilFinished) {
        remaining = millisUntilFinished;
        invalidate();
    }

    @Override
    public void onCountdownFinished() {
        remaining = 0;
        invalidate();
    }

    @Override
    public void measureIn(FlowLayout layout) {
        layout.addToLine(this, layout.getContentMaxWidth());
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
        final int w = getWidth();
        final int h = getHeight();
        // With no duration the bar stays empty.
        if (duration > 0) {
            canvas.drawRect(0, 0, w * remaining / duration, h, fillPaint);
        }
        // The -1 keeps the right and bottom edges of the outline inside the view.
        canvas.drawRect(0, 0, w - 1, h - 1, strokePaint);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), Launcher.toPixels(5));
    }
}
