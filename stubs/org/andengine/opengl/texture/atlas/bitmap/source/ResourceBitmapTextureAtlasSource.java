/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a bitmap read from a
 * drawable resource; its size is read from the resource.
 */
package org.andengine.opengl.texture.atlas.bitmap.source;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

/**
 * Size only; AndEngine's source also loads the drawable's pixels.
 */
public class ResourceBitmapTextureAtlasSource implements IBitmapTextureAtlasSource {

	private final int mDrawableResourceID;
	private final int mTextureWidth, mTextureHeight;

	private ResourceBitmapTextureAtlasSource(final int pDrawableResourceID, final int pTextureWidth, final int pTextureHeight) {
		this.mDrawableResourceID = pDrawableResourceID;
		this.mTextureWidth = pTextureWidth;
		this.mTextureHeight = pTextureHeight;
	}

	public static ResourceBitmapTextureAtlasSource create(final Resources pResources, final int pDrawableResourceID) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(pResources, pDrawableResourceID, options);
		return new ResourceBitmapTextureAtlasSource(pDrawableResourceID, options.outWidth, options.outHeight);
	}

	@Override
	public int getTextureWidth() {
		return this.mTextureWidth;
	}

	@Override
	public int getTextureHeight() {
		return this.mTextureHeight;
	}
}
