/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a font that text is
 * measured and shown in.
 */
package org.andengine.opengl.font;

public interface IFont {
	public float getStringWidth(CharSequence pText);

	public float getLineHeight();
}
