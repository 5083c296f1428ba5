/*
 * Draws a window of a cached bitmap at the slot position plus a base point given by the caller.
 * The window has a fixed size when both dimensions are positive, and otherwise the size of the
 * whole image; the offsets choose which part of the image shows. Mirroring flips the image
 * horizontally. setImage must come before draw or the image-size getters, which read the image
 * without a null check.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;

public class ImageSlot implements ImageTarget, Positioned {

    private CachedBitmap image;

    private int x, y;

    private final int width;
    private final int height;
    private final boolean mirrored;
    private final int offsetX;
    private final int offsetY;

    public ImageSlot(int x, int y, boolean mirrored, int offsetX, int offsetY, int width, int height) {
        this.x = x;
        this.y = y;
        this.mirrored = mirrored;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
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
    public void draw(Canvas canvas, int baseX, int baseY) {
        canvas.save();

        int heightValue;
        int widthValue;
        // Both dimensions must be positive; width 40 with height 0 falls back to the whole image
        // size.
        if (width > 0 && height > 0) {
            widthValue = width;
            heightValue = height;
        } else {
            widthValue = image.getWidth();
            heightValue = image.getHeight();
        }

        final int left = this.x + baseX;
        final int top = this.y + baseY;

        canvas.clipRect(left, top, left + widthValue, top + heightValue);
        if (mirrored) {
            final Matrix matrix = new Matrix();
            matrix.postScale(-1, 1);
            // Image column offsetX lands on the clip's right edge, so the same window appears
            // flipped.
            matrix.postTranslate(left + offsetX + widthValue, top - offsetY);
            image.drawMatrix(canvas, matrix, null);
        } else {
            // Shifting the image up and left by the offsets puts pixel (offsetX, offsetY) at the
            // clip corner; with left 100 and offsetX 16 the image starts at 84.
            image.draw(canvas, left - offsetX, top - offsetY, null);
        }
        canvas.restore();
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getImageWidth() {
        return image.getWidth();
    }

    public int getImageHeight() {
        return image.getHeight();
    }

    @Override
    public void setImage(CachedBitmap image) {
        this.image = image;
    }
}
