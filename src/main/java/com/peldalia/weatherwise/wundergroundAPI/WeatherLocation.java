/*
 * Holds one saved weather location: its identity strings plus the path, status code and time of
 * its stored weather data. An instance is built either from the current row of a database cursor,
 * which also records the row id, or directly from values, with the longer constructor delegating
 * identity fields to the shorter one. Display helpers format the local clock time in the
 * location's timezone and describe the age of the last update in words. Equality and hashing use
 * only name, country and zmw, so priority, row id and weather data do not affect them.
 */
package com.peldalia.weatherwise.wundergroundAPI;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherLocation {
	/**
	 * Stays -1 unless the object was built by CreateWeatherLocation, which copies the row's _id
	 * here.
	 */
	int dbID = -1;
	private String country = null;
	private String name = null;
	private String query = null;
	private String timezone = null;
	private String timezoneLocation = null;
	private String type = null;
	private String zmw = null;
	private String weatherDataFilePath = null; 
	/**
	 * Set from outside; getLastUpdatedString reads it only when the stored update time is 0.
	 */
	public boolean isGeoLocated = false;
	private int priority;
	private int weatherDataStatusCode;
	private long weatherDataLastUpdated;
	
	/**
	 * Reads every column by name from the cursor's current row, so the caller must have moved the
	 * cursor onto a row first; the cursor itself is not moved or closed.
	 */
	public static WeatherLocation CreateWeatherLocation(Cursor c) {
		int columnIndex = c.getColumnIndex("_id");
		int id = c.getInt(columnIndex);
		columnIndex = c.getColumnIndex("country");
		String country = c.getString(columnIndex);
		columnIndex = c.getColumnIndex("name");
		String name = c.getString(columnIndex);
		columnIndex = c.getColumnIndex("weather_query");
		String query = c.getString(columnIndex);
		columnIndex = c.getColumnIndex("timezone");
		String timezone = c.getString(columnIndex);
		columnIndex = c.getColumnIndex("timezone_location");
		String timezoneLocation = c.getString(columnIndex);
		columnIndex = c.getColumnIndex("type");
		String type = c.getString(columnIndex);
		columnIndex = c.getColumnIndex("zmw");
		String zmw = c.getString(columnIndex);

		columnIndex = c.getColumnIndex("priority");
		int priority = c.getInt(columnIndex);
		columnIndex = c.getColumnIndex("weather_data_file");
		String weatherFilePath = c.getString(columnIndex);
		columnIndex = c.getColumnIndex("weather_data_status_code");
		int weatherDataStatusCode = c.getInt(columnIndex);
		columnIndex = c.getColumnIndex("weather_data_last_updated");
		long weatherDataLastUpdated = c.getLong(columnIndex);
		
		WeatherLocation result = new WeatherLocation(country, name, query, timezone, timezoneLocation, type, zmw, priority, weatherFilePath, weatherDataStatusCode, weatherDataLastUpdated);
		result.dbID = id;
		return result;
	}

	
	/**
	 * Fills the identity fields through the seven-argument constructor, then adds priority and the
	 * stored weather data fields.
	 */
	public WeatherLocation(String country, String name, String query, String timezone, String timezoneLocation, String type, String zmw, int priority, String weatherDataFilePath, int weatherDataStatusCode, long lastUpdated) {
		this(country, name, query, timezone, timezoneLocation, type, zmw);
		this.priority = priority;
		this.weatherDataFilePath = weatherDataFilePath;
		this.weatherDataStatusCode = weatherDataStatusCode;
		weatherDataLastUpdated = lastUpdated;
	}

	
	
	/**
	 * Leaves priority, status code and last-updated time at 0, the file path null and dbID at -1.
	 */
	public WeatherLocation(String country, String name, String query, String timezone, String timezoneLocation, String type, String zmw) {
		this.country = country;
		this.name = name;
		this.query = query;
		this.timezone = timezone;
		this.timezoneLocation = timezoneLocation;
		this.type = type;
		this.zmw = zmw;
	}
	
	public int getDbId() {
		return dbID;
	}
	
	public String getCountry() {
		return this.country;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getQuery() {
		return this.query;
	}
	
	public String getTimezone() {
		return this.timezone;
	}
	
	public String getTimezoneLocation() {
		return this.timezoneLocation;
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getZmw() {
		return this.zmw;
	}
	
	public int getPriority() {
		return this.priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public String getWeatherDataFilePath() {
		return this.weatherDataFilePath;
	}
	
	public int getWeatherDataStatusCode() {
		return this.weatherDataStatusCode;
	}
	
	public long getWeatherDataLastUpdated() {
		return this.weatherDataLastUpdated;
	}
	
	/**
	 * Formats now in the zone named by timezoneLocation; "kk" counts hours 1 to 24, so 00:05
	 * prints as "24:05", while the 12-hour pattern gives text like "3:07 PM" with default-locale
	 * markers.
	 */
	public String getCurrentTimeString(boolean use24HourTime, boolean showSeconds) {
		TimeZone t = TimeZone.getTimeZone(getTimezoneLocation());
		Calendar c = Calendar.getInstance(t);
		
		String s = "h:mm a";
		if (use24HourTime) s = "kk:mm";
		SimpleDateFormat format = new SimpleDateFormat(s, Locale.getDefault());
		format.setTimeZone(t);
		return format.format(c.getTime());
	}
	
	/**
	 * Reads the zone from timezone, not timezoneLocation.
	 */
	public Date getCurrentDate() {
		TimeZone t = TimeZone.getTimeZone(getTimezone());
		Calendar c = Calendar.getInstance(t);
		return c.getTime();
	}
	
	@Override
	public String toString() {
		return "Location [country=" + country + ", name=" + name + ", query=" + query + ", timezone=" + timezone + ", timezone_location=" + timezoneLocation + ", type=" + type + ", zmw=" + zmw + "]";
	}
	
	
	/**
	 * Converts the elapsed milliseconds to whole seconds, then truncates step by step into
	 * minutes, hours and days, picking the largest unit reached. Example: 7,200,000 ms gives 7200
	 * s, 120 minutes and 2 hours, so "updated 2 hours ago"; 90,000 ms gives 90 s and 1 minute, so
	 * "updated a minute ago". A stored time later than now gives a negative count and "never
	 * updated before".
	 */
	public String getLastUpdatedString() {
		int secondsAgo = Math.round((System.currentTimeMillis() - this.getWeatherDataLastUpdated())/1000);
		String response = "";
		if (secondsAgo < 0) {
			response = "never updated before";
		} else if (secondsAgo >= 0 && secondsAgo <= 1) {
			response = "updated a second ago";
		} else if (secondsAgo > 1 && secondsAgo < 60) {
			response = "updated " + secondsAgo + " seconds ago";
		} else if (secondsAgo >= 60) {
			int minutesAgo = secondsAgo / 60;
			if (minutesAgo == 1) {
				response = "updated a minute ago";
			} else if (minutesAgo > 1 && minutesAgo < 60) {
				response = "updated " + minutesAgo + " minutes ago";
			} else if (minutesAgo >= 60) {
				int hoursAgo = minutesAgo / 60;
				if (hoursAgo == 1) {
					response = "updated an hour ago";
				} else if (hoursAgo > 1 && hoursAgo < 24) {
					response = "updated " + hoursAgo + " hours ago";
				} else if (hoursAgo >= 24) {
					int daysAgo = hoursAgo / 24;
					if (daysAgo == 1) {
						response = "updated a day ago";
					} else if (daysAgo > 1 && daysAgo <= 365) {
						response = "updated " + daysAgo + " days ago";
					} else if (daysAgo > 365) {
						// The current location has no stored time, and its weather was just fetched.
						if (this.getWeatherDataLastUpdated() != 0) {
							response = "updated over a year ago";
						} else {
							response = isGeoLocated ? "updated a moment ago" : "never updated before";
						}
					}
				}
			}
		}
		
		return response;
	}
	
	
	/**
	 * Keeps the text before the first ", ", so "Paris, France" gives "Paris"; a name without that
	 * separator is returned whole.
	 */
	public String getShortName() {
		return this.name.split(", ")[0];
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null) {
			if (o == this) 
				return true;
			else {
				WeatherLocation other = (WeatherLocation)o;
				return (sameString(this.name, other.name) &&
						sameString(this.country, other.country) &&
						sameString(this.zmw, other.zmw));
			}
		} else 
			return false;
	}
	
	@Override
	public int hashCode() {
		// Combines the same three fields as equals, with null counted as 0, so equal objects get
		// equal hash codes.
		int result = name == null ? 0 : name.hashCode();
		result = 31 * result + (country == null ? 0 : country.hashCode());
		result = 31 * result + (zmw == null ? 0 : zmw.hashCode());
		return result;
	}
	
	/**
	 * Treats two nulls as equal and a null against any string as unequal.
	 */
	private static boolean sameString(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}
}
