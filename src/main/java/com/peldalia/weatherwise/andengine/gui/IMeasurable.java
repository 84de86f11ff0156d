/*
 * Size, visibility and position operations a layout needs from an element.
 */
package com.peldalia.weatherwise.andengine.gui;

public interface IMeasurable 
{
	public void setVisible(boolean visible);
	public float getWidth();
	public float getHeight();
	public void setPosition(float x, float y);
}
