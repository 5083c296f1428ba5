/*
 * Implemented by views that accept a DimmedDrawable as their image border.
 */
package com.talbevan.uclient.ui;

public interface BorderTarget {
	public void setImageBorder(DimmedDrawable drawable);
}
