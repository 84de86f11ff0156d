/*
 * Exercises WeatherProvider's Locations table through the app's ContentResolver. It covers
 * inserting rows, sorting by priority, updating a single row through its row URI, a filtered
 * query, deleting with a selection and getType. The table starts with one seed row, so expected
 * name lists include it.
 */
package com.peldalia.weatherwise.contentproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.peldalia.weatherwise.contentproviders.WeatherProvider.Location.Locations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

	/**
	 * Sets name, zmw, priority and pending status; the provider fills any other columns.
	 */
	private static ContentValues row(String name, String zmw, int priority) {
		ContentValues values = new ContentValues();
		values.put(Locations._NAME, name);
		values.put(Locations._ZMW, zmw);
		values.put(Locations._PRIORITY, priority);
		values.put(Locations._WEATHER_DATA_STATUS_CODE, Locations._STATUS_PENDING);
		return values;
	}

	/**
	 * Joins the _NAME of every row, each followed by ';' (two rows give "A;B;"), then closes the
	 * cursor, so each cursor is read only once.
	 */
	private static String names(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(c.getColumnIndexOrThrow(Locations._NAME))).append(';');
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void insertQueryUpdateAndDeleteLocations() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The database starts with its seed row at priority 0.
		Uri oslo = resolver.insert(Locations.CONTENT_URI, row("Oslo, Norway", "00000.1.01384", 2));
		resolver.insert(Locations.CONTENT_URI, row("Lima, Peru", "00000.1.84628", 1));
		assertTrue(oslo.toString().startsWith(Locations.CONTENT_URI + "/"));

		// Ascending by _PRIORITY: the seed row at 0, Lima at 1, Oslo at 2.
		assertEquals("Princeton Junction, New Jersey;Lima, Peru;Oslo, Norway;",
				names(resolver.query(Locations.CONTENT_URI, null, null, null, Locations._PRIORITY)));

		ContentValues done = new ContentValues();
		done.put(Locations._WEATHER_DATA_STATUS_CODE, Locations._STATUS_OK);
		// A row URI with no where clause changes that row only, as a widget's refresh does.
		assertEquals(1, resolver.update(oslo, done, null, null));
		// The status code is bound as a selection argument; only Oslo was set to OK, so it alone
		// matches.
		Cursor ok = resolver.query(Locations.CONTENT_URI, null, Locations._WEATHER_DATA_STATUS_CODE + " = ?",
				new String[] { "" + Locations._STATUS_OK }, null);
		assertEquals("Oslo, Norway;", names(ok));

		// delete returns the number of rows removed; with Lima gone, the priority order is the
		// seed row, then Oslo.
		assertEquals(1, resolver.delete(Locations.CONTENT_URI, Locations._NAME + " = ?", new String[] { "Lima, Peru" }));
		assertEquals("Princeton Junction, New Jersey;Oslo, Norway;",
				names(resolver.query(Locations.CONTENT_URI, null, null, null, Locations._PRIORITY)));
		// A row URI reports Locations.CONTENT_TYPE here.
		assertEquals(Locations.CONTENT_TYPE, resolver.getType(oslo));
	}
}
