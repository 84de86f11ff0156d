/*
 * Sends HTTP GET requests to the weather service through getJSON, which joins the base URL and a
 * request path, reads the whole body and parses it as one JSON object. queryWeatherData returns
 * that object as it is. queryGeoLookupLocations and the autocomplete search turn place objects
 * into WeatherLocation values through parseLocation. Each public query catches every Exception and
 * logs it through CrashlyticsHelper. The blocking queries do their network I/O on the calling
 * thread, while queryAutoCompleteLocationsAsync runs the search on an AsyncTask and hands the
 * result to a listener.
 */
package com.peldalia.weatherwise.wundergroundAPI;

import android.app.AppGlobals;
import android.os.AsyncTask;
import android.util.Log;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queries the weather service: place search (autocomplete), geolookup and the weather document
 * of one place by its zmw. The blocking queries never throw; a failure comes back as an
 * unsuccessful response carrying a message. The base URL is the string resource
 * weather_service_url.
 */
public class WundergroundAPI {

	private static final String TAG = "WundergroundAPI";
	/**
	 * Used for both connecting and reading, so a stalled server fails the query after at most 15 s
	 * in each phase instead of blocking the thread indefinitely.
	 */
	private static final int TIMEOUT_MS = 15000;

	public interface OnQueryLocationFinishedListener {
		public void onQueryLocationFinished(LocationQueryResponse response);
	}

	/**
	 * On success jsonResponse holds the whole parsed document and errorMessage is null; on failure
	 * jsonResponse is null and errorMessage is the exception's toString. The private constructor
	 * lets only this class build one.
	 */
	public static class WeatherQueryResponse {
		private boolean successful;
		private JSONObject jsonResponse;
		private String errorMessage;

		private WeatherQueryResponse(boolean successful, JSONObject jsonResponse, String errorMessage) {
			this.successful = successful;
			this.jsonResponse = jsonResponse;
			this.errorMessage = errorMessage;
		}

		public boolean isSuccessful() {
			return successful;
		}

		public JSONObject getJsonResponse() {
			return jsonResponse;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public String toString() {
			// Leaves jsonResponse out, so logging a response does not print the whole document.
			return "WeatherQueryResponse [successful=" + successful + ", errorMessage=" + errorMessage + "]";
		}
	}

	/**
	 * locations is null after an exception, but an autocomplete search with no hits gives a
	 * non-null empty list together with successful false. Callers should therefore test
	 * isSuccessful rather than locations for null.
	 */
	public static class LocationQueryResponse {
		private boolean successful;
		private ArrayList<WeatherLocation> locations;
		private String errorMessage;

		private LocationQueryResponse(boolean successful, ArrayList<WeatherLocation> locations, String errorMessage) {
			this.successful = successful;
			this.locations = locations;
			this.errorMessage = errorMessage;
		}

		public boolean isSuccessful() {
			return successful;
		}

		public ArrayList<WeatherLocation> getLocations() {
			return locations;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	public static WeatherQueryResponse queryWeatherData(String zmw) {
		try {
			// The zmw is URL-encoded so characters in it cannot alter the request path, which
			// becomes q/zmw:<encoded>.json under the base URL.
			JSONObject json = getJSON("q/zmw:" + URLEncoder.encode(zmw, "UTF-8") + ".json");
			return new WeatherQueryResponse(true, json, null);
		} catch (Exception e) {
			CrashlyticsHelper.log(Log.ERROR, TAG, "Weather query failed for " + zmw + ": " + e);
			return new WeatherQueryResponse(false, null, e.toString());
		}
	}

	public static LocationQueryResponse queryGeoLookupLocations(double latitude, double longitude) {
		try {
			// Coordinates are joined with Java's default double formatting, e.g. 40.31 and -74.62
			// give "geolookup/q/40.31,-74.62.json".
			JSONObject json = getJSON("geolookup/q/" + latitude + "," + longitude + ".json");
			ArrayList<WeatherLocation> locations = new ArrayList<WeatherLocation>();
			// Geolookup yields exactly one place, taken from the "location" object; if that key is
			// missing, a JSONException fails the whole query.
			locations.add(parseLocation(json.getJSONObject("location")));
			return new LocationQueryResponse(true, locations, null);
		} catch (Exception e) {
			CrashlyticsHelper.log(Log.ERROR, TAG, "Geolookup failed: " + e);
			return new LocationQueryResponse(false, null, e.toString());
		}
	}

	/**
	 * Starts the search at once; the listener is called on the UI thread, and not at all when the
	 * task was cancelled.
	 */
	public static AsyncTask<Void, Void, LocationQueryResponse> queryAutoCompleteLocationsAsync(
			final String query, final OnQueryLocationFinishedListener listener) {
		return new AsyncTask<Void, Void, LocationQueryResponse>() {
			@Override
			protected LocationQueryResponse doInBackground(Void... params) {
				return queryAutoCompleteLocations(query);
			}

			@Override
			protected void onPostExecute(LocationQueryResponse response) {
				// Also called for failures, with the unsuccessful response, so listener must be
				// non-null.
				listener.onQueryLocationFinished(response);
			}
		}.execute();
	}

	private static LocationQueryResponse queryAutoCompleteLocations(String query) {
		try {
			// If the "RESULTS" array is missing, the call throws and ends in the catch with
			// locations null, unlike an empty array, which gives an empty list.
			JSONArray results = getJSON("autocomplete?query=" + URLEncoder.encode(query, "UTF-8"))
					.getJSONArray("RESULTS");
			ArrayList<WeatherLocation> locations = new ArrayList<WeatherLocation>();
			for (int i = 0; i < results.length(); i++) {
				// One entry missing a key makes parseLocation throw, which discards every result,
				// not just that entry.
				locations.add(parseLocation(results.getJSONObject(i)));
			}
			if (locations.isEmpty()) {
				return new LocationQueryResponse(false, locations, "No locations found for " + query);
			}
			return new LocationQueryResponse(true, locations, null);
		} catch (Exception e) {
			CrashlyticsHelper.log(Log.ERROR, TAG, "Location search failed for " + query + ": " + e);
			return new LocationQueryResponse(false, null, e.toString());
		}
	}

	private static WeatherLocation parseLocation(JSONObject place) throws Exception {
		// getString throws JSONException for any of the seven keys that is absent, so every place
		// object must carry all of them.
		return new WeatherLocation(place.getString("c"), place.getString("name"), place.getString("l"),
				place.getString("tzs"), place.getString("tz"), place.getString("type"), place.getString("zmw"));
	}

	private static JSONObject getJSON(String request) throws Exception {
		// The base URL is read from the application's resources on each request. No request path
		// starts with "/", so the resource must end with the separator.
		String baseUrl = AppGlobals.getInitialApplication().getString(R.string.weather_service_url);
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + request).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// getResponseCode sends the request and reads the status line; any code other than 200
			// throws with the code and the path.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + code + " for " + request);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the body in 8 KB chunks until read returns -1 at the end of the stream, so
			// the whole response is held in memory before parsing.
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the response declares; a top-level array instead
			// of an object makes the JSONObject constructor throw.
			return new JSONObject(bytes.toString("UTF-8"));
		} finally {
			// Runs on success and on every exception, including the non-200 throw.
			connection.disconnect();
		}
	}
}
