package com.peldalia.weatherwise.wundergroundAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.peldalia.weatherwise.contentproviders.WeatherProvider.Location.Locations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherInfoTest {

	private static JSONObject day(String conditions, Object dayNum, long epoch, int high, int low) throws Exception {
		return new JSONObject().put("conditions", conditions).put("period", "1")
				.put("date", new JSONObject().put("weekday_short", "Tue").put("day", dayNum)
						.put("epoch", "" + epoch).put("weekday", "Tuesday").put("monthname", "November"))
				.put("high", new JSONObject().put("fahrenheit", "" + high).put("celsius", "" + (high - 32) * 5 / 9))
				.put("low", new JSONObject().put("fahrenheit", "" + low).put("celsius", "" + (low - 32) * 5 / 9))
				.put("avewind", new JSONObject().put("mph", "7"));
	}

	private static JSONObject document() throws Exception {
		JSONArray hours = new JSONArray();
		for (int i = 0; i < 24; i++) {
			hours.put(new JSONObject().put("condition", "Clear").put("pop", "" + i).put("fctcode", "1")
					.put("FCTTIME", new JSONObject().put("epoch", "" + (1700000000L + i * 3600)))
					.put("temp", new JSONObject().put("english", "50").put("metric", "10"))
					.put("wdir", new JSONObject().put("dir", "NW").put("degrees", "315"))
					.put("wspd", new JSONObject().put("english", "5").put("metric", "8")));
		}
		JSONArray periods = new JSONArray();
		for (int i = 0; i < 4; i++) {
			periods.put(new JSONObject().put("fcttext", "Sunny").put("fcttext_metric", "Sunny.")
					.put("period", "" + i).put("title", "Period " + i).put("icon", "clear"));
		}
		JSONArray days = new JSONArray().put(day("Rain", 28, 1700000000L, 60, 41))
				.put(day("Snow", "not a day", 1700086400L, 30, 20)).put(day("Fog", "30", 1700172800L, 50, 40));
		return new JSONObject()
				.put("current_observation", new JSONObject().put("observation_epoch", "1700000000").put("temp_f", "51.8")
						.put("temp_c", "11.0").put("UV", "3").put("weather", "Light Rain").put("wind_degrees", "270")
						.put("wind_mph", "9.5").put("wind_kph", "15.3"))
				.put("alerts", new JSONArray().put(new JSONObject().put("description", "Flood Watch").put("message", "Rivers rising")))
				.put("almanac", new JSONObject().put("temp_high", new JSONObject().put("recordyear", "1998")
						.put("normal", new JSONObject().put("F", "55").put("C", "13"))
						.put("record", new JSONObject().put("F", "74").put("C", "23"))))
				.put("moon_phase", new JSONObject().put("ageOfMoon", "12").put("percentIlluminated", "88")
						.put("sunrise", new JSONObject().put("hour", "6").put("minute", "58"))
						.put("sunset", new JSONObject().put("hour", "16").put("minute", "35")))
				.put("hourly_forecast", hours)
				.put("forecast", new JSONObject().put("txt_forecast", new JSONObject().put("forecastday", periods))
						.put("simpleforecast", new JSONObject().put("forecastday", days)));
	}

	@Test
	public void parsesEverySectionOfAWeatherDocument() throws Exception {
		WeatherInfo info = WeatherInfo.CreateWeatherInfo(document());

		assertEquals(51.8f, info.getCurrentConditions().getTemp(), 0.001f);
		assertEquals(15.3f, info.getCurrentConditions().getWindspeedMetric(), 0.001f);
		assertEquals("Light Rain", info.getCurrentConditions().getWeather());
		assertEquals("Flood Watch", info.getAlerts().get(0).getDescription());
		assertEquals("", info.getAlerts().get(0).getDate());
		assertEquals("1998", info.getAlmanac().getRecordHighYear());
		assertEquals("", info.getAlmanac().getRecordLowYear());
		assertEquals("6:58", info.getAstronomyInfo().getSunrise());
		assertEquals(24, info.getForecastHourly().size());
		assertEquals("NW", info.getForecastHourly().get(23).getWindDirectionString());
		assertEquals(1700000000L + 23 * 3600, info.getForecastHourly().get(23).getForecastTime());
		// Only the first three text periods are kept.
		assertEquals(3, info.getForecast36Hours().size());
		assertEquals("Period 2", info.getForecast36Hours().get(2).getTitle());
	}

	@Test
	public void aBadDayStaysInPlaceAsNullAndMissingSectionsAreEmpty() throws Exception {
		WeatherInfo info = WeatherInfo.CreateWeatherInfo(document());
		assertEquals(3, info.getForecastDays().size());
		assertEquals("Tue 28", info.getForecastDays().get(0).getDayString());
		assertEquals("Tuesday, November 28", info.getForecastDays().get(0).getDayStringLong());
		assertNull(info.getForecastDays().get(1));
		assertEquals("Tue 30", info.getForecastDays().get(2).getDayString());

		WeatherInfo empty = WeatherInfo.CreateWeatherInfo(new JSONObject().put("current_observation",
				new JSONObject().put("temp_f", "warm")));
		assertNull(empty.getCurrentConditions());
		assertNull(empty.getAlmanac());
		assertTrue(empty.getAlerts().isEmpty());
		assertTrue(empty.getForecastHourly().isEmpty());
		assertTrue(empty.getForecastDays().isEmpty());
	}

	@Test
	public void locationRowsBecomeWeatherLocations() {
		ContentValues values = new ContentValues();
		values.put(Locations._NAME, "Hobart, Australia");
		values.put(Locations._COUNTRY, "AU");
		values.put(Locations._ZMW, "00000.1.94970");
		values.put(Locations._TIMEZONE_LOCATION, "Australia/Hobart");
		values.put(Locations._PRIORITY, 1);
		values.put(Locations._WEATHER_DATA_STATUS_CODE, Locations._STATUS_OK);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Locations.CONTENT_URI, values);
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Locations.CONTENT_URI, null,
				Locations._NAME + " = ?", new String[] { "Hobart, Australia" }, null);
		c.moveToFirst();
		WeatherLocation location = WeatherLocation.CreateWeatherLocation(c);
		c.close();

		assertTrue(location.getDbId() > 0);
		assertEquals("Hobart", location.getShortName());
		assertEquals(Locations._STATUS_OK, location.getWeatherDataStatusCode());
		assertEquals(new WeatherLocation("AU", "Hobart, Australia", null, null, null, null, "00000.1.94970"), location);
		assertTrue(location.getCurrentTimeString(true, false).matches("\\d\\d:\\d\\d"));
	}
}
