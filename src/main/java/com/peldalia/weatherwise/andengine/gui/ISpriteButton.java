/*
 * Focus state and select/deselect hooks shared by sprite buttons.
 */
package com.peldalia.weatherwise.andengine.gui;

public interface ISpriteButton 
{
	public void setState(boolean focus);
	public void onSelect();
	public void onDeselect();
}
