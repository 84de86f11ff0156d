/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: the surface the
 * engine renders to.
 */
package org.andengine.opengl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class RenderSurfaceView extends GLSurfaceView {

	public RenderSurfaceView(final Context pContext) {
		super(pContext);
	}
}
