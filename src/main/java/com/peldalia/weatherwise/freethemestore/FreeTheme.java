package com.peldalia.weatherwise.freethemestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.peldalia.weatherwise.structures.ThemeManager;
import com.peldalia.weatherwise.urbanairship.ThemeWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers are notified only through forceStatusUpdate. The status itself is not stored but
 * recomputed on each getStatus call.
 */
public class FreeTheme extends Observable {

	/*
	 * 
	 * Installation status codes for local tracking
	 * 
	 */
	public static final int FTNotInstalled = 0;
	public static final int FTDownloading = 1;
	public static final int FTHasUpdate = 2;
	public static final int FTInstalled = 3;

	/*
	 * Constants for reading in and setting up SharedPreferences json objects
	 * associated with the free themes
	 * 
	 */
	public static final String FREE_THEME_VERSION_PREFERENCES = "ft_version_prefs";
	private static final String VERSION_KEY = "free_theme_version_";
	private boolean currentlyDownloading = false;

	/*
	 * General Variables / File Structure Info
	 */
	private static final String INTERNAL_DOWNLOAD_PATH = "/iap/downloads/Weatherwise/";
	private File deviceDownloadPath;

	/*
	 * 
	 * Properties for the FreeTheme Class
	 */

	public String identifier;
	public String name;
	public String description;
	public String thumbnailURL;
	public String previewURL;
	public String downloadURL;
	public int version;

	/*
	 * 
	 * Standard Constructor, create a FreeTheme by setting all variables
	 */
	public FreeTheme(String i, String n, String d, String tURL, String pURL,
			String dURL, int v, Context ctx) {

		identifier = i;
		name = n;
		description = d;
		thumbnailURL = tURL;
		previewURL = pURL;
		downloadURL = dURL;
		version = v;
		// Must stay after identifier is assigned, because the path is built from it. The same
		// holds in the other constructors.
		setDeviceDownloadPath(ctx);
	}

	/*
	 * JSON Map constructor
	 */
	public FreeTheme(HashMap<String, String> fTheme, Context ctx) {

		identifier = fTheme.get(FreeThemeStore.FREE_THEME_IDENTIFIER);
		name = fTheme.get(FreeThemeStore.FREE_THEME_NAME);
		description = fTheme.get(FreeThemeStore.FREE_THEME_DESCRIPTION);
		thumbnailURL = fTheme.get(FreeThemeStore.FREE_THEME_THUMBNAILURL);
		previewURL = fTheme.get(FreeThemeStore.FREE_THEME_PREVIEWURL);
		downloadURL = fTheme.get(FreeThemeStore.FREE_THEME_DOWNLOADURL);
		// A missing version key gives parseInt(null), which throws NumberFormatException. Missing
		// text fields are just left null.
		version = Integer.parseInt(fTheme
				.get(FreeThemeStore.FREE_THEME_VERSION));

		setDeviceDownloadPath(ctx);
	}

	/*
	 * JSON Object Constructor
	 */
	public FreeTheme(JSONObject fTheme, Context ctx) throws JSONException {

		identifier = fTheme.getString(FreeThemeStore.FREE_THEME_IDENTIFIER);
		name = fTheme.getString(FreeThemeStore.FREE_THEME_NAME);
		description = fTheme.getString(FreeThemeStore.FREE_THEME_DESCRIPTION);
		thumbnailURL = fTheme.getString(FreeThemeStore.FREE_THEME_THUMBNAILURL);
		previewURL = fTheme.getString(FreeThemeStore.FREE_THEME_PREVIEWURL);
		downloadURL = fTheme.getString(FreeThemeStore.FREE_THEME_DOWNLOADURL);
		// getString also accepts a JSON number here, but parseInt needs an integer form such as
		// "3". "3.0" throws NumberFormatException, not JSONException.
		version = Integer.parseInt(fTheme
				.getString(FreeThemeStore.FREE_THEME_VERSION));

		setDeviceDownloadPath(ctx);
	}

	/*
	 * 
	 * Free Theme File Structure Helpers
	 */
	private void setDeviceDownloadPath(Context ctx) {
		// Chosen once at construction and not recomputed if storage is mounted or removed later.
		// Example for "theme_bond": <dir>/iap/downloads/Weatherwise/theme_bond/.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File extDir = ctx.getExternalFilesDir(null);
			deviceDownloadPath = new File(extDir, INTERNAL_DOWNLOAD_PATH
					+ identifier + "/");
		} else {

			deviceDownloadPath = new File(ctx.getFilesDir(),
					INTERNAL_DOWNLOAD_PATH + identifier + "/");
		}
	}

	public File getDeviceDownloadPath() {
		return deviceDownloadPath;
	}

	public int getStatus() {
		if (currentlyDownloading)
			return FTDownloading;
		// Order matters: a running download wins, then a pending update, then the file check, so
		// an installed theme with a newer server version reports FTHasUpdate. LaunchFreeThemeStore
		// must have run first.
		if (requiresUpdate(FreeThemeStore.getInstance().getContext()))
			return FTHasUpdate;
		if (ThemeManager.isThemeFullyInstalledInFileSystem(new ThemeWrapper(
				this)))
			return FTInstalled;

		return FTNotInstalled;

	}

	/*
	 * Alert - let the FreeThemeStore know that the status of this free theme
	 * has updated
	 */
	public void forceStatusUpdate() {
		setChanged();
		notifyObservers();
	}

	/*
	 * Sets the observable status of this free theme as currently downloading
	 */
	public void setCurrentlyDownloading(boolean status) {
		currentlyDownloading = status;
		forceStatusUpdate();
	}

	/*
	 * 
	 * SharePreferences helpers for tracking version control
	 */

	/*
	 * The unique key associated with the identifier of this theme (ex:
	 * "theme_bond"). Returns, for example: free_theme_version_theme_bond
	 */
	public String getVersionKey() {
		return VERSION_KEY + identifier;

	}

	/*
	 * Set the version of the free theme the user has installed
	 */
	public void setSavedVersion(int versionNumber, Context context) {
		SharedPreferences ftverprefs = context.getSharedPreferences(
				FREE_THEME_VERSION_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor ftverprefseditor = ftverprefs.edit();
		ftverprefseditor.putInt(getVersionKey(), versionNumber);
		// commit writes synchronously, so requiresUpdate sees the new value as soon as this
		// returns.
		ftverprefseditor.commit();
	}

	/*
	 * This function determines if a free theme requires an update in the client
	 * when it looks at the data downloaded in the FreeThemeStore.
	 */
	public boolean requiresUpdate(Context context) {
		boolean needsUpdate = false;
		SharedPreferences themeversionsettings = context.getSharedPreferences(
				FREE_THEME_VERSION_PREFERENCES, Context.MODE_PRIVATE);
		// A theme with no saved version never needs an update. Example: saved 2 with server 3
		// gives true, while saved 3 or 4 with server 3 gives false.
		if (themeversionsettings.contains(getVersionKey())) {
			int savedVersionOfTheme = themeversionsettings.getInt(
					getVersionKey(), 0);
			if (version > savedVersionOfTheme) {
				needsUpdate = true;
			}
		}
		return needsUpdate;
	}

}
