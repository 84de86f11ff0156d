/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: the screen
 * orientation an engine asks for.
 */
package org.andengine.engine.options;

public enum ScreenOrientation {
	/**
	 * AndEngine also has landscape and sensor orientations.
	 */
	PORTRAIT_FIXED
}
