package com.peldalia.weatherwise.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Singleton holding the ImageLoader the store's NetworkImageViews use, on VolleyRequestManager's
 * image queue. Only the memory cache is built (the one the app asks for); the compress format and
 * quality would only matter to a disk cache.
 */
public class ImageCacheManager {

	public enum CacheType {
		MEMORY
	}

	private static ImageCacheManager instance = null;

	private ImageLoader mImageLoader = null;

	public static ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	public void init(Context context, String uniqueName, int cacheSize, Bitmap.CompressFormat compressFormat, int quality, CacheType type) {
		mImageLoader = new ImageLoader(VolleyRequestManager.getImageRequestQueue(), new BitmapMemoryCache(cacheSize));
	}

	/**
	 * Throws if init() was not called.
	 */
	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			throw new IllegalStateException("ImageCacheManager was not initialized!");
		}
		return mImageLoader;
	}

	/**
	 * Least recently used bitmaps go first once their bytes pass the cache size.
	 */
	private static class BitmapMemoryCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		BitmapMemoryCache(int maxSizeInBytes) {
			super(maxSizeInBytes);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
