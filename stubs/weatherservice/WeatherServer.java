/*
 * Replacement for the retired weather service that wundergroundAPI/WundergroundAPI calls: a JDK
 * HttpServer on localhost:8931 (the app's string resource weather_service_url points here).
 * Places come from stubs/weatherservice/places.txt; each answer is computed from the request, the
 * place and the current date (temperature from latitude, season and hour; clouds, wind, sun and
 * moon from position and date). Nothing is a stored reply.
 *   GET /api/autocomplete?query=<name prefix>   {"RESULTS":[place, ...]}
 *   GET /api/geolookup/q/<lat>,<lon>.json       {"location":place}, the nearest place
 *   GET /api/q/zmw:<zmw>.json                   the weather document; 404 for an unknown zmw
 * Start it with WeatherServer.start(); later calls do nothing.
 */
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each weather request is computed on the fly: handle dispatches on the path after /api/, and
 * weather builds the whole document from smooth functions of place and time (temperature,
 * cloudiness, wind), so the same place and instant always give the same numbers. start loads the
 * places list once and the handlers only read it afterwards, so the daemon handler threads share
 * it without locking. Any exception while a request is parsed or answered, such as a malformed
 * latitude, becomes a 400 with an error object.
 */
public final class WeatherServer {

	public static final int PORT = 8931;
	private static final String PLACES_FILE = "stubs/weatherservice/places.txt";
	private static final long NEW_MOON_2000_MS = 947182440000L; // 2000-01-06 18:14 UTC
	private static final double LUNAR_MONTH_DAYS = 29.530588853;
	private static final long HOUR_MS = 3600000L;
	private static final String[] COMPASS = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
			"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };

	private static boolean started = false;
	private static List<Place> places;

