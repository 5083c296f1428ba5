/*
 * A view that shows a cached bitmap inside flow layouts and scripts, in one of two modes.
 * Keep-alive images use their own size unless a size is set, and are drawn centred, scaled down to
 * fit. Other images show a window chosen by setBounds, centred in the box set by setSize, and can
 * be mirrored, outlined, or tinted by the border's paint. setImage must run before measuring or
 * drawing, as the image is read without a null check. A non-null href makes the view focusable and
 * sends clicks to handleUrl, and scripts can ask for a new image through callObject.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.NullLiteral;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.NativeObject;
import com.talbevan.uclient.style.FlowLayout;

public class ImageWidget extends View implements View.OnClickListener, BorderTarget, ImageTarget, Element, NativeObject {

    private final int cId;
    private final ClientStyle style;
    private final boolean mirrored;
    private final boolean bordered;
    private final Paint borderPaint = new Paint();
    private final Paint focusPaint = new Paint();

    private CachedBitmap image;
    private String href;

    private String alt;
    private DimmedDrawable imageBorder;

    /**
     * Top-left of the shown window inside the image.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Size of the shown window; updateSize replaces zero or too-large values with the image size.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Size of the whole view box; a zero here means the content size is used instead.
     */
    private int measuredWidth;
    private int measuredHeight;
    private boolean noBaseline = true;
    /**
     * Passed to the flow layout line in measureIn.
     */
    private int verticalGravity = 0;

    public ImageWidget(int cId, ClientStyle style, boolean mirrored, boolean bordered) {
        super(Launcher.getContext());
        this.cId = cId;
        this.style = style;
        this.mirrored = mirrored;
        this.bordered = bordered;
        initPaints();
    }

    /**
     * Copies geometry, href (a linked copy is clickable as the original) and alt, but not the image,
     * border drawable, baseline flag or vertical gravity; the copy needs its own setImage. Its
     * paints are rebuilt from the shared style.
     */
    public ImageWidget(ImageWidget other) {
        super(Launcher.getContext());
        this.cId = other.cId;
        this.style = other.style;
        this.mirrored = other.mirrored;
        this.bordered = other.bordered;
        setHref(other.href);
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.contentWidth = other.contentWidth;
        this.contentHeight = other.contentHeight;
        this.measuredWidth = other.measuredWidth;
        this.measuredHeight = other.measuredHeight;
        this.alt = other.alt;
        initPaints();
    }

    private void initPaints() {
        borderPaint.setColor(style.getImageBorderColor());
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        focusPaint.setColor(style.getFocusStrokeColor());
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(style.getFocusStrokeWidth());
    }

    /**
     * Example: a 64x32 image with setBounds(0,0,100,0) gives a 64x32 window (100 is clamped and 0
     * means full), and a zero box size then becomes 64x32 as well.
     */
    private void updateSize() {
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();
        if (contentWidth <= 0 || contentWidth > imageWidth) {
            contentWidth = imageWidth;
        }
        if (contentHeight <= 0 || contentHeight > imageHeight) {
            contentHeight = imageHeight;
        }
        if (measuredWidth <= 0) {
            measuredWidth = contentWidth;
        }
        if (measuredHeight <= 0) {
            measuredHeight = contentHeight;
        }
    }

    /**
     * No integer methods exist, so every call throws.
     */
    @Override
    public int callInt(Interpreter interpreter, String name, int id, Node[] args) {
        throw new IllegalArgumentException();
    }

    /**
     * Zero keeps the size open: updateSize fills it for normal images, and keep-alive images use
     * the image size when both are zero.
     */
    public void setSize(int width, int height) {
        measuredWidth = width;
        measuredHeight = height;
    }

    public void setBounds(int offsetX, int offsetY, int width, int height) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.contentWidth = width;
        this.contentHeight = height;
    }

    @Override
    public void measureIn(FlowLayout parent) {
        int width;
        // Reports the same width as getMinWidth, so the layout treats the image as fixed width.
        if (image.isKeepAlive() && measuredWidth == 0 && measuredHeight == 0) {
            width = image.getWidth();
        } else {
            width = measuredWidth;
        }
        parent.addToLine(this, width, verticalGravity);
    }

    /**
     * A null href is ignored, so an earlier link stays and a widget with no link stays
     * unfocusable.
     */
    public void setHref(String href) {
        if (href != null) {
            this.href = href;
            setFocusable(true);
            setOnClickListener(this);
        }
    }

    /**
     * A null argument means 0; Integer.valueOf throws NumberFormatException on text that is not a
     * number.
     */
    public void setSize(String width, String height) {
        setSize(width != null ? Integer.valueOf(width).intValue() : 0,
                height != null ? Integer.valueOf(height).intValue() : 0);

    }

    public void setBounds(String offsetX, String offsetY, String width, String height) {
        setBounds(offsetX != null ? Integer.valueOf(offsetX) : 0, offsetY != null ? Integer.valueOf(offsetY) : 0,
                width != null ? Integer.valueOf(width).intValue() : 0, height != null ? Integer.valueOf(height).intValue() : 0);
    }

    @Override
    public Object callObject(final Interpreter interpreter, final String name, final int id, final Node[] args) {
        // Only this id is handled. It evaluates the first argument to a source string and has the
        // loader deliver the image back through setImage, on the UI thread.
        switch (id) {
            case 590631156: {
                // Requires at least one argument, which is evaluated right away on the calling
                // thread.
                final String src = args[0].evaluate(interpreter).toString();
                // The load is queued on the view's UI thread rather than run here.
                post(new Runnable() {
                    @Override
                    public void run() {
                        Launcher.getLoader().loadImage(src, ImageWidget.this);
                    }
                });
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
        return NullLiteral.INSTANCE;
    }

    /**
     * Redraws on state changes so the pressed and focused outlines follow the touch and focus
     * state.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    public String getAlt() {
        return alt;
    }

    @Override
    public int getCId() {
        return cId;
    }

    @Override
    public int getMaxWidth() {
        return getMinWidth();
    }

    @Override
    public int getMinWidth() {
        int width;
        if (image.isKeepAlive() && measuredWidth == 0 && measuredHeight == 0) {
            width = image.getWidth();
        } else {
            width = measuredWidth;
        }
        return width;
    }

    @Override
    public void onClick(View v) {
        Launcher.getController().handleUrl(href);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (image.isKeepAlive()) {
            final int imageWidth = image.getWidth();
            final int imageHeight = image.getHeight();
            final int width = getWidth();
            final int height = getHeight();
            // A smaller image is centred as it is; a larger one is scaled by the tighter ratio,
            // e.g. 200x50 in 100x100 uses 0.5 and is drawn 100x25 at y 37.5.
            if (imageWidth <= width && imageHeight <= height) {
                image.draw(canvas, (width - imageWidth) / 2, (height - imageHeight) / 2, null);
            } else {
                final float scale = Math.min(width / (float) imageWidth, height / (float) imageHeight);
                final Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate((width - imageWidth * scale) / 2f, (height - imageHeight * scale) / 2f);
                image.drawMatrix(canvas, matrix, null);
            }
        } else {
            // Centres the window in the box; a 64x32 window in an 80x40 box starts at (8,4).
            int x = (measuredWidth - contentWidth) / 2;
            int y = (measuredHeight - contentHeight) / 2;

            canvas.save();
            canvas.clipRect(x, y, x + contentWidth, y + contentHeight);
            final Paint paint;
            if (imageBorder == null) {
                paint = null;
            } else {
                // With a border drawable set, its paint changes with the pressed state.
                paint = imageBorder.getPaint(isPressed());
            }
            if (mirrored) {
                final Matrix matrix = new Matrix();
                matrix.postScale(-1, 1);
                // Like ImageSlot: image column offsetX lands on the clip's right edge, so the same
                // window appears flipped.
                matrix.postTranslate(x + contentWidth + offsetX, y - offsetY);
                image.drawMatrix(canvas, matrix, paint);
            } else {
                image.draw(canvas, x - offsetX, y - offsetY, paint);
            }
            canvas.restore();
            if (bordered) {
                // Stopping at size - 1 keeps the 1px outline inside the view.
                canvas.drawRect(0, 0, measuredWidth - 1, measuredHeight - 1, borderPaint);
            }
        }
        // A border drawable draws its own focus state; otherwise the focus frame is inset by half
        // its stroke so the whole stroke stays inside the box.
        if (imageBorder != null) {
            imageBorder.drawState(canvas, isFocused());
        } else if (isFocused() || isPressed()) {
            float d = focusPaint.getStrokeWidth() / 2;
            canvas.drawRect(d, d, measuredWidth - d, measuredHeight - d, focusPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width, height;
        // The parent's specs are ignored; the size comes only from the image or the set box.
        if (image.isKeepAlive() && measuredWidth == 0 && measuredHeight == 0) {
            width = image.getWidth();
            height = image.getHeight();
        } else {
            width = measuredWidth;
            height = measuredHeight;
        }
        setMeasuredDimension(width, height);
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    @Override
    public void setImage(CachedBitmap image) {
        this.image = image;
        // Keep-alive images skip updateSize, so zero sizes keep meaning "use the image size" when
        // measuring.
        if (!image.isKeepAlive()) {
            updateSize();
            requestLayout();
        }
    }

    @Override
    public void setImageBorder(DimmedDrawable imageBorder) {
        this.imageBorder = imageBorder;
    }

    public void setNoBaseline(boolean noBaseline) {
        this.noBaseline = noBaseline;
    }

    public void setVerticalGravity(int verticalGravity) {
        this.verticalGravity = verticalGravity;
    }
}
