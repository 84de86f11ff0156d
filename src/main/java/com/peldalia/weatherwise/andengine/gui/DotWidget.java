/*
 * Shows a row of dots and highlights one of them. The constructor loads two tiled textures and
 * creates amt dots through addDot. Each dot is attached to the given entity for drawing and is
 * also added to a fixed-width Container that positions it. setSelected puts the chosen dot on tile
 * 0 and every other dot on tile 1.
 */
package com.peldalia.weatherwise.andengine.gui;

import android.content.Context;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.andengine.extensions.TextureRegionFactory;
import com.peldalia.weatherwise.andengine.extensions.Utils;

import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class DotWidget
{
	/**
	 * Dots in display order; an index in this list is the index that setSelected and removeDot
	 * take.
	 */
	private ArrayList<MeasurableAnimatedSprite> dots;
	private Container parent;
	TiledTextureRegion tex;
	TiledTextureRegion currentLocTex;
	private IEntity attachpoint;
	
	private int mDensity;
	private int mScreensize;
	
	public DotWidget(float x,
					float y,
					float w,
					float h,
					int amt,
					Context context,
					Engine engine,
					IEntity fg,
					int density,
					int screensize)
	{
		mDensity = density;
		mScreensize = screensize;
		
		dots = new ArrayList<MeasurableAnimatedSprite>();
		parent = new Container(x, y, 2, new Padding(0), 0, 1);
		parent.setFixedWidth(true, w);
		attachpoint = fg;
		// Both textures are split 1 by 2 into two tiles; setSelected uses tile 0 for the chosen
		// dot and tile 1 for the rest.
		tex = TextureRegionFactory.createTiledFromResource(engine.getTextureManager(), context, R.drawable.circleselection_combo, 0, 0,1,2);
		engine.getTextureManager().loadTexture(tex.getTexture());
		currentLocTex = TextureRegionFactory.createTiledFromResource(engine.getTextureManager(), context, R.drawable.geo_locate_combo,0,0,1,2);
		engine.getTextureManager().loadTexture(currentLocTex.getTexture());
		for(int i = 0; i < amt; i++) {
			addDot(context, engine);
		}
		
		parent.layoutChildren();
	}
	
	public int getNumberOfDots() {
		return dots.size();
	}
	
	public void addToLayer(IEntity layer) {
		parent.addToLayer(layer);
	}
	
	public void addDot(Context context, Engine engine)
	{
		float dimen = Utils.toDIP(21, mDensity, mScreensize);
		// Only a dot added while the list is empty gets the current-location texture, so after dot
		// 0 is removed every remaining and later dot uses the plain texture.
		if(dots.size() == 0) {
			//load 1 for current location
			MeasurableAnimatedSprite dot = new MeasurableAnimatedSprite(0, 0, currentLocTex.deepCopy(), engine.getVertexBufferObjectManager());
			dot.setWidth(dimen);
			dot.setHeight(dimen);
			// New dots start on tile 1, the unselected look, until setSelected is called.
			dot.setCurrentTileIndex(1);
			
			dots.add(dot);
			
			attachpoint.attachChild(dot);
			
			parent.addChild(dot);
			
			engine.getTextureManager().loadTexture(dot.getTextureRegion().getTexture());
			
			parent.layoutChildren();
			
		}
		else
		{
			MeasurableAnimatedSprite dot = new MeasurableAnimatedSprite(0, 0, tex.deepCopy(), engine.getVertexBufferObjectManager());
			dot.setWidth(dimen);
			dot.setHeight(dimen);
			dot.setCurrentTileIndex(1);
			
			dots.add(dot);
			
			attachpoint.attachChild(dot);
			
			parent.addChild(dot);
			
			engine.getTextureManager().loadTexture(dot.getTextureRegion().getTexture());
			
			parent.layoutChildren();
		}
	}
	
	public void removeDot(int index, Engine pEngine)
	{
		// Out-of-range indexes, including negative ones, are ignored.
		if(index < dots.size() && index >= 0) {
			MeasurableAnimatedSprite dot = dots.remove(index);
			parent.removeChild(dot);
			// The dot is taken out of both places addDot put it: the layout container and the
			// attach-point entity.
			dot.detachSelf();
			parent.layoutChildren();
		}
	}
	
	public void setSelected(int index)
	{
		// Example: with three dots, setSelected(1) gives tiles 1, 0, 1; an index outside the list
		// leaves every dot on tile 1.
		int size = dots.size();
		for(int i = 0; i < size; i++) {
			if(i == index) {
				dots.get(i).setCurrentTileIndex(0);
			}
			else
			{
				dots.get(i).setCurrentTileIndex(1);
			}
		}
	}
}
