package com.peldalia.weatherwise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherservice.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationHelperTest {

	@Test
	public void theDevicePositionGivesTheNearestPlaceAndItsWeather() throws Exception {
		WeatherServer.start();
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.0);
		fix.setLongitude(139.0);
		fix.setTime(System.currentTimeMillis());
		// Location is off (no live fix to wait for); the last known fix is used.
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		final String[] result = new String[1];
		new CurrentLocationHelper(app, new CurrentLocationHelper.CurrentLocationInterface() {
			public void didStartGettingCLWeather() {
			}

			public void didFailGettingCLWeather() {
				result[0] = "failed";
			}

			public void didFinishGettingCLWeather(WeatherInfo weatherInfo, WeatherLocation weatherLocation) {
				result[0] = weatherLocation.getName() + " " + weatherLocation.isGeoLocated + " "
						+ weatherInfo.getForecastHourly().size();
			}
		}).requestCurrentLocation();
		for (int i = 0; i < 100 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("Tokyo, Japan true 24", result[0]);
	}
}
