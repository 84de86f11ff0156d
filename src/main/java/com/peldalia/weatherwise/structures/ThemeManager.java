/*
 * Finds weather-display themes from two sources and keeps the image content provider's theme table
 * in step with downloaded theme files. Themes installed as separate apps are found by querying
 * activities for the PICKTHEME action, and downloaded themes are read as name and directory rows
 * from the provider. syncInventory starts loading the in-app purchase inventory. On each LOADED
 * notification, updateDB runs a background pass that merges purchased and free themes, expands
 * bundle.json bundles into sub-directories, and inserts or updates rows by name. The other static
 * helpers read bundle.json and extras.json from a theme's download directory to check installation
 * and load touch-region data.
 */
package com.peldalia.weatherwise.structures;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.peldalia.weatherwise.andengine.extensions.Utils;
import com.peldalia.weatherwise.contentproviders.ImageProvider;
import com.peldalia.weatherwise.freethemestore.FreeTheme;
import com.peldalia.weatherwise.freethemestore.FreeThemeStore;
import com.peldalia.weatherwise.urbanairship.ThemeWrapper;
import com.urbanairship.iap.IAPManager;
import com.urbanairship.iap.Inventory;
import com.urbanairship.iap.Product;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeManager {
	/**
	 * One entry of a bundle.json "themes" array: a display name and a path relative to the
	 * bundle's download directory. It is a non-static inner class, so every instance is created
	 * through a throwaway ThemeManager, as in getBundleDataFromJSONFile.
	 */
	public class BundledThemeData {
		public String name;
		public String path;
		
		public BundledThemeData(String aName, String aPath) {
			name = aName;
			path = aPath;
		}
	}
	
	/**
	 * Lets only one updateDB background pass at a time read and write the provider's theme table,
	 * even when several LOADED notifications arrive close together.
	 */
	private static final Object UADbLock = new Object();
	
	/**
	 * Retrieves the themes that are installed as separate packages
	 */
	public static ArrayList<WWTheme> getPackagedThemes(Context ctx) {
		Intent i = new Intent();
		i.setAction("com.peldalia.weatherwise.PICKTHEME");
		PackageManager pm = ctx.getPackageManager();
		// Each matching activity contributes one theme, keyed by its package name and labelled
		// with its application label. An activity that is listed twice gives two entries.
		List<ResolveInfo> themeInfo = pm.queryIntentActivities(i, 0);
		ArrayList<WWTheme> themes = new ArrayList<WWTheme>();
		for (ResolveInfo r : themeInfo) {
			themes.add(new WWTheme(r.activityInfo.packageName,
					r.activityInfo.applicationInfo.loadLabel(pm).toString()));
		}
		return themes;
	}
	
	/**
	 * Retrieves all the themes from the system
	 * @return All of the themes the system knows about
	 */
	public static ArrayList<WWTheme> getAllThemes(Context ctx) {
		// Packaged themes are collected first, exactly as in getPackagedThemes, and provider rows
		// are appended after them.
		Intent i = new Intent();
		i.setAction("com.peldalia.weatherwise.PICKTHEME");
		PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> themeInfo = pm.queryIntentActivities(i, 0);
		ArrayList<WWTheme> themes = new ArrayList<WWTheme>();
		for (ResolveInfo r : themeInfo) {
			themes.add(new WWTheme(r.activityInfo.packageName,
					r.activityInfo.applicationInfo.loadLabel(pm).toString()));
		}
		
		Cursor c = null;
		
		try {
			ContentResolver cr = ctx.getContentResolver();
			c = cr.query(ImageProvider.Theme.Themes.CONTENT_URI, null, null, null, null);
			
			if (c.moveToFirst()) {
				int nameIndex = c.getColumnIndexOrThrow("name");
				int dirIndex = c.getColumnIndexOrThrow("directory");
				int idIndex = c.getColumnIndexOrThrow("_id");
				Log.d("peldalia", "ID: " + idIndex);
				
				do {
					// Downloaded themes use the stored directory as their WWTheme path, so their
					// path is a file-system location rather than a package name.
					themes.add(new WWTheme(c.getString(dirIndex), c.getString(nameIndex)));
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) c.close();
		}
		
		// Sorting uses WWTheme.compareTo, which compares paths only. Packaged and downloaded
		// themes therefore end up ordered by package name or directory string, not by display
		// name.
		Collections.sort(themes);
		return themes;
	}

	/**
	 * Loads the in-app purchase inventory and, once it is loaded, syncs the
	 * installed themes into our content provider
	 */
	public static void syncInventory(final Context ctx) {
		// Only a LOADED status triggers work, and updateDB runs again on every notification that
		// reports LOADED.
		Observer mObservable = new Observer() {
			@Override
            public void update(Observable observable, Object data) {
                // The payload is cast to Inventory, so any other payload type would throw
                // ClassCastException.
                Inventory inventory = (Inventory) data;
                switch (inventory.getStatus()) {
                    case LOADED: {
                        updateDB(ctx);
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        };

        // Grab the shared Inventory instance
        Inventory inventory = IAPManager.shared().getInventory();

        // observe the inventory to get the current status
        inventory.addObserver(mObservable);

        // Start loading the inventory
        inventory.load();
	}

	/**
	 * Hands the sync to an AsyncTask and returns at once. Provider reads and writes happen on the
	 * task's background thread under UADbLock.
	 */
	private static void updateDB(final Context ctx) {
    	new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				synchronized (UADbLock) {
	            	doWork();
	            	return null;
	            }
			}
			
			// First reads the provider's current name-to-directory map, then walks every purchased
			// product and free theme. For each one counted as installed, it creates a .nomedia
			// marker, inserts a row for a name not yet stored, or rewrites the directory of a
			// stored name whose path differs. This pass never deletes rows.
			private void doWork() {
				// Get the list of available themes from Urban Airship
	        	List<Product> products = IAPManager.shared().getInventory().getProducts(Inventory.FilterType.ALL);

	        	// Get the list of available free themes
				ArrayList<FreeTheme> freeThemes = FreeThemeStore.getInstance().getFreeThemes();

	        	Cursor c = null;
		    	// Used to get a full view of the themes we recognize already
		    	// on this user's device
		    	HashMap<String, String> themesInDb = new HashMap<String, String>();
		    	ContentResolver cr = ctx.getContentResolver();

		    	try {
		    		c = cr.query(ImageProvider.Theme.Themes.CONTENT_URI, null, null, null, null);

		    		if (c.moveToFirst()) {
		    			int nameIndex = c.getColumnIndexOrThrow("name");
		    			int dirIndex = c.getColumnIndexOrThrow("directory");

		    			do {
		    				themesInDb.put(c.getString(nameIndex), c.getString(dirIndex));
		    			} while (c.moveToNext());
		    		}
		    	} finally {
		    		if (c != null) c.close();
		    	}

	        	ArrayList<ThemeWrapper> themes = new ArrayList<ThemeWrapper>();
	        	for (Product p : products) {
	        		themes.add(new ThemeWrapper(p));
	        	}
	        	for (FreeTheme ft : freeThemes) {
	        		themes.add(new ThemeWrapper(ft));
	        	}
	        	ThemeWrapper[] listOfThemes
	        		= new ThemeWrapper[themes.size()];
	        	themes.toArray(listOfThemes);

				synchronized (themes) {
					for (int j = 0; j < listOfThemes.length; ++j) {
			            ThemeWrapper wrapper = listOfThemes[j];
			            boolean wasInstalled = false;
			            // Type 0 is a purchased theme, anything else is a free theme
			            if (wrapper.getThemeType() == 0) {
				            Product p = wrapper.getProduct();
				            // Products with status INSTALLED or UPDATE are synced; a product with
				            // any other status is left out of the provider.
				            if ((p.getStatus() == Product.Status.INSTALLED
				            		|| p.getStatus() == Product.Status.UPDATE))
				            {
				            	wasInstalled = true;
				            }
			            } else {
			            	FreeTheme ft = wrapper.getFreeTheme();
			            	int status = ft.getStatus();
			            	// A free theme is synced only when its status code is 2 or 3.
			            	if (status == 3
			            			|| status == 2)
			            	{
			            		wasInstalled = true;
			            	}
			            }
			            if (wasInstalled) {
				            File downloadPathForThemeFiles = wrapper.getDownloadPath();

				            // See if there is a bundled json file (the contents of a bundle theme)
			            	File bundleJsonFile = getBundleJsonFileAtDownloadPath(downloadPathForThemeFiles);

			            	// A bundle.json file means this download holds several themes, each in
			            	// its own sub-directory and each stored as a separate provider row
			            	// under its own name.
			            	if (bundleJsonFile != null) {
			            		// This is a bundle theme
			            		ArrayList<BundledThemeData> arrayOfData = getBundleDataFromJSONFile(bundleJsonFile);

			    				for (int i = 0; i < arrayOfData.size(); ++i) {
			    					String themeName = arrayOfData.get(i).name;
			    					String themePath = arrayOfData.get(i).path;

			    					// Example: download path /x/pack with entry path "rain" gives
			    					// /x/pack/rain, which is the directory written to the
			    					// provider.
			    					String fullThemePath = new StringBuilder()
			    						.append(downloadPathForThemeFiles.getAbsolutePath())
			    						.append("/").append(themePath).toString();

			    					File fullThemeDirectory = new File(fullThemePath);

			    					String themePathInDB = themesInDb.get(themeName);
			    					Log.d("peldalia", "DOWNLOAD PATH: " + downloadPathForThemeFiles.getAbsolutePath());
			    					if (downloadPathForThemeFiles != null) {
				    					try {
				    						// createNewFile returns false without error when
				    						// .nomedia already exists, so repeating this for every
				    						// bundle entry leaves a single marker. On Android,
				    						// .nomedia keeps the directory's images out of the
				    						// media scanner.
				    						new File(downloadPathForThemeFiles, ".nomedia").createNewFile();
				    					} catch (IOException e) {
				    						Log.e("peldalia", "unable to create .nomedia file: " + e.toString());
				    						e.printStackTrace();
				    					}
			    					}
			    					// For a name not yet stored, a row is inserted only if the
			    					// sub-directory exists, so bundle entries not yet extracted
			    					// get no row.
			    					if (themePathInDB == null) {
			    						if (fullThemeDirectory != null && fullThemeDirectory.exists()) {
			    							ContentValues cv = new ContentValues();
			    							cv.put("name", themeName);
			    							cv.put("directory", fullThemeDirectory.getAbsolutePath());
			    							cr.insert(ImageProvider.Theme.Themes.CONTENT_URI, cv);
			    						} else {
			    							Log.e("peldalia", "dl path is null: " + fullThemeDirectory);
			    						}
			    					} else if (fullThemeDirectory != null && !themePathInDB.equals(fullThemeDirectory.getAbsolutePath())) {
			    						ContentValues cv = new ContentValues();
			    						cv.put("directory", fullThemeDirectory.getAbsolutePath());
			    						cr.update(ImageProvider.Theme.Themes.CONTENT_URI, cv, "name = ?", new String[] {themeName});
			    					}
			    				}
			            	} else {
			            		// Not a bundled theme
					            String path = themesInDb.get(wrapper.getTitle());
					            // A non-bundled theme is stored under its title, with the download
					            // directory itself as its path.
					            File dlPath = wrapper.getDownloadPath();
				            	if (dlPath != null) {
			    					try {
			    						new File(dlPath, ".nomedia").createNewFile();
			    					} catch (IOException e) {
			    						Log.e("peldalia", "unable to create .nomedia file: " + e.toString());
			    						e.printStackTrace();
			    					}
			    				}
					            // Both the insert for a new title and the update for a changed
					            // path need the download directory to exist.
					            if (dlPath != null && dlPath.exists() && path == null) {
					            	ContentValues cv = new ContentValues();
					            	cv.put("name", wrapper.getTitle());
					            	cv.put("directory", dlPath.getAbsolutePath());
					            	cr.insert(ImageProvider.Theme.Themes.CONTENT_URI, cv);
					            } else if (dlPath != null && dlPath.exists() && !path.equals(dlPath.getAbsolutePath())) {
					            	ContentValues cv = new ContentValues();
					            	cv.put("directory", dlPath.getAbsolutePath());
					            	cr.update(ImageProvider.Theme.Themes.CONTENT_URI, cv, "name = ?", new String[] {wrapper.getTitle()});
					            }
			            	}
			            }
			        }
				}
			}
    	}.execute();
    }

	/**
	 * Returns the first file whose lower-cased name contains "bundle.json", so "Bundle.JSON" or
	 * "old_bundle.json.bak" also match. Returns null when the directory is null, unreadable or not
	 * a directory, or when nothing matches. listFiles order is unspecified, so with several
	 * matches the file returned is not fixed.
	 */
	public static File getBundleJsonFileAtDownloadPath(File downloadPathForThemeFiles) {
		if (downloadPathForThemeFiles != null) {
	    	File[] fileList = downloadPathForThemeFiles.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().contains("bundle.json");
				}
	    	});
	    	if (fileList != null && fileList.length > 0) {
	    		return fileList[0];
	    	}
		}
		return null;
	}

	/**
	 * Same search as getBundleJsonFileAtDownloadPath, but for names containing "extras.json".
	 */
	public static File getExtrasJsonFileAtDownloadPath(File downloadPathForThemeFiles) {
		if (downloadPathForThemeFiles != null) {
	    	File[] fileList = downloadPathForThemeFiles.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().contains("extras.json");
				}
	    	});
	    	if (fileList != null && fileList.length > 0) {
	    		return fileList[0];
	    	}
		}
		return null;
	}
	/**
	 * A null savePath makes the File constructor throw NullPointerException.
	 */
	public static File getExtrasJsonFileAtDownloadPath(String savePath) {
		return getExtrasJsonFileAtDownloadPath(new File(savePath));
	}

	/**
	 * Retrieves all the theme bundle data from a local file, not the webserver
	 * @param bundledJsonFile Represents a 'bundle.json' file from a theme
	 * @return ArrayList of theme bundle data
	 */
	public static ArrayList<BundledThemeData> getBundleDataFromJSONFile(File bundledJsonFile) {
		// Expects the shape {"themes": [{"name": "...", "path": "..."}, ...]}. Parsing stops at
		// the first entry that lacks name or path, and entries before it are kept.
		ArrayList<BundledThemeData> arrayOfData = new ArrayList<BundledThemeData>();
		try {
			String bundleData = Utils.readFileToString(bundledJsonFile);
			JSONObject jsonObject = new JSONObject(bundleData);
			JSONArray bundleArray = jsonObject.getJSONArray("themes");
			for (int i = 0; i < bundleArray.length(); ++i) {
				JSONObject themeObject = bundleArray.getJSONObject(i);
				String themeName = themeObject.getString("name");
				String themePath = themeObject.getString("path");
				arrayOfData.add((new ThemeManager()).new BundledThemeData(themeName, themePath));
			}
		} catch (Exception e) {
			// Unreadable or malformed bundle data yields whatever was parsed so far
		}
		return arrayOfData;
	}

	/**
	 * Retrieves all the theme bundle data from a local file, not the webserver
	 * @param tw A ThemeWrapper, (an object wrapping information about a Theme)
	 * @return ArrayList of theme bundle data
	 */
	public static ArrayList<BundledThemeData> getBundleDataFromTheme(ThemeWrapper tw) {
		// tw must be non-null. A null download path becomes a null bundle file through
		// getBundleJsonFileAtDownloadPath.
		return getBundleDataFromJSONFile(getBundleJsonFileAtDownloadPath(tw.getDownloadPath()));
	}

	/**
	 * Reads extras.json from the "theme/sd" sub-directory of the given path. The touch region
	 * comes from ttrx and ttry as floats, ttrw and ttrh as ints, and ttrl as a string. Returns
	 * null when no file is found or any key is missing or unparsable.
	 */
	public static ThemeTouchRegion getThemeTouchRegionForThemeAtPath(String downloadPathForDefaultTheme) {
		// default theme data
		File themeExtras = getExtrasJsonFileAtDownloadPath(new StringBuilder(String.valueOf(downloadPathForDefaultTheme)).append("/theme/sd").toString());
		ThemeTouchRegion regionData = null;
		if (themeExtras != null) {
			try {
				String defaultThemeTileList = Utils.readFileToString(themeExtras);
				JSONObject jsonResponse = new JSONObject(defaultThemeTileList);
				float touchRegionX = (float) jsonResponse.getDouble("ttrx");
				float touchRegionY = (float) jsonResponse.getDouble("ttry");
				int touchRegionWidth = jsonResponse.getInt("ttrw");
				int touchRegionHeight = jsonResponse.getInt("ttrh");
				String touchRegionLink = jsonResponse.getString("ttrl");
				regionData = new ThemeTouchRegion(touchRegionX, touchRegionY, touchRegionWidth, touchRegionHeight, touchRegionLink);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    return regionData;
	}

	/**
	 * True when the theme has a download path and every bundle entry's sub-directory exists.
	 * Without bundle.json, one entry with an empty path is added, so the check becomes whether
	 * "<download>/" exists. A null theme or null download path gives false.
	 */
	public static boolean isThemeFullyInstalledInFileSystem(ThemeWrapper tw) {
		boolean retval = false;
		if (tw != null && tw.getDownloadPath() != null) {
			retval = true;
			ArrayList<BundledThemeData> bundleData = getBundleDataFromTheme(tw);
			if (bundleData.size() <= 0) {
				bundleData.add((new ThemeManager()).new BundledThemeData(tw.getTitle(), ""));
			}

			for (int i = 0; i < bundleData.size(); ++i) {
				File path = new File(new StringBuilder(tw.getDownloadPath().getAbsolutePath()).append("/").append(bundleData.get(i).path).toString());
				if (path == null || !path.exists()) {
					retval = false;
				}
			}
		}
		return retval;
	}

	/**
	 * Uses the same entry list as isThemeFullyInstalledInFileSystem but returns true when any
	 * single entry directory exists. A null theme or null download path gives false.
	 */
	public static boolean isAtleastOneBundledThemeInstalled(
			ThemeWrapper tw) {
		boolean retval = false;
		if (tw != null && tw.getDownloadPath() != null) {
			ArrayList<BundledThemeData> bundleData = getBundleDataFromTheme(tw);
			if (bundleData.size() <= 0) {
				bundleData.add((new ThemeManager()).new BundledThemeData(tw.getTitle(), ""));
			}

			for (int i = 0; i < bundleData.size(); ++i) {
				File path = new File(new StringBuilder(tw.getDownloadPath().getAbsolutePath()).append("/").append(bundleData.get(i).path).toString());
				if (path != null && path.exists()) {
					retval = true;
				}
			}
		}
		return retval;
	}

	/**
	 * Keeps only bundle entries whose sub-directory exists. Unlike the two checks above, no
	 * empty-path entry is added, so a theme without bundle.json gives an empty list. tw must be
	 * non-null, and its download path must be non-null whenever entries are found.
	 */
	public static ArrayList<BundledThemeData> getInstalledThemeBundleDataFromTheme(
			ThemeWrapper tw) {
		ArrayList<BundledThemeData> bundleData = getBundleDataFromTheme(tw);
		ArrayList<BundledThemeData> installedBundleData = new ArrayList<BundledThemeData>();
		for (int i = 0; i < bundleData.size(); ++i) {
			String themeFilePath = new StringBuilder(tw.getDownloadPath().getAbsolutePath()).append("/").append(bundleData.get(i).path).toString();
			File path = new File(themeFilePath);
			if (path != null && path.exists()) {
				installedBundleData.add(bundleData.get(i));
			}
		}
		return installedBundleData;
	}

	private static final String SONY_XPERIA_T_1 = "LT30p";
	private static final String SONY_XPERIA_T_2 = "LT30a";
	private static final String SONY_XPERIA_T_3 = "LT30at";

	/**
	 * True only when Build.MODEL exactly equals one of the three model strings above; the
	 * comparison is case-sensitive.
	 */
	public static boolean shouldPushUserToBondTheme(Context ctx) {
    	Log.d("DEVICE", "MODEL: " + Build.MODEL);
    	HashSet<String> set = new HashSet<String>();
    	set.add(SONY_XPERIA_T_1);
    	set.add(SONY_XPERIA_T_2);
    	set.add(SONY_XPERIA_T_3);
		return set.contains(Build.MODEL);
    }
}
