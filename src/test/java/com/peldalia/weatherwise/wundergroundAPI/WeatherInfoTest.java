package com.peldalia.weatherwise.wundergroundAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldalia.weatherwise.WeatherDocuments;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherInfoTest {

	@Test
	public void parsesEverySectionOfAWeatherDocument() throws Exception {
		WeatherInfo info = WeatherInfo.CreateWeatherInfo(WeatherDocuments.weather("Light Rain", 52));

		assertEquals(52f, info.getCurrentConditions().getTemp(), 0.001f);
		assertEquals(15f, info.getCurrentConditions().getWindspeedMetric(), 0.001f);
		assertEquals("Light Rain", info.getCurrentConditions().getWeather());
		assertEquals("Flood Watch", info.getAlerts().get(0).getDescription());
		assertEquals("", info.getAlerts().get(0).getDate());
		assertEquals("1998", info.getAlmanac().getRecordHighYear());
		assertEquals("", info.getAlmanac().getRecordLowYear());
		assertEquals("6:58", info.getAstronomyInfo().getSunrise());
		List<WeatherInfo.ForecastHourly> hours = info.getForecastHourly();
		assertEquals(24, hours.size());
		assertEquals("NW", hours.get(23).getWindDirectionString());
		assertEquals(23 * 3600, hours.get(23).getForecastTime() - hours.get(0).getForecastTime());
		// Only the first three text periods are kept.
		assertEquals(3, info.getForecast36Hours().size());
		assertEquals("Tomorrow", info.getForecast36Hours().get(2).getTitle());
	}

	@Test
	public void aBadDayStaysInPlaceAsNullAndMissingSectionsAreEmpty() throws Exception {
		JSONObject document = WeatherDocuments.weather("Rain", 60);
		document.getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday").getJSONObject(1)
				.getJSONObject("date").put("day", "not a day");
		WeatherInfo info = WeatherInfo.CreateWeatherInfo(document);
		assertEquals(8, info.getForecastDays().size());
		assertEquals("Day 1", info.getForecastDays().get(0).getDayString());
		assertEquals("Day, May 1", info.getForecastDays().get(0).getDayStringLong());
		assertNull(info.getForecastDays().get(1));
		assertEquals("Day 3", info.getForecastDays().get(2).getDayString());

		WeatherInfo empty = WeatherInfo.CreateWeatherInfo(new JSONObject().put("current_observation",
				new JSONObject().put("temp_f", "warm")));
		assertNull(empty.getCurrentConditions());
		assertNull(empty.getAlmanac());
		assertTrue(empty.getAlerts().isEmpty());
		assertTrue(empty.getForecastHourly().isEmpty());
		assertTrue(empty.getForecastDays().isEmpty());
	}
}
