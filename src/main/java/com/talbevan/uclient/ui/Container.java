/*
 * Holds Positioned children in a fixed-size box and draws each non-null one at the same x and y in
 * insertion order, so later children paint over earlier ones. Preferred sizes are 0 and child
 * change notifications are ignored.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class Container implements Positioned {

	private final List<Positioned> children = new ArrayList<Positioned>();
	private final int width, height;

	public Container(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public int getPrefWidth() {
		return 0;
	}

	@Override
	public void onChildSizeChanged(final int i) {
	}

	/**
	 * Replaces an existing slot, so i must be below the count of added children.
	 */
	public void setChild(final int i, final ImageSlot image) {
		children.set(i, image);
	}

	@Override
	public void draw(final Canvas gr, final int x, final int y) {
		for (int i = 0, size = children.size(); i < size; i++) {
			final Positioned child = children.get(i);
			if (child != null) {
				child.draw(gr, x, y);
			}
		}
	}

	@Override
	public int getPrefHeight() {
		return 0;
	}

	@Override
	public void onChildAlignChanged(final int i) {
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void addChild(final Positioned image) {
		children.add(image);
	}
}
