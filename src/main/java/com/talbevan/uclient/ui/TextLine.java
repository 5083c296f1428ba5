/*
 * A view that draws one stretch of a shared string with a BitmapFont, sized to the width computed
 * during wrapping and to the font's line height. It offers that fixed width to a FlowLayout,
 * together with the vertical gravity set by ChatMessage.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.style.FlowLayout;

/**
 * One wrapped line: characters start (inclusive) to end (exclusive) of text.
 */
public class TextLine extends View implements Element {

	private final String text;
	private final int start;
	private final int end;
	private final BitmapFont font;
	private final int lineWidth;
	private final int color;
	private int gravity;

	/**
	 * The color goes to BitmapFont.drawText, which uses it only for alpha-mask fonts.
	 */
	public TextLine(String text, int start, int end, BitmapFont font,
			int color, int lineWidth) {
		super(Launcher.getContext());
		this.text = text;
		this.start = start;
		this.end = end;
		this.font = font;
		this.color = color;
		this.lineWidth = lineWidth;
	}

	@Override
	public void measureIn(FlowLayout layout) {
		layout.addToLine(this, lineWidth, gravity);
	}

	@Override
	public int getCId() {
		return -1;
	}

	@Override
	public int getMaxWidth() {
		return lineWidth;
	}

	@Override
	public int getMinWidth() {
		return lineWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		font.drawText(canvas, text, start, end, color);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		// The width shrinks to the offered space when that is narrower than the line, and the
		// height is always one font line.
		setMeasuredDimension(Math.min(lineWidth, w), font.getLineHeight());
	}

	public void setVerticalGravity(int vGravity) {
		gravity = vGravity;
	}

}
