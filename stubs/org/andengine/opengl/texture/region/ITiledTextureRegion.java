/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a texture region cut
 * into tiles; its width and height are those of one tile.
 */
package org.andengine.opengl.texture.region;

public interface ITiledTextureRegion extends ITextureRegion {
	public int getTileCount();
}
