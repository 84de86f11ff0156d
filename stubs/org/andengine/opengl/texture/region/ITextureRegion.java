/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a part of a texture.
 */
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public interface ITextureRegion {
	public float getWidth();

	public float getHeight();

	public ITexture getTexture();
}
