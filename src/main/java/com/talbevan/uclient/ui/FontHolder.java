/*
 * Implemented by anything that can be handed a BitmapFont through setFont.
 */
package com.talbevan.uclient.ui;

public interface FontHolder {
	void setFont(BitmapFont font);
}
