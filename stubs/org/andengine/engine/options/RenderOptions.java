/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: how the surface would
 * be rendered (nothing is).
 */
package org.andengine.engine.options;

public class RenderOptions {

	private boolean mARGB8888;

	public RenderOptions setARGB8888(final boolean pARGB8888) {
		this.mARGB8888 = pARGB8888;
		return this;
	}
}
