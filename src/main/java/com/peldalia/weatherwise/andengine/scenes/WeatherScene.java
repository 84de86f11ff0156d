/*
 * Builds and animates a layered weather picture in an AndEngine scene. A caller sets the size with
 * setDimensions and then calls build. build runs prepareResources so the subclass hooks fill the
 * tex* and animation fields for a condition code and wind flag, lets the subclass load textures
 * through loadTextures, and then attaches one sprite for each non-null texture from back to front.
 * The condition code also selects rain, snow or sleet particle systems, or a full-screen white
 * rectangle whose alpha a timer pulses. Accelerometer events then slide several layers around the
 * x positions recorded in build, and unload detaches the dynamic entities and releases the
 * textures held in mReusableTextures.
 */
package com.peldalia.weatherwise.andengine.scenes;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;

import com.peldalia.weatherwise.andengine.extensions.Utils;
import com.peldalia.weatherwise.andengine.extensions.YValueExpireParticleModifier;
import com.peldalia.weatherwise.structures.Weather;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.particle.ParticleSystem;
import org.andengine.entity.particle.SpriteParticleSystem;
import org.andengine.entity.particle.emitter.RectangleParticleEmitter;
import org.andengine.entity.particle.initializer.AccelerationParticleInitializer;
import org.andengine.entity.particle.initializer.BlendFunctionParticleInitializer;
import org.andengine.entity.particle.initializer.RotationParticleInitializer;
import org.andengine.entity.particle.initializer.ScaleParticleInitializer;
import org.andengine.entity.particle.initializer.VelocityParticleInitializer;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.sensor.acceleration.AccelerationData;
import org.andengine.input.sensor.acceleration.IAccelerationListener;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Implements IAccelerationListener so that the object receiving sensor events moves its own layer
 * sprites directly.
 */
