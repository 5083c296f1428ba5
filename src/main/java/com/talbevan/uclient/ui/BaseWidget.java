/*
 * Base for positioned UI elements, holding coordinates, size, layer, parent frame and a tag that
 * subclasses use directly; shown and relative start as true.
 */
package com.talbevan.uclient.ui;

import com.talbevan.uclient.runtime.Interpreter;

public abstract class BaseWidget implements Positioned {

	protected int x, y;
	protected int width, height;
	protected byte layer;
	protected Frame parent;
	protected Object tag;
	
	protected boolean shown = true, relative = true;
	
	@Override
	public int getX() {
		return x;
	}
	@Override
	public void setX(int x) {
		this.x = x;
	}

	/**
	 * By default the interpreter event is not handled and false is returned; subclasses override
	 * this to respond.
	 */
	public boolean onEvent(Interpreter interpreter, int number, int time, int button, int x, int y) {
		return false;
	}

	@Override
	public int getY() {
		return y;
	}
	@Override
	public void setY(int y) {
		this.y = y;
	}
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
}
