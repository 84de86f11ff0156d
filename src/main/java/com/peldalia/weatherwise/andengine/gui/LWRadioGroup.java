/*
 * Selecting an id gives that button focus and removes focus from every other button.
 */
package com.peldalia.weatherwise.andengine.gui;

public class LWRadioGroup 
{
	private ISpriteButton[] buttons;
	private int count;
	
	public LWRadioGroup() 
	{
		buttons = new ISpriteButton[5];
		count = 0;
	}
	
	public int addToRadioGroup(ISpriteButton button)
	{
		// Holds five buttons; a sixth add throws ArrayIndexOutOfBoundsException. The returned id
		// is the insertion index.
		buttons[count] = button;
		count++;
		return count-1;
	}
	
	public void selectButton(int id)
	{
		for(int i=0;i<count;i++)
		{
			if(i!=id)
			{
				buttons[i].setState(false);
			}
			else
			{
				buttons[i].setState(true);
			}
		}
	}
}
