package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.talbevan.uclient.style.TextStyle;

/**
 * One line of text drawn at an anchor point. The anchor bits are read as in Placement: the low 4
 * give horizontal alignment and the next 4 vertical, 0 start, 1 center, 2 end, 3 vertical
 * baseline. So align 0 puts the text's top-left corner at x, y.
 */
public class TextShape implements Positioned {

	private volatile String text;
	private int x;
	private int y;
	private final int horizontalAlign;
	private final int verticalAlign;
	private final Paint paint = new Paint();

	public TextShape(String text, int x, int y, TextStyle style, int align) {
		// Anti-aliased, as TextStyle.applyTo sets it.
		this(text, x, y, style, align, 1);
	}

	/**
	 * aa 0 turns anti-aliasing off; any other value keeps it on.
	 */
	public TextShape(String text, int x, int y, TextStyle style, int align, int aa) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.horizontalAlign = align & 0x0F;
		this.verticalAlign = align >> 4 & 0x0F;

		TextStyle.applyTo(style, paint);
		paint.setAntiAlias(aa != 0);
	}

	public void setText(String text) {
		this.text = text;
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
		final String s = text;
		final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		final int ascent = -metrics.ascent;

		int realX = this.x + x - horizontalAlign * (int) paint.measureText(s) / 2;
		int realY = this.y + y - verticalAlign * (metrics.descent + ascent) / 2;
		if (verticalAlign == 3)
			realY = this.y + y - ascent;

		// drawText takes the baseline, which lies ascent below the top.
		canvas.drawText(s, realX, realY + ascent, paint);
	}
}
