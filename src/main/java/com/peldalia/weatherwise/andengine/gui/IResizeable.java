/*
 * Size query and move operation for elements that can be repositioned.
 */
package com.peldalia.weatherwise.andengine.gui;

public interface IResizeable 
{
	public void move(float x, float y);
	public float getWidth();
	public float getHeight();
}
