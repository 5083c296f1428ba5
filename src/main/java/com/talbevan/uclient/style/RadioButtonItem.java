/*
 * Draws a full-width choice row. The text comes from an ActionButton laid out by FlowLayout, and
 * the platform's radio-button on or off drawable sits vertically centred at the right edge, chosen
 * by the selected state. The row is highlighted on focus or press.
 */
package com.talbevan.uclient.style;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.talbevan.uclient.ui.ActionButton;
import com.talbevan.uclient.ui.ClientStyle;

public class RadioButtonItem extends FlowLayout {
	private final int id;
	private final ClientStyle model;

	private String text;
	private Drawable onDrawable;
    private Drawable offDrawable;
    private int offWidth;
    private int offHeight;
    private int onWidth;
    private int onHeight;

	public RadioButtonItem(int id, ClientStyle model) {
        super(true);
        this.id = id;
        this.model = model;
        init();
    }

	private void init() {
		setWillNotDraw(false);
		setFocusable(true);
		loadDrawables();
	}

	private void loadDrawables() {
	    Resources resources = getContext().getResources();
	    onDrawable = resources.getDrawable(android.R.drawable.radiobutton_on_background);
	    offDrawable = resources.getDrawable(android.R.drawable.radiobutton_off_background);
	    onWidth = onDrawable.getIntrinsicWidth();
	    onHeight = onDrawable.getIntrinsicHeight();
	    offWidth = offDrawable.getIntrinsicWidth();
	    offHeight = offDrawable.getIntrinsicHeight();
	    // A right padding of at least the on drawable's width keeps the laid-out text clear of the
	    // indicator.
	    setMinPadding(0, 0, onWidth, 0);
	}

	/**
	 * startLayout must come before measureIn so earlier content is cleared.
	 */
	public void setItem(String text, int width) {
	    ActionButton item = ActionButton.createDefault(model, text);
		this.text = text;
		startLayout(width);
		item.measureIn(this);
	}

	@Override
	public void dispatchSetSelected(boolean selected) {
		// selected state is not passed on to the children
	}

    protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	protected void onDraw(Canvas canvas) {
		boolean focused = isFocused() || isPressed();
		// Unlike MenuItem2, focus or press draws the fill color and the idle state the shadow
		// color.
		canvas.drawColor(focused ? model.getFillColor() : model.getShadowColor());

		final int w = getWidth();
		final int h = getHeight();
		if (isSelected()) {
		    // Example: height 40 and a drawable 20 tall give vertical bounds 10 to 30.
		    onDrawable.setBounds(w - onWidth, (h - onHeight)/2, w, (h + onHeight)/2);
		    onDrawable.draw(canvas);
		}
		else {
		    offDrawable.setBounds(w - offWidth, (h - offHeight)/2, w, (h + offHeight)/2);
            offDrawable.draw(canvas);
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height grows to at least the current state's drawable height so the indicator fits.
		setMeasuredDimension(getMeasuredWidth(), Math.max(getMeasuredHeight(),
				isSelected() ? onHeight : offHeight));
	}
}
