/*
 * Starts the live wallpaper service's engine under Robolectric and checks the scene it shows. It
 * checks the default scene's type and child count. It also checks that a second scene built over
 * the first takes the first's shared texture regions, leaves the first only the region it alone
 * uses, and adds a particle system.
 */
package com.peldalia.weatherwise.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.service.wallpaper.WallpaperService;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.ThemeResources;
import com.peldalia.weatherwise.andengine.scenes.WeatherScene;
import com.peldalia.weatherwise.andengine.scenes.WeatherSceneBundled;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.andengine.entity.IEntity;
import org.andengine.entity.particle.ParticleSystem;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {

	/**
	 * Returns the first direct child that is an instance of type. Grandchildren are not searched,
	 * and the AssertionError naming the type fails the test when none matches.
	 */
	private static <T> T child(IEntity scene, Class<T> type) {
		for (int i = 0; i < scene.getChildCount(); i++) {
			if (type.isInstance(scene.getChildByIndex(i))) {
				return type.cast(scene.getChildByIndex(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * Runs the engine through creation, surface creation (with no holder) and visibility, in that
	 * order, and then expects the service's engine to hold a WeatherScene.
	 */
	private static WeatherScene startWallpaper(LiveWallpaperService service) {
		WallpaperService.Engine wallpaper = service.onCreateEngine();
		wallpaper.onSurfaceCreated(null);
		wallpaper.onVisibilityChanged(true);
		return (WeatherScene) service.getEngine().getScene();
	}

	@Test
	public void wallpaperShowsTheStandardClearDay() {
		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		WeatherScene scene = startWallpaper(service);

		assertTrue(scene instanceof WeatherSceneBundled);
		// back, sun, ground, animation, centrepiece, both foregrounds, front; the theme has no haze
		assertEquals(8, scene.getChildCount());
	}

	@Test
	public void nextSceneTakesOverSharedTexturesAndHasRain() {
		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		WeatherScene clearDay = startWallpaper(service);
		// Copied because building the next scene removes entries from the old scene's map; the
		// copy keeps the original region objects for the identity check below.
		Map<String, ITextureRegion> before = new HashMap<String, ITextureRegion>(clearDay.getReusableTextures());

		WeatherScene lightRain = new WeatherSceneBundled(service, service.getEngine(), 480, 800, ThemeResources.getBundle());
		lightRain.setDimensions(480, 800, 160, 2);
		lightRain.build(9, true, clearDay);

		// Reusable textures are keyed by the drawable's resource id written as a decimal string.
		String back = "" + R.drawable.standard_clear_day_back_hd;
		// assertSame requires the very same region object, not a reloaded equal one.
		assertSame(before.get(back), lightRain.getReusableTextures().get(back));
		// only the clear-day centrepiece is left to the old scene to unload
		assertEquals(Collections.singleton("" + R.drawable.standard_clear_day_main_hd), clearDay.getReusableTextures().keySet());

		// light rain falls as particles
		child(lightRain, ParticleSystem.class);
	}
}
