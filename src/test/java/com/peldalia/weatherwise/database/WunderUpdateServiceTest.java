/*
 * Runs WunderUpdateService end to end against the local WeatherServer. Rows are added to the
 * Locations table, the alarm receiver is fired by hand, the service it started is run on the test
 * thread, and then each row's status and last-updated time are read back. The database's seed row,
 * identified by SEED_ZMW, takes part in every test.
 */
package com.peldalia.weatherwise.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.peldalia.weatherwise.alarms.WeatherwiseAlarmManager;
import com.peldalia.weatherwise.alarms.WeatherwiseAlarmReceiver;
import com.peldalia.weatherwise.contentproviders.WeatherProvider.Location.Locations;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherservice.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WunderUpdateServiceTest {

	/**
	 * The seed row's zmw, which the first test expects to be fetched successfully.
	 */
	private static final String SEED_ZMW = "08550.1.99999";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	@BeforeClass
	public static void startServer() {
		// Started once for the class, before any test's alarm makes the service query it.
		WeatherServer.start();
	}

	/**
	 * No priority is set; the provider supplies the rest of the row.
	 */
	private Uri insert(String name, String zmw, int status, long lastUpdated) {
		ContentValues values = new ContentValues();
		values.put(Locations._NAME, name);
		values.put(Locations._ZMW, zmw);
		values.put(Locations._WEATHER_DATA_STATUS_CODE, status);
		values.put(Locations._WEATHER_DATA_LAST_UPDATED, lastUpdated);
		return resolver.insert(Locations.CONTENT_URI, values);
	}

	/** {status, last updated} of the row with this zmw. */
	private long[] state(String zmw) {
		// Matches by zmw; assertTrue fails the test if no row exists, and only the first match is
		// read.
		Cursor c = resolver.query(Locations.CONTENT_URI, null, Locations._ZMW + " = ?", new String[] { zmw }, null);
		assertTrue(c.moveToFirst());
		// The int status and the long timestamp are both returned in one long[].
		long[] state = { c.getInt(c.getColumnIndex(Locations._WEATHER_DATA_STATUS_CODE)),
				c.getLong(c.getColumnIndex(Locations._WEATHER_DATA_LAST_UPDATED)) };
		c.close();
		return state;
	}

	/** The alarm fires: its receiver hands the update to the service, which then runs it. */
	private void alarmFires() {
		new WeatherwiseAlarmReceiver().onReceive(app, new Intent(WeatherwiseAlarmManager.ALARM_INTENT_ACTION_NAME)
				.putExtra(WeatherwiseAlarmManager.ALARM_INTENT_EXTRA_ID, 232));
		// The app's start has bound the store's billing service, which Robolectric lists too.
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started.getComponent() == null);
		// handleIntent runs the work on this thread, so the rows are updated when alarmFires
		// returns.
		Robolectric.buildIntentService(WunderUpdateService.class, started).create().handleIntent();
	}

	@Test
	public void pendingRowsAreFetchedIntoTheCacheAndUnknownPlacesFail() throws Exception {
		insert("Nowhere", "00000.0.00000", Locations._STATUS_PENDING, 0);
		// Counts the seed row plus the one just inserted.
		assertEquals(2, LocationManager.getStoredLocationCount(app));

		alarmFires();

		assertEquals(Locations._STATUS_OK, state(SEED_ZMW)[0]);
		assertEquals(Locations._STATUS_UNAVAILABLE, state("00000.0.00000")[0]);
		// The fetched document is cached under the decimal String.hashCode() of the zmw, which may
		// be negative, e.g. "-123".
		assertTrue(new File(app.getCacheDir(), Integer.toString(SEED_ZMW.hashCode())).isFile());
	}

	@Test
	public void expiredOnlyFetchesRowsOlderThanTenMinutesOrFailed() {
		long now = System.currentTimeMillis();
		ContentValues fresh = new ContentValues();
		fresh.put(Locations._WEATHER_DATA_STATUS_CODE, Locations._STATUS_OK);
		fresh.put(Locations._WEATHER_DATA_LAST_UPDATED, now - 60000);
		// A null selection updates every row, and only the seed row exists at this point; it
		// becomes OK and one minute old.
		resolver.update(Locations.CONTENT_URI, fresh, null, null);
		// OK but 11 minutes old, past the ten-minute limit, so it is fetched again.
		insert("Tokyo, Japan", "00000.1.47662", Locations._STATUS_OK, now - 11 * 60000);
		// Only one minute old but UNAVAILABLE, so it is fetched anyway and turns OK.
		insert("London, United Kingdom", "00000.1.03772", Locations._STATUS_UNAVAILABLE, now - 60000);

		alarmFires();

		// The fresh OK seed row is skipped, so its timestamp is unchanged to the millisecond.
		assertEquals(now - 60000, state(SEED_ZMW)[1]);
		// A refetched row gets a last-updated time taken during the run, so it is at or after now.
		assertTrue(state("00000.1.47662")[1] >= now);
		assertTrue(state("00000.1.03772")[1] >= now);
		assertEquals(Locations._STATUS_OK, state("00000.1.03772")[0]);
	}
}
