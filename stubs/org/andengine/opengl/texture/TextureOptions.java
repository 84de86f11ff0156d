/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: how a texture is
 * filtered.
 */
package org.andengine.opengl.texture;

public class TextureOptions {

	public static final TextureOptions BILINEAR_PREMULTIPLYALPHA = new TextureOptions();

	private TextureOptions() {
	}
}
