/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a texture, loaded
 * while something shows it.
 */
package org.andengine.opengl.texture;

public interface ITexture {
	public int getWidth();

	public int getHeight();

	public void load();

	public void unload();
}
