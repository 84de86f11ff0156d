/*
 * Product record built in one constructor call from catalog fields, with helpers that find its
 * storage folder, report download progress to observers and check whether a given app version can
 * use it. Progress goes out through the inherited Observable with a progress object as the
 * argument, while state changes from the base class carry none, so observers can tell the two
 * apart. ProductCreatedDescComparator orders products by parsed creation time, newest first.
 */
package com.peldalia.weatherwise.iab.models;

import com.peldalia.weatherwise.iab.SkuDetails;
import com.peldalia.weatherwise.iab.store.ProductDownloadIntentService;

import java.io.File;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class LWProduct extends LWInAppProduct {

	private String displayName;
	private String description;
	private int version;
	private boolean free;
	private boolean forSale;
	private String thumbnailURL;
	private String featuredThumbnailURL;
	private JSONObject extras;
	private String[] images;
	private boolean featured;
	private Integer ownerID;
	private int[] bundleIDs;
	private String createdAt;
	private String[] tags;
	private String appVersion;

	public LWProduct(int id, String displayName, String description, int version, boolean free, boolean forSale, String thumbnailURL, String featuredThumbnailURL, JSONObject extras, String[] images, boolean featured, Integer ownerID, int[] bundleIDs, String createdAt, String productIdentifier, String[] tags, SkuDetails skuDetails, String appVersion) {
		this.id = id;
		this.displayName = displayName;
		this.description = description;
		this.version = version;
		this.free = free;
		this.forSale = forSale;
		this.thumbnailURL = thumbnailURL;
		this.featuredThumbnailURL = featuredThumbnailURL;
		this.extras = extras;
		this.images = images;
		this.featured = featured;
		this.ownerID = ownerID;
		this.bundleIDs = bundleIDs;
		this.createdAt = createdAt;
		this.productIdentifier = productIdentifier;
		this.tags = tags;
		this.skuDetails = skuDetails;
		this.appVersion = appVersion;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getDescription()
	{
		return description;
	}

	public int getVersion()
	{
		return version;
	}

	public boolean isFree()
	{
		return free;
	}

	public boolean isForSale()
	{
		return forSale;
	}

	public String getThumbnailURL()
	{
		return thumbnailURL;
	}

	public String getFeaturedThumbnailURL()
	{
		return featuredThumbnailURL;
	}

	public JSONObject getExtras()
	{
		return extras;
	}

	public String[] getImages()
	{
		return images;
	}

	public boolean isFeatured()
	{
		return featured;
	}

	public Integer getOwnerID()
	{
		return ownerID;
	}

	public int[] getBundleIDs()
	{
		return bundleIDs;
	}

	public String getCreatedAt()
	{
		return createdAt;
	}

	public String[] getTags()
	{
		return tags;
	}

	public String getAppVersion() { return appVersion; }

	/*
	 * Helpers
	 */

	public File getStorageDirectoryForParentDirectory(File parentDirectory) {
		// A null parent yields null rather than a relative path; otherwise the folder is named
		// after productIdentifier.
		if (parentDirectory == null) {
			return null;
		}

		return new File(parentDirectory, productIdentifier);
	}

	public void postProgress(float progress) {
		// Marks the observable as changed so that notifyObservers actually delivers the progress
		// object.
		setChanged();
		notifyObservers(new ProductDownloadIntentService.ProductDownloadProgress(progress));
	}

	/**
	 * Returns 1 if this product's appVersion is newer than the given one, -1 if it is older, and 0
	 * if the strings match or the argument is null. Dot-separated tokens are compared as integers
	 * from left to right: "2.3" against "2.10" gives 3 < 10, so -1. When all shared tokens match,
	 * the longer version counts as newer: "1.2" against "1.2.1" gives -1.
	 */
	public int compareAppVersions(String thisAppVersion) {
		int ret = 0;
		if (thisAppVersion != null && !appVersion.equals(thisAppVersion)) {
			String[] tokenizedProductAppVersion = appVersion.split("\\.");
			String[] tokenizedAnotherAppVersion = thisAppVersion.split("\\.");
			int minCount = Math.min(tokenizedProductAppVersion.length, tokenizedAnotherAppVersion.length);
			for (int i = 0; i < minCount; i++) {
				int productToken;
				int anotherToken;
				try {
					productToken = Integer.parseInt(tokenizedProductAppVersion[i]);
					anotherToken = Integer.parseInt(tokenizedAnotherAppVersion[i]);
				}
				catch (NumberFormatException e) {
					// non-numeric token: fall back to comparing token counts
					break;
				}
				if (productToken != anotherToken) {
					return productToken > anotherToken ? 1 : -1;
				}
			}
			// Reached when the shared tokens are equal or a token is not numeric; only the token
			// counts decide here, and equal counts give -1.
			return tokenizedProductAppVersion.length > tokenizedAnotherAppVersion.length ? 1 : -1;
		}
		return ret;
	}

	public boolean isSupportedByAppVersion(String _appVersion) {
		int appVersionComparison = compareAppVersions(_appVersion);
		// A product counts as supported when it needs the same app version or an older one; a null
		// version compares as 0 and so counts as supported.
		return appVersionComparison == -1 || appVersionComparison == 0;
	}

	public static class ProductCreatedDescComparator implements Comparator<LWProduct> {
		@Override
		public int compare(LWProduct lhs, LWProduct rhs) {
			Date lDate;
			Date rDate;
			try {
				lDate = CREATED_DATE_FORMAT.parse(lhs.getCreatedAt());
				rDate = CREATED_DATE_FORMAT.parse(rhs.getCreatedAt());
			}
			catch (ParseException e) {
				e.printStackTrace();
				// An unparseable date prints the stack trace and makes the pair compare equal
				// instead of throwing.
				return 0;
			}

			// The arguments are reversed, so later dates sort first.
			return rDate.compareTo(lDate);
		}
	}
}
