/*
 * Mirrors user settings and context into Crashlytics custom keys and forwards log lines to
 * Crashlytics. syncSettings copies the current preference values once. The single instance made by
 * createInstance registers a listener on the default shared preferences that pushes later changes
 * to the same keys. The location and theme setters skip null, so an earlier value stays in the
 * report.
 */
package com.peldalia.weatherwise.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.crashlytics.android.Crashlytics;
import com.peldalia.weatherwise.Constants;

/**
 * Crashlytics helper class
 * 
 */
public class CrashlyticsHelper {

	private static final String CRASHLYTICS_KEY_USER_CURRENT_THEME = "current_theme";

	private static final String CRASHLYTICS_KEY_USER_CURRENT_WEATHER_LOCATION_NAME = "weather_location_name";

	private static final String CRASHLYTICS_KEY_USER_CURRENT_WEATHER_LOCATION_ZMW = "weather_location_zmw";

	private static CrashlyticsHelper mInstance = null;

	/**
	 * Held in a field because shared preferences keep their change listeners only weakly; without
	 * this reference the listener could be garbage-collected and stop reporting.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferencesChangeListener;

	public static CrashlyticsHelper getInstance() {
		return mInstance;
	}

	/**
	 * Repeated calls keep the first instance, so the listener is registered only once; getInstance
	 * returns null until this has run.
	 */
	public static void createInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CrashlyticsHelper(context);
		}
	}

	private CrashlyticsHelper(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		mPreferencesChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Only these four keys are forwarded; any other preference change is ignored. The
				// theme key goes through setUserCurrentTheme, so it lands under the current_theme
				// key rather than its preference name.
				if (key.equals("settings_units")) {
					Crashlytics.setBool(key, sharedPreferences.getBoolean(key, Constants.METRIC_DEFAULT));
				} else if (key.equals("settings_time")) {
					Crashlytics.setBool(key, sharedPreferences.getBoolean(key, false));
				} else if (key.equals("settings_randomize_themes")) {
					Crashlytics
							.setBool(key, sharedPreferences.getBoolean(key, Constants.METRIC_DEFAULT));
				} else if (key.equals("pref_theme_manager_current_theme")) {
					CrashlyticsHelper.setUserCurrentTheme(sharedPreferences.getString(key, "theme_default"));
				}
			}
		};
		
		prefs.registerOnSharedPreferenceChangeListener(mPreferencesChangeListener);

	}

	public static void syncSettings(Context context) {
		// pull settings states from shared prefs
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Crashlytics.setBool("settings_units",
				pref.getBoolean("settings_units", Constants.METRIC_DEFAULT));
		Crashlytics.setBool("settings_time",
				pref.getBoolean("settings_time", DateFormat.is24HourFormat(context)));
		Crashlytics.setBool("settings_randomize_themes", pref.getBoolean("settings_randomize_themes", false));
		setUserCurrentTheme(pref.getString("pref_theme_manager_current_theme", "theme_default"));
	}

	public static void setUserCurrentTheme(String productIdentifier) {
		if (productIdentifier != null) {
			Crashlytics.setString(CRASHLYTICS_KEY_USER_CURRENT_THEME, productIdentifier);
		}
	}

	public static void setUserWeatherLocationName(final String name) {
		if (name!=null) {
			Crashlytics.setString(CRASHLYTICS_KEY_USER_CURRENT_WEATHER_LOCATION_NAME, name);
		}
	}

	public static void setUserWeatherLocationZMW(final String zmw) {
		if (zmw!=null) {
			Crashlytics.setString(CRASHLYTICS_KEY_USER_CURRENT_WEATHER_LOCATION_ZMW, zmw);
		}
	}

	public static void log(int priority, String tag, String msg) {
		Crashlytics.log(priority, tag, msg);
	}

}
