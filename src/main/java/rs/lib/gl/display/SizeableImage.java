/*
 * Base container for images that can be resized: it stores a width and height and calls `layout()`
 * after each change.
 */
package rs.lib.gl.display;

import rs.lib.mp.display.DisplayObjectContainer;

public class SizeableImage extends DisplayObjectContainer {
	protected float width;
	protected float height;

	/**
	 * Subclasses must override this; the base version throws, so any setter on a plain
	 * SizeableImage fails.
	 */
	protected void layout() {
		throw new RuntimeException("override SizeableImage.layout() method");
	}
	
	public float getHeight() {
		return height;
	}
	
	public float getWidth() {
		return width;
	}
	
	public void setHeight(float value) {
		if (height == value) return;
		
		height = value;
		layout();
	}
	
	/**
	 * Unlike the single-axis setters, this always runs layout(), even when both values are
	 * unchanged.
	 */
	public void setSize(float w, float h) {
		width = w;
		height = h;
		layout();
	}
	
	public void setWidth(float value) {
		if (width == value) return;
		width = value;
		layout();
	}
}
