package com.peldalia.weatherwise.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.ThemeResources;
import com.peldalia.weatherwise.andengine.scenes.WeatherScene;
import com.peldalia.weatherwise.andengine.scenes.WeatherSceneBundled;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.andengine.entity.IEntity;
import org.andengine.entity.particle.ParticleSystem;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {

	private static <T> T child(IEntity scene, Class<T> type) {
		for (int i = 0; i < scene.getChildCount(); i++) {
			if (type.isInstance(scene.getChildByIndex(i))) {
				return type.cast(scene.getChildByIndex(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static WeatherScene startWallpaper(LiveWallpaperService service) {
		WallpaperService.Engine wallpaper = service.onCreateEngine();
		wallpaper.onSurfaceCreated(null);
		wallpaper.onVisibilityChanged(true);
		return (WeatherScene) service.getEngine().getScene();
	}

	@Test
	public void wallpaperShowsTheStandardClearDayAndAnimatesTheWind() {
		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		WeatherScene scene = startWallpaper(service);

		assertTrue(scene instanceof WeatherSceneBundled);
		// back, sun, ground, animation, centrepiece, both foregrounds, front; the theme has no haze
		assertEquals(8, scene.getChildCount());
		AnimatedSprite wind = child(scene, AnimatedSprite.class);
		assertEquals(0, wind.getCurrentTileIndex());
		// frames 0-20 at 60 ms each: 8 frames have passed after half a second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(8, wind.getCurrentTileIndex());
	}

	@Test
	public void nextSceneTakesOverSharedTexturesAndDropsFallenRain() {
		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		WeatherScene clearDay = startWallpaper(service);
		Map<String, ITextureRegion> before = new HashMap<String, ITextureRegion>(clearDay.getReusableTextures());

		WeatherScene lightRain = new WeatherSceneBundled(service, service.getEngine(), 480, 800, ThemeResources.getBundle());
		lightRain.setDimensions(480, 800, 160, 2);
		lightRain.build(9, true, clearDay);

		String back = "" + R.drawable.standard_clear_day_back_hd;
		assertSame(before.get(back), lightRain.getReusableTextures().get(back));
		// only the clear-day centrepiece is left to the old scene to unload
		assertEquals(Collections.singleton("" + R.drawable.standard_clear_day_main_hd), clearDay.getReusableTextures().keySet());

		ParticleSystem<?> rain = child(lightRain, ParticleSystem.class);
		for (int i = 0; i < 100; i++) {
			lightRain.onUpdate(0.05f);
		}
		// 60-80 drops a second fall past the bottom in about 1.3 s, so about 100 stay alive
		assertTrue(rain.getParticleCount() > 40 && rain.getParticleCount() < 150);
	}
}
