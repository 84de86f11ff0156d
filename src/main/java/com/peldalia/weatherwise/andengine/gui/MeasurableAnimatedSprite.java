/*
 * Animated sprite usable wherever IMeasurable is required; AnimatedSprite already supplies every
 * interface method, so the class adds no code.
 */
package com.peldalia.weatherwise.andengine.gui;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class MeasurableAnimatedSprite extends AnimatedSprite implements IMeasurable
{
	public MeasurableAnimatedSprite(float pX,
			float pY,
			TiledTextureRegion pTiledTextureRegion,
			VertexBufferObjectManager vbo)
	{
		super(pX, pY, pTiledTextureRegion, vbo);
	}
}
