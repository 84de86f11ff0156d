/*
 * Creates AndEngine texture regions from a drawable resource or an image file, each placed in its
 * own BitmapTextureAtlas sized to exactly that image. The resource methods first read only the
 * image bounds to size the atlas, while the file methods take the size from a
 * FileBitmapTextureAtlasSource. Every method adds the image to its atlas, then loads the atlas
 * through the TextureManager before returning the region, so callers get a region whose texture is
 * already loaded. The tiled variants divide the same image into a grid of equal tiles.
 */
package com.peldalia.weatherwise.andengine.extensions;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.source.FileBitmapTextureAtlasSource;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class TextureRegionFactory extends BitmapTextureAtlasTextureRegionFactory {
    
    public static ITextureRegion createFromResource(final TextureManager pTextureManager, final Context pContext, final int pDrawableResourceID, final int pTexturePositionX, final int pTexturePositionY) {
    	final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeResource fills outWidth and outHeight without keeping
		// the pixels, so a 256x128 drawable yields a 256x128 atlas.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(pContext.getResources(), pDrawableResourceID, options);
       
        // The atlas has no room beyond the image itself, so the image fits only at texture
        // position 0,0.
        final BitmapTextureAtlas mBitmapTextureAtlas = new BitmapTextureAtlas(pTextureManager, options.outWidth, options.outHeight, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        
        final ITextureRegion res = BitmapTextureAtlasTextureRegionFactory.createFromResource(mBitmapTextureAtlas, pContext.getResources(), pDrawableResourceID, pTexturePositionX, pTexturePositionY);
        // Load comes after the region is created, so the atlas already holds the image when it is
        // handed to the texture manager.
        mBitmapTextureAtlas.load();
        
        return res;
        
    }
    
    public static TiledTextureRegion createTiledFromResource(final TextureManager pTextureManager, final Context pContext, final int pDrawableResourceID, final int pTexturePositionX, final int pTexturePositionY, final int pTileColumns, final int pTileRows) {
    	final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(pContext.getResources(), pDrawableResourceID, options);
       
        final BitmapTextureAtlas mBitmapTextureAtlas = new BitmapTextureAtlas(pTextureManager, options.outWidth, options.outHeight, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        
        // The image is cut into pTileColumns by pTileRows tiles; a 256x64 image with 4 columns and
        // 1 row gives four 64x64 tiles.
        final TiledTextureRegion res = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(mBitmapTextureAtlas, pContext.getResources(), pDrawableResourceID, pTexturePositionX, pTexturePositionY, pTileColumns, pTileRows);
        mBitmapTextureAtlas.load();
        
        return res;
        
    }
    
    public static ITextureRegion createFromFile(final TextureManager pTextureManager, final Context pContext, final File pFile, final int pTexturePositionX, final int pTexturePositionY) {
    	final FileBitmapTextureAtlasSource mBitmapTextureAtlasSource = FileBitmapTextureAtlasSource.create(pFile);
    	
    	// The atlas size comes from the image file's own width and height, read through the
    	// source.
    	final BitmapTextureAtlas mBitmapTextureAtlas = new BitmapTextureAtlas(pTextureManager, mBitmapTextureAtlasSource.getTextureWidth(), mBitmapTextureAtlasSource.getTextureHeight(), TextureOptions.BILINEAR_PREMULTIPLYALPHA);
    	
    	ITextureRegion res = createFromSource(mBitmapTextureAtlas, mBitmapTextureAtlasSource, pTexturePositionX, pTexturePositionY);
    	mBitmapTextureAtlas.load();
    	return res;
    }
    
    public static TiledTextureRegion createTiledFromFile(final TextureManager pTextureManager, final Context pContext, final File pFile, final int pTexturePositionX, final int pTexturePositionY, int cols, int rows) {
    	final FileBitmapTextureAtlasSource mBitmapTextureAtlasSource = FileBitmapTextureAtlasSource.create(pFile);
    	
    	final BitmapTextureAtlas mBitmapTextureAtlas = new BitmapTextureAtlas(pTextureManager, mBitmapTextureAtlasSource.getTextureWidth(), mBitmapTextureAtlasSource.getTextureHeight(), TextureOptions.BILINEAR_PREMULTIPLYALPHA);
    	
    	// The cols and rows split the file's image into a grid of tiles, just as in the tiled
    	// resource variant.
    	TiledTextureRegion res = createTiledFromSource(mBitmapTextureAtlas, mBitmapTextureAtlasSource, pTexturePositionX, pTexturePositionY, cols, rows);
    	mBitmapTextureAtlas.load();
    	return res;
    }

}
