/*
 * An Element that holds child elements, reached by position or by cId, and reports the style it
 * was created with.
 */
package com.talbevan.uclient.ui;

public interface TreeNode extends Element {

	public void setChild(int pos, Element view);

	public void addChild(Element view);

	public Element findChild(int cId, boolean clickable);

	public Element removeChild(int i);
	
	public Element replaceChild(int cId, Element view);

	public Element getChild(int i);

	@Override
	public int getCId();

	public int getNumChilds();

	public ClientStyle getStyle();

	public void clearChildren();
	
	public Element findChild(int cId);
}
