/*
 * Shows a text tip as a popup over a ScrollContainer. Each show builds a new stroked, centred
 * FlowLayout, lays the ActionButton into it, measures it within the container and places it at a
 * percentage position. dismiss closes the popup and clears its content, and show can then run
 * again.
 */
package com.talbevan.uclient.style;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.talbevan.uclient.ui.ActionButton;
import com.talbevan.uclient.ui.ClientStyle;

public class Tooltip {
	private final ActionButton binder;
	private final ClientStyle model;
	private int screenId;
	private PopupWindow popupWindow;
	private int offsetX;
	private int offsetY;

	public Tooltip(ClientStyle model, String text) {
		// The button is created once and reused by every show.
		this.binder = ActionButton.createDefault(model, text);
		this.model = model;
	}

	public void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			((ViewGroup)popupWindow.getContentView()).removeAllViews();
			// A null popup makes isShowing false, so the next show builds a new one.
			popupWindow = null;
		}
	}

	public void setOffset(byte offsetX, byte offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	/**
	 * Does nothing while the popup is already showing or the container has had no layout yet
	 * (its layout calls this again); the content is measured against the container size.
	 */
	public void show(ScrollContainer scrollContainer) {
		if (isShowing() || scrollContainer.getWidth() == 0) {
			return;
		}
		final int width = scrollContainer.getWidth();
    	final int height = scrollContainer.getHeight();
		final FlowLayout container = new FlowLayout(false);
		container.setBackgroundColor(model.getPageBackgroundColor());
		container.enableStroke(model.getLinkColor());
		container.setInitGravity(Gravity.CENTER_HORIZONTAL);
        container.setPadding(3, 3, 3, 3);
        container.startLayout(width);
		binder.measureIn(container);
		container.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		final int w = container.getMeasuredWidth();
		final int h = container.getMeasuredHeight();
		// Offsets are percentages of the container size, centred on the tip and clamped inside.
		// Example: width 400, offsetX 50 and tip width 100 give 150.
		int offsetX = this.offsetX * width / 100 - w/2;
		if (offsetX < 0) {
			offsetX = 0;
		} else if (offsetX + w > width) {
			offsetX = width - w;
		}
		int offsetY = this.offsetY * height / 100 - h/2;
		if (offsetY < 0) {
			offsetY = 0;
		} else if (offsetY + h > height) {
			offsetY = height - h;
		}
		popupWindow = new PopupWindow(container, w, h);
		// showAsDropDown anchors below the container, so -height + offsetY moves the popup up to
		// the container's top edge plus the offset.
		popupWindow.showAsDropDown(scrollContainer, offsetX, -height + offsetY);
	}

	public void setScreenId(short screenId) {
		this.screenId = screenId;
	}

	public boolean isShowing()
	{
		return popupWindow != null && popupWindow.isShowing();
	}

	public int getScreenId() {
		return screenId;
	}
}
