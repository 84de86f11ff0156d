/*
 * Sprite that meets IMeasurable through the size, position and visibility methods it inherits from
 * Sprite, so layouts can measure it.
 */
package com.peldalia.weatherwise.andengine.gui;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class MeasurableSprite extends Sprite implements IMeasurable 
{
	public MeasurableSprite(float px, float py,
			ITextureRegion textureRegion, VertexBufferObjectManager vbo) {
		super(px, py, textureRegion, vbo);
	}
}