public abstract class WeatherScene extends UnloaderScene implements
		IAccelerationListener {
	// Layer constants
	public static final int LAYER_BACKGROUND = 0;
	public static final int LAYER_SUN = 1;
	public static final int LAYER_CLOUDS = 2;
	public static final int LAYER_SPECIAL = 3;
	public static final int LAYER_GROUND = 4;
	public static final int LAYER_ANIMATED = 5;
	public static final int LAYER_CENTERPIECE = 6;
	public static final int LAYER_FOREGROUND_2 = 7;
	public static final int LAYER_FOREGROUND_1 = 8;
	public static final int LAYER_FRONT = 9;
	public static final int LAYER_HAZE = 10;

	public static final int NUM_LAYERS = 11;

	/**
	 * Set only by setDimensions; both stay 0 until it runs, and build uses them for every
	 * bottom-anchored y, emitter width and the lightning rectangle, so setDimensions must come
	 * first.
	 */
	protected int SCENE_WIDTH;
	protected int SCENE_HEIGHT;
	protected Context externalContext;

	// layers
	protected Sprite mBackground, mSun, mClouds, mSpecial,
			mCenterPiece, mMoveable, mStonesClose, mStonesFar, mGround, mHaze;
	protected AnimatedSprite mAnimated;

	/**
	 * Assigned by the particle loaders: snow and sleet fill both fields, rain fills only the
	 * first. disableAnimations and unload check each one for null.
	 */
	protected ParticleSystem<Sprite> mParticleSystem;
	protected ParticleSystem<Sprite> mParticleSystem2;
	
	/**
	 * Created only for codes 16 and 31, before makeLightning is called, because the timer callback
	 * reads it on every flash.
	 */
	private Rectangle mLightningRectangle;

	/**
	 * Shareable textures: build hands the previous scene's map to loadTextures, and unload
	 * releases every region still in this map and then empties it.
	 */
	protected Map<String, ITextureRegion> mReusableTextures = new HashMap<String, ITextureRegion>();
	protected ITextureRegion texBackground, texSun, texClouds, texSpecial,
			texGround, texCenterpiece, texMoveable, texStonesFar,
			texStonesClose, texParticleSmall, texParticleBig, texHaze;

	protected TiledTextureRegion texAnimated;

	/**
	 * X positions each parallax layer received in build. slideLayers targets these plus at most
	 * travel pixels, and each new x is a blend of the old x and that target, so a layer never
	 * drifts further than its travel from where build placed it.
	 */
	private float orgXstonesFar, orgXstonesClose, orgXspecial, orgXAnimated,
			orgXcenterPiece, orgXMovable;

 // parallax travel, in pixels, of the layer currently being slid
	float travel = 0;
	/**
	 * False until the first accelerometer event has been handled, so that the first event snaps
	 * the layers straight to their targets instead of easing toward them.
	 */
	boolean isAccelerationInitd = false;
	/**
	 * Cleared by disableAnimations; once it is false, accelerometer events no longer move any
	 * layer, and nothing in this class sets it back.
	 */
	boolean animationsEnabled = true;

	// variables for animated layer
	protected int animationCols, animationRows, animationXLoc, animationYLoc,
			animationStartFrame, animationEndFrame, animationFrameDuration,
			animationStillFrame;
	protected boolean animationUseStillFrame;

	// passed in specific scene initialization parameters
	protected Bundle extras;

	/**
	 * When true, build puts the ground's bottom edge on the scene's bottom edge; otherwise the
	 * ground sprite sits at the top-left corner.
	 */
	protected boolean anchorGroundBottom;
	protected int density;
	protected int screenSize;
	protected int currentCondition = 0;

	/**
	 * The wait between flashes is LIGHTNING_DELAY seconds plus a Utils.random value between
	 * LIGHTNING_MIN and LIGHTNING_MAX. The first flash comes after the TimerHandler's initial 1
	 * second.
	 */
	private static final int LIGHTNING_DELAY = 3;
	private static final int LIGHTNING_MAX = 12;
	private static final int LIGHTNING_MIN = 0;

	/**
	 * Severity levels passed to the particle loaders; any other value falls through to each
	 * loader's default branch.
	 */
	public static final int SEV_LIGHT = 0;
	public static final int SEV_MODERATE = 1;
	public static final int SEV_HEAVY = 2;

	public WeatherScene(Context context, Engine engine, int WIDTH, int HEIGHT,
			Bundle extras) {
		super(context, engine, WIDTH, HEIGHT, 1);
		// Only stored here; subclasses can read it in prepareExtras, which prepareResources calls
		// before any other hook.
		this.extras = extras;
	}

	/**
	 * Calls the subclass hooks in a fixed order: extras first, then exactly one of the four
	 * day/night and wind setups, then one condition setup. The condition hook runs last, so any
	 * field it assigns replaces the value an earlier hook set.
	 */
	public void prepareResources(int currentConditions, boolean windy) {
		// Kept in a field because the later switches in build read currentCondition rather than
		// their own argument.
		currentCondition = currentConditions;

		prepareExtras();

		// initializes all the day/night/wind combination fields
		if (Weather.isDaytime(currentConditions)) {
			if (windy) {
				prepareDayWind();
			} else {
				prepareDayNoWind();
			}
		} else {
			if (windy) {
				prepareNightWind();
			} else {
				prepareNightNoWind();
			}
		}
		// assigns all the location, size values of graphics
		// (numeric weather condition codes)
		switch (currentConditions) {
		case 0:
			prepareClearDay();
			break;

		case 1:
			prepareClearNight();
			break;			

		case 3:
		case 20:
			prepareDayRain();
			break;

		case 4:
		case 19:
		case 21:
			prepareRainNight();
			break;

		case 5:
		case 22:
		case 24:
			prepareDaySnow();
			break;

		case 6:
		case 23:
		case 25:
			prepareSnowNight();
			break;

		case 7:
		case 26:
		case 27:
			prepareIceDay();
			break;

		case 8:
		case 28:
		case 29:
			prepareIceNight();
			break;
			
		case 14:
			prepareCloudyNight();
			break;
			
		case 10:
			preparePartlyCloudyDay();
			break;
			
		case 11:
			preparePartlyCloudyNight();
			break;
			
		case 12:
			preparePartlyCloudySunrise();
			break;
			
		case 15:
			prepareCloudySunrise();
			break;
			
		case 2:
			prepareClearSunrise();
			break;
			
		case 31:
			prepareLightningNoRain();
			break;
			
		case 17:
			prepareFogDay();
			break;
			
		case 18:
			prepareFogNight();
			break;
			
		case 16:
			prepareRainLightning();
			break;
			
		case 9:
			prepareLightRainDay();
			break;

		// Codes not listed above, for example 13 or 30, fall back to prepareCloudyDay.
		default:
			prepareCloudyDay();

		}	
}

	/**
	 * Sprites are created only after prepareResources and loadTextures have both run. Each layer
	 * is built only when its tex* field is non-null, so a subclass leaves a layer out by leaving
	 * that field null.
	 */
	public void build(int currentConditions, boolean windy,
			WeatherScene oldScene) {

		long start = System.currentTimeMillis();
		// declares graphics
		prepareResources(currentConditions, windy);
		long end = System.currentTimeMillis();
		long totalPrepare = end - start;
		start = System.currentTimeMillis();
		int textureReuseNum;
		Map<String, ITextureRegion> oldTextures;
		// Without an old scene an empty map is passed, so loadTextures always receives a non-null
		// map.
		if (oldScene != null) {
			oldTextures = oldScene.getReusableTextures();
		} else {
			oldTextures = new HashMap<String, ITextureRegion>();
		}
		// The size before loadTextures minus the size after it is the number of entries that call
		// removed from the old scene's map.
		textureReuseNum = oldTextures.size();
		loadTextures(getEngine(), oldTextures);
		textureReuseNum = textureReuseNum - oldTextures.size();
		end = System.currentTimeMillis();

		long totalTexture = end - start;
		VertexBufferObjectManager VBO = getEngine()
				.getVertexBufferObjectManager();
		float cX, cY;

		// out of all the graphics common to any weather condition, assigns
		// sprite locations with declared textures
		if (texBackground != null) {
			mBackground = new Sprite(0, 0, texBackground, VBO);
			this.attachChild(mBackground);
		}
		// Reset here so that the default branch of the sun switch leaves the sun at the origin.
		cX = cY = 0;
		if (texSun != null) {

			switch (currentCondition) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
			case 16:
			case 17:
			case 18:
			case 26:
			case 27:
			case 28:
			case 29:
			case 31:
				cX = 0;
				cY = 0;
				break;

			// For codes 2, 12 and 15 the sun's y comes from Utils.centerH applied to the scene
			// height and the ground texture, truncated to an int.
			case 2:
				cX = 0;
				cY = (int) Utils.centerH(SCENE_HEIGHT, texGround);
				break;

			case 15:
				cX = 0;
				cY = (int) Utils.centerH(SCENE_HEIGHT, texGround);
				break;
				
			case 12:
				cX = 0;
				cY = (int) Utils.centerH(SCENE_HEIGHT, texGround);
				break;
			default:
				Log.w("WeatherApp", "unknown weather condition");				
			}
			mSun = new Sprite(cX, cY, texSun, VBO);
			this.attachChild(mSun);
		}
		if (texClouds != null) {
			cX = cY = 0;			
			mClouds = new Sprite(cX, cY, texClouds, VBO);
			this.attachChild(mClouds);
		}
		if (texSpecial != null) {
			// Centered horizontally with its bottom edge on the scene's bottom edge; the centered
			// x is saved as the parallax rest position. The centerpiece, stone and moveable layers
			// below follow the same pattern.
			cX = Utils.centerW(SCENE_WIDTH, texSpecial);
			orgXspecial = cX;
			cY = SCENE_HEIGHT - texSpecial.getHeight();
			mSpecial = new Sprite(cX, cY, texSpecial, VBO);
			this.attachChild(mSpecial);
		}
		if (texGround != null) {
			if (anchorGroundBottom) {
				mGround = new Sprite(0, (SCENE_HEIGHT - texGround.getHeight()),
						texGround, VBO);
				} else {
				mGround = new Sprite(0, 0, texGround, VBO);
			}
			this.attachChild(mGround);
		}

		if (texAnimated != null) {

			// calculates location of animated graphic
			cX = (int) (1.5 * animationXLoc);
			orgXAnimated = cX;
			cY = SCENE_HEIGHT
					- (int) (1.5 * animationYLoc);
			mAnimated = new AnimatedSprite(cX, cY, texAnimated, VBO);
			this.attachChild(mAnimated);
			// checks if the animated graphic should stay still
			if (!animationUseStillFrame || windy) {
				// creates frame durations array as needed for animate command
				long[] duration = new long[animationEndFrame
						- animationStartFrame + 1];
				for (int i = 0; i < duration.length; i++) {
					duration[i] = animationFrameDuration;
				}
				mAnimated.animate(duration, animationStartFrame,
						animationEndFrame, true);
			} else {
				mAnimated.setCurrentTileIndex(animationStillFrame);
			}
		}
		if (texCenterpiece != null) {
			cX = Utils.centerW(SCENE_WIDTH, texCenterpiece);
			orgXcenterPiece = cX;
			cY = SCENE_HEIGHT - texCenterpiece.getHeight();
			mCenterPiece = new Sprite(cX, cY, texCenterpiece, VBO);
			this.attachChild(mCenterPiece);
		}
		if (texStonesClose != null) {
			cX = Utils.centerW(SCENE_WIDTH, texStonesClose);
			orgXstonesClose = cX;
			cY = SCENE_HEIGHT - texStonesClose.getHeight();
			mStonesClose = new Sprite(cX, cY, texStonesClose, VBO);
			this.attachChild(mStonesClose);
		}
		if (texStonesFar != null) {
			cX = Utils.centerW(SCENE_WIDTH, texStonesFar);
			orgXstonesFar = cX;
			cY = SCENE_HEIGHT - texStonesFar.getHeight();
			mStonesFar = new Sprite(cX, cY, texStonesFar, VBO);

			this.attachChild(mStonesFar);
		}
		if (texMoveable != null) {
			cY = SCENE_HEIGHT - texMoveable.getHeight();
			cX = Utils.centerW(SCENE_WIDTH, texMoveable);
			orgXMovable = cX;
			mMoveable = new Sprite(cX, cY, texMoveable, VBO);
			this.attachChild(mMoveable);
		}
		if (texHaze != null) {
			mHaze = new Sprite(0, 0, texHaze, VBO);
			// Stretched to the full scene height while keeping the texture's own width.
			mHaze.setHeight(SCENE_HEIGHT);
			this.attachChild(mHaze);
		}

		// Second switch on the condition code, selecting the particle effects. Codes missing here
		// only log a warning, and each loader is skipped when its texture is null.
		switch(currentCondition) {
		
		case 3:
		case 4:
			if (texParticleBig != null) {
				loadRainParticles(texParticleBig, SEV_MODERATE, windy);
			}
			break;			
		case 16:	
			// A white rectangle covering the whole scene at zero alpha; makeLightning fades it in
			// and out to flash the picture. It is attached before the rain so that the rain draws
			// over the flash.
			this.mLightningRectangle = new Rectangle(0, 0, SCENE_WIDTH, SCENE_HEIGHT, VBO);
			this.mLightningRectangle.setColor(1, 1, 1);
			this.mLightningRectangle.setAlpha(0);
			this.attachChild(mLightningRectangle);
			makeLightning();
			if (texParticleBig != null) {
				loadRainParticles(texParticleBig, SEV_MODERATE, windy);
			}
			break;
			
		case 20:
		case 21:
			if (texParticleBig != null) {
				loadRainParticles(texParticleBig, SEV_HEAVY, windy);
			}
			break;
			
		case 9:
		case 19:
			if (texParticleBig != null) {
				loadRainParticles(texParticleBig, SEV_LIGHT, windy);
			}
			break;
			
		case 5:
		case 6:
			if (texParticleBig != null && texParticleSmall != null) {
				loadSnowParticles(texParticleBig, texParticleSmall, SEV_MODERATE, windy);
			}
			break;
			
		case 24:
		case 25:
			if (texParticleBig != null && texParticleSmall != null) {
				loadSnowParticles(texParticleBig, texParticleSmall, SEV_HEAVY, windy);
			}
			break;
			
		case 22:
		case 23:
			if (texParticleBig != null && texParticleSmall != null) {
				loadSnowParticles(texParticleBig, texParticleSmall, SEV_LIGHT, windy);
			}
			break;
			
		case 7:
		case 8:
			if (texParticleBig != null && texParticleSmall != null) {
				loadSleetParticles(texParticleBig, texParticleSmall, SEV_MODERATE, windy);
			}
			break;
			
		case 27:
		case 29:
			if (texParticleBig != null && texParticleSmall != null) {
				loadSleetParticles(texParticleBig, texParticleSmall, SEV_HEAVY, windy);
			}
			break;
			
		case 26:
		case 28:
			if (texParticleBig != null && texParticleSmall != null) {
				loadSleetParticles(texParticleBig, texParticleSmall, SEV_LIGHT, windy);
			}
			break;
		// Codes that get neither particles nor lightning.
		case 0:
		case 1:
		case 2:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
			break;
		case 31:
			// Lightning with no particles: the same rectangle setup as code 16, without rain.
			this.mLightningRectangle = new Rectangle(0, 0, SCENE_WIDTH, SCENE_HEIGHT, VBO);
			this.mLightningRectangle.setColor(1, 1, 1);
			this.mLightningRectangle.setAlpha(0);
			this.attachChild(mLightningRectangle);
			makeLightning();
			break;
		
		default:
			Log.w("WeatherApp", "unknown weather condition");
		}

	}

	/**
	 * Two particle systems share one emitter. mParticleSystem draws texSmall with many flakes, and
	 * mParticleSystem2 draws texBig at one to two flakes per second with at most four to six
	 * alive. Both systems fall faster as severity rises: small flakes at 140 to 200 pixels per
	 * second, big flakes at 210 to 270.
	 */
	private void loadSnowParticles(ITextureRegion texBig,
			ITextureRegion texSmall, int severity, boolean hasWind) {

		float spawnAmt;
		float initialY = -20;
		float velXBigMin, velXBigMax;
		float velYBigMin, velYBigMax;
		float acceleration = 40;
		float velXSmallMin, velXSmallMax;
		float velYSmallMin, velYSmallMax;
		int PARTICLES_MAX;
		float RATE_MIN, RATE_MAX;
		float spawnDelta = 15;

		// With wind, flakes start with no sideways speed and gain it from a rightward acceleration
		// instead; without wind, they drift at between -20 and 20 pixels per second.
		if (hasWind) {
			velXBigMin = velXBigMax = 0;
			velXSmallMin = velXSmallMax = 0;
			spawnAmt = (float) 0.25;
		} else {
			velXSmallMin = velXBigMin = -20;
			velXSmallMax = velXBigMax = 20;
			spawnAmt = 0.5f;
		}
		// The emitter takes its center x, center y, width and height. Without wind, a 480-pixel
		// scene gives center 255 and width 510, spanning 0 to 510. With wind it gives center 127.5
		// and width 765, spanning -255 to 510, so flakes pushed right still cover the left side. A
		// y of -20 starts flakes above the top edge.
		RectangleParticleEmitter particleEmitter = new RectangleParticleEmitter(
				(SCENE_WIDTH + 2 * spawnDelta) * spawnAmt, initialY,
				(SCENE_WIDTH + 2 * spawnDelta) * (hasWind ? 1.5f : 1.0f), 1);
		switch (severity) {
		case SEV_LIGHT:
			RATE_MIN = 10;
			RATE_MAX = 30;
			PARTICLES_MAX = 200;
			break;
		case SEV_MODERATE:
			RATE_MIN = 30;
			RATE_MAX = 50;
			PARTICLES_MAX = 300;
			break;
		case SEV_HEAVY:
			RATE_MIN = 50;
			RATE_MAX = 70;
			PARTICLES_MAX = 400;
			break;
		default:
			RATE_MIN = 10;
			RATE_MAX = 30;
			PARTICLES_MAX = 200;
		}

		// Rates are particles per second, and PARTICLES_MAX caps how many are alive at once.
		mParticleSystem = new SpriteParticleSystem(particleEmitter, RATE_MIN,
				RATE_MAX, PARTICLES_MAX, texSmall, getEngine()
						.getVertexBufferObjectManager());
		float minScale = 0.25f;
		float maxScale = 1.0f;

		switch (severity) {
		case SEV_LIGHT:
			velYSmallMin = 140;
			velYSmallMax = 160;
			break;
		case SEV_MODERATE:
			velYSmallMin = 160;
			velYSmallMax = 180;
			break;
		case SEV_HEAVY:
			velYSmallMin = 180;
			velYSmallMax = 200;
			break;
		default:
			velYSmallMin = 160;
			velYSmallMax = 180;
		}
		mParticleSystem.addParticleInitializer(new VelocityParticleInitializer<Sprite>(
				velXSmallMin, velXSmallMax, velYSmallMin, velYSmallMax));
		mParticleSystem.addParticleInitializer(new ScaleParticleInitializer<Sprite>(
				minScale, maxScale));
		if (hasWind) {
			// Horizontal acceleration between 30 and 40 pixels per second squared (0.75 of 40 up
			// to 40), and none vertically.
			mParticleSystem
					.addParticleInitializer(new AccelerationParticleInitializer<Sprite>(
							0.75f * acceleration, acceleration, 0, 0));
		}
		// expires particles once they leave the scene vertically
		mParticleSystem.addParticleModifier(new YValueExpireParticleModifier<Sprite>(
				-30,SCENE_HEIGHT));

		// fewer, larger flakes
		switch (severity) {
		case SEV_LIGHT:
			RATE_MIN = 1;
			RATE_MAX = 2;
			PARTICLES_MAX = 4;
			break;
		case SEV_MODERATE:
			RATE_MIN = 1;
			RATE_MAX = 2;
			PARTICLES_MAX = 5;
			break;
		case SEV_HEAVY:
			RATE_MIN = 1;
			RATE_MAX = 2;
			PARTICLES_MAX = 6;
			break;
		default:
			RATE_MIN = 1;
			RATE_MAX = 2;
			PARTICLES_MAX = 5;
		}

		mParticleSystem2 = new SpriteParticleSystem(particleEmitter, RATE_MIN,
				RATE_MAX, PARTICLES_MAX, texBig, getEngine()
						.getVertexBufferObjectManager());
		minScale = 0.8f;
		maxScale = 1.5f;

		velXBigMin = hasWind ? 0 : -20;
		velXBigMax = hasWind ? 0   : 20;

		switch (severity) {
		case SEV_LIGHT:
			velYBigMin = 210;
			velYBigMax = 240;
			break;
		case SEV_MODERATE:
			velYBigMin = 230;
			velYBigMax = 260;		
			break;
		case SEV_HEAVY:
			velYBigMin = 250;
			velYBigMax = 270;
			break;
		default:
			velYBigMin = 230;
			velYBigMax = 260;	
		}

		mParticleSystem2.addParticleInitializer(new ScaleParticleInitializer<Sprite>(
				minScale, maxScale));
		mParticleSystem2
				.addParticleInitializer(new VelocityParticleInitializer<Sprite>(
						velXBigMin, velXBigMax, velYBigMin, velYBigMax));
		if (hasWind) {
			mParticleSystem2
					.addParticleInitializer(new AccelerationParticleInitializer<Sprite>(
							0.75f * acceleration, acceleration, 0, 0));
		}
		mParticleSystem2
				.addParticleModifier(new YValueExpireParticleModifier<Sprite>(
						-30, SCENE_HEIGHT));

		// GL_ONE with GL_ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending: the texture colors
		// are treated as already multiplied by their alpha.
		mParticleSystem2.addParticleInitializer(new BlendFunctionParticleInitializer<Sprite>(
				GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA));
		mParticleSystem.addParticleInitializer(new BlendFunctionParticleInitializer<Sprite>(
				GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA));

		// Adds the particle system to the scene.
		mParticleSystem.setParticlesSpawnEnabled(true);
		this.attachChild(mParticleSystem);

		mParticleSystem2.setParticlesSpawnEnabled(true);
		this.attachChild(mParticleSystem2);
	}

	/**
	 * Built like the snow loader. mParticleSystem draws texBig at 630 to 660 pixels per second
	 * with rates chosen by severity. mParticleSystem2 draws texSmall at 500 to 520 pixels per
	 * second with no sideways speed and at most 100 particles alive.
	 */
	private void loadSleetParticles(ITextureRegion texBig,
			ITextureRegion texSmall, int severity, boolean hasWind) {
		// The position of the emitter in pixels. Emits from the top of the
		// screen.

		float initialY = -20;
		float velXmax = 10;
		float velXmin = 5;
		float velYBigMin = 126 * 5;
		float velYBigMax = 132 * 5;

		if (hasWind) {
			velXmin = 100;
			velXmax = 150;
		}
		float spawnDelta = 15;
		// The emitter width adds twice the maximum sideways speed. In a 480-pixel scene it is
		// centered at 255 and is 530 wide without wind, or 810 wide with wind.
		RectangleParticleEmitter particleEmitter = new RectangleParticleEmitter(
				(SCENE_WIDTH + 2 * spawnDelta) * .5f, initialY,
				(SCENE_WIDTH + 2 * spawnDelta + 2 * velXmax), 1);

		float minScale = .75f;
		float maxScale = .75f;

		float acceleration = 70;

		int PARTICLES_MAX;
		float RATE_MIN, RATE_MAX;

		switch (severity) {
		case SEV_LIGHT:
			RATE_MIN = 60;
			RATE_MAX = 80;
			PARTICLES_MAX = 500;
			break;
		case SEV_MODERATE:
			RATE_MIN = 130;
			RATE_MAX = 150;
			PARTICLES_MAX = 700;
			break;
		case SEV_HEAVY:
			RATE_MIN = 180;
			RATE_MAX = 200;
			PARTICLES_MAX = 800;
			break;
		default:
			RATE_MIN = 100;
			RATE_MAX = 120;
			PARTICLES_MAX = 700;
		}

		mParticleSystem = new SpriteParticleSystem(particleEmitter, RATE_MIN,
				RATE_MAX, PARTICLES_MAX, texBig, getEngine()
						.getVertexBufferObjectManager());

		mParticleSystem
				.addParticleInitializer(new ScaleParticleInitializer<Sprite>(
						minScale, maxScale));
		mParticleSystem
				.addParticleInitializer(new VelocityParticleInitializer<Sprite>(
						velXmin, velXmax, velYBigMin, velYBigMax));
		mParticleSystem
				.addParticleModifier(new YValueExpireParticleModifier<Sprite>(
						-30, SCENE_HEIGHT));
		// Tilts the particles along their direction of fall.
		if (hasWind) {
			// The tilt is 90 minus the fall angle of the fastest velocity. atan2(660, 150) is
			// about 77.2 degrees, so windy particles are rotated by about -12.8 degrees.
			float toDegrees = (float) (90 - Math.atan2(velYBigMax, velXmax)
					* 180 / Math.PI);
			mParticleSystem
					.addParticleInitializer(new RotationParticleInitializer<Sprite>(
							-toDegrees, -toDegrees));
			mParticleSystem
					.addParticleInitializer(new AccelerationParticleInitializer<Sprite>(
							acceleration, acceleration + 10, 0, 0));
		}

		// Settings for the second system. Because its sideways speed is zero, the tilt computed
		// below is 90 minus 90, which is 0 degrees, so in wind only its acceleration changes.
		minScale = 1;
		maxScale = 2;
		velXmax = velXmin = 0;
		velYBigMin = 100 * 5;
		velYBigMax = 104 * 5;
		PARTICLES_MAX = 100;
		switch (severity) {
		case SEV_LIGHT:
			RATE_MIN = 5;
			RATE_MAX = 7;
			break;
		case SEV_MODERATE:
			RATE_MIN = 8;
			RATE_MAX = 10;		
			break;
		case SEV_HEAVY:
			RATE_MIN = 10;
			RATE_MAX = 13;
			break;
		default:
			break;
		}

		mParticleSystem2 = new SpriteParticleSystem(particleEmitter, RATE_MIN,
				RATE_MAX, PARTICLES_MAX, texSmall, getEngine()
						.getVertexBufferObjectManager());

		mParticleSystem2
				.addParticleInitializer(new ScaleParticleInitializer<Sprite>(
						minScale, maxScale));
		mParticleSystem2
				.addParticleInitializer(new VelocityParticleInitializer<Sprite>(
						velXmin, velXmax, velYBigMin, velYBigMax));

		mParticleSystem2
				.addParticleModifier(new YValueExpireParticleModifier<Sprite>(
						-30, SCENE_HEIGHT));
		// Tilts the particles along their direction of fall.
		if (hasWind) {
			float toDegrees = (float) (90 - Math.atan2(velYBigMax, velXmax)
					* 180 / Math.PI);
			mParticleSystem2
					.addParticleInitializer(new RotationParticleInitializer<Sprite>(
							-toDegrees, -toDegrees));
			mParticleSystem2
					.addParticleInitializer(new AccelerationParticleInitializer<Sprite>(
							acceleration, acceleration + 10, 0, 0));
		}

		mParticleSystem2.addParticleInitializer(new BlendFunctionParticleInitializer<Sprite>(
				GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA));
		mParticleSystem.addParticleInitializer(new BlendFunctionParticleInitializer<Sprite>(
				GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA));

		// Adds the particle system to the scene.
		mParticleSystem.setParticlesSpawnEnabled(true);
		this.attachChild(mParticleSystem);

		mParticleSystem2.setParticlesSpawnEnabled(true);
		this.attachChild(mParticleSystem2);
	}
	/**
	 * Single-system version of the sleet setup, using the same severity rates as sleet's first
	 * system; the vertical speed range here is 640 to 680 pixels per second.
	 */
	private void loadRainParticles(ITextureRegion tex,int severity, boolean hasWind) {

		float RATE_MIN, RATE_MAX;
		int PARTICLES_MAX;

		switch (severity) {
		case SEV_LIGHT:
				RATE_MIN = 60;
				RATE_MAX = 80;
				PARTICLES_MAX = 500;
				break;
			case SEV_MODERATE:
				RATE_MIN = 130;
				RATE_MAX = 150;
				PARTICLES_MAX = 700;
				break;
			case SEV_HEAVY:
				RATE_MIN = 180;
				RATE_MAX = 200;
				PARTICLES_MAX = 800;
				break;
			default:
				RATE_MIN = 100;
				RATE_MAX = 120;
				PARTICLES_MAX = 700;
	}

		float spawnDelta = 15;
		float velXmax = 10;
		float velXmin = 5;
		float velYmax = 136 * 5;
		float velYmin = 128 * 5;
		float minScale = .75f;
		float maxScale = minScale;

		if (hasWind) {
			velXmin = 100;
			velXmax = 150;
		}
		// As in the sleet loader: centered at half of the scene width plus 30, and widened by
		// twice velXmax so that drops blown sideways still cover the screen.
		RectangleParticleEmitter particleEmitter = new RectangleParticleEmitter(
				(SCENE_WIDTH + 2 * spawnDelta) * .5f, -20, SCENE_WIDTH + (2 * spawnDelta)
						+ 2 * velXmax, 1);

		mParticleSystem = new SpriteParticleSystem(particleEmitter, RATE_MIN,
	RATE_MAX, PARTICLES_MAX, tex, getEngine()
				.getVertexBufferObjectManager());

		mParticleSystem
				.addParticleInitializer(new ScaleParticleInitializer<Sprite>(
						minScale, maxScale));
		mParticleSystem
				.addParticleInitializer(new VelocityParticleInitializer<Sprite>(
						velXmin, velXmax, velYmin, velYmax));
		mParticleSystem.addParticleModifier(new YValueExpireParticleModifier<Sprite>(-30,SCENE_HEIGHT));
		// Tilts the particles along their direction of fall.
		if (hasWind) {
			// atan2(680, 150) is about 77.6 degrees, which gives a tilt of about -12.4 degrees.
			float toDegrees = (float) (90 - Math.atan2(velYmax, velXmax)
					* 180 / Math.PI);
			mParticleSystem.addParticleInitializer(new RotationParticleInitializer<Sprite>(
					-toDegrees, -toDegrees));
			// Rightward acceleration of 70 to 80 pixels per second squared, and none vertically.
			mParticleSystem.addParticleInitializer(new AccelerationParticleInitializer<Sprite>(70, 80, 0,
							0));
		}	
	mParticleSystem.addParticleInitializer(new BlendFunctionParticleInitializer<Sprite>(
				GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA));
		mParticleSystem.setParticlesSpawnEnabled(true);
		this.attachChild(mParticleSystem);
	}

	@Override
	public void onAccelerationAccuracyChanged(AccelerationData arg0) {
		// Doesn't need to be implemented, but must be here.
	}

	/**
	 * Each layer present is slid by its own travel: the moveable layer up to 96 pixels, near
	 * stones 48, far stones 46.5, and centerpiece, special and animated 28.5. The travel field is
	 * overwritten before each call only to pass that value on.
	 */
	@Override
	public void onAccelerationChanged(AccelerationData pAccelerometerData) {

		if (animationsEnabled) {
			// Gets the x travel of the accelerometer, then scales it to
			// pixels on the screen.
			float x = -pAccelerometerData.getX();

			if (mMoveable != null) {
				travel = 96;
				slideLayers(x,  mMoveable, travel, orgXMovable,isAccelerationInitd);
			}
			if(mStonesClose!=null){
				travel=48f;
				slideLayers(x,  mStonesClose, travel, orgXstonesClose,isAccelerationInitd);
			}
			if(mStonesFar !=null){
				travel=46.5f;
				slideLayers(x,  mStonesFar, travel, orgXstonesFar,isAccelerationInitd);
			}
			if(mCenterPiece !=null){
				travel=28.5f;
				slideLayers(x,  mCenterPiece, travel, orgXcenterPiece,isAccelerationInitd);
			}
			if(mSpecial !=null){
				travel=28.5f;
				slideLayers(x,  mSpecial, travel, orgXspecial,isAccelerationInitd);
			}
			if(mAnimated !=null){
				travel=28.5f;
				slideLayers(x,  mAnimated, travel, orgXAnimated,isAccelerationInitd);
			}
			// Set only after every layer has been handled, so that all layers snap on the same
			// first event.
			if (!isAccelerationInitd)
				isAccelerationInitd = true;

		}
	}
	
	/**
	 * Clamps the reading to -9..9, maps it to an offset of at most travel pixels from orgX, and
	 * eases toward it. With x = -4.5, travel 96 and orgX 100, comp is 0.5 and the target is 148;
	 * from an x of 100 the sprite moves to 0.8 times 100 plus 0.2 times 148, which is 109.6. The
	 * parameter isAccelerationInitd shadows the field.
	 */
	private void slideLayers(float x, Sprite sprite, float travel,
			float orgX,boolean isAccelerationInitd) {

		float acceleration = x;
		float pX, newX;

		if (acceleration > 0 && acceleration > 9f) {
			acceleration = 9f;
		} else if (acceleration < 0 && acceleration < -9f) {
			acceleration = -9f;
		}
		float comp = (-acceleration / 9);
	  pX = comp * travel+ orgX;
		
	  float oldX=sprite.getX();
		// Each event covers a fifth of the remaining distance, which smooths jitter between sensor
		// readings.
		newX = 0.8f * oldX + 0.2f * pX;
		if (!isAccelerationInitd) {
			newX = pX;
		}
		sprite.setPosition(newX, sprite.getY());
	}

	/*
	 * Helper Method to make repeating lightning flashes at random intervals,
	 * each flash lasting about 0.4 seconds.
	 */
	private void makeLightning() {

		// handler for timing the lightning flashes
		final TimerHandler updateHandler = new TimerHandler(1, true,
				new ITimerCallback() {
					// The timer repeats. Each callback flashes once and then resets the wait
					// before the next firing, so the first flash comes after 1 second and later
					// flashes after the random interval.
					public void onTimePassed(final TimerHandler pTimerHandler) {
						mLightningRectangle.registerEntityModifier(new SequenceEntityModifier(
								new FadeInModifier(0.080000006f), new FadeOutModifier(0.32000002f)));

						int pTimerSeconds = Utils.random(LIGHTNING_MIN,
								LIGHTNING_MAX)
								+ LIGHTNING_DELAY;
						pTimerHandler.setTimerSeconds(pTimerSeconds);
					}
				});

		// Registered on the scene so that it is updated with this scene. mLightningRectangle must
		// already exist, because the callback uses it without a null check.
		registerUpdateHandler(updateHandler);
	}

	/**
	 * Stops the parallax, the sprite loop and the spawning of new particles; particles already
	 * alive are not detached here, and the lightning timer is left running.
	 */
	@Override
	public void disableAnimations() {
		animationsEnabled = false;
		if (mAnimated != null)
			mAnimated.stopAnimation();
		if (mParticleSystem != null)
			mParticleSystem.setParticlesSpawnEnabled(false);
		if(mParticleSystem2 !=null)
			mParticleSystem2.setParticlesSpawnEnabled(false);
		
	}

	/**
	 * Must run before build, which reads the width and height for layout, emitters and the
	 * lightning rectangle.
	 */
	public void setDimensions(int width, int height, int density, int screenSize) {
		this.SCENE_WIDTH = width;
		this.SCENE_HEIGHT = height;
		this.density = density;
		this.screenSize = screenSize;
	}

	/**
	 * Detaches the particle systems, the lightning rectangle and the animated sprite, then
	 * releases every region in mReusableTextures through unLoadTextures and empties the map, so
	 * getReusableTextures returns an empty map afterwards.
	 */
	@Override
	public void unload() {
		// unregister resources
		clearEntityModifiers();

		if (mParticleSystem != null) {
			mParticleSystem.setParticlesSpawnEnabled(false);
			mParticleSystem.detachSelf();
		}
		if (mParticleSystem2 != null) {
			mParticleSystem2.setParticlesSpawnEnabled(false);
			mParticleSystem2.detachSelf();
		}
		if(mLightningRectangle != null)
			mLightningRectangle.detachSelf();
		
		if (mAnimated != null) {
			mAnimated.stopAnimation();
			mAnimated.detachSelf();
		}

		// The map's values are copied into an array in key-set order because unLoadTextures takes
		// an array.
		ITextureRegion[] texturesToRemove = new ITextureRegion[mReusableTextures
				.size()];

		int i = 0;
		Set<String> keys = mReusableTextures.keySet();
		for (final String key : keys) {
			texturesToRemove[i] = mReusableTextures.get(key);
			i++;
		}

		unLoadTextures(texturesToRemove);// release texture memory

		mReusableTextures.clear();
	}

	/**
	 * Called first in prepareResources, so it can read extras before any other hook runs.
	 */
	protected abstract void prepareExtras();

	/**
	 * Returns the map itself rather than a copy, so changes made by a caller, such as loadTextures
	 * during the next scene's build, act on this scene's map.
	 */
	public Map<String, ITextureRegion> getReusableTextures() {
		return this.mReusableTextures;
	}

	/**
	 * Replaces the map reference; unload later releases whatever regions this map holds.
	 */
	public void setReusableTextures(Map<String, ITextureRegion> textures) {
		mReusableTextures = textures;
	}

	/**
	 * Receives the previous scene's map, or an empty one, and runs after every prepare hook but
	 * before any sprite is created.
	 */
	public abstract void loadTextures(final Engine mEngine,
			Map<String, ITextureRegion> oldTextures);

	protected abstract void prepareClearDay();

	protected abstract void prepareClearSunrise();	
	
	protected abstract void prepareClearNight();
	
	protected abstract void prepareCloudyDay();
	
	protected abstract void prepareCloudyNight();
	
	protected abstract void preparePartlyCloudyNight();
	
	protected abstract void preparePartlyCloudyDay();
	
	protected abstract void preparePartlyCloudySunrise();
	
	protected abstract void prepareCloudySunrise();
	
	protected abstract void prepareRainNight();
	
	protected abstract void prepareDaySnow();

	protected abstract void prepareSnowNight();
	
	protected abstract void prepareLightningNoRain();
	
	protected abstract void prepareFogDay();
	
	protected abstract void prepareFogNight();
	
	protected abstract void prepareRainLightning();
	
	/**
	 * Exactly one of these four day/night and wind hooks runs per prepareResources call, after
	 * prepareExtras and before the condition hook.
	 */
	protected abstract void prepareDayWind();

	protected abstract void prepareDayNoWind();

	protected abstract void prepareNightWind();

	protected abstract void prepareNightNoWind();	
	
	protected abstract void prepareIceDay();
	
	protected abstract void prepareIceNight();
	
	protected abstract void prepareLightRainDay();

	protected abstract void prepareDayRain();	

}
