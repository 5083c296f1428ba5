/*
 * Draws the part of a string from textStart to textEnd at a fixed label width with a TextBlock's
 * text paint, filling the view with its focus paint while pressed.
 */
package com.talbevan.uclient.style;

import android.graphics.Canvas;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.ui.TextBlock;

public class TextLabel extends View {
	private final TextBlock block;
	private final String text;

    private final int labelWidth;
	private final int textStart;
	private final int textEnd;

	public TextLabel(TextBlock block, String text, int textStart, int textEnd, int labelWidth) {
		super(Launcher.getContext());
		this.block = block;
		this.text = text;
		this.textStart = textStart;
		this.textEnd = textEnd;
		this.labelWidth = labelWidth;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	public int getBaseline() {
		return getPaddingTop() + block.getAscent();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isPressed()) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), block.getFocusPaint());
		}
		canvas.drawText(text, textStart, textEnd, getPaddingLeft(), getBaseline(), block.getTextPaint());
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Size comes only from the constructor width and the block's metrics; the measure specs
		// are ignored.
		setMeasuredDimension(
				labelWidth + getPaddingLeft() + getPaddingRight(),
				getPaddingTop() + block.getAscent() + block.getDescent() + getPaddingBottom());
	}
}
