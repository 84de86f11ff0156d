/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a camera that shows
 * its area zoomed by a factor.
 */
package org.andengine.engine.camera;

public class ZoomCamera extends Camera {

	private float mZoomFactor = 1.0f;

	public ZoomCamera(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY, pWidth, pHeight);
	}

	public void setZoomFactor(final float pZoomFactor) {
		// Only stored here, unlike AndEngine, which narrows the shown area.
		this.mZoomFactor = pZoomFactor;
	}
}
