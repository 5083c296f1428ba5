/*
 * A FlowLayout that keeps its child elements in a ChildContainer built from its cId and style, and
 * forwards every tree call to it. Its width limits are the container's plus this view's left and
 * right padding, so 200 with 8 on each side gives 216.
 */
package com.talbevan.uclient.ui;

import com.talbevan.uclient.style.FlowLayout;

public class TreeNodeView extends FlowLayout implements TreeNode {

	private final TreeNode delegate;

	public TreeNodeView(int cId, ClientStyle style, boolean useFixedSizes) {
		super(useFixedSizes);
		
		delegate = new ChildContainer(cId, style);
	}

	@Override
	public Element findChild(int cId) {
		return delegate.findChild(cId);
	}

	@Override
	public Element findChild(int cId, boolean clickable) {
		return delegate.findChild(cId, clickable);
	}

	@Override
	public void setChild(int pos, Element box) {
		delegate.setChild(pos, box);
	}

	@Override
	public void addChild(Element view) {
		delegate.addChild(view);
	}

	@Override
	public void measureIn(FlowLayout layout) {
		// Layout is forwarded too. A subclass calling super.measureIn(this), as ChatMessage does,
		// passes this view as the layout the container is measured into.
		delegate.measureIn(layout);
	}

	@Override
	public Element removeChild(int i) {
		return delegate.removeChild(i);
	}
	
	@Override
	public Element replaceChild(int cId, Element view) {
		return delegate.replaceChild(cId, view);
	}

	@Override
	public Element getChild(int i) {
		return delegate.getChild(i);
	}

	@Override
	public void clearChildren() {
		delegate.clearChildren();
	}

	@Override
	public int getCId() {
		return delegate.getCId();
	}

	@Override
	public int getMaxWidth() {
		return delegate.getMaxWidth() + getPaddingLeft() + getPaddingRight();
	}

	@Override
	public int getMinWidth() {
		return delegate.getMinWidth() + getPaddingLeft() + getPaddingRight();
	}

	@Override
	public int getNumChilds() {
		return delegate.getNumChilds();
	}

	@Override
	public ClientStyle getStyle() {
		return delegate.getStyle();
	}

}
