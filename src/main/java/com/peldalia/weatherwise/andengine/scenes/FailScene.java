/*
 * Error screen with a full-width image and two buttons, retry and ok. The constructor loads the
 * textures, scales the image to the scene width and places both buttons on one row at the scene
 * height minus half the image height. Clicks with id 16 or 17 are passed on to the listener given
 * at construction.
 */
package com.peldalia.weatherwise.andengine.scenes;

import android.content.Context;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.andengine.extensions.TextureRegionFactory;
import com.peldalia.weatherwise.andengine.extensions.Utils;
import com.peldalia.weatherwise.andengine.gui.ILWButtonListener;
import com.peldalia.weatherwise.andengine.gui.SimpleButton;

import org.andengine.engine.Engine;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class FailScene extends UnloaderScene implements ILWButtonListener
{
	private Sprite mFail;
	SimpleButton retryButton, okButton;

	private ITextureRegion texFail;
	private TiledTextureRegion okTexture;
	private TiledTextureRegion retryTexture;

	private int mDensity, mScreenSize;
	private ILWButtonListener mListener;
	private Engine mEngine;

	public FailScene(Context context, Engine engine, int w, int h, ILWButtonListener listener, int density, int screenSize)
	{
		super(context, engine, w, h, 1);
		mDensity = density;
		mScreenSize = screenSize;
		mListener = listener;
		// mEngine must be set before loadTextures, which reads the texture manager from it.
		mEngine = engine;
		loadTextures();

		mFail = addLayer(0, 0, texFail, 0);
		// Scales the image to the scene width and keeps its aspect ratio; for example, 400x200 on
		// an 800-wide scene becomes 800x400.
		float newHeight = mFail.getHeight() * w / mFail.getWidth();
		mFail.setWidth(w);
		mFail.setHeight(newHeight);
		mFail.setPosition(mFail.getX(), newHeight / 2);

		// Touch events that follow a down stay with the area that got the down, so the up reaches
		// the same button.
		setTouchAreaBindingOnActionDownEnabled(true);
		// 16 = retry, 17 = ok
		retryButton = new SimpleButton(toDIP(5), toDIP(5), 16, this, retryTexture, engine.getVertexBufferObjectManager());
		retryButton.addToScene(this);
		registerTouchArea(retryButton);

		okButton = new SimpleButton(toDIP(5), toDIP(5), 17, this, okTexture, engine.getVertexBufferObjectManager());
		okButton.addToScene(this);
		registerTouchArea(okButton);

		// Spreads the buttons symmetrically. For example, with w=800 and two 100-wide buttons,
		// totalWidth is 200 + 600/3 = 400 and positionX is 200, so retry sits at x 200 and ok at
		// 800 - 200 - 100 = 500.
		float totalWidth = retryButton.getWidth() + okButton.getWidth();
		totalWidth += ((float) w - totalWidth) / 3f;
		float positionX = (w - totalWidth) / 2f;

		retryButton.setPosition(positionX, h - newHeight / 2);
		retryButton.setEnabled(true);

		positionX = w - positionX - okButton.getWidth();
		okButton.setPosition(positionX, h - newHeight / 2);
		okButton.setEnabled(true);
	}

	public void loadTextures()
	{
		TextureManager tm = mEngine.getTextureManager();

		texFail = TextureRegionFactory.createFromResource(tm, getContext(), R.drawable.weatherfail, 0, 0);
		retryTexture = TextureRegionFactory.createTiledFromResource(tm, getContext(), R.drawable.retry_button, 0, 0, 1, 1);
		okTexture = TextureRegionFactory.createTiledFromResource(tm, getContext(), R.drawable.ok, 0, 0, 1, 1);
	}

	@Override
	public void unload()
	{
		ITextureRegion[] tex =
		{
				texFail, retryTexture, okTexture
		};
		unLoadTextures(tex);
	}

	@Override
	public void disableAnimations()
	{

	}

	@Override
	public void onClick(int id)
	{
		// Any other id is ignored.
		if (id == 17 || id == 16)
		{
			mListener.onClick(id);
		}
	}

	public float toDIP(float in)
	{
		return Utils.toDIP(in, mDensity, mScreenSize);
	}
}
