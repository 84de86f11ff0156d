/*
 * Startup screen with a full-scene background, a spinning spinner stacked over a logo near the
 * vertical centre, and a credit image near the bottom. Textures are created first. The sprites are
 * then built and grouped into Containers that position them. The spinner gets a looping rotation
 * that disableAnimations removes, and unload hands the four sprites to unLoadTextures.
 */
package com.peldalia.weatherwise.andengine.scenes;

import android.content.Context;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.andengine.extensions.TextureRegionFactory;
import com.peldalia.weatherwise.andengine.extensions.Utils;
import com.peldalia.weatherwise.andengine.gui.Container;
import com.peldalia.weatherwise.andengine.gui.MeasurableSprite;
import com.peldalia.weatherwise.andengine.gui.Padding;

import org.andengine.engine.Engine;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class LaunchScene extends UnloaderScene
{

	private MeasurableSprite spinner;
	private MeasurableSprite createdByText;
	private MeasurableSprite weatherwiseText;
	private ITextureRegion texSpinner;
	private Sprite background;
	private ITextureRegion texBackground;
	private ITextureRegion texCreatedBy;
	private ITextureRegion texWeatherwiseText;
	private IEntityModifier pShapeModifier;

	public LaunchScene(Context c, Engine e, int sceneW, int sceneH, int density, int screenSize)
	{
		super(c, e, sceneW, sceneH, 1);

		// Must run before any sprite is built, since each sprite takes one of these texture
		// fields.
		loadTextures();

		Container container, spinnerWrapper;
		Container botContainer;
		float x = 0;
		float y = 0;
		VertexBufferObjectManager vbo = e.getVertexBufferObjectManager();

		background = new Sprite(0, 0, texBackground, vbo);
		background.setWidth(sceneW);
		background.setHeight(sceneH);
		// Attached first so it draws behind everything added later.
		attachChild(background);

		Padding padding = new Padding(Utils.toDIP(7, density, screenSize));

		// spinner and logo are stacked and centered vertically
		float containerHeight = texSpinner.getHeight() * 2 + padding.getTop() + padding.getBottom();
		// The stack height is estimated as twice the spinner height plus top and bottom padding;
		// with a 64-pixel spinner and padding of 7 this gives 142.
		y = Utils.center(sceneH, containerHeight);

		container = new Container(x, y, 2, padding, 0, 1);

		spinnerWrapper = new Container(0, 0, 3, padding, 0, 1);
		spinner = new MeasurableSprite(0, 0, texSpinner, vbo);
		spinnerWrapper.addChild(spinner);
		container.addChild(spinnerWrapper);

		weatherwiseText = new MeasurableSprite(0, 0, texWeatherwiseText, vbo);
		container.addChild(weatherwiseText);
		container.addToLayer(this);
		// Layout runs after all children are added so it covers both the spinner and the logo.
		container.layoutChildren();

		createdByText = new MeasurableSprite(0, 0, texCreatedBy, vbo);
		// The scene height less toDIP(5) places the credit container near the bottom edge.
		y = sceneH - Utils.toDIP(5, density, screenSize);

		// Centres the credit image. sceneW / 2 is integer division, so with sceneW 481 and an
		// image 100 wide, x is 240 - 50 = 190.
		x = sceneW / 2 - createdByText.getWidth() / 2f;
		botContainer = new Container(x, y, 0, padding, 1, 1);
		botContainer.addChild(createdByText);
		botContainer.addToLayer(this);
		botContainer.layoutChildren();

		// Loops without end, turning the spinner from 360 down to 0 degrees every 0.6 seconds.
		pShapeModifier = new LoopEntityModifier(new RotationModifier(.6f, 360, 0));
		spinner.registerEntityModifier(pShapeModifier);
	}

	public void loadTextures()
	{
		TextureManager tm = getEngine().getTextureManager();
		texSpinner = TextureRegionFactory.createFromResource(tm, getContext(), R.drawable.spinner, 0, 0);
		texBackground = TextureRegionFactory.createFromResource(tm, getContext(), R.drawable.launch_background_full, 0, 0);
		texCreatedBy = TextureRegionFactory.createFromResource(tm, getContext(), R.drawable.created_by, 0, 0);
		texWeatherwiseText = TextureRegionFactory.createFromResource(tm, getContext(), R.drawable.launch_logo_short, 0, 0);
	}

	@Override
	public void unload()
	{
		Sprite[] sprites =
		{
				background, weatherwiseText, spinner, createdByText
		};
		unLoadTextures(sprites);
	}

	@Override
	public void disableAnimations()
	{
		spinner.clearEntityModifiers();
	}
}
