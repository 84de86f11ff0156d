package com.peldalia.weatherwise.wundergroundAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weatherservice.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WundergroundAPITest {

	@BeforeClass
	public static void startServer() {
		WeatherServer.start();
	}

	private static WundergroundAPI.LocationQueryResponse search(String query) throws Exception {
		final WundergroundAPI.LocationQueryResponse[] result = new WundergroundAPI.LocationQueryResponse[1];
		WundergroundAPI.queryAutoCompleteLocationsAsync(query, response -> result[0] = response).get();
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void aNamePrefixFindsTheMatchingPlaces() throws Exception {
		WundergroundAPI.LocationQueryResponse response = search("princeton");
		assertEquals(2, response.getLocations().size());
		WeatherLocation junction = response.getLocations().get(0);
		assertEquals("Location [country=US, name=Princeton Junction, New Jersey, query=/q/zmw:08550.1.99999, "
				+ "timezone=" + junction.getTimezone() + ", timezone_location=America/New_York, type=city, "
				+ "zmw=08550.1.99999]", junction.toString());
		assertEquals("Princeton, New Jersey", response.getLocations().get(1).getName());
		assertFalse(search("Atlantis").isSuccessful());
	}
}
