package com.talbevan.uclient.ui;

import android.view.Gravity;
import android.view.View;

import com.talbevan.uclient.Launcher;

/**
 * Single-span cell that opens url through the controller when clicked.
 */
public class LinkButton extends ColspanCell implements View.OnClickListener {

	private final String url;

	public LinkButton(final ClientStyle style, final String url) {
		super(-1, style, 1);
		this.url = url;
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
	}

	/**
	 * Does nothing when there are no children. Only the first child becomes clickable and gets the
	 * border, and a line break is inserted after it.
	 */
	public void applyBorder(final DimmedDrawable border) {
		final int childs = getNumChilds();
		if (childs > 0) {
			final Element el = getChild(0);
			if (el instanceof View) {
				View view = (View) el;
				view.setFocusable(true);
				view.setOnClickListener(this);
			}

			if (el instanceof BorderTarget) {
				((BorderTarget) el).setImageBorder(border);
			}
			setChild(1, NewLine.NL);
		}
	}

	@Override
	public void onClick(final View view) {
		Launcher.getController().handleUrl(url);
	}

}
