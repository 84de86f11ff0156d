/*
 * Holds either a store Product or a FreeTheme and forwards each getter to whichever one is set, so
 * the list code can treat both kinds of theme the same way. The kind is decided only by whether
 * mProduct is non-null. Observer registration is forwarded to the wrapped object as well, which is
 * how ThemeStoreAdapter hears about status changes.
 */
package com.peldalia.weatherwise.urbanairship;

import com.peldalia.weatherwise.freethemestore.FreeTheme;
import com.urbanairship.iap.Product;

import java.io.File;
import java.util.Observer;

/**
 * Class to wrap the Product and FreeTheme instances so that we can store both
 * kinds of themes in the same class
 */
public class ThemeWrapper {
	public static final int THEME_TYPE_PRODUCT = 0;
	public static final int THEME_TYPE_FREE = 1;

	private FreeTheme mFreeTheme;
	private Product mProduct;

	public ThemeWrapper(Product product) {
		mProduct = product;
	}

	public ThemeWrapper(FreeTheme freeTheme) {
		mFreeTheme = freeTheme;
	}

	public int getThemeType() {
		// A non-null product means PRODUCT; any other case counts as FREE.
		return mProduct != null ? THEME_TYPE_PRODUCT : THEME_TYPE_FREE;
	}

	public String getIdentifier() {
		return mProduct != null ? mProduct.getIdentifier()
				: mFreeTheme.identifier;
	}

	public String getTitle() {
		return mProduct != null ? mProduct.getTitle() : mFreeTheme.name;
	}

	public String getDescription() {
		return mProduct != null ? mProduct.getDescription()
				: mFreeTheme.description;
	}

	public String getThumnailURL() {
		return mProduct != null ? mProduct.getIconURLString()
				: mFreeTheme.thumbnailURL;
	}

	public String getPreviewURL() {
		return mProduct != null ? mProduct.getPreviewURLString()
				: mFreeTheme.previewURL;
	}

	public String getDownloadURL() {
		return mProduct != null ? mProduct.getDownloadURLString()
				: mFreeTheme.downloadURL;
	}

	public File getDownloadPath() {
		return mProduct != null ? mProduct.getDownloadPath() : mFreeTheme
				.getDeviceDownloadPath();
	}

	/**
	 * Free themes have no price object, so the literal "FREE" is returned.
	 */
	public String getPrice() {
		return mProduct != null ? mProduct.getPrice() : "FREE";
	}

	/**
	 * A FreeTheme is always free; products answer for themselves.
	 */
	public boolean isFree() {
		return mProduct != null ? mProduct.isFree() : true;
	}

	/**
	 * Only free themes carry a version number; products always report 0.
	 */
	public int getVersion() {
		return mFreeTheme != null ? mFreeTheme.version : 0;
	}

	public Product getProduct() {
		return mProduct;
	}

	public FreeTheme getFreeTheme() {
		return mFreeTheme;
	}

	/**
	 * A null observer is ignored; otherwise it is added to whichever object this wrapper holds.
	 */
	public void addObserver(Observer observer) {
		if (observer != null) {
			switch (getThemeType()) {
			case THEME_TYPE_PRODUCT:
				mProduct.addObserver(observer);
				break;
			case THEME_TYPE_FREE:
				mFreeTheme.addObserver(observer);
				break;
			}
		}
	}

	/**
	 * Removes the observer from the same wrapped object that addObserver used, keeping
	 * registration and removal paired.
	 */
	public void deleteObserver(Observer observer) {
		if (observer != null) {
			switch (getThemeType()) {
			case THEME_TYPE_PRODUCT:
				mProduct.deleteObserver(observer);
				break;
			case THEME_TYPE_FREE:
				mFreeTheme.deleteObserver(observer);
				break;
			}
		}
	}
}
