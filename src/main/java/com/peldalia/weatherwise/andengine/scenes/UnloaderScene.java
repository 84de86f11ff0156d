/*
 * Base for AndEngine scenes that reach their Android context and engine only through weak
 * references, keep a fixed width and height, and start on a black background. Subclasses supply
 * unload and disableAnimations, and the protected helpers release textures given as regions,
 * textures or sprites. Both getters log an error and return null once the referenced object is
 * gone, so addLayer works only while the engine is still referenced.
 */
package com.peldalia.weatherwise.andengine.scenes;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.andengine.engine.Engine;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.ITextureRegion;

public abstract class UnloaderScene extends Scene {

	// ===========================================================
	// Fields
	// ===========================================================

	private WeakReference<Context> context;
	/**
	 * Weak references keep the scene from holding the context and engine alive, so every read must
	 * go through the getters and be ready for null.
	 */
	private WeakReference<Engine> engine;
	
	protected int SCENE_WIDTH;
	protected int SCENE_HEIGHT;

	// ===========================================================
	// Constructors
	// ===========================================================

	public UnloaderScene(final Context context, final Engine engine, final int width, final int height, int layers) {
		this.context = new WeakReference<Context>(context);
		this.engine = new WeakReference<Engine>(engine);
		SCENE_WIDTH = width;
		SCENE_HEIGHT = height;

		// Zero red, green and blue gives a black clear colour.
		this.setBackground(new Background(0, 0, 0));
		

	}

	// ===========================================================
	// Abstract Methods
	// ===========================================================
	
	public abstract void unload();
	public abstract void disableAnimations();

	// ===========================================================
	// Methods
	// ===========================================================
	// Helper method to create a layer and attach it to the scene
	@Deprecated
	public Sprite addLayer(final float cX, final float cY,final ITextureRegion textureRegion, int layerID) {
		Sprite sprite = new Sprite(cX, cY, textureRegion, this.getEngine().getVertexBufferObjectManager());
		// The layer ID becomes the z index that orders this sprite among the scene's children when
		// they are sorted.
		sprite.setZIndex(layerID);
		this.attachChild(sprite);
		return sprite;
	}

	// Unloads the texture behind each texture region.
	protected void unLoadTextures(ITextureRegion[] regions) {
		// Unload runs once per region, so a texture shared by several regions receives it
		// repeatedly.
		for (ITextureRegion reg : regions) {
			reg.getTexture().unload();
		}
		
	}

	protected void unLoadTextures(ITexture[] textures) {
		for (ITexture tex : textures) {
			tex.unload();
		}
		
	}

	/**
	 * Null entries are logged and skipped; a sprite with no region or texture is still detached.
	 */
	protected void unLoadTextures(Sprite[] sprites) {
		for (Sprite sprite : sprites) {
			if (sprite == null) {
				Log.w("examplestudio", "sprite is null");
			} else {
				ITextureRegion texReg = sprite.getTextureRegion();
				ITexture tex = (texReg != null) ? texReg.getTexture() : null;
				if (tex != null) {
					tex.unload();
				}
				sprite.detachSelf();
			}
		}
		
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public Context getContext() {
		Context c = context.get();
		if (c == null) {
			Log.e("examplestudio","Unloader Context is null");
		}
		// The null is returned to the caller after logging.
		return c;
	}

	public Engine getEngine() {
		Engine e = engine.get();
		if (e == null) {
			Log.e("examplestudio","Unloader Engine is null");
		}
		return e;

	}

}
