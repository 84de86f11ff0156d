/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: the camera: the world
 * area shown on screen.
 */
package org.andengine.engine.camera;

public class Camera {

	protected float mCenterX;
	protected float mCenterY;
	protected final float mWidth;
	protected final float mHeight;

	public Camera(final float pX, final float pY, final float pWidth, final float pHeight) {
		this.mWidth = pWidth;
		this.mHeight = pHeight;
		this.mCenterX = pX + pWidth * 0.5f;
		this.mCenterY = pY + pHeight * 0.5f;
	}

	public void setCenter(final float pCenterX, final float pCenterY) {
		this.mCenterX = pCenterX;
		this.mCenterY = pCenterY;
	}
}
