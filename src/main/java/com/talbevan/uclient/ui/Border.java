package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.talbevan.uclient.style.FlowLayout;

/**
 * Image border cut into nine parts, read row by row: top-left, top, top-right, left, centre,
 * right, bottom-left, bottom, bottom-right. Each part holds x, y, width and height in the image.
 * Corners keep their size, edges and centre are stretched. The image arrives through setImage.
 */
public class Border implements ImageTarget {

	protected CachedBitmap image;
	private final int[][] parts;

	protected Border() {
		parts = null;
	}

	public Border(final int[][] parts) {
		this.parts = parts;
	}

	/**
	 * Draws nothing until the image has arrived. Parts with no size, in the image or on the
	 * canvas, are skipped.
	 */
	public void draw(final Canvas canvas, final int w, final int h) {
		if (image == null) return;
		final int[] xs = { 0, parts[0][2], w - parts[2][2], w };
		final int[] ys = { 0, parts[0][3], h - parts[6][3], h };
		final Matrix matrix = new Matrix();
		for (int i = 0; i < 9; i++) {
			final int[] part = parts[i];
			final int dx = xs[i % 3];
			final int dy = ys[i / 3];
			final int dw = xs[i % 3 + 1] - dx;
			final int dh = ys[i / 3 + 1] - dy;
			if (part[2] <= 0 || part[3] <= 0 || dw <= 0 || dh <= 0) {
				continue;
			}
			matrix.setTranslate(-part[0], -part[1]);
			matrix.postScale(dw / (float) part[2], dh / (float) part[3]);
			matrix.postTranslate(dx, dy);
			canvas.save();
			canvas.clipRect(dx, dy, dx + dw, dy + dh);
			image.drawMatrix(canvas, matrix, null);
			canvas.restore();
		}
	}

	/**
	 * The corners set the least padding, so content stays clear of them.
	 */
	public void applyPadding(final FlowLayout flow) {
		flow.setMinPaddingValues(parts[0][2], parts[0][3], parts[2][2], parts[6][3]);
	}

	@Override
	public void setImage(final CachedBitmap image) {
		// The keep-alive placeholder is not cut into a border.
		if (image.isKeepAlive()) return;
		this.image = image;
	}
}
