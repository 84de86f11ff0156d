/*
 * Loading screen showing a stretched background and a spinner rotating in the centre. Textures
 * load first, and the background is attached before the spinner so it draws underneath. A looping
 * rotation is registered on the spinner. unload removes that rotation before releasing the
 * textures of both sprites.
 */
package com.peldalia.weatherwise.andengine.scenes;

import android.content.Context;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.andengine.extensions.TextureRegionFactory;
import com.peldalia.weatherwise.andengine.extensions.Utils;

import org.andengine.engine.Engine;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.ITextureRegion;

public class SpinnerScene extends UnloaderScene
{

	private Sprite spinner;
	private ITextureRegion texSpinner;
	private Sprite backgroundImg;
	private ITextureRegion texBackgroundFull;
	private IEntityModifier pShapeModifier;

	public SpinnerScene(Context c, Engine e, int w, int h)
	{
		super(c, e, w, h, 1);

		loadTextures();

		backgroundImg = new Sprite(0, 0, texBackgroundFull, getEngine().getVertexBufferObjectManager());
		backgroundImg.setWidth(w);
		backgroundImg.setHeight(h);
		attachChild(backgroundImg);

		// The spinner's position comes from the scene size and the spinner texture's size through
		// the Utils helpers.
		float x = Utils.centerW(w, texSpinner);
		float y = Utils.centerH(h, texSpinner);
		spinner = new Sprite(x, y, texSpinner, getEngine().getVertexBufferObjectManager());
		attachChild(spinner);

		// One full turn, from 360 down to 0 degrees, every 0.5 seconds, repeated without end.
		pShapeModifier = new LoopEntityModifier(new RotationModifier(.5f, 360, 0));
		spinner.registerEntityModifier(pShapeModifier);
	}

	public void loadTextures()
	{
		TextureManager tm = getEngine().getTextureManager();
		texSpinner = TextureRegionFactory.createFromResource(tm, getContext(), R.drawable.spinner, 0, 0);
		texBackgroundFull = TextureRegionFactory.createFromResource(tm, getContext(), R.drawable.launch_background_full, 0, 0);
	}

	@Override
	public void unload()
	{
		spinner.unregisterEntityModifier(pShapeModifier);
		Sprite[] sprites =
		{
				spinner, backgroundImg
		};
		unLoadTextures(sprites);
	}

	@Override
	public void disableAnimations()
	{
		// Clears every modifier on the spinner, which stops the rotation without releasing any
		// texture.
		spinner.clearEntityModifiers();
	}
}
