/*
 * Builds one JSON weather object in memory. Numbers are stored as strings, timestamps are counted
 * from the current clock so the forecast always starts now, and temperatures are derived from
 * tempF while the other fields hold fixed values.
 */
package com.peldalia.weatherwise;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tests' weather document, as the weather service sends it: now, the next 24 hours, four text
 * periods and eight days, in this condition and temperature.
 */
public class WeatherDocuments {

	public static JSONObject weather(String condition, int tempF) throws Exception {
		// Epoch seconds; hourly entries step 3600 s from here and daily entries step 86400 s.
		long now = System.currentTimeMillis() / 1000;
		JSONArray hours = new JSONArray();
		for (int i = 0; i < 24; i++) {
			// All 24 hours repeat the same condition and temperature. Celsius uses integer
			// division, e.g. tempF 50 gives 18*5/9 = 10, and tempF 51 gives 95/9 = 10.
			hours.put(new JSONObject().put("condition", condition).put("pop", "20").put("fctcode", "1")
					.put("FCTTIME", new JSONObject().put("epoch", "" + (now + i * 3600)))
					.put("temp", new JSONObject().put("english", "" + tempF).put("metric", "" + (tempF - 32) * 5 / 9))
					.put("wdir", new JSONObject().put("dir", "NW").put("degrees", "315"))
					.put("wspd", new JSONObject().put("english", "5").put("metric", "8")));
		}
		JSONArray periods = new JSONArray();
		for (String title : new String[] { "Today", "Tonight", "Tomorrow", "Tomorrow Night" }) {
			// The period number is read from periods.length() before each put, so the four periods
			// are numbered "0" to "3".
			periods.put(new JSONObject().put("period", "" + periods.length()).put("fcttext", title + ": " + condition).put("fcttext_metric", title + ": " + condition)
					.put("title", title).put("icon", "clear"));
		}
		JSONArray days = new JSONArray();
		// Day one uses the requested condition; the seven fixed ones after it give the daily
		// forecast varied conditions.
		String[] conditions = { condition, "Snow", "Rain", "Fog", "Clear", "Cloudy", "Snow", "Rain" };
		for (int i = 0; i < conditions.length; i++) {
			// Day i (counted from 0) gets period i+1, a high of tempF+10+i and a low of
			// tempF-10-i. For example, tempF 60 gives 70/50 on day one and 77/43 on day eight. The
			// Celsius fields are simply i and -i, not conversions of those values.
			days.put(new JSONObject().put("conditions", conditions[i]).put("period", "" + (i + 1))
					.put("date", new JSONObject().put("weekday_short", "Day").put("day", i + 1).put("epoch", "" + (now + i * 86400))
							.put("weekday", "Day").put("monthname", "May"))
					.put("high", new JSONObject().put("fahrenheit", "" + (tempF + 10 + i)).put("celsius", "" + i))
					.put("low", new JSONObject().put("fahrenheit", "" + (tempF - 10 - i)).put("celsius", "" + -i))
					.put("avewind", new JSONObject().put("mph", "7")));
		}
		// current_observation repeats tempF with its integer Celsius value; the alert, almanac and
		// moon phase, with sunrise 6:58 and sunset 18:35, are fixed.
		return new JSONObject()
				.put("current_observation", new JSONObject().put("observation_epoch", "" + now).put("temp_f", "" + tempF)
						.put("temp_c", "" + (tempF - 32) * 5 / 9).put("UV", "6").put("weather", condition)
						.put("wind_degrees", "270").put("wind_mph", "9").put("wind_kph", "15"))
				.put("alerts", new JSONArray().put(new JSONObject().put("description", "Flood Watch").put("message", "Rivers rising")))
				.put("almanac", new JSONObject().put("temp_high", new JSONObject().put("recordyear", "1998")
						.put("normal", new JSONObject().put("F", "55").put("C", "13"))
						.put("record", new JSONObject().put("F", "74").put("C", "23"))))
				.put("moon_phase", new JSONObject().put("ageOfMoon", "12").put("percentIlluminated", "88")
						.put("sunrise", new JSONObject().put("hour", "6").put("minute", "58"))
						.put("sunset", new JSONObject().put("hour", "18").put("minute", "35")))
				.put("hourly_forecast", hours)
				.put("forecast", new JSONObject().put("txt_forecast", new JSONObject().put("forecastday", periods))
						.put("simpleforecast", new JSONObject().put("forecastday", days)));
	}
}
