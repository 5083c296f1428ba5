/*
 * A drawable that holds a normal image and a pressed image and draws one of them through
 * drawState. getPaint supplies a darkening paint for the pressed state. Alpha and color-filter
 * requests are ignored.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class DimmedDrawable extends Drawable {
	private final Paint dimPaint;
	private ImageWidget normalState, pressedState;

	public DimmedDrawable(ImageWidget normalState, ImageWidget pressedState) {
		this.normalState = normalState;
		this.pressedState = pressedState;

		dimPaint = new Paint();
		// SRC_ATOP applies the filter color only over pixels already drawn, so transparent areas
		// stay transparent.
		dimPaint.setColorFilter(new PorterDuffColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP));
	}

	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSPARENT;
	}
	
	//Отрисовка по умолчанию не поддерживается. Должноть вызывать drawState()
	@Override
	public void draw(Canvas canvas) {}

	public Paint getPaint(boolean isPressed) {
		return isPressed ? dimPaint : null;
	}

	public void drawState(Canvas canvas, boolean isPressed) {
		ImageWidget image = isPressed ? pressedState : normalState;
		// If the chosen state has no image, nothing is drawn.
		if (image != null) image.draw(canvas);
	}
	
}
