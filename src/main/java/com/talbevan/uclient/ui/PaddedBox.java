/*
 * A Border whose size and padding come from a three-row table: row 0 holds width and height, row 1
 * left and top padding, row 2 right and bottom padding, each row needing at least two entries.
 * applyPadding copies that padding onto a flow layout.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;

import com.talbevan.uclient.style.FlowLayout;

public class PaddedBox extends Border {

	private final int width, height, paddingLeft, paddingTop, paddingRight, paddingBottom;

	public PaddedBox(final int[][] borderCoords) {
		width = borderCoords[0][0];
		height = borderCoords[0][1];
		paddingLeft = borderCoords[1][0];
		paddingTop = borderCoords[1][1];
		paddingRight = borderCoords[2][0];
		paddingBottom = borderCoords[2][1];
	}

	public int getWidth() {
		return width;
	}

	@Override
	public void draw(final Canvas gr, final int w, final int h) {
		// Draws the image at 0,0 at its own size, whatever w and h are.
		if (image == null) return;
		image.draw(gr, 0, 0, null);
	}
	
	@Override
	public void applyPadding(final FlowLayout flow) {
		flow.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	public int getHeight() {
		return height;
	}
}
