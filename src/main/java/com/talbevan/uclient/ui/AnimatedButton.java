/*
 * Plays a frame animation inside a fixed-size view that can also act as a link. Frames are
 * containers added with addFrame. onShow starts a countdown whose ticks move from one frame to the
 * next, and onHide cancels it. Scripts change the frames through callObject, which puts image
 * slots into a frame or removes them, chosen by frame index. Drawing stacks the background, the
 * current frame and an outline or border, and goes through an off-screen bitmap when the border
 * supplies a filter paint. setMarkedFrame arms a one-time notification to the client for when a
 * chosen frame comes up.
 */
package com.talbevan.uclient.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.NativeObject;
import com.talbevan.uclient.style.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class AnimatedButton extends View implements View.OnClickListener, BorderTarget,
        Activatable, Element, CountdownListener, NativeObject {

    private final int cId;
    private final int width;
    private final int height;
    private final List<Container> frames = new ArrayList<Container>();
    private String target;
    private final int strokeColor;
    private final int bgColor;
    /**
     * Created only by configure with a non-empty url. While it is null, a focused or pressed
     * button draws the idle outline instead.
     */
    private Paint focusStroke;
    private final Paint idlePaint = new Paint();
    private Container currentFrame;
    private ImageSlot background;
    /**
     * Countdown value at which the current frame began, so frameStart minus the latest timeLeft is
     * the time spent in the current frame.
     */
    private long frameStart;
    private CountdownTimerAdapter animator;
    /**
     * 0-based index of the frame whose arrival sends the client notification; -1 means no
     * notification is armed.
     */
    private int markedFrame = -1;
    private DimmedDrawable border;

    public AnimatedButton(int cId, int width, int height, int bgColor, int borderColor) {
        super(Launcher.getContext());
        this.cId = cId;
        this.width = width;
        this.height = height;
        this.bgColor = bgColor;
        this.strokeColor = borderColor;

        initPaint();
    }

    /**
     * Draws in layers: background image, current frame, then either the border's state drawing or
     * an outline. Without a border, a focused or pressed button that has a focus stroke gets the
     * inset focus rectangle instead of the idle outline, never both.
     */
    private void drawFrame(Canvas canvas) {
        if (background != null) {
            background.draw(canvas, 0, 0);
        }

        if (currentFrame != null) {
            currentFrame.draw(canvas, 0, 0);
        }

        if (border != null) {
            border.drawState(canvas, isFocused());
        } else {
            if (isFocused() || isPressed()) {
                if (focusStroke != null) {
                    // Inset by half the stroke width so the stroke stays inside the view. A width
                    // of 4 gives offset 2 and a rectangle from 2 to getWidth() - 2.
                    float offset = focusStroke.getStrokeWidth() / 2.0f;
                    canvas.drawRect(offset, offset, getWidth() - offset, getHeight() - offset, focusStroke);
                    return;
                }
            }

            canvas.drawRect(0.0f, 0.0f, getWidth() - 1, getHeight() - 1, idlePaint);
        }
    }

    private void initPaint() {
        setBackgroundColor(bgColor);
        // With the default stroke width of 0, Android draws idlePaint as a hairline outline in
        // strokeColor.
        idlePaint.setStyle(Paint.Style.STROKE);
        idlePaint.setColor(strokeColor);
    }

    @Override
    public void onCountdownFinished() {
    }

    @Override
    public int callInt(Interpreter interpreter, String method, int selector, Node[] arguments) {
        // This object offers no calls that return an integer, so every selector is rejected.
        throw new IllegalArgumentException();
    }

    @Override
    public void onShow() {
        // Each show starts again from frames[0] with a new countdown. With no frames, no countdown
        // is started.
        if (frames.size() > 0) {
            // The countdown starts from this same value, so the first tick measures time from the
            // moment the button is shown.
            frameStart = Long.MAX_VALUE;
            currentFrame = frames.get(0);
            animator = new CountdownTimerAdapter(this, frameStart, 41L);
            animator.start();
        }
    }

    @Override
    public void onCountdownTick(long timeLeft) {
        // The frame's width is read as its duration in ms and its height as the index of the next
        // frame. Width 500 and height 2 switch to frames[2] on the first tick after 500 ms.
        // While there are no frames (after clearFrames), there is no switch.
        if (!frames.isEmpty() && frameStart - timeLeft >= currentFrame.getWidth()) {
            // num is the index being switched to; frames.get throws if the frame's height is not a
            // valid index.
            int num = currentFrame.getHeight();
            currentFrame = frames.get(num);
            // Starts the new frame's clock at the current countdown value.
            frameStart = timeLeft;
            invalidate();

            // The notification fires once, when the marked frame is entered, and is then disarmed.
            // Example: setMarkedFrame(3) stores 2, and the switch into frames[2] sends the active
            // screen's cId together with this button's cId.
            if (num == markedFrame) {
                markedFrame = -1;
                int formId = Launcher.getController().getActiveScreen().getCId();
                Launcher.getClient().transmitActionAnimationMark(formId, getCId());
            }
        }
    }

    public void addFrame(Container frame) {
        // The first frame after clearFrames takes the old frame's place, so the next switch reads
        // its next index from the new frames.
        if (frames.isEmpty()) {
            currentFrame = frame;
        }
        frames.add(frame);
    }

    @Override
    public void measureIn(FlowLayout layout) {
        // Takes a fixed slot of width in the line, the same value that both width queries report.
        layout.addToLine(this, width);
    }

    public void configure(String url, ClientStyle style) {
        // Only a non-empty url makes the button clickable and focusable. Otherwise it stays a
        // passive animation and focusStroke stays null.
        if (url != null && url.length() > 0) {
            target = url;
            setOnClickListener(this);
            setFocusable(true);
            focusStroke = new Paint();
            focusStroke.setColor(style.getFocusStrokeColor());
            focusStroke.setStyle(Paint.Style.STROKE);
            focusStroke.setStrokeWidth(style.getFocusStrokeWidth());
        }
    }

    @Override
    public Object callObject(Interpreter interpreter, String method, int selector, Node[] arguments) {
        // The selector picks the operation: clear all frames, put an image slot into a frame, or
        // set a frame's child to null. Any other selector throws.
        switch (selector) {
            case 94746185:
                clearFrames();
                return null;
            case 194545191: {
                // Arguments in order: frame index, child id, image uri, then the offset and slice
                // values, which go to ImageSlot in the same order.
                int frameNum = arguments[0].evaluateInt(interpreter);
                int cId = arguments[1].evaluateInt(interpreter);
                String uri = arguments[2].evaluate(interpreter).toString();

                int offsetX = arguments[3].evaluateInt(interpreter);
                int offsetY = arguments[4].evaluateInt(interpreter);
                int sliceX = arguments[5].evaluateInt(interpreter);
                int sliceY = arguments[6].evaluateInt(interpreter);
                int sliceW = arguments[7].evaluateInt(interpreter);
                int sliceH = arguments[8].evaluateInt(interpreter);

                ImageSlot slot = new ImageSlot(offsetX, offsetY, false,
                        sliceX, sliceY, sliceW, sliceH);
                // The slot is handed to the loader for the image at uri and is put into the frame
                // in the next step whatever the load does.
                Launcher.getLoader().loadImage(uri, slot);

                // frames.get throws IndexOutOfBoundsException for an index outside the current
                // list, for example right after clearFrames.
                frames.get(frameNum).setChild(cId, slot);
                return null;
            }
            case -858645303: {
                int frame = arguments[0].evaluateInt(interpreter);
                int cId = arguments[1].evaluateInt(interpreter);
                // Stores null under the given child id in that frame, the counterpart of the
                // previous case.
                frames.get(frame).setChild(cId, null);
                return null;
            }
        }

        throw new IllegalArgumentException();
    }

    @Override
    public void onHide() {
        // animator stays null until the first onShow that has frames. Cancelling stops the ticks,
        // so a hidden button neither switches frames nor sends notifications.
        if (animator != null) {
            animator.cancel();
        }
    }

    public void clearFrames() {
        // currentFrame still refers to the old frame until a frame is added or the next show.
        markedFrame = -1;
        frames.clear();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed and focused states change the drawing, so every state change forces a redraw.
        invalidate();
    }

    @Override
    public int getCId() {
        return cId;
    }

    @Override
    public int getMaxWidth() {
        return width;
    }

    @Override
    public int getMinWidth() {
        return width;
    }

    @Override
    public void onClick(View view) {
        // In the shown code only configure sets this listener, and it stores target first.
        Launcher.getController().handleUrl(target);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (border != null) {
            // The border may supply a paint for the pressed state. When it does, the whole frame
            // is drawn off-screen and then drawn through that paint, so the filter applies to all
            // layers at once.
            Paint filter = border.getPaint(isPressed());

            if (filter != null) {
                // A new ARGB_8888 bitmap of the fixed width and height is created on every such
                // draw.
                Bitmap src = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                drawFrame(new Canvas(src));
                canvas.drawBitmap(src, 0.0f, 0.0f, filter);
                return;
            }
        }

        drawFrame(canvas);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The size is fixed at construction, and the parent's measure specs are ignored.
        setMeasuredDimension(width, height);
    }

    public void setBackground(ImageSlot background) {
        this.background = background;
    }

    @Override
    public void setImageBorder(DimmedDrawable filter) {
        border = filter;
    }

    /**
     * Sets the frame after whose display the client is notified.
     * @param frameNum 1-based frame number
     */
    public void setMarkedFrame(int frameNum) {
        markedFrame = frameNum - 1;
    }

}
