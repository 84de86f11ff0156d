/*
 * Selects and loads the image layers and sprite-sheet animation settings for one installed weather
 * theme, all taken from a folder built from the "uatheme" path in the launch Bundle. The inherited
 * prepare hooks each point a set of File fields at layer images for one weather condition; the
 * wind and no-wind hooks read frame ranges, frame timing and grid size from the theme's JSON
 * config. loadTextures then turns every File that is set and present on disk into a texture
 * region. It first takes the region from the caller's old map when one is stored under the same
 * file name, otherwise it creates a new one, and it records each result in mReusableTextures. The
 * JSON config must exist before any wind or no-wind hook runs, either passed to the constructor or
 * loaded by prepareExtras.
 */
package com.peldalia.weatherwise.andengine.scenes;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.peldalia.weatherwise.andengine.extensions.TextureRegionFactory;
import com.peldalia.weatherwise.andengine.extensions.Utils;

import java.io.File;
import java.util.Map;

import org.andengine.engine.Engine;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherSceneAirship extends WeatherScene {
	
	/* Constants for the files inside the theme folder that we will need to fetch */
	public static final String CLEAR_DAY = "clear_day";
	/**
	 * Condition prefixes with no extension; each is joined with one of the suffix constants below
	 * to form a file name inside filePath.
	 */
	public static final String CLEAR_NIGHT = "clear_night";
	public static final String CLEAR_SUNRISE = "clear_sunrise";
	/**
	 * Layer suffixes: for example CLEAR_NIGHT + BACKGROUND gives "clear_night_back.jpg" and
	 * RAIN_DAY + CENTERPIECE gives "rain_day_main.png".
	 */
	public static final String CLOUDS = "_clouds.png";
	public static final String PCLOUDS = "_pclouds.png";
	public static final String RAIN_DAY = "rain_day";
	public static final String RAIN_NIGHT = "rain_night";
	public static final String SNOW_DAY = "snow_day";
	public static final String SNOW_NIGHT = "snow_night";
	public static final String LIGHTRAIN_DAY = "lightrain_day";
	public static final String LIGHTNING = "lightning";
	public static final String FOG_DAY = "fog_day";
	public static final String FOG_NIGHT = "fog_night";
	public static final String ICE_DAY = "icemix_day";
	public static final String ICE_NIGHT = "icemix_night";
	public static final String BACKGROUND = "_back.jpg";
	public static final String STONESCLOSE = "_foreground.png";
	public static final String STONESFAR = "_foreground2.png";
	public static final String GROUND = "_background.png";
	public static final String CENTERPIECE = "_main.png";
	public static final String MOVEABLE = "_front.png";
	public static final String HAZE = "_tgradient.png";
	public static final String SPECIAL = "_special.png";
	/**
	 * These names are used alone, without a condition prefix, so every condition shares the same
	 * sun, moon and particle images.
	 */
	public static final String SUN = "sun.png";
	public static final String MOON = "moon.png";
	public static final String RAIN_PARTICLE = "rain_particle.png";
	public static final String SNOW_PARTICLE_BIG = "snow_particle_big.png";
	public static final String SNOW_PARTICLE_SMALL = "snow_particle_small.png";
	
	/**
	 * Theme folder that all asset and config files are resolved against; set once in the
	 * constructor and never null after it returns.
	 */
	private File filePath = null;
	/**
	 * Parsed theme config. It comes from the constructor argument, or prepareExtras fills it
	 * lazily from extras.json; every JSON-reading hook relies on it being non-null.
	 */
	private JSONObject jsonResponse = null;
	private static final String THEME_LOCATION = "/theme/sd";
	
	/**
	 * Per-layer file choices made by the most recent prepare call. A field a hook does not assign
	 * keeps the value from an earlier call on this instance, and loadTextures skips any field that
	 * is null or names a file that does not exist.
	 */
	private File clouds, background, stonesClose, stonesFar, ground, animated,
			centerpiece, sun, special, moveable, haze, particleBig, particleSmall;
	
	
	/**
	 * Fails fast with IllegalArgumentException when extras is null or has no "uatheme" string, so
	 * no instance ever exists without a theme folder. theme_config may be null; prepareExtras then
	 * reads the config from disk.
	 */
	public WeatherSceneAirship(Context context, Engine engine, int view_width, int view_height, Bundle extras, JSONObject theme_config) {
		super(context, engine, view_width, view_height, extras);
		// We need to have received the theme path from the activity
		if (extras != null) {
			String path = null;
			path = extras.getString("uatheme");
			// A theme path of "/t" gives filePath "/t/theme/sd".
			if (path != null)
				filePath = new File(path+THEME_LOCATION);
			else
				throw new IllegalArgumentException(
						"Bundle must contain the theme path");
		} else
			throw new IllegalArgumentException("Bundle cannot be null");
		
		Log.d("peldalia", "PATH TO INSTALLED THEME : "+filePath.getAbsolutePath());
		
		externalContext = context;
		// A non-null config passed here takes priority, and extras.json is then never read.
		jsonResponse = theme_config;
	}

	/**
	 * Returns the config in use: the one passed in, the one prepareExtras parsed, or null if
	 * neither has happened yet.
	 */
	public JSONObject getThemeConfig() {
		return jsonResponse;
	}
		
	//Json Reader
	@Override
	protected void prepareExtras() {
		
		// extras.json is only opened when no config was supplied, but the File object is built
		// either way.
		File jsonExtras = new File(filePath, "extras.json");
		
		try {
			if (jsonResponse == null) {
				// The parsed object is cached in jsonResponse, so the later wind and no-wind hooks
				// reuse it and never reread the file.
				jsonResponse = new JSONObject(Utils.readFileToString(jsonExtras));
			}

			// Each getter throws JSONException when its key is missing or has the wrong type, so a
			// theme config without "egab", "anlocx" or "anlocy" stops scene setup here.
			anchorGroundBottom = jsonResponse.getBoolean("egab");
			animationXLoc = jsonResponse.getInt("anlocx");
			animationYLoc = jsonResponse.getInt("anlocy");
			} catch (Exception e) {
			// Any failure, whether reading the file, parsing it or reading a key, is rethrown
			// unchecked, so the caller gets one RuntimeException type whatever went wrong.
			e.printStackTrace();
			throw new RuntimeException("failed to read json file: " + e.toString());
		}
	}
	
	//Json Reader
	@Override
	protected void prepareDayWind() {
		
		try {
			// The sprite-sheet file name comes from the config, not from a constant, so each theme
			// names its own animation image.
			animated = new File(filePath, jsonResponse.getString("andt"));
			
			animationStartFrame = jsonResponse.getInt("andtstart");
			animationEndFrame = jsonResponse.getInt("andtend");
			
			// "anwwd" sets the frame duration for both day and night wind; the night wind hook
			// reads the same key.
			animationFrameDuration = jsonResponse.getInt("anwwd");
			
			// The column key "andnc" is shared with the day no-wind hook, while the row key
			// differs ("andwnr" here, "andnr" there). loadTextures uses these values to slice the
			// sprite sheet.
			animationCols = jsonResponse.getInt("andnc");
			animationRows = jsonResponse.getInt("andwnr");
			
			} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException("failed to read json file: " + e.toString());
		}
	}

	//Json Reader
	@Override
	protected void prepareDayNoWind() {
		
		try {
			animated = new File(filePath, jsonResponse.getString("andtnw"));

			// When "usf" is true, only the still-frame index is read. Start frame, end frame and
			// frame duration then keep whatever an earlier hook set.
			animationUseStillFrame = jsonResponse.getBoolean("usf");
			
			if (animationUseStillFrame)
				animationStillFrame = jsonResponse.getInt("annwdtsf");
			
			else {
				// "annwd" is the no-wind frame duration, shared with the night no-wind hook.
				animationStartFrame = jsonResponse.getInt("andtnwst");
				animationEndFrame = jsonResponse.getInt("andtnwend");
				animationFrameDuration = jsonResponse.getInt("annwd");
			}
			
			// Grid size is read in both branches because the no-wind sheet is a separate file that
			// still has to be sliced.
			animationCols = jsonResponse.getInt("andnc");
			animationRows = jsonResponse.getInt("andnr");
			
			} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException("failed to read json file: " + e.toString());
		}
	}

	//Json Reader
	@Override
	protected void prepareNightWind() {

		try {
			// Mirrors the day wind hook with night keys; only the frame-duration key "anwwd" is
			// the same.
			animated = new File(filePath, jsonResponse.getString("annt"));
			
			animationStartFrame = jsonResponse.getInt("anntstart");
			animationEndFrame = jsonResponse.getInt("anntend");
			
			animationFrameDuration = jsonResponse.getInt("anwwd");
			
			// "annnc" gives the column count for both night hooks; rows come from "annwnr" here
			// and "annnr" in the night no-wind hook.
			animationCols = jsonResponse.getInt("annnc");
			animationRows = jsonResponse.getInt("annwnr");
			
			} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException("failed to read json file: " + e.toString());
		}
	}


	//Json Reader
	@Override
	protected void prepareNightNoWind() {
		
		try {
			animated = new File(filePath, jsonResponse.getString("anntnw"));
			
			// Uses the same "usf" flag as the day no-wind hook, so one setting decides still-frame
			// mode for both day and night.
			animationUseStillFrame = jsonResponse.getBoolean("usf");
			
			if (animationUseStillFrame)
				animationStillFrame = jsonResponse.getInt("annwntsf");
			
			else {
				animationStartFrame = jsonResponse.getInt("anntnwst");
				animationEndFrame = jsonResponse.getInt("anntnwend");
				
				animationFrameDuration = jsonResponse.getInt("annwd");
			}
			
			// Read even in still-frame mode, since the tiled texture is always built from columns
			// and rows.
			animationCols = jsonResponse.getInt("annnc");
			animationRows = jsonResponse.getInt("annnr");
			
			} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException("failed to read json file: " + e.toString());
		}
	}

	@Override
	protected void prepareClearDay() {
		// Builds plain paths with no existence check; for example the background becomes
		// "clear_day_back.jpg" in the theme folder. Layers that are missing on disk are simply
		// left out by loadTextures.
		background = new File(filePath, CLEAR_DAY + BACKGROUND);
		stonesClose = new File(filePath, CLEAR_DAY + STONESCLOSE);
		stonesFar = new File(filePath, CLEAR_DAY + STONESFAR);
		ground = new File(filePath, CLEAR_DAY + GROUND);
		centerpiece = new File(filePath, CLEAR_DAY + CENTERPIECE);
		moveable = new File(filePath, CLEAR_DAY + MOVEABLE);
		haze = new File(filePath, CLEAR_DAY + HAZE);
		sun = new File(filePath, SUN);
		special = new File(filePath, CLEAR_DAY + SPECIAL);
	}

	@Override
	protected void prepareClearNight() {
		background = new File(filePath, CLEAR_NIGHT + BACKGROUND);
		stonesClose = new File(filePath, CLEAR_NIGHT + STONESCLOSE);
		stonesFar = new File(filePath, CLEAR_NIGHT + STONESFAR);
		ground = new File(filePath, CLEAR_NIGHT + GROUND);
		centerpiece = new File(filePath, CLEAR_NIGHT + CENTERPIECE);
		moveable = new File(filePath, CLEAR_NIGHT + MOVEABLE);
		haze = new File(filePath, CLEAR_NIGHT + HAZE);
		// The sun field also carries the moon image, so night conditions draw it through the same
		// texture slot.
		sun = new File(filePath, MOON);
		special = new File(filePath, CLEAR_NIGHT + SPECIAL);
	}

	@Override
	protected void prepareClearSunrise() {
		background = new File(filePath, CLEAR_SUNRISE + BACKGROUND);
		stonesClose = new File(filePath, CLEAR_SUNRISE + STONESCLOSE);
		stonesFar = new File(filePath, CLEAR_SUNRISE + STONESFAR);
		ground = new File(filePath, CLEAR_SUNRISE + GROUND);
		centerpiece = new File(filePath, CLEAR_SUNRISE + CENTERPIECE);
		moveable = new File(filePath, CLEAR_SUNRISE + MOVEABLE);
		haze = new File(filePath, CLEAR_SUNRISE + HAZE);
		sun = new File(filePath, SUN);
		special = new File(filePath, CLEAR_SUNRISE + SPECIAL);
	}

	@Override
	protected void prepareCloudyDay() {
		// The cloudy hooks reuse the clear layer set of the same time of day and only add the
		// cloud overlay; "_clouds.png" here versus "_pclouds.png" in the partly cloudy hooks.
		clouds = new File(filePath, CLEAR_DAY + CLOUDS);

		background = new File(filePath, CLEAR_DAY + BACKGROUND);
		stonesClose = new File(filePath, CLEAR_DAY + STONESCLOSE);
		stonesFar = new File(filePath, CLEAR_DAY + STONESFAR);
		ground = new File(filePath, CLEAR_DAY + GROUND);
		centerpiece = new File(filePath, CLEAR_DAY + CENTERPIECE);
		moveable = new File(filePath, CLEAR_DAY + MOVEABLE);
		haze = new File(filePath, CLEAR_DAY + HAZE);
		sun = new File(filePath, SUN);
		special = new File(filePath, CLEAR_DAY + SPECIAL);
	}
	
	@Override
	protected void preparePartlyCloudyDay() {
		clouds = new File(filePath, CLEAR_DAY + PCLOUDS);

		background = new File(filePath, CLEAR_DAY + BACKGROUND);
		stonesClose = new File(filePath, CLEAR_DAY + STONESCLOSE);
		stonesFar = new File(filePath, CLEAR_DAY + STONESFAR);
		ground = new File(filePath, CLEAR_DAY + GROUND);
		centerpiece = new File(filePath, CLEAR_DAY + CENTERPIECE);
		moveable = new File(filePath, CLEAR_DAY + MOVEABLE);
		haze = new File(filePath, CLEAR_DAY + HAZE);
		sun = new File(filePath, SUN);
		special = new File(filePath, CLEAR_DAY + SPECIAL);
	}

	@Override
	protected void prepareCloudyNight() {
		clouds = new File(filePath, CLEAR_NIGHT + CLOUDS);

		background = new File(filePath, CLEAR_NIGHT + BACKGROUND);
		stonesClose = new File(filePath, CLEAR_NIGHT + STONESCLOSE);
		stonesFar = new File(filePath, CLEAR_NIGHT + STONESFAR);
		ground = new File(filePath, CLEAR_NIGHT + GROUND);
		centerpiece = new File(filePath, CLEAR_NIGHT + CENTERPIECE);
		moveable = new File(filePath, CLEAR_NIGHT + MOVEABLE);
		haze = new File(filePath, CLEAR_NIGHT + HAZE);
		sun = new File(filePath, MOON);
		special = new File(filePath, CLEAR_NIGHT + SPECIAL);
	}
	
	@Override
	protected void preparePartlyCloudyNight() {
		clouds = new File(filePath, CLEAR_NIGHT + PCLOUDS);

		background = new File(filePath, CLEAR_NIGHT + BACKGROUND);
		stonesClose = new File(filePath, CLEAR_NIGHT + STONESCLOSE);
		stonesFar = new File(filePath, CLEAR_NIGHT + STONESFAR);
		ground = new File(filePath, CLEAR_NIGHT + GROUND);
		centerpiece = new File(filePath, CLEAR_NIGHT + CENTERPIECE);
		moveable = new File(filePath, CLEAR_NIGHT + MOVEABLE);
		haze = new File(filePath, CLEAR_NIGHT + HAZE);
		sun = new File(filePath, MOON);
		special = new File(filePath, CLEAR_NIGHT + SPECIAL);
	}

	@Override
	protected void prepareCloudySunrise() {
		clouds = new File(filePath, CLEAR_SUNRISE + CLOUDS);

		background = new File(filePath, CLEAR_SUNRISE + BACKGROUND);
		stonesClose = new File(filePath, CLEAR_SUNRISE + STONESCLOSE);
		stonesFar = new File(filePath, CLEAR_SUNRISE + STONESFAR);
		ground = new File(filePath, CLEAR_SUNRISE + GROUND);
		centerpiece = new File(filePath, CLEAR_SUNRISE + CENTERPIECE);
		moveable = new File(filePath, CLEAR_SUNRISE + MOVEABLE);
		haze = new File(filePath, CLEAR_SUNRISE + HAZE);
		sun = new File(filePath, SUN);
		special = new File(filePath, CLEAR_SUNRISE + SPECIAL);
	}
	
	@Override
	protected void preparePartlyCloudySunrise() {
		clouds = new File(filePath, CLEAR_SUNRISE + PCLOUDS);

		background = new File(filePath, CLEAR_SUNRISE + BACKGROUND);
		stonesClose = new File(filePath, CLEAR_SUNRISE + STONESCLOSE);
		stonesFar = new File(filePath, CLEAR_SUNRISE + STONESFAR);
		ground = new File(filePath, CLEAR_SUNRISE + GROUND);
		centerpiece = new File(filePath, CLEAR_SUNRISE + CENTERPIECE);
		moveable = new File(filePath, CLEAR_SUNRISE + MOVEABLE);
		haze = new File(filePath, CLEAR_SUNRISE + HAZE);
		sun = new File(filePath, SUN);
		special = new File(filePath, CLEAR_SUNRISE + SPECIAL);
	}

	@Override
	protected void prepareDayRain() {
		background = new File(filePath, RAIN_DAY + BACKGROUND);
		stonesClose = new File(filePath, RAIN_DAY + STONESCLOSE);
		stonesFar = new File(filePath, RAIN_DAY + STONESFAR);
		ground = new File(filePath, RAIN_DAY + GROUND);
		centerpiece = new File(filePath, RAIN_DAY + CENTERPIECE);
		moveable = new File(filePath, RAIN_DAY + MOVEABLE);
		haze = new File(filePath, RAIN_DAY + HAZE);
		sun = new File(filePath, SUN);
		special = new File(filePath, RAIN_DAY + SPECIAL);
		// Rain sets only the big particle; particleSmall keeps any earlier value.
		particleBig = new File(filePath, RAIN_PARTICLE);
	}

	@Override
	protected void prepareRainNight() {
		background = new File(filePath, RAIN_NIGHT + BACKGROUND);
		// Only the close foreground and the front layer may fall back to their rain-day versions;
		// the other night layers must exist under the rain-night prefix or they are skipped.
		stonesClose = assetOrSubstitute(STONESCLOSE, RAIN_NIGHT, RAIN_DAY);
		stonesFar = new File(filePath, RAIN_NIGHT + STONESFAR);
		ground = new File(filePath, RAIN_NIGHT + GROUND);
		centerpiece = new File(filePath, RAIN_NIGHT + CENTERPIECE);
		moveable = assetOrSubstitute(MOVEABLE, RAIN_NIGHT, RAIN_DAY);
		haze = new File(filePath, RAIN_NIGHT + HAZE);
		sun = new File(filePath, MOON);
		special = new File(filePath, RAIN_NIGHT + SPECIAL);
		particleBig = new File(filePath, RAIN_PARTICLE);
	}

	@Override
	protected void prepareDaySnow() {
		background = new File(filePath, SNOW_DAY + BACKGROUND);
		stonesClose = new File(filePath, SNOW_DAY + STONESCLOSE);
		stonesFar = new File(filePath, SNOW_DAY + STONESFAR);
		ground = new File(filePath, SNOW_DAY + GROUND);
		centerpiece = new File(filePath, SNOW_DAY + CENTERPIECE);
		moveable = new File(filePath, SNOW_DAY + MOVEABLE);
		haze = new File(filePath, SNOW_DAY + HAZE);
		sun = new File(filePath, SUN);
		special = new File(filePath, SNOW_DAY + SPECIAL);
		// Snow is the only condition family that sets both particle images from snow files.
		particleBig = new File(filePath, SNOW_PARTICLE_BIG);
		particleSmall = new File(filePath, SNOW_PARTICLE_SMALL);
	}
	
	@Override
	protected void prepareSnowNight() {
		background = new File(filePath, SNOW_NIGHT + BACKGROUND);
		stonesClose = new File(filePath, SNOW_NIGHT + STONESCLOSE);
		stonesFar = new File(filePath, SNOW_NIGHT + STONESFAR);
		ground = new File(filePath, SNOW_NIGHT + GROUND);
		centerpiece = new File(filePath, SNOW_NIGHT + CENTERPIECE);
		moveable = new File(filePath, SNOW_NIGHT + MOVEABLE);
		haze = new File(filePath, SNOW_NIGHT + HAZE);
		sun = new File(filePath, MOON);
		special = new File(filePath, SNOW_NIGHT + SPECIAL);
		particleBig = new File(filePath, SNOW_PARTICLE_BIG);
		particleSmall = new File(filePath, SNOW_PARTICLE_SMALL);
	}

	@Override
	protected void prepareIceDay() {
		// Only the background falls back, to the snow image of the same time of day; the other ice
		// layers have no substitute.
		background = assetOrSubstitute(BACKGROUND, ICE_DAY, SNOW_DAY);
		stonesClose = new File(filePath, ICE_DAY + STONESCLOSE);
		stonesFar = new File(filePath, ICE_DAY + STONESFAR);
		ground = new File(filePath, ICE_DAY + GROUND);
		centerpiece = new File(filePath, ICE_DAY + CENTERPIECE);
		moveable = new File(filePath, ICE_DAY + MOVEABLE);
		haze = new File(filePath, ICE_DAY + HAZE);
		sun = new File(filePath, MOON);
		special = new File(filePath, ICE_DAY + SPECIAL);
		// The ice mix pairs the rain particle as the big particle with the small snow particle.
		particleBig = new File(filePath, RAIN_PARTICLE);
		particleSmall = new File(filePath, SNOW_PARTICLE_SMALL);
	}
	
	@Override
	protected void prepareIceNight() {
		background = assetOrSubstitute(BACKGROUND, ICE_NIGHT, SNOW_NIGHT);
		stonesClose = new File(filePath, ICE_NIGHT + STONESCLOSE);
		stonesFar = new File(filePath, ICE_NIGHT + STONESFAR);
		ground = new File(filePath, ICE_NIGHT + GROUND);
		centerpiece = new File(filePath, ICE_NIGHT + CENTERPIECE);
		moveable = new File(filePath, ICE_NIGHT + MOVEABLE);
		haze = new File(filePath, ICE_NIGHT + HAZE);
		sun = new File(filePath, MOON);
		special = new File(filePath, ICE_NIGHT + SPECIAL);
		particleBig = new File(filePath, RAIN_PARTICLE);
		particleSmall = new File(filePath, SNOW_PARTICLE_SMALL);
	}

	/**
	 * Light rain day falls back to the clear day layers when its own images are absent. Its haze
	 * and clouds have no fallback, so fileExists() drops them if they are missing.
	 */
	@Override
	protected void prepareLightRainDay() {
		clouds = new File(filePath, LIGHTRAIN_DAY + CLOUDS);

		background = assetOrSubstitute(BACKGROUND, LIGHTRAIN_DAY, CLEAR_DAY);
		stonesClose = assetOrSubstitute(STONESCLOSE, LIGHTRAIN_DAY, CLEAR_DAY);
		stonesFar = assetOrSubstitute(STONESFAR, LIGHTRAIN_DAY, CLEAR_DAY);
		ground = assetOrSubstitute(GROUND, LIGHTRAIN_DAY, CLEAR_DAY);
		centerpiece = assetOrSubstitute(CENTERPIECE, LIGHTRAIN_DAY, CLEAR_DAY);
		moveable = assetOrSubstitute(MOVEABLE, LIGHTRAIN_DAY, CLEAR_DAY);
		haze = new File(filePath, LIGHTRAIN_DAY + HAZE);
		sun = new File(filePath, SUN);
		special = assetOrSubstitute(SPECIAL, LIGHTRAIN_DAY, CLEAR_DAY);
		particleBig = new File(filePath, RAIN_PARTICLE);
	}
	
	@Override
	protected void prepareRainLightning() {
		// Each layer picks its own fallback chain, so a lightning scene can mix rain-night,
		// rain-day and light-rain images.
		background = assetOrSubstitute(BACKGROUND, LIGHTNING, RAIN_NIGHT);
		stonesClose = assetOrSubstitute(STONESCLOSE, LIGHTNING, RAIN_DAY);
		stonesFar = new File(filePath, LIGHTNING + STONESFAR);
		ground = assetOrSubstitute(GROUND, LIGHTNING, RAIN_DAY);
		// Tries "lightning_main.png", then "lightrain_day_main.png", then "rain_day_main.png". If
		// none exists, the last path is returned and loadTextures skips it.
		centerpiece = assetOrSubstitute(CENTERPIECE, LIGHTNING, LIGHTRAIN_DAY, RAIN_DAY);
		moveable = assetOrSubstitute(MOVEABLE, LIGHTNING, RAIN_DAY);
		haze = new File(filePath, LIGHTNING + HAZE);
		sun = new File(filePath, MOON);
		special = assetOrSubstitute(SPECIAL, LIGHTNING, LIGHTRAIN_DAY, RAIN_DAY);
		particleBig = new File(filePath, RAIN_PARTICLE);
	}

	@Override
	protected void prepareLightningNoRain() {
		// This reuses the full lightning layer set and then drops the rain particle, so fileExists() skips
		// that texture and no rain particles are loaded.
		prepareRainLightning();
		particleBig = null;
	}

	@Override
	protected void prepareFogDay() {
		// The fog hooks assign neither sun nor clouds, so both keep the values from the previous
		// prepare call.
		background = assetOrSubstitute(BACKGROUND, FOG_DAY, CLEAR_DAY);
		stonesClose = assetOrSubstitute(STONESCLOSE, FOG_DAY, CLEAR_DAY);
		stonesFar = assetOrSubstitute(STONESFAR, FOG_DAY, CLEAR_DAY);
		ground = assetOrSubstitute(GROUND, FOG_DAY, CLEAR_DAY);
		centerpiece = assetOrSubstitute(CENTERPIECE, FOG_DAY, CLEAR_DAY);
		moveable = assetOrSubstitute(MOVEABLE, FOG_DAY, CLEAR_DAY);
		haze = new File(filePath, FOG_DAY + HAZE);
		special = new File(filePath, FOG_DAY + SPECIAL);
	}

	@Override
	protected void prepareFogNight() {
		background = assetOrSubstitute(BACKGROUND, FOG_NIGHT, CLEAR_NIGHT);
		stonesClose = assetOrSubstitute(STONESCLOSE, FOG_NIGHT, CLEAR_NIGHT);
		stonesFar = assetOrSubstitute(STONESFAR, FOG_NIGHT, CLEAR_NIGHT);
		ground = assetOrSubstitute(GROUND, FOG_NIGHT, CLEAR_NIGHT);
		centerpiece = assetOrSubstitute(CENTERPIECE, FOG_NIGHT, CLEAR_NIGHT);
		moveable = assetOrSubstitute(MOVEABLE, FOG_NIGHT, CLEAR_NIGHT);
		haze = new File(filePath, FOG_NIGHT + HAZE);
		// With no substitute prefixes this is just the fog-night special file, returned whether or
		// not it exists.
		special = assetOrSubstitute(SPECIAL, FOG_NIGHT);
	}

	
	@Override
	public void loadTextures(Engine engine, Map<String, ITextureRegion> oldTextures) {
		// Each layer below follows one pattern: claim a matching old texture by file name, or
		// build a new one, then record it for later reuse.
		TextureManager textureManager = engine.getTextureManager();
		if (fileExists(background)) {
			// remove() rather than get() means each old texture is claimed at most once. Whatever
			// is left in oldTextures after this call is what the new scene did not reuse.
			texBackground = oldTextures.remove(background.getName());
			if (texBackground == null) {
				texBackground = TextureRegionFactory.createFromFile(textureManager, externalContext, background, 0, 0);
			}
			// Keys are bare file names without the folder, so the same image chosen by two
			// different conditions maps to one entry.
			mReusableTextures.put(background.getName(), texBackground);
		}

		if (fileExists(sun)) {
			texSun = oldTextures.remove(sun.getName());
			if (texSun == null) {
				texSun = TextureRegionFactory.createFromFile(textureManager, externalContext, sun, 0, 0);
			}
			mReusableTextures.put(sun.getName(), texSun);
		}

		// clouds is null until a cloudy or light-rain hook has run on this instance; fileExists
		// guards that case.
		if (fileExists(clouds)) {
			texClouds = oldTextures.remove(clouds.getName());
			if (texClouds == null) {
				texClouds = TextureRegionFactory.createFromFile(textureManager, externalContext, clouds, 0, 0);
			}
			mReusableTextures.put(clouds.getName(), texClouds);
		}				

		if (fileExists(special)) {
			texSpecial = oldTextures.remove(special.getName());
			if (texSpecial == null) {
				texSpecial = TextureRegionFactory.createFromFile(textureManager, externalContext, special, 0, 0);
			}
			mReusableTextures.put(special.getName(), texSpecial);
		}		

		if (fileExists(ground)) {
			texGround = oldTextures.remove(ground.getName());
			if (texGround == null) {
				texGround = TextureRegionFactory.createFromFile(textureManager, externalContext, ground, 0, 0);
			}
			mReusableTextures.put(ground.getName(), texGround);
		}

		if (fileExists(centerpiece)) {
			texCenterpiece = oldTextures.remove(centerpiece.getName());
			if (texCenterpiece == null) {
				texCenterpiece = TextureRegionFactory.createFromFile(textureManager, externalContext, centerpiece, 0, 0);
			}
			mReusableTextures.put(centerpiece.getName(), texCenterpiece);
		}

		if (fileExists(stonesClose)) {
			texStonesClose = oldTextures.remove(stonesClose.getName());
			if (texStonesClose == null) {
				texStonesClose = TextureRegionFactory.createFromFile(textureManager, externalContext, stonesClose, 0, 0);
			}
			mReusableTextures.put(stonesClose.getName(), texStonesClose);
		}

		if (fileExists(stonesFar)) {
			texStonesFar = oldTextures.remove(stonesFar.getName());
			if (texStonesFar == null) {
				texStonesFar = TextureRegionFactory.createFromFile(textureManager, externalContext, stonesFar, 0, 0);
			}
			mReusableTextures.put(stonesFar.getName(), texStonesFar);
		}

		if (fileExists(haze)) {
			texHaze = oldTextures.remove(haze.getName());
			if (texHaze == null) {
				texHaze = TextureRegionFactory.createFromFile(textureManager, externalContext, haze, 0, 0);
			}
			mReusableTextures.put(haze.getName(), texHaze);
		}

		if (fileExists(moveable)) {
			texMoveable = oldTextures.remove(moveable.getName());
			if (texMoveable == null) {
				texMoveable = TextureRegionFactory.createFromFile(textureManager, externalContext, moveable, 0, 0);
			}
			mReusableTextures.put(moveable.getName(), texMoveable);
		}

		if (fileExists(particleBig)) {
			texParticleBig = oldTextures.remove(particleBig.getName());
			if (texParticleBig == null) {
				texParticleBig = TextureRegionFactory.createFromFile(textureManager, externalContext, particleBig, 0, 0);
			}
			mReusableTextures.put(particleBig.getName(), texParticleBig);
		}

		if (fileExists(particleSmall)) {
			texParticleSmall = oldTextures.remove(particleSmall.getName());
			if (texParticleSmall == null) {
				texParticleSmall = TextureRegionFactory.createFromFile(textureManager, externalContext, particleSmall, 0, 0);
			}
			mReusableTextures.put(particleSmall.getName(), texParticleSmall);
		}

		if (fileExists(animated)) {
			// A region stored under the sprite-sheet's name has to be tiled for this cast to
			// succeed.
			texAnimated = (TiledTextureRegion) oldTextures.remove(animated.getName());
			if (texAnimated == null) {
				// Columns and rows take effect only when the texture is newly built; a reused
				// tiled region keeps the grid it was created with.
				texAnimated = TextureRegionFactory.createTiledFromFile(textureManager, externalContext, animated, 0, 0, animationCols, animationRows);
			}
			mReusableTextures.put(animated.getName(), texAnimated);
		}
	}
	
	/**
	 * The null check comes first, so layers a condition never assigned are skipped without
	 * touching the file system.
	 */
	private boolean fileExists(File file) {
		return file != null && file.exists();
	}

	// Returns the asset for the given prefix, falling back to the first substitute prefix whose asset exists
	private File assetOrSubstitute(final String asset, final String prefix, final String... subprefixes) {
		File returnFile = null;
		// The condition's own file is always the first candidate, and it is returned unchanged
		// when there are no substitute prefixes.
		returnFile = new File(filePath, prefix + asset);
		int len = subprefixes.length;
		for (int i = 0; i<len ; i++) {
			// A substitute is tried only while no existing file has been found.
			if (returnFile == null || !returnFile.exists()) {
				returnFile = new File(filePath, subprefixes[i] + asset);
				// Returns the first substitute that exists, in argument order, so earlier prefixes
				// take priority.
				if (returnFile.exists()) {
					return returnFile;
				}
			}
		}
		// Reached when the primary exists or when no candidate exists. In the second case this is
		// the last substitute tried, which does not exist, so callers must still check existence.
		return returnFile;
	}
}
