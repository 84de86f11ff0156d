/*
 * Counts the saved locations by querying the locations URI for ids only and taking the cursor's
 * row count.
 */
package com.peldalia.weatherwise.database;

import android.content.Context;
import android.database.Cursor;

import com.peldalia.weatherwise.contentproviders.WeatherProvider;

/**
 * Saved locations, as held by the locations provider.
 */
public class LocationManager {

	/**
	 * Number of saved locations.
	 */
	public static long getStoredLocationCount(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(WeatherProvider.Location.Locations.CONTENT_URI,
					new String[] { WeatherProvider.Location.Locations._ID }, null, null, null);
			// A null cursor counts as zero, and the finally block closes the cursor on every path,
			// including when getCount throws.
			return cursor == null ? 0 : cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
