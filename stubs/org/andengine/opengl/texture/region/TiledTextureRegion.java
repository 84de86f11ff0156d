/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a texture region cut
 * into columns and rows of equal tiles; its width and height are those of one tile.
 */
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public class TiledTextureRegion extends TextureRegion implements ITiledTextureRegion {

	private final int mTileColumns, mTileRows;

	public TiledTextureRegion(final ITexture pTexture, final float pTextureX, final float pTextureY, final float pTextureWidth, final float pTextureHeight, final int pTileColumns, final int pTileRows) {
		super(pTexture, pTextureX, pTextureY, pTextureWidth, pTextureHeight);
		this.mTileColumns = pTileColumns;
		this.mTileRows = pTileRows;
	}

	@Override
	public float getWidth() {
		return (int) (this.mTextureWidth / this.mTileColumns);
	}

	@Override
	public float getHeight() {
		return (int) (this.mTextureHeight / this.mTileRows);
	}

	@Override
	public int getTileCount() {
		return this.mTileColumns * this.mTileRows;
	}

	public TiledTextureRegion deepCopy() {
		return new TiledTextureRegion(this.mTexture, this.mTextureX, this.mTextureY, this.mTextureWidth, this.mTextureHeight, this.mTileColumns, this.mTileRows);
	}
}
