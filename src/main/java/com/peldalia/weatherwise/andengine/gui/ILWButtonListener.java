/*
 * Callback that receives the integer id of a clicked button.
 */
package com.peldalia.weatherwise.andengine.gui;

public interface ILWButtonListener 
{
	public void onClick(int id);
}
