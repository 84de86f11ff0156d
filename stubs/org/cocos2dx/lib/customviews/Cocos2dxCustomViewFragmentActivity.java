/*
 * Stand-in for the Cocos2d-x host activity with a custom view layout
 * (org.cocos2dx.lib.customviews.Cocos2dxCustomViewFragmentActivity). It creates the engine's GL view
 * and lets the subclass place it in its own layout (useCustomLayout/initLayout). libgame calls
 * terminateProcess when the app asks the engine to exit; here that finishes the activity.
 */
package org.cocos2dx.lib.customviews;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Cocos2dxCustomViewFragmentActivity extends FragmentActivity {

	private static Cocos2dxCustomViewFragmentActivity sActivity;

	private Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		if (useCustomLayout()) {
			setContentView(initLayout(mGLSurfaceView));
		} else {
			setContentView(mGLSurfaceView);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLSurfaceView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sActivity == this) {
			sActivity = null;
		}
	}

	public boolean useCustomLayout() {
		return false;
	}

	public View initLayout(Cocos2dxGLSurfaceView glView) {
		return glView;
	}

	public static Context getContext() {
		return sActivity;
	}

	/** Called by libgame when the engine ends. */
	private static void terminateProcess() {
		if (sActivity != null) {
			sActivity.finish();
		}
	}
}
