/*
 * Base game activity that measures the display, picks one of two portrait world sizes by aspect
 * ratio, and builds a zoomed camera and the engine options from them. onCreateEngineOptions is the
 * only place that sets the screen, world, density, size and scale fields, so the getters return
 * zero or the 320x480 defaults until the engine has asked for options. Starting and stopping the
 * activity also opens and closes a Flurry analytics session.
 */
package com.peldalia.weatherwise;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.flurry.android.FlurryAgent;

import org.andengine.engine.camera.ZoomCamera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.ui.activity.SimpleBaseGameActivity;

public abstract class BestFitGame extends SimpleBaseGameActivity {

	private int WORLD_WIDTH = 320;
	private int WORLD_HEIGHT = 480;

	private int screenWidth = 0;
	private int screenHeight = 0;

	private int screenSize = 0;
	private int density = 0;

	protected ZoomCamera mCamera;

	@Override
	public EngineOptions onCreateEngineOptions() {
		// Get screen dimensions
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.densityDpi;

		Configuration conf = getResources().getConfiguration();

		// Check and fix orientation of screen height/width so that width is
		// always smaller

		if (screenWidth > screenHeight) {
			int temp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = temp;
		}

		float mRatio = ((float) screenWidth) / ((float) screenHeight);

		// Keeps only the layout size bucket bits of screenLayout, which getScreenSize then
		// returns.
		screenSize = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		// The ratio goes to whichever reference ratio is nearer. For example, 480x800 gives 0.6,
		// which is exactly the short ratio, so the world is 480x800. A 1080x1920 screen gives
		// 0.5625, which is about 0.0004 from the long ratio and 0.0375 from the short one, so the
		// world is 480x854.
		float distToShort = Math.abs(0.6f - mRatio);
		float distToLong = Math.abs(.562060900f - mRatio);

		if (distToShort < distToLong) {
			// set to standard size
			WORLD_WIDTH = 480;
			WORLD_HEIGHT = 800;
		} else {
			// set to big size
			WORLD_WIDTH = 480;
			WORLD_HEIGHT = 854;
		}

		scaleW = ((float) screenWidth) / ((float) WORLD_WIDTH);
		scaleH = ((float) screenHeight) / ((float) WORLD_HEIGHT);
		// Taking the larger factor keeps the visible area, which is screen size divided by zoom,
		// no larger than the world on either axis. For example, 1080x1920 against 480x854 gives
		// 2.25 and about 2.248, so the zoom is 2.25.
		mScale = scaleW > scaleH ? scaleW : scaleH;

		// With that zoom the center puts the visible area's right and bottom edges on the world's
		// edges. For example, x = 480 - (540 / 2.25) = 240.
		mCamera = new ZoomCamera(0, 0, screenWidth, screenHeight);

		// Set zoom in new FillResoltionPolicy
		mCamera.setZoomFactor(mScale);
		// Recenter upper right camera to be centered on original position
		mCamera.setCenter(
				WORLD_WIDTH - ((screenWidth * 0.5f) / mScale), 
				WORLD_HEIGHT - ((screenHeight * 0.5f) / mScale));
		
		EngineOptions mEngineOptions = new EngineOptions(true,
				ScreenOrientation.PORTRAIT_FIXED, new FillResolutionPolicy(),
				mCamera);

		// Requests a 32-bit ARGB render surface.
		mEngineOptions.getRenderOptions().setARGB8888(true);
		return mEngineOptions;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getWORLD_WIDTH() {
		return WORLD_WIDTH;
	}

	public int getWORLD_HEIGHT() {
		return WORLD_HEIGHT;
	}

	public int getDensity() {
		return density;
	}

	public int getScreenSize() {
		return screenSize;
	}

	public float getScale() {
		return mScale;
	}

	/**
	 * These are written only in onCreateEngineOptions; getScale reads mScale.
	 */
	private float mScale;
	private float scaleW;
	private float scaleH;

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opens a session on each start, and onStop closes it with onEndSession.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
}
