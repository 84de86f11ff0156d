/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a background of one
 * colour.
 */
package org.andengine.entity.scene.background;

public class Background implements IBackground {

	private final float mRed, mGreen, mBlue;

	public Background(final float pRed, final float pGreen, final float pBlue) {
		this.mRed = pRed;
		this.mGreen = pGreen;
		this.mBlue = pBlue;
	}
}
