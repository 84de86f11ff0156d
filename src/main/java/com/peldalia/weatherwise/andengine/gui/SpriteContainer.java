package com.peldalia.weatherwise.andengine.gui;

import android.content.Context;

import com.peldalia.weatherwise.andengine.extensions.TextureRegionFactory;
import com.peldalia.weatherwise.andengine.extensions.Utils;

import org.andengine.engine.Engine;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class SpriteContainer extends Container
{
	public SpriteContainer(float x,
			float y,
			int align,
			Padding p,
			int anchor,
			int orientation)
	{
		super(x, y, align, p, anchor, orientation);
	}
	
	/**
	 * Loads a resource into the existing background sprite, or into a new sprite if there is none
	 * @param context
	 * @param engine
	 * @param resource
	 * @return the background sprite
	 */
	public RectangularShape loadResource(Context context, Engine engine, int resource)
	{
		RectangularShape s = getBackground();
		
		// Assumes an existing background is a Sprite; any other shape makes the cast fail.
		if(s != null) { 
			//swap the texture if we already loaded one
			Utils.swapOrLoadTexture(context, engine, resource, ((Sprite)s).getTextureRegion());
		} else {
			Sprite background;
			// The new sprite is returned but not set as the background; the caller has to attach
			// it.
			background = new Sprite(0, 0, Utils.swapOrLoadTexture(context, engine, resource), engine.getVertexBufferObjectManager());
			s = background;
		}

		
		return s;
	}
	
	/**
	 * Loads a tiled resource into a new animated sprite
	 * @param context
	 * @param engine
	 * @param resource
	 * @return the new animated sprite
	 */
	public RectangularShape loadTiledResource(Context context, Engine engine, int resource,int rows,int cols)
	{
		RectangularShape s;

		TiledTextureRegion tex;
		tex = TextureRegionFactory.createTiledFromResource(engine.getTextureManager(), context, resource,0,0,rows,cols);
		AnimatedSprite sprite = new AnimatedSprite(0, 0, tex, engine.getVertexBufferObjectManager());
		s = sprite;
		

		
		return s;
	}
}
