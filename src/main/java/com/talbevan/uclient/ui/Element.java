/*
 * Layout items with an id and width limits that add themselves to a FlowLayout.
 */
package com.talbevan.uclient.ui;

import com.talbevan.uclient.style.FlowLayout;

public interface Element {

	public int getCId();

	public void measureIn(FlowLayout layout);

	public int getMinWidth();

	public int getMaxWidth();

}
