package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.os.SystemClock;

/**
 * An AnimatedImage placed in a frame container. The frame follows the time since the shape was
 * first drawn; with stopAtEnd set the last frame stays, otherwise the animation loops.
 */
public class AnimationShape implements Positioned {

    private final AnimatedImage image;
    private final boolean stopAtEnd;
    private int x;
    private int y;
    private long start = -1;

    public AnimationShape(AnimatedImage image, short x, short y, byte stopAtEnd) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.stopAtEnd = stopAtEnd != 0;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public void setX(int x) {
        this.x = x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setY(int y) {
        this.y = y;
    }

    @Override
    public void draw(Canvas canvas, int x, int y) {
        final long now = SystemClock.uptimeMillis();
        if (start < 0) {
            start = now;
        }
        final int count = image.getFrameCount();
        int frame = (int) ((now - start) / image.getDuration());
        frame = stopAtEnd ? Math.min(frame, count - 1) : frame % count;
        image.drawFrame(canvas, frame, this.x + x, this.y + y);
    }
}
