/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a bitmap to be placed
 * in a texture atlas.
 */
package org.andengine.opengl.texture.atlas.bitmap.source;

public interface IBitmapTextureAtlasSource {
	public int getTextureWidth();

	public int getTextureHeight();
}
