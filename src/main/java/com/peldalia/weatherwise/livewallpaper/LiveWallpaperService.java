/*
 * Configures an AndEngine live wallpaper whose fixed-size world fills the screen.
 * onCreateEngineOptions reads the display, treats it as portrait, picks a 480x800 or 480x854 world
 * by the nearest aspect ratio, and sets up a zoomed camera. It stores the world size, density and
 * screen layout size in fields. onCreateScene reads those fields to build the weather scene, so it
 * relies on onCreateEngineOptions running first. The resource and populate callbacks report
 * completion at once without doing work.
 */
package com.peldalia.weatherwise.livewallpaper;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.peldalia.weatherwise.ThemeResources;
import com.peldalia.weatherwise.andengine.scenes.WeatherScene;
import com.peldalia.weatherwise.andengine.scenes.WeatherSceneBundled;

import org.andengine.engine.camera.ZoomCamera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.extension.ui.livewallpaper.BaseLiveWallpaperService;
import org.andengine.ui.IGameInterface;

public class LiveWallpaperService extends BaseLiveWallpaperService {
	
	private int WORLD_WIDTH = 320;
	private int WORLD_HEIGHT = 480;
	private float scaleW;
	private float scaleH;
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private int screenSize;
	private int density;
	
	@Override
	public EngineOptions onCreateEngineOptions() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.densityDpi;
		Configuration conf = getResources().getConfiguration();
		// Puts the shorter side in screenWidth so the ratio below is always at most 1; an 800x480
		// landscape reading becomes 480x800.
		if (screenWidth > screenHeight){
			int t = screenWidth;
			screenWidth = screenHeight;
			screenHeight = t;
		}
		screenSize = (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		float mRatio = 1.0f * screenWidth / screenHeight;
		float ratio1 = Math.abs(0.6f - mRatio); // 480x800 ratio
		float ratio2 = Math.abs(0.5620609f - mRatio); // 480x854 ratio
		// Picks the world whose ratio is closest to the screen's; 1080x1920 gives 0.5625, about
		// 0.0375 from 0.6 but about 0.0004 from the other, so it picks 480x854.
		if(ratio1 < ratio2){
			WORLD_WIDTH = 480;
			WORLD_HEIGHT = 800;
		}else{
			WORLD_WIDTH = 480;
			WORLD_HEIGHT = 854;
		}
		scaleW = 1.0f * screenWidth / WORLD_WIDTH;
		scaleH = 1.0f * screenHeight/ WORLD_HEIGHT;
		 
		// Using the larger scale means the camera shows at most the world's width and height; for
		// 1080x1920 on 480x854 the factor is 2.25, so it shows 480 by about 853.3 world units.
		float scaleFactor = scaleW>scaleH?scaleW:scaleH; 

		ZoomCamera mCamera = new ZoomCamera(0f, 0f, screenWidth, screenHeight);
		mCamera.setZoomFactor(scaleFactor);
		
		// Centers the camera so the visible area's right and bottom edges meet the world's far
		// corner; any cropped margin comes off the left and top.
		mCamera.setCenter(WORLD_WIDTH - 0.5f*screenWidth / scaleFactor
				, WORLD_HEIGHT - 0.5f*screenHeight / scaleFactor);	
		
		// Full screen, locked to portrait, stretched to fill the display, and using the camera
		// built above.
		final EngineOptions mEngineOptions = new EngineOptions(true, ScreenOrientation.PORTRAIT_FIXED, new FillResolutionPolicy(), mCamera);
		// Renders with 32-bit colour instead of the engine's default format.
		mEngineOptions.getRenderOptions().setARGB8888(true);
		return mEngineOptions;
	}

	@Override
	public void onCreateResources(IGameInterface.OnCreateResourcesCallback pOnCreateResourcesCallback)
			throws Exception {	
		// No textures are loaded here, so completion is reported at once.
		pOnCreateResourcesCallback.onCreateResourcesFinished();
	}
	
	@Override
	public void onCreateScene(
			IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback) throws Exception {
		final WeatherScene newScene = new WeatherSceneBundled(getApplicationContext(), this.mEngine, WORLD_WIDTH, WORLD_HEIGHT, ThemeResources.getBundle());
		// The scene gets the world size again along with the density and screen layout size stored
		// in onCreateEngineOptions.
		newScene.setDimensions(WORLD_WIDTH, WORLD_HEIGHT, density, screenSize);
		newScene.build(0, true, null);
		
		pOnCreateSceneCallback.onCreateSceneFinished(newScene);
		
	}

	@Override
	public void onPopulateScene(final Scene pScene, IGameInterface.OnPopulateSceneCallback pOnPopulateSceneCallback)
			throws Exception {
		
		// The scene is already built in onCreateScene, so nothing is added here.
		pOnPopulateSceneCallback.onPopulateSceneFinished();	
	}

}
