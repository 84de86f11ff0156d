package com.peldalia.weatherwise.themes.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.peldalia.weatherwise.database.ThemeManager;
import com.peldalia.weatherwise.iab.models.LWInAppProduct.InAppProductState;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.models.LWProductBundle;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.themes.helpers.ChallengeManager;
import com.peldalia.weatherwise.themes.helpers.PromotionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A theme for the "Your themes" list: an installed theme (a ThemeManager row), a store product,
 * or both. Identifiers of promotion themes may carry the prefix "promotion_".
 */
public class ThemeWrapper {

	private static final String PROMOTION_PREFIX = "promotion_";

	private String mProductIdentifier;
	private LWProduct mProduct;

	private ThemeWrapper(String productIdentifier, LWProduct product) {
		mProductIdentifier = productIdentifier.replace(PROMOTION_PREFIX, "");
		mProduct = product;
	}

	/**
	 * One wrapper per identifier, in order, linked to its store product, then one for each store
	 * product that none of the identifiers names.
	 */
	public static ThemeWrapper[] createThemeWrappers(String[] productIdentifiers, LWProduct[] products) {
		ArrayList<ThemeWrapper> wrappers = new ArrayList<ThemeWrapper>();
		ArrayList<String> identifiers = new ArrayList<String>();
		for (String productIdentifier : productIdentifiers) {
			String identifier = productIdentifier.replace(PROMOTION_PREFIX, "");
			LWProduct linked = null;
			for (LWProduct product : products) {
				if (product.getProductIdentifier().equals(identifier)) {
					linked = product;
				}
			}
			identifiers.add(identifier);
			wrappers.add(new ThemeWrapper(identifier, linked));
		}
		for (LWProduct product : products) {
			if (!identifiers.contains(product.getProductIdentifier())) {
				wrappers.add(new ThemeWrapper(product.getProductIdentifier(), product));
			}
		}
		return wrappers.toArray(new ThemeWrapper[wrappers.size()]);
	}

	public static ThemeWrapper[] createThemeWrappers(String[] productIdentifiers) {
		ThemeWrapper[] wrappers = new ThemeWrapper[productIdentifiers.length];
		for (int i = 0; i < productIdentifiers.length; i++) {
			wrappers[i] = new ThemeWrapper(productIdentifiers[i], null);
		}
		return wrappers;
	}

	public String getProductIdentifier() {
		return mProductIdentifier;
	}

	public LWProduct getLWProduct() {
		return mProduct;
	}

	public boolean isThemeInstalled() {
		return ThemeManager.getInstance().isThemeInDB(mProductIdentifier);
	}

	public boolean isCurrentTheme() {
		return mProductIdentifier.equals(ThemeManager.getInstance().getCurrentThemeProductIdentifier());
	}

	public boolean canBeDeleted() {
		return isThemeInstalled() && !ThemeManager.DEFAULT_THEME_IDENTIFIER.equals(mProductIdentifier) && !isCurrentTheme();
	}

	public boolean updateAvailable() {
		return mProduct != null && isThemeInstalled()
				&& mProduct.getVersion() != ThemeManager.getInstance().getThemeVersionNumber(mProductIdentifier);
	}

	public boolean includeInYourThemes(Context context) {
		return isThemeInstalled() || isOwned(context);
	}

	/**
	 * An installed theme with a newer version in the store, or an owned theme not yet installed.
	 */
	public boolean isDownloadable(Context context) {
		if (mProduct == null) {
			return false;
		}
		return isThemeInstalled() ? updateAvailable() : isOwned(context);
	}

	/**
	 * Bought, held by a bought bundle, earned with a promo code or unlocked by a finished challenge.
	 */
	private boolean isOwned(Context context) {
		if (mProduct == null) {
			return false;
		}
		if (mProduct.getInAppProductState() == InAppProductState.InAppProductStatePurchased) {
			return true;
		}
		for (int bundleID : mProduct.getBundleIDs()) {
			LWProductBundle bundle = LWStore.getInstance().getBundle(bundleID);
			if (bundle != null && bundle.getInAppProductState() == InAppProductState.InAppProductStatePurchased) {
				return true;
			}
		}
		if (PromotionManager.isThemeEarnedFromPromotion(mProductIdentifier, context)) {
			return true;
		}
		ChallengeManager challengeManager = ChallengeManager.getInstance();
		return challengeManager != null && challengeManager.challengesWereCreated()
				&& challengeManager.isChallengeProductUnlocked(context, mProductIdentifier);
	}

	/**
	 * The installed theme's thumbnail; the default theme's comes from the assets. Null if missing.
	 */
	public Bitmap getInstalledThumbnailBitmap(Context context) {
		if (ThemeManager.DEFAULT_THEME_IDENTIFIER.equals(mProductIdentifier)) {
			try {
				InputStream in = context.getAssets().open(ThemeManager.DEFAULT_THEME_THUMBNAIL_ASSET_NAME);
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				return null;
			}
		}
		return BitmapFactory.decodeFile(ThemeManager.getInstance().getThemeInstalledThumbnailFilePath(mProductIdentifier));
	}

	public Drawable getInstalledThumbnailDrawable(Context context) {
		Bitmap bitmap = getInstalledThumbnailBitmap(context);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	public String getNetworkThumbnailImageUrlString() {
		return mProduct == null ? null : mProduct.getThumbnailURL();
	}
}
