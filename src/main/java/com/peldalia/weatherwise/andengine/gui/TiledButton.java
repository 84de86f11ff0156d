/*
 * Button container whose background is a two-state tiled sprite: focus shows tile 0 and no focus
 * shows tile 1.
 */
package com.peldalia.weatherwise.andengine.gui;

import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.sprite.AnimatedSprite;

public class TiledButton extends ButtonContainer
{

	private AnimatedSprite sprite;
	
	public TiledButton(float x,
			float y,
			int align,
			Padding p,
			int anchor,
			int orientation,
			ILWButtonListener listener,
			int id)
	{
		super(x, y, align, p, anchor, orientation, listener, id);
		sprite = null;
	}
	
	@Override
	public void setBackground(RectangularShape s) {
		// The background also becomes the touch area, and it must be an AnimatedSprite or the cast
		// throws ClassCastException.
		setTouchArea(s);
		sprite = (AnimatedSprite)s;
		super.setBackground(s);
	}

	@Override
	public void setState(boolean f) {
		// Before any background is set, state changes do nothing.
		if (sprite != null)
		{
			if (f) {
				sprite.setCurrentTileIndex(0);
			} else {
				sprite.setCurrentTileIndex(1);
			}
		}
			
	}
}
