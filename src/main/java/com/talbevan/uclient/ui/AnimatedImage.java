package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.style.FlowLayout;

/**
 * Animation whose frames lie side by side in one image, delivered through setImage. As a screen
 * element it steps through the frames while its screen is shown; an AnimationShape draws it inside
 * a frame container instead.
 */
public class AnimatedImage extends View implements Element, ImageTarget, Activatable, CountdownListener {

    /**
     * Frame time in ms when the message gives none.
     */
    private static final int DEFAULT_DURATION = 100;

    private final int cId;
    private final int frameCount;
    private final int duration;
    private CachedBitmap image;
    private int frame;
    private CountdownTimerAdapter timer;

    /**
     * The label becomes the content description; the style is not used.
     */
    public AnimatedImage(int cId, ClientStyle style, String label, int frameCount) {
        this(cId, label, frameCount, DEFAULT_DURATION);
    }

    public AnimatedImage(ClientStyle style, String label, byte frameCount, short duration) {
        this(-1, label, frameCount, duration);
    }

    /**
     * At least one frame and a duration of at least 1 ms are kept.
     */
    private AnimatedImage(int cId, String label, int frameCount, int duration) {
        super(Launcher.getContext());
        this.cId = cId;
        this.frameCount = Math.max(1, frameCount);
        this.duration = Math.max(1, duration);
        setContentDescription(label);
    }

    /**
     * Registers this image to be started and stopped with the screen.
     */
    public void setScreen(ScriptPanel screen) {
        screen.addChild((Activatable) this);
    }

    public int getDuration() {
        return duration;
    }

    public int getFrameCount() {
        return frameCount;
    }

    private int getFrameWidth() {
        return image != null ? image.getWidth() / frameCount : 0;
    }

    private int getFrameHeight() {
        return image != null ? image.getHeight() : 0;
    }

    /**
     * Draws the frame with its top-left corner at x, y; nothing before the image has arrived.
     */
    public void drawFrame(Canvas canvas, int index, int x, int y) {
        if (image == null) {
            return;
        }
        final int w = getFrameWidth();
        canvas.save();
        canvas.clipRect(x, y, x + w, y + getFrameHeight());
        image.draw(canvas, x - index * w, y, null);
        canvas.restore();
    }

    @Override
    public void setImage(CachedBitmap image) {
        // The keep-alive placeholder is not cut into frames. The screen is laid out again, since
        // without an image this view had no width and was left out.
        if (image.isKeepAlive()) return;
        this.image = image;
        Launcher.getController().redrawActive();
    }

    @Override
    public void onShow() {
        frame = 0;
        // Counting down from Long.MAX_VALUE keeps the timer running until onHide.
        timer = new CountdownTimerAdapter(this, Long.MAX_VALUE, duration);
        timer.start();
    }

    @Override
    public void onHide() {
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onCountdownTick(long millisUntilFinished) {
        frame = (frame + 1) % frameCount;
        invalidate();
    }

    @Override
    public void onCountdownFinished() {
    }

    @Override
    public void measureIn(FlowLayout layout) {
        layout.addToLine(this, getFrameWidth());
    }

    @Override
    public int getCId() {
        return cId;
    }

    @Override
    public int getMaxWidth() {
        return getFrameWidth();
    }

    @Override
    public int getMinWidth() {
        return getFrameWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas, frame, 0, 0);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getFrameWidth(), getFrameHeight());
    }
}
