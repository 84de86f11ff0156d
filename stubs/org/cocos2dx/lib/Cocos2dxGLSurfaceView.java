/*
 * Stand-in for the Cocos2d-x engine's GL view (org.cocos2dx.lib.Cocos2dxGLSurfaceView). The engine
 * and its renderer are not rebuilt: this view has no renderer and draws nothing. Events queued for
 * the renderer run in order on the main thread, where they call the native stand-in (libgame). The
 * view hands its size and the app's files folder to libgame, which writes its screenshots there.
 * nativeGetLoadedScene is called by tests alone: with its C side, it is kept as the only view of
 * what the app hands the renderer stand-in.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private final Handler mRendererHandler = new Handler(Looper.getMainLooper());

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		nativeInit(0, 0, context.getFilesDir().getAbsolutePath());
	}

	@Override
	public void queueEvent(Runnable r) {
		mRendererHandler.post(r);
	}

	@Override
	public void onResume() {
		// No renderer thread to resume.
	}

	@Override
	public void onPause() {
		// No renderer thread to pause.
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		nativeInit(w, h, getContext().getFilesDir().getAbsolutePath());
	}

	private static native void nativeInit(int width, int height, String writablePath);

	/**
	 * Describes the scene libgame was last asked to load ("condition time severity windy themeFile"),
	 * or null before any. Lets tests see what the app handed to the renderer.
	 */
	public static native String nativeGetLoadedScene();
}
