/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: tells taps and swipes
 * on the surface to its subclass (the engine hands it no touches here).
 */
package org.andengine.input.touch.detector;

import android.content.Context;

public abstract class SurfaceGestureDetector {

	public SurfaceGestureDetector(final Context pContext) {
	}

	protected abstract boolean onSingleTap();

	protected abstract boolean onDoubleTap();

	protected abstract boolean onSwipeUp();

	protected abstract boolean onSwipeDown();

	protected abstract boolean onSwipeLeft();

	protected abstract boolean onSwipeRight();
}
