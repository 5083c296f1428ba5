package com.talbevan.uclient.ui;

import android.graphics.Canvas;

/**
 * Something drawn at a position relative to the x and y it is drawn at. A Container has no
 * position of its own and the others no preferred size, so those members do nothing by default.
 */
public interface Positioned {
	void draw(Canvas canvas, int x, int y);

	default int getX() {
		return 0;
	}

	default void setX(int x) {
	}

	default int getY() {
		return 0;
	}

	default void setY(int y) {
	}

	default int getPrefWidth() {
		return 0;
	}

	default int getPrefHeight() {
		return 0;
	}

	default void onChildSizeChanged(int i) {
	}

	default void onChildAlignChanged(int i) {
	}
}