	private WeatherServer() {
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			places = loadPlaces();
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			server.createContext("/api/", WeatherServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "WeatherServer");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		} catch (BindException e) {
			// Another copy of this server (other class loader or process) already serves the port.
			System.out.println("WeatherServer: port " + PORT + " already served");
		} catch (IOException e) {
			throw new IllegalStateException("WeatherServer could not start", e);
		}
		// started is set even after a BindException, so later calls do not retry; requests then go
		// to whichever server already holds the port.
		started = true;
	}

	private static final class Place {
		String name, country, timeZone, zmw;
		double lat, lon;
	}

	private static List<Place> loadPlaces() throws IOException {
		List<Place> list = new ArrayList<Place>();
		for (String line : Files.readAllLines(Paths.get(PLACES_FILE), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|");
			Place p = new Place();
			p.name = f[0];
			p.country = f[1];
			p.lat = Double.parseDouble(f[2]);
			p.lon = Double.parseDouble(f[3]);
			p.timeZone = f[4];
			p.zmw = f[5];
			list.add(p);
		}
		return list;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/api/".length());
		int status = 200;
		JSONObject body;
		try {
			if (path.equals("autocomplete")) {
				body = autocomplete(queryParameter(exchange.getRequestURI().getRawQuery(), "query"));
			} else if (path.startsWith("geolookup/q/") && path.endsWith(".json")) {
				String[] latLon = path.substring(12, path.length() - 5).split(",");
				body = new JSONObject().put("location", placeJSON(nearest(Double.parseDouble(latLon[0]),
						Double.parseDouble(latLon[1]))));
			} else if (path.startsWith("q/zmw:") && path.endsWith(".json")) {
				Place place = byZmw(path.substring(6, path.length() - 5));
				if (place == null) {
					status = 404;
					body = error("querynotfound", "No cities match your search query");
				} else {
					body = weather(place, System.currentTimeMillis());
				}
			} else {
				status = 404;
				body = error("unknownfeature", "Unknown request " + path);
			}
		} catch (Exception e) {
			status = 400;
			body = error("invalidquery", String.valueOf(e.getMessage()));
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String queryParameter(String rawQuery, String name) {
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	private static JSONObject error(String type, String description) {
		try {
			return new JSONObject().put("response", new JSONObject().put("error",
					new JSONObject().put("type", type).put("description", description)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- places

	private static JSONObject autocomplete(String query) throws JSONException {
		JSONArray results = new JSONArray();
		String prefix = query.trim().toLowerCase(Locale.US);
		for (Place p : places) {
			if (!prefix.isEmpty() && p.name.toLowerCase(Locale.US).startsWith(prefix)) {
				results.put(placeJSON(p));
			}
		}
		return new JSONObject().put("RESULTS", results);
	}

	private static Place nearest(double lat, double lon) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place p : places) {
			// Central angle between the two points (haversine).
			double dLat = Math.toRadians(p.lat - lat);
			double dLon = Math.toRadians(p.lon - lon);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
					* Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLon / 2), 2);
			double distance = 2 * Math.asin(Math.min(1, Math.sqrt(a)));
			if (distance < bestDistance) {
				bestDistance = distance;
				best = p;
			}
		}
		return best;
	}

	private static Place byZmw(String zmw) {
		for (Place p : places) {
			if (p.zmw.equals(zmw)) {
				return p;
			}
		}
		return null;
	}

	private static JSONObject placeJSON(Place p) throws JSONException {
		boolean daylight = TimeZone.getTimeZone(p.timeZone).inDaylightTime(new java.util.Date());
		String shortZone = TimeZone.getTimeZone(p.timeZone).getDisplayName(daylight, TimeZone.SHORT, Locale.US);
		return new JSONObject().put("name", p.name).put("type", "city").put("c", p.country)
				.put("zmw", p.zmw).put("tz", p.timeZone).put("tzs", shortZone)
				.put("l", "/q/zmw:" + p.zmw).put("lat", p.lat).put("lon", p.lon);
	}

	// ---- the weather model

	/** A phase in [0, 2pi) that sets each place's own run of weather. */
	private static double phase(Place p) {
		return (p.zmw.hashCode() & 0xffff) / 65536.0 * 2 * Math.PI;
	}

	private static double days(long millis) {
		return millis / 86400000.0;
	}

	/** Solar declination in degrees on the given instant's day. */
	private static double declination(long millis) {
		int dayOfYear = Instant.ofEpochMilli(millis).atZone(ZoneId.of("UTC")).getDayOfYear();
		return 23.44 * Math.sin(2 * Math.PI * (dayOfYear - 81) / 365.0);
	}

	private static double solarHour(Place p, long millis) {
		double utcHours = (millis % 86400000L) / (double) HOUR_MS;
		// Local solar time moves one hour per 15 degrees of longitude, and the double modulo
		// brings negative sums into [0, 24): at 02:00 UTC and longitude -60 the sum is -2, which
		// gives 22.
		return ((utcHours + p.lon / 15) % 24 + 24) % 24;
	}

	/** Seasonal mean of the day in degrees C: warmer near the equator, warmer in local summer. */
	private static double seasonalMean(Place p, long millis) {
		double summer = declination(millis) / 23.44 * Math.signum(p.lat);
		// At the equator this is 27. At latitude 45 near the June solstice, where summer is about
		// 1, it is 27 - 18.9 + 14.4 = 22.5; near the December solstice it is 27 - 18.9 - 14.4 =
		// -6.3.
		return 27 - 0.42 * Math.abs(p.lat) + 0.32 * Math.abs(p.lat) * summer;
	}

	private static double temperature(Place p, long millis) {
		double t = days(millis);
		double phase = phase(p);
		double daily = 5 * Math.cos(2 * Math.PI * (solarHour(p, millis) - 15) / 24);
		double swing = 3 * Math.sin(0.9 * t + phase) + 2 * Math.sin(2.3 * t + 2 * phase);
		return seasonalMean(p, millis) + daily + swing;
	}

	private static double cloudiness(Place p, long millis) {
		double t = days(millis);
		double phase = phase(p);
		double c = 0.5 + 0.35 * Math.sin(1.3 * t + phase) + 0.2 * Math.sin(3.1 * t + 3 * phase)
				+ 0.1 * Math.sin(7.7 * t);
		return Math.max(0, Math.min(1, c));
	}

	private static double windMph(Place p, long millis) {
		double t = days(millis);
		return 2 + 0.08 * Math.abs(p.lat) + 5 * (1 + Math.sin(0.7 * t + 2 * phase(p)))
				+ 2 * cloudiness(p, millis);
	}

	private static int windDegrees(Place p, long millis) {
		return (int) (((Math.toDegrees(phase(p)) + 40 * days(millis)) % 360 + 360) % 360);
	}

	/** Condition text, icon name and forecast code. */
	private static String[] condition(Place p, long millis) {
		double c = cloudiness(p, millis);
		double temp = temperature(p, millis);
		if (c < 0.2) return new String[] { "Clear", "clear", "1" };
		if (c < 0.45) return new String[] { "Partly Cloudy", "partlycloudy", "2" };
		if (c < 0.65) return new String[] { "Mostly Cloudy", "mostlycloudy", "3" };
		if (c < 0.8) return windMph(p, millis) < 7 ? new String[] { "Fog", "fog", "6" }
				: new String[] { "Overcast", "cloudy", "4" };
		if (c < 0.9) return temp <= 0 ? new String[] { "Light Snow", "chancesnow", "20" }
				: new String[] { "Light Rain", "chancerain", "12" };
		if (temp <= 0) return new String[] { "Snow", "snow", "21" };
		return temp >= 22 ? new String[] { "Thunderstorm", "tstorms", "15" } : new String[] { "Rain", "rain", "13" };
	}

	private static int pop(Place p, long millis) {
		// The chance rises 2.5 points for each hundredth of cloudiness above 0.6: cloudiness 0.8
		// gives 50, 1.0 gives 100, and 0.6 or less gives 0.
		return (int) Math.max(0, Math.min(100, Math.round((cloudiness(p, millis) - 0.6) * 250)));
	}

	private static long f(double celsius) {
		return Math.round(celsius * 9 / 5 + 32);
	}

	private static String oneDecimal(double value) {
		return String.format(Locale.US, "%.1f", value);
	}

	static JSONObject weather(Place p, long now) throws JSONException {
		ZoneId zone = ZoneId.of(p.timeZone);
		JSONObject doc = new JSONObject();
		doc.put("response", new JSONObject().put("version", "0.1"));

		// current_observation
		double temp = temperature(p, now);
		double wind = windMph(p, now);
		double sinElevation = Math.sin(Math.toRadians(p.lat)) * Math.sin(Math.toRadians(declination(now)))
				+ Math.cos(Math.toRadians(p.lat)) * Math.cos(Math.toRadians(declination(now)))
				* Math.cos(Math.toRadians(15 * (solarHour(p, now) - 12)));
		long uv = Math.round(11 * Math.max(0, sinElevation) * (1 - 0.7 * cloudiness(p, now)));
		JSONObject current = new JSONObject();
		current.put("display_location", new JSONObject().put("full", p.name));
		current.put("observation_epoch", Long.toString(now / 1000));
		current.put("weather", condition(p, now)[0]);
		current.put("temp_f", oneDecimal(temp * 9 / 5 + 32));
		current.put("temp_c", oneDecimal(temp));
		current.put("wind_dir", COMPASS[(int) Math.round(windDegrees(p, now) / 22.5) % 16]);
		current.put("wind_degrees", windDegrees(p, now));
		current.put("wind_mph", oneDecimal(wind));
		current.put("wind_kph", oneDecimal(wind * 1.609344));
		current.put("UV", Long.toString(uv));
		doc.put("current_observation", current);

		// alerts, from the current readings
		JSONArray alerts = new JSONArray();
		if (wind >= 25) alerts.put(alert(now, "Wind Advisory", "Sustained winds of " + Math.round(wind) + " mph."));
		if (temp >= 35) alerts.put(alert(now, "Heat Advisory", "Temperatures near " + f(temp) + "F."));
		if (temp <= -20) alerts.put(alert(now, "Extreme Cold Warning", "Temperatures near " + f(temp) + "F."));
		doc.put("alerts", alerts);

		// almanac: normals of the date, records beyond them
		double normal = seasonalMean(p, now);
		int recordYear = 1900 + Math.floorMod(p.zmw.hashCode() + (int) days(now), 110);
		JSONObject almanac = new JSONObject();
		almanac.put("temp_high", almanacEntry(normal + 5, normal + 17, recordYear));
		almanac.put("temp_low", almanacEntry(normal - 5, normal - 19, recordYear + 3));
		doc.put("almanac", almanac);

		// moon_phase: moon age from the date, sunrise and sunset from position and date
		double age = ((days(now - NEW_MOON_2000_MS) % LUNAR_MONTH_DAYS) + LUNAR_MONTH_DAYS) % LUNAR_MONTH_DAYS;
		double cosHourAngle = -Math.tan(Math.toRadians(p.lat)) * Math.tan(Math.toRadians(declination(now)));
		// Half the daylight length in hours, from the sunrise hour angle; the clamp gives 0 in
		// polar night and 12 under midnight sun, where the acos argument falls outside [-1, 1].
		double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHourAngle)))) / 15;
		double offsetHours = zone.getRules().getOffset(Instant.ofEpochMilli(now)).getTotalSeconds() / 3600.0;
		double noon = 12 - p.lon / 15 + offsetHours;
		JSONObject moon = new JSONObject();
		moon.put("percentIlluminated", Long.toString(Math.round(50 * (1 - Math.cos(2 * Math.PI * age / LUNAR_MONTH_DAYS)))));
		moon.put("ageOfMoon", Integer.toString((int) age));
		moon.put("sunrise", clock(noon - halfDay));
		moon.put("sunset", clock(noon + halfDay));
		doc.put("moon_phase", moon);

		// hourly_forecast: the next 24 whole hours
		JSONArray hourly = new JSONArray();
		long firstHour = (now / HOUR_MS + 1) * HOUR_MS;
		for (int i = 0; i < 24; i++) {
			long at = firstHour + i * HOUR_MS;
			String[] cond = condition(p, at);
			double hourTemp = temperature(p, at);
			double hourWind = windMph(p, at);
			ZonedDateTime local = Instant.ofEpochMilli(at).atZone(zone);
			JSONObject hour = new JSONObject();
			hour.put("FCTTIME", new JSONObject().put("epoch", Long.toString(at / 1000))
					.put("hour", Integer.toString(local.getHour())));
			hour.put("temp", new JSONObject().put("english", Long.toString(f(hourTemp)))
					.put("metric", Long.toString(Math.round(hourTemp))));
			hour.put("condition", cond[0]);
			hour.put("icon", cond[1]);
			hour.put("fctcode", cond[2]);
			hour.put("wspd", new JSONObject().put("english", Long.toString(Math.round(hourWind)))
					.put("metric", Long.toString(Math.round(hourWind * 1.609344))));
			hour.put("wdir", new JSONObject().put("dir", COMPASS[(int) Math.round(windDegrees(p, at) / 22.5) % 16])
					.put("degrees", Integer.toString(windDegrees(p, at))));
			hour.put("pop", Integer.toString(pop(p, at)));
			hourly.put(hour);
		}
		doc.put("hourly_forecast", hourly);

		// forecast: three text periods (day or night) and ten days
		ZonedDateTime today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().atStartOfDay(zone);
		JSONArray periods = new JSONArray();
		// From 15:00 local time, the first text period is tonight, so the three periods are
		// tonight, tomorrow and tomorrow night; before 15:00 they are today, tonight and tomorrow.
		int first = Instant.ofEpochMilli(now).atZone(zone).getHour() >= 15 ? 1 : 0;
		for (int i = 0; i < 3; i++) {
			// Half days from this morning: even ones are days, odd ones nights.
			boolean night = (first + i) % 2 == 1;
			ZonedDateTime day = today.plusDays((first + i) / 2);
			long at = day.plusHours(night ? 23 : 15).toInstant().toEpochMilli();
			String weekday = day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
			String[] cond = condition(p, at);
			double periodTemp = temperature(p, at);
			double periodWind = windMph(p, at);
			String dir = COMPASS[(int) Math.round(windDegrees(p, at) / 22.5) % 16];
			String label = night ? "Low of " : "High of ";
			JSONObject period = new JSONObject();
			period.put("period", Integer.toString(i));
			period.put("icon", cond[1]);
			period.put("title", night ? weekday + " Night" : weekday);
			period.put("fcttext", cond[0] + ". " + label + f(periodTemp) + "F. Winds " + dir + " at "
					+ Math.round(periodWind) + " mph.");
			period.put("fcttext_metric", cond[0] + ". " + label + Math.round(periodTemp) + "C. Winds " + dir
					+ " at " + Math.round(periodWind * 1.609344) + " km/h.");
			period.put("pop", Integer.toString(pop(p, at)));
			periods.put(period);
		}
		JSONArray days = new JSONArray();
		for (int i = 0; i < 10; i++) {
			ZonedDateTime day = today.plusDays(i);
			long noonAt = day.plusHours(12).toInstant().toEpochMilli();
			double high = temperature(p, day.plusHours(15).toInstant().toEpochMilli());
			double low = temperature(p, day.plusHours(5).toInstant().toEpochMilli());
			double dayWind = windMph(p, noonAt);
			JSONObject forecastDay = new JSONObject();
			forecastDay.put("date", new JSONObject().put("epoch", Long.toString(noonAt / 1000))
					.put("day", day.getDayOfMonth()).put("month", day.getMonthValue()).put("year", day.getYear())
					.put("monthname", day.getMonth().getDisplayName(TextStyle.FULL, Locale.US))
					.put("weekday", day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US))
					.put("weekday_short", day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US))
					.put("tz_long", p.timeZone));
			forecastDay.put("period", i + 1);
			forecastDay.put("high", new JSONObject().put("fahrenheit", Long.toString(f(high)))
					.put("celsius", Long.toString(Math.round(high))));
			forecastDay.put("low", new JSONObject().put("fahrenheit", Long.toString(f(low)))
					.put("celsius", Long.toString(Math.round(low))));
			forecastDay.put("conditions", condition(p, noonAt)[0]);
			forecastDay.put("icon", condition(p, noonAt)[1]);
			forecastDay.put("pop", pop(p, noonAt));
			forecastDay.put("avewind", new JSONObject().put("mph", Math.round(dayWind))
					.put("kph", Math.round(dayWind * 1.609344)).put("degrees", windDegrees(p, noonAt)));
			days.put(forecastDay);
		}
		doc.put("forecast", new JSONObject()
				.put("txt_forecast", new JSONObject().put("forecastday", periods))
				.put("simpleforecast", new JSONObject().put("forecastday", days)));
		return doc;
	}

	private static JSONObject alert(long now, String description, String message) throws JSONException {
		return new JSONObject().put("date_epoch", Long.toString(now / 1000)).put("description", description)
				.put("message", message);
	}

	private static JSONObject almanacEntry(double normalC, double recordC, int recordYear) throws JSONException {
		return new JSONObject()
				.put("normal", new JSONObject().put("F", Long.toString(f(normalC))).put("C", Long.toString(Math.round(normalC))))
				.put("record", new JSONObject().put("F", Long.toString(f(recordC))).put("C", Long.toString(Math.round(recordC))))
				.put("recordyear", Integer.toString(recordYear));
	}

	/** Local clock time of a fractional hour as {"hour","minute"}. */
	private static JSONObject clock(double hours) throws JSONException {
		int minutes = (int) Math.round(((hours % 24) + 24) % 24 * 60) % (24 * 60);
		return new JSONObject().put("hour", Integer.toString(minutes / 60))
				.put("minute", String.format(Locale.US, "%02d", minutes % 60));
	}
}
