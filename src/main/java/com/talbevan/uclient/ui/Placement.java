/*
 * Draws a ChatMessage at a stored point, shifted by an anchor whose low four bits choose
 * horizontal alignment and whose next four bits choose vertical alignment. Each alignment step
 * moves the message back by half its width or height. Step 0 keeps the point at the top-left, 1
 * centres the message on it and 2 puts it at the right or bottom edge.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;

public class Placement implements Positioned {

	private final ChatMessage owner;
	private int x;
	private int y;
	private int horizontalAlign;
	private int verticalAlign;

	public Placement(ChatMessage owner, short x, short y, int anchor) {
		this.owner = owner;
		this.x = x;
		this.y = y;

		this.horizontalAlign = anchor & 0x0F;
		this.verticalAlign = anchor >> 4 & 0x0F;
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
		int realX, realY;

		realX = this.x + x - horizontalAlign * owner.getActualWidth() / 2;
		realY = this.y + y - verticalAlign * owner.getHeight() / 2;

		// vertical alignment 3 anchors at the baseline
		if (verticalAlign == 3)
			realY = this.y + y - owner.getBaseline();

		canvas.save();
		canvas.translate(realX, realY);
		owner.draw(canvas);
		canvas.restore();
	}

}
