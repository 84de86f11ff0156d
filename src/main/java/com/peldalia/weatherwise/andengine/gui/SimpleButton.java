/*
 * Touchable animated sprite that dims while pressed and reports its id to a listener when the
 * touch is released. A down event selects it and sets alpha to 0.3. An up event deselects it,
 * restoring full alpha, and then calls the listener's onClick with the id.
 */
package com.peldalia.weatherwise.andengine.gui;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SimpleButton extends AnimatedSprite implements ISpriteButton 
{
	protected ILWButtonListener listener;
	/**
	 * When false, or when the sprite is hidden, onAreaTouched ignores touches and returns false.
	 */
	protected boolean enabled = true;
	protected int id;

	protected ITiledTextureRegion texButton;
	
	public SimpleButton(float px, float py,
						int id,
						ILWButtonListener listener,
						TiledTextureRegion t,
						VertexBufferObjectManager vbo)
	{
		super(px,py,t,vbo);
		texButton = getTiledTextureRegion();
		this.listener = listener;
		this.id = id;
	}
	
	public void setEnabled(boolean bEnabled) {
		enabled = bEnabled;
	}
	
	public SimpleButton addToScene(IEntity s) {
		s.attachChild(this);
		// Starts at full alpha once attached.
		setState(false);
		return this;
	}
	
	@Override
	public void setState(boolean hasFocus) {
		if (hasFocus) {

			setAlpha(.3f);
		} else {
			setAlpha(1);
		}
		
	}
	
	@Override
	public void onSelect() {
		setState(true);
	}

	@Override
	public void onDeselect() 
	{
		setState(false);
	}
	
	public void onClick() {
		// Restores full alpha before the listener runs; with a null listener only this visual
		// reset happens.
		onDeselect();
		
		if (listener != null)
		{
			listener.onClick(id);
		}
	}
	
	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		boolean hasClicked = false;

		if (enabled && isVisible())
		{
			float x = pSceneTouchEvent.getX();
			float y = pSceneTouchEvent.getY();

			switch (pSceneTouchEvent.getAction()) {
			case TouchEvent.ACTION_DOWN: {
				onSelect();
				
				break;
			}
			case TouchEvent.ACTION_UP:
			
				onClick();
				break;
			}
			// Any action, including moves, is reported as handled while the button is enabled and
			// visible.
			hasClicked = true;
		}
		return hasClicked;
	}
	
	public void setOnClickListener(ILWButtonListener newListener)
	{
		listener = newListener;
	}

}
