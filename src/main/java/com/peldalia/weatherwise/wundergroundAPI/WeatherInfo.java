/*
 * Turns one weather JSON response into a WeatherInfo object holding alerts, almanac, sun and moon
 * data, current conditions and three kinds of forecast. CreateWeatherInfo hands the whole JSON
 * object to parseWeatherData, which runs seven static parsers in turn, one per section, and passes
 * their results to the private constructor. Each parser catches its own exceptions, so a broken
 * section never stops the others. List sections come back as lists, possibly empty or with null
 * slots. Single-object sections come back as null when their key is absent or parsing fails. The
 * nested helper classes are plain value holders whose constructors are private, so only the
 * parsers here can build them.
 */
package com.peldalia.weatherwise.wundergroundAPI;

import android.util.Log;

import com.peldalia.weatherwise.utils.CrashlyticsHelper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one parsed response. It is only built through CreateWeatherInfo because the constructor is
 * private, and no method here reassigns its fields afterwards.
 */
public class WeatherInfo {

	/**
	 * Tag shared by every Log and CrashlyticsHelper call in the parsers below, so all messages
	 * from this class group under one name.
	 */
	private static String TAG = "WeatherInfo";
	
	/**
	 * Never null. parseAlerts always returns a list, which is empty when the response has no
	 * alerts key or the first alert fails to parse.
	 */
	private ArrayList<Alert> alerts;
	/**
	 * Null when the almanac key is missing or null, or when reading it threw. Callers must check
	 * before use.
	 */
	private Almanac almanac;
	/**
	 * Null under the same conditions as almanac, keyed on the moon_phase object.
	 */
	private AstronomyInfo astronomyInfo;
	/**
	 * Null if the current_observation object is absent or if any of its required fields is missing
	 * or not numeric where a float is expected.
	 */
	private CurrentConditions currentConditions;
	/**
	 * Never null, and at most 10 entries. A slot holds null when that single day failed to parse,
	 * so indexes still line up with the response array.
	 */
	private ArrayList<ForecastDay> forecast7Days;
	/**
	 * Never null, and at most 3 entries. Like forecast7Days, a failed period leaves a null slot
	 * instead of being skipped.
	 */
	private ArrayList<Forecast36Hours> forecast36Hours;
	/**
	 * Never null, and at most 24 entries. Parsing stops at the first hour that fails, so this list
	 * has no null slots but may be cut short.
	 */
	private ArrayList<ForecastHourly> forecastHourly;
	
	/**
	 * Only public way to build a WeatherInfo. The argument must not be null, since every parser
	 * calls isNull on it straight away.
	 */
	public static WeatherInfo CreateWeatherInfo(JSONObject weatherJSONData) {
		return parseWeatherData(weatherJSONData);
	}
	
	/**
	 * Stores the parser results as given, with no copying or checks, so the null and list rules of
	 * each field come from the parsers.
	 */
	private WeatherInfo(ArrayList<Alert> alerts, Almanac almanac,
			AstronomyInfo astronomy_info, CurrentConditions currentConditions,
			ArrayList<ForecastDay> forecast_7_days,
			ArrayList<Forecast36Hours> forecast_36_hours,
			ArrayList<ForecastHourly> forecast_hourly) {
		this.alerts = alerts;
		this.almanac = almanac;
		this.astronomyInfo = astronomy_info;
		this.currentConditions = currentConditions;
		this.forecast7Days = forecast_7_days;
		this.forecast36Hours = forecast_36_hours;
		this.forecastHourly = forecast_hourly;
	}

	/**
	 * Returns the stored list itself. Adding or removing items through it changes this object too.
	 */
	public ArrayList<Alert> getAlerts() {
		return alerts;
	}
	
	public Almanac getAlmanac() {
		return almanac;
	}
	
	public AstronomyInfo getAstronomyInfo() {
		return astronomyInfo;
	}
	
	public CurrentConditions getCurrentConditions() {
		return currentConditions;
	}
	
	/**
	 * Returns the day forecast list, which can hold null slots for days that failed to parse.
	 */
	public ArrayList<ForecastDay> getForecastDays() {
		return forecast7Days;
	}
	
	/**
	 * Returns the list itself. Slots may be null, so check each entry before use.
	 */
	public ArrayList<Forecast36Hours> getForecast36Hours() {
		return forecast36Hours;
	}
	
	public ArrayList<ForecastHourly> getForecastHourly() {
		return forecastHourly;
	}

	@Override
	public String toString() {
		return "WeatherInfo [alerts=" + alerts + ", almanac=" + almanac
				+ ", astronomyInfo=" + astronomyInfo + ", currentConditions="
				+ currentConditions + ", forecast7Days=" + forecast7Days
				+ ", forecast36Hours=" + forecast36Hours + ", forecastHourly="
				+ forecastHourly + "]";
	}
	
    /**
     * Top-level section keys. Day forecasts use "forecast" here, and JSON_KEY_36_FORECAST repeats
     * the same key, because both forecast parsers read different sub-objects of that one object.
     */
    private static final String JSON_KEY_CURRENT_CONDITIONS = "current_observation";
	private static final String JSON_KEY_ALERTS = "alerts";
    private static final String JSON_KEY_ALMANAC = "almanac";
    /**
     * Sun and moon data are both read from the moon_phase object, which is expected to hold
     * sunrise and sunset as well as moon fields.
     */
    private static final String JSON_KEY_ASTRONOMY_INFO = "moon_phase";
    private static final String JSON_KEY_HOURLY_FORECAST = "hourly_forecast";
    private static final String JSON_KEY_DAY_FORECAST = "forecast";
	
	/**
	 * Calls every section parser on the same unmodified JSON object. No parser reads another's
	 * result, so their order does not matter and a failure in one section leaves the others
	 * intact.
	 */
	private static WeatherInfo parseWeatherData(JSONObject weatherJSONData) {
		WeatherInfo weatherResult;
		ArrayList<Alert> alerts;
		Almanac almanac;
		AstronomyInfo astronomyInfo;
		CurrentConditions currentConditions;
		ArrayList<ForecastDay> forecast7Days;
		ArrayList<Forecast36Hours> forecast36Hours;
		ArrayList<ForecastHourly> forecastHourly;

		// The order here is not tied to the constructor's argument order. Keep the named locals so
		// the values reach the right parameters.
		alerts = parseAlerts(weatherJSONData);
		almanac = parseAlmanac(weatherJSONData);
		astronomyInfo = parseAstronomyInfo(weatherJSONData);
		currentConditions = parseCurrentConditions(weatherJSONData);
		forecastHourly = parseForecastHourly(weatherJSONData);
		forecast36Hours = parseForcast36Hours(weatherJSONData);
		forecast7Days = parseForecast7Days(weatherJSONData);
		
		
		//fill in our object
		weatherResult = new WeatherInfo(alerts, almanac, astronomyInfo, currentConditions, forecast7Days, forecast36Hours, forecastHourly);
		
		return weatherResult;
	}
	
	private static final String JSON_KEY_ALERT_DATE_EPOCH = "date_epoch";
	private static final String JSON_KEY_ALERT_DESCRIPTION = "description";
	private static final String JSON_KEY_ALERT_MESSAGE = "message";
	/**
	 * Builds one Alert per element of the alerts array. Missing or null fields in an alert become
	 * empty strings rather than failing that alert.
	 */
	private static ArrayList<Alert> parseAlerts(JSONObject jsonObject) {
		ArrayList<Alert> listOfAlerts = new ArrayList<Alert> ();
		
		JSONArray alertsJSONArray;
		
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// skips parsing and returns the empty list.
		if(!jsonObject.isNull(JSON_KEY_ALERTS)) {
			try {
				// Throws if alerts is present but not an array. The catch below then returns an
				// empty list.
				alertsJSONArray = jsonObject.getJSONArray(JSON_KEY_ALERTS);
				// One try wraps the whole loop. If element 2 of 4 fails, alerts 0 and 1 are kept
				// and 2 and 3 are dropped, with no null placeholder.
				for(int i = 0; i < alertsJSONArray.length(); i++) {
					String date = "";
					String description = "";
					String message = "";
					
					JSONObject alertObj = alertsJSONArray.getJSONObject(i);
					
					// date_epoch is kept as text, not turned into a number, so Alert.getDate
					// returns exactly what the response held.
					if(!alertObj.isNull(JSON_KEY_ALERT_DATE_EPOCH))
						date = alertObj.getString(JSON_KEY_ALERT_DATE_EPOCH);
					
					if(!alertObj.isNull(JSON_KEY_ALERT_DESCRIPTION))
						description = alertObj.getString(JSON_KEY_ALERT_DESCRIPTION);
					
					if(!alertObj.isNull(JSON_KEY_ALERT_MESSAGE))
						message = alertObj.getString(JSON_KEY_ALERT_MESSAGE);
					
					Alert alert = new Alert(date, description, message);
					listOfAlerts.add(alert);
				}
			} catch (Exception e) {
				// The error goes only to the platform log. Callers just see a shorter or empty
				// list.
				Log.e(TAG, "Alert Exception! - " + e.getMessage());
			}
		} else {
			// A missing alerts section is treated as normal and logged at DEBUG level, not as an
			// error.
			CrashlyticsHelper.log(Log.DEBUG, TAG, "NO ALERTS FOUND");				
		}
		
		return listOfAlerts;
	}
	
	private static final String JSON_KEY_ALMANAC_RECORD_YEAR = "recordyear";
	private static final String JSON_KEY_ALMANAC_NORMAL = "normal";
	private static final String JSON_KEY_ALMANAC_TEMP_F = "F";
	private static final String JSON_KEY_ALMANAC_TEMP_C = "C";
	private static final String JSON_KEY_ALMANAC_RECORD = "record";
	private static final String JSON_KEY_ALMANAC_TEMP_HIGH= "temp_high";
	private static final String JSON_KEY_ALMANAC_TEMP_LOW= "temp_low";
	
	/**
	 * Reads the normal (average) and record temperatures, in both F and C, plus the record year,
	 * from temp_high and temp_low. Any part that is missing stays an empty string. The result is
	 * null only when almanac itself is absent or a present part has the wrong JSON type.
	 */
	private static Almanac parseAlmanac(JSONObject jsonObject) {
		Almanac almanac = null;
		
		JSONObject almanacObj;
		
		// Without this check, getJSONObject would throw for a missing almanac. The check routes
		// that case to a DEBUG log instead of an error.
		if(!jsonObject.isNull(JSON_KEY_ALMANAC)) {
			try {
				// Defaults are empty strings, not null, so the Almanac getters never return null
				// for a part the response left out.
				String tempHighAverageF = "";
				String tempHighAverageC = "";
				String tempLowAverageF = "";
				String tempLowAverageC = "";
				String tempHighRecordF = "";
				String tempHighRecordC = "";
				String tempHighRecordYear = "";
				String tempLowRecordF = "";
				String tempLowRecordC = "";
				String tempLowRecordYear = "";
				
				// Throws if almanac is present but is not an object, which sends control to the
				// catch and leaves the result null.
				almanacObj = jsonObject.getJSONObject(JSON_KEY_ALMANAC);
				
				// temp_high and temp_low are read by two matching blocks. Each block fills the
				// year, the normal F and C, and the record F and C of its own side only.
				if(!almanacObj.isNull(JSON_KEY_ALMANAC_TEMP_HIGH)) {
					JSONObject tempHighObj = almanacObj.getJSONObject(JSON_KEY_ALMANAC_TEMP_HIGH);
					
					if(!tempHighObj.isNull(JSON_KEY_ALMANAC_RECORD_YEAR))
						tempHighRecordYear = tempHighObj.getString(JSON_KEY_ALMANAC_RECORD_YEAR);
					
					if(!tempHighObj.isNull(JSON_KEY_ALMANAC_NORMAL)) {
						// The normal object holds the average temperature for the date, which is
						// stored as averageHigh and averageHighMetric.
						JSONObject tempHighAverage = tempHighObj.getJSONObject(JSON_KEY_ALMANAC_NORMAL);
						
						if(!tempHighAverage.isNull(JSON_KEY_ALMANAC_TEMP_F))
							tempHighAverageF = tempHighAverage.getString(JSON_KEY_ALMANAC_TEMP_F);
						
						if(!tempHighAverage.isNull(JSON_KEY_ALMANAC_TEMP_C))
							tempHighAverageC = tempHighAverage.getString(JSON_KEY_ALMANAC_TEMP_C);
						
					}
					
					if(!tempHighObj.isNull(JSON_KEY_ALMANAC_RECORD)) {
						JSONObject tempHighRecord = tempHighObj.getJSONObject(JSON_KEY_ALMANAC_RECORD);
						
						if(!tempHighRecord.isNull(JSON_KEY_ALMANAC_TEMP_F))
							tempHighRecordF = tempHighRecord.getString(JSON_KEY_ALMANAC_TEMP_F);
						
						if(!tempHighRecord.isNull(JSON_KEY_ALMANAC_TEMP_C))
							tempHighRecordC = tempHighRecord.getString(JSON_KEY_ALMANAC_TEMP_C);
						
					}
				}
				
				// Same layout as the temp_high block, with every value going into the tempLow
				// variables.
				if(!almanacObj.isNull(JSON_KEY_ALMANAC_TEMP_LOW)) {
					JSONObject tempLowObj = almanacObj.getJSONObject(JSON_KEY_ALMANAC_TEMP_LOW);
					if(!tempLowObj.isNull(JSON_KEY_ALMANAC_RECORD_YEAR))
						tempLowRecordYear = tempLowObj.getString(JSON_KEY_ALMANAC_RECORD_YEAR);
					
					if(!tempLowObj.isNull(JSON_KEY_ALMANAC_NORMAL)) {
						JSONObject tempLowAverage = tempLowObj.getJSONObject(JSON_KEY_ALMANAC_NORMAL);
						
						if(!tempLowAverage.isNull(JSON_KEY_ALMANAC_TEMP_F))
							tempLowAverageF = tempLowAverage.getString(JSON_KEY_ALMANAC_TEMP_F);
						
						if(!tempLowAverage.isNull(JSON_KEY_ALMANAC_TEMP_C))
							tempLowAverageC = tempLowAverage.getString(JSON_KEY_ALMANAC_TEMP_C);
					}
						
					if(!tempLowObj.isNull(JSON_KEY_ALMANAC_RECORD)) {
						JSONObject tempLowRecord = tempLowObj.getJSONObject(JSON_KEY_ALMANAC_RECORD);
						
						if(!tempLowRecord.isNull(JSON_KEY_ALMANAC_TEMP_F))
							tempLowRecordF = tempLowRecord.getString(JSON_KEY_ALMANAC_TEMP_F);
						
						if(!tempLowRecord.isNull(JSON_KEY_ALMANAC_TEMP_C))
							tempLowRecordC = tempLowRecord.getString(JSON_KEY_ALMANAC_TEMP_C);
						
					}
				}
								
				// Reached only if nothing above threw, so a half-read almanac is never returned.
				// It is either complete with blanks or null.
				almanac = new Almanac(tempHighAverageF, tempHighAverageC, tempLowAverageF, tempLowAverageC, tempHighRecordF, tempHighRecordC, tempHighRecordYear, tempLowRecordF, tempLowRecordC, tempLowRecordYear);
			} catch (Exception e) {
				Log.e(TAG, "Almanac Exception! - " + e.getMessage());
			}
		} else {
			CrashlyticsHelper.log(Log.DEBUG, TAG, "NO ALMANAC INFO FOUND");				
		}
		
		return almanac;
	}

	private static final String JSON_KEY_ASTRONOMY_INFO_AGE_OF_MOON = "ageOfMoon";
	private static final String JSON_KEY_ASTRONOMY_INFO_PERCENT_ILLUMINATED = "percentIlluminated";
	private static final String JSON_KEY_ASTRONOMY_INFO_SUNRISE = "sunrise";
	private static final String JSON_KEY_ASTRONOMY_INFO_SUNSET = "sunset";
	private static final String JSON_KEY_ASTRONOMY_INFO_HOUR = "hour";
	private static final String JSON_KEY_ASTRONOMY_INFO_MINUTE = "minute";
	/**
	 * Reads the moon age and percent illuminated as text, and joins each of sunrise and sunset
	 * into one "hour:minute" string. Missing inner fields become empty strings. A missing sunrise
	 * or sunset object leaves that value as "".
	 */
	private static AstronomyInfo parseAstronomyInfo(JSONObject jsonObject) {
		AstronomyInfo astronomyInfo = null;
		
		JSONObject astronomyInfoJSONObj;
		// Both locals are assigned only inside their guarding if blocks. They are not shared
		// between the sunrise and sunset steps.
		JSONObject sunriseObj;
		JSONObject sunsetObj;
		
		if(!jsonObject.isNull(JSON_KEY_ASTRONOMY_INFO)) {
			try {
				String moonAge = "";
				String moonPercentIlluminated = "";
				String sunriseHour = "";
				String sunriseMinute = "";
				String sunrise = "";
				String sunsetHour = "";
				String sunsetMinute = "";
				String sunset = "";
				
				astronomyInfoJSONObj = jsonObject.getJSONObject(JSON_KEY_ASTRONOMY_INFO);
				
				if(!astronomyInfoJSONObj.isNull(JSON_KEY_ASTRONOMY_INFO_AGE_OF_MOON))
					moonAge = astronomyInfoJSONObj.getString(JSON_KEY_ASTRONOMY_INFO_AGE_OF_MOON);
				
				if(!astronomyInfoJSONObj.isNull(JSON_KEY_ASTRONOMY_INFO_PERCENT_ILLUMINATED))
					moonPercentIlluminated = astronomyInfoJSONObj.getString(JSON_KEY_ASTRONOMY_INFO_PERCENT_ILLUMINATED);

				// Without the sunrise object, sunrise stays "" rather than ":", which
				// getSunriseDate and getFormattedSunrise both treat as unusable.
				if(!astronomyInfoJSONObj.isNull(JSON_KEY_ASTRONOMY_INFO_SUNRISE)) {
					sunriseObj = astronomyInfoJSONObj.getJSONObject(JSON_KEY_ASTRONOMY_INFO_SUNRISE);
					if(!sunriseObj.isNull(JSON_KEY_ASTRONOMY_INFO_HOUR))
						sunriseHour = sunriseObj.getString(JSON_KEY_ASTRONOMY_INFO_HOUR);
					
					if(!sunriseObj.isNull(JSON_KEY_ASTRONOMY_INFO_MINUTE))
						sunriseMinute = sunriseObj.getString(JSON_KEY_ASTRONOMY_INFO_MINUTE);
					
					// The parts are joined without zero padding. Hour "6" and minute "45" give
					// "6:45", and if both are missing the result is just ":".
					sunrise = sunriseHour + ":" + sunriseMinute;//"HH:MM"
				}
				
				
				// Mirrors the sunrise block, building sunset from the sunset object's hour and
				// minute.
				if(!astronomyInfoJSONObj.isNull(JSON_KEY_ASTRONOMY_INFO_SUNSET)) {
					sunsetObj = astronomyInfoJSONObj.getJSONObject(JSON_KEY_ASTRONOMY_INFO_SUNSET);
					if(!sunsetObj.isNull(JSON_KEY_ASTRONOMY_INFO_HOUR))
						sunsetHour = sunsetObj.getString(JSON_KEY_ASTRONOMY_INFO_HOUR);
					
					if(!sunsetObj.isNull(JSON_KEY_ASTRONOMY_INFO_MINUTE))
						sunsetMinute = sunsetObj.getString(JSON_KEY_ASTRONOMY_INFO_MINUTE);
					
					sunset = sunsetHour + ":" + sunsetMinute;//"HH:MM"
				}
				
				// Created whenever moon_phase exists and no call threw, even if every field inside
				// was missing.
				astronomyInfo = new AstronomyInfo(moonAge, moonPercentIlluminated, sunrise, sunset);
			} catch (Exception e) {
				Log.e(TAG, "AstronomyInfo Exception! - " + e.getMessage());
			}
		} else {
			CrashlyticsHelper.log(Log.DEBUG, TAG, "NO ASTRONOMY INFO FOUND");				
		}
		
		return astronomyInfo;
	}
	
	private static final String JSON_KEY_CURRENT_CONDITIONS_OBSERVATION_EPOCH = "observation_epoch";
	private static final String JSON_KEY_CURRENT_CONDITIONS_TEMP_F = "temp_f";
	private static final String JSON_KEY_CURRENT_CONDITIONS_TEMP_C = "temp_c";
	private static final String JSON_KEY_CURRENT_CONDITIONS_UV = "UV";
	private static final String JSON_KEY_CURRENT_CONDITIONS_WEATHER = "weather";
	private static final String JSON_KEY_CURRENT_CONDITIONS_WIND_DEGRESS = "wind_degrees";
	private static final String JSON_KEY_CURRENT_CONDITIONS_WIND_MPH = "wind_mph";
	private static final String JSON_KEY_CURRENT_CONDITIONS_WIND_KPH = "wind_kph";
	
	/**
	 * Unlike the other object parsers, this one treats every field as required. One missing key or
	 * one non-numeric value makes the whole result null.
	 */
	private static CurrentConditions parseCurrentConditions(JSONObject jsonObject) {
		CurrentConditions currentConditions = null;
		
		JSONObject currentConditionsObj;
		
		// Only the absent case is logged at DEBUG. Parse failures below are logged as errors
		// instead.
		if(!jsonObject.isNull(JSON_KEY_CURRENT_CONDITIONS)) {
			try {
				currentConditionsObj = jsonObject.getJSONObject(JSON_KEY_CURRENT_CONDITIONS);
				
				// observation_epoch is stored as text. getString throws a JSONException when the
				// key is missing, which ends parsing here.
				String observation_time = currentConditionsObj.getString(JSON_KEY_CURRENT_CONDITIONS_OBSERVATION_EPOCH);
				
				String temp = currentConditionsObj.getString(JSON_KEY_CURRENT_CONDITIONS_TEMP_F);
				// Float.parseFloat throws NumberFormatException on text such as "" or a word,
				// which is caught below and leaves currentConditions null.
				float tempFloat = Float.parseFloat(temp);
				
				String temp_metric = currentConditionsObj.getString(JSON_KEY_CURRENT_CONDITIONS_TEMP_C);
				float temp_metricFloat = Float.parseFloat(temp_metric);
				
				// The UV index is kept as text with no numeric parse, so values that are not
				// numbers do not make parsing fail.
				String uv_index = currentConditionsObj.getString(JSON_KEY_CURRENT_CONDITIONS_UV);
				
				String weather = currentConditionsObj.getString(JSON_KEY_CURRENT_CONDITIONS_WEATHER); 
				
				// wind_degrees is parsed to a float in degrees. A value like "NA" would make the
				// whole current conditions null.
				String wind_direction = currentConditionsObj.getString(JSON_KEY_CURRENT_CONDITIONS_WIND_DEGRESS); //set a floater
				float wind_directionFloat = Float.parseFloat(wind_direction);
				
				// Speed in mph becomes windspeed and kph becomes windspeedMetric in the
				// constructor call below.
				String windspeed = currentConditionsObj.getString(JSON_KEY_CURRENT_CONDITIONS_WIND_MPH); //set a floater
				float windspeedFloat = Float.parseFloat(windspeed);
				
				String windspeed_metric = currentConditionsObj.getString(JSON_KEY_CURRENT_CONDITIONS_WIND_KPH); //set a floater
				float windspeed_metricFloat = Float.parseFloat(windspeed_metric);
				
				// Argument order must match the constructor: the two temperatures, the UV index,
				// the weather, then direction, mph and kph.
				currentConditions = new CurrentConditions(observation_time, tempFloat, temp_metricFloat, uv_index, weather, wind_directionFloat, windspeedFloat, windspeed_metricFloat);
			} catch (Exception e) {
				Log.e(TAG, "CurrentConditions Exception! - " + e.getMessage());
			}
		} else {
			CrashlyticsHelper.log(Log.DEBUG, TAG, "NO CURRENT CONDITION DATA FOUND");
		}
		
		return currentConditions;
	}
	
	private static final String JSON_KEY_HOURLY_FORECAST_FCT_TIME = "FCTTIME";
	private static final String JSON_KEY_HOURLY_FORECAST_EPOCH = "epoch";
	private static final String JSON_KEY_HOURLY_FORECAST_TEMP = "temp";
	private static final String JSON_KEY_HOURLY_FORECAST_ENGLISH = "english";
	private static final String JSON_KEY_HOURLY_FORECAST_METRIC = "metric";
	private static final String JSON_KEY_HOURLY_FORECAST_CONDITION = "condition";
	private static final String JSON_KEY_HOURLY_FORECAST_WIND_DIRECTION = "wdir";
	private static final String JSON_KEY_HOURLY_FORECAST_WIND_DIRECTION_DIRECTION = "dir";
	private static final String JSON_KEY_HOURLY_FORECAST_WIND_DIRECTION_DEGREEES = "degrees";
	private static final String JSON_KEY_HOURLY_FORECAST_WIND_SPEED = "wspd";
	private static final String JSON_KEY_HOURLY_FORECAST_POP = "pop";
	private static final String JSON_KEY_HOURLY_FORECAST_FCT_CODE = "fctcode";
	
	/**
	 * Reads exactly the first 24 entries of hourly_forecast. Each entry needs every field present,
	 * and the code epoch and wind degrees must be numeric.
	 */
	private static ArrayList<ForecastHourly> parseForecastHourly(JSONObject jsonObject) {
		ArrayList<ForecastHourly> forecastHourlyArray = new ArrayList<ForecastHourly>();
		
		// The loop runs to this count whatever the array length. Entries after index 23 are
		// ignored.
		int numberOfHours = 24;
		
		JSONObject forecastHourlyJSONObj;
		JSONObject forecastTimeObj;
		JSONObject tempObj;
		JSONObject windDirectionObj;
		JSONObject windSpeedObj;
		JSONArray forecastHourlyJSONArray;
		
		if(!jsonObject.isNull(JSON_KEY_HOURLY_FORECAST)) {
			try {
				
				forecastHourlyJSONArray = jsonObject.getJSONArray(JSON_KEY_HOURLY_FORECAST);
				
				// If the array has fewer than 24 entries, getJSONObject throws at the first
				// missing index and the catch ends the loop, keeping the hours already added. For
				// example, 10 entries give 10 results.
				for(int i = 0; i < numberOfHours; i++) {
					String condition = "";
					String precipitation_chance = "";
					String forecastCode = "";
					int forecastCodeInt = -1;
					String epoch = "";
					long epochLong = 0;
					String temp = "";
					String temp_metric = "";
					float wind_directionFloat = 0.0f;
					String windDirectionString = "";
					String windspeed = "";
					String windspeed_metric = "";
					
					forecastHourlyJSONObj = forecastHourlyJSONArray.getJSONObject(i);
					
					// The variables above are reset on every pass, but each one is overwritten
					// here before use, so their starting values never reach a ForecastHourly.
					condition = forecastHourlyJSONObj.getString(JSON_KEY_HOURLY_FORECAST_CONDITION);
					
		            precipitation_chance = forecastHourlyJSONObj.getString(JSON_KEY_HOURLY_FORECAST_POP);
		            
		            forecastCode = forecastHourlyJSONObj.getString(JSON_KEY_HOURLY_FORECAST_FCT_CODE);
		            // fctcode must be an integer string. For example, "12" becomes 12, while
		            // "12.5" throws and stops all parsing that follows.
		            forecastCodeInt = Integer.parseInt(forecastCode);
		            
		            // The time of the hour comes from the nested FCTTIME object. Its epoch is
		            // parsed as a long so it can hold seconds-since-epoch values beyond int range.
		            forecastTimeObj = forecastHourlyJSONObj.getJSONObject(JSON_KEY_HOURLY_FORECAST_FCT_TIME);
		            epoch = forecastTimeObj.getString(JSON_KEY_HOURLY_FORECAST_EPOCH);
		            epochLong = Long.parseLong(epoch);
		            
		            
		            // Both temperatures stay as text: english is stored as temp, metric as
		            // tempMetric.
		            tempObj = forecastHourlyJSONObj.getJSONObject(JSON_KEY_HOURLY_FORECAST_TEMP);
		            temp = tempObj.getString(JSON_KEY_HOURLY_FORECAST_ENGLISH);
		            temp_metric = tempObj.getString(JSON_KEY_HOURLY_FORECAST_METRIC);
		            
		            // wdir gives both a direction name (dir) and a numeric bearing (degrees). The
		            // name is shortened in the ForecastHourly constructor.
		            windDirectionObj = forecastHourlyJSONObj.getJSONObject(JSON_KEY_HOURLY_FORECAST_WIND_DIRECTION);
		            windDirectionString = windDirectionObj.getString(JSON_KEY_HOURLY_FORECAST_WIND_DIRECTION_DIRECTION);
		            String wind_direction = windDirectionObj.getString(JSON_KEY_HOURLY_FORECAST_WIND_DIRECTION_DEGREEES);
		            wind_directionFloat = Float.parseFloat(wind_direction);
		            
		            //windspeed...
		            windSpeedObj = forecastHourlyJSONObj.getJSONObject(JSON_KEY_HOURLY_FORECAST_WIND_SPEED);
		            windspeed = windSpeedObj.getString(JSON_KEY_HOURLY_FORECAST_ENGLISH);
		            windspeed_metric = windSpeedObj.getString(JSON_KEY_HOURLY_FORECAST_METRIC);

			        // The wind direction string is passed last even though it is set up before the
			        // speeds. Match the constructor's parameter order when changing this call.
			        ForecastHourly forecastHourly = new ForecastHourly(condition, forecastCodeInt, epochLong, precipitation_chance, temp, temp_metric, wind_directionFloat, windspeed, windspeed_metric, windDirectionString);
			        
					forecastHourlyArray.add(forecastHourly);	
				}
			} catch (Exception e) {
				// Logged only locally. The list returned holds every hour parsed before the
				// failure.
				Log.e(TAG, "HourlyForecast Exception! - " + e.getMessage());
			}
		} else {
			CrashlyticsHelper.log(Log.DEBUG, TAG, "NO HOURLY FORECAST DATA FOUND");				
		}
			
		return forecastHourlyArray;
	}

	
	private static final String JSON_KEY_36_FORECAST = "forecast";
	private static final String JSON_KEY_36_FORECAST_TXT_FORECAST = "txt_forecast";
	private static final String JSON_KEY_36_FORECAST_FORECAST_DAY = "forecastday";
	private static final String JSON_KEY_36_FORECAST_FCT_TEXT = "fcttext";
	private static final String JSON_KEY_36_FORECAST_FCT_TEXT_METRIC = "fcttext_metric";
	private static final String JSON_KEY_36_FORECAST_ICON = "icon";
	private static final String JSON_KEY_36_FORECAST_PERIOD = "period";
	private static final String JSON_KEY_36_FORECAST_TITLE = "title";
	
	/**
	 * Reads up to the first three text periods from forecast.txt_forecast.forecastday. A broken
	 * period leaves a null slot, so index i in the result is always element i of the array.
	 */
	private static ArrayList<Forecast36Hours> parseForcast36Hours(JSONObject jsonObject) {
		ArrayList<Forecast36Hours> forecast36HoursArray = new ArrayList<Forecast36Hours>();
		
		JSONObject forecastObj;
		JSONObject textForecastObj;
		JSONObject forecast36HoursJSONObj;
		JSONArray  textForecastArray;

		try {
			// This parser has no DEBUG log for a missing section. Absence at any of the three
			// levels just returns the empty list.
			if(!jsonObject.isNull(JSON_KEY_36_FORECAST)) {
				forecastObj = jsonObject.getJSONObject(JSON_KEY_36_FORECAST);
				
				if(!forecastObj.isNull(JSON_KEY_36_FORECAST_TXT_FORECAST)) {
					textForecastObj = forecastObj.getJSONObject(JSON_KEY_36_FORECAST_TXT_FORECAST);
					
					if(!textForecastObj.isNull(JSON_KEY_36_FORECAST_FORECAST_DAY)) {
						textForecastArray = textForecastObj.getJSONArray(JSON_KEY_36_FORECAST_FORECAST_DAY);
									
						// For example, 2 periods in the array give 2 results, and 8 give 3.
						int numberOfForecastInstances = Math.min(3, textForecastArray.length());
						for(int i = 0; i < numberOfForecastInstances; i++) {
							// An inner try per period lets later periods still be read after one
							// fails.
							try {
								forecast36HoursJSONObj = textForecastArray.getJSONObject(i);
							
							
								String forecast_text = forecast36HoursJSONObj.getString(JSON_KEY_36_FORECAST_FCT_TEXT);
								String forecast_text_metric =  forecast36HoursJSONObj.getString(JSON_KEY_36_FORECAST_FCT_TEXT_METRIC);
								String period = forecast36HoursJSONObj.getString(JSON_KEY_36_FORECAST_PERIOD);
								// period must be an integer string. A bad value throws and that
								// slot becomes null.
								int periodInt = Integer.parseInt(period);
								String title = forecast36HoursJSONObj.getString(JSON_KEY_36_FORECAST_TITLE);
								// The condition stored on Forecast36Hours is the value of the icon
								// key, not a separate condition field.
								String condition = forecast36HoursJSONObj.getString(JSON_KEY_36_FORECAST_ICON);
								
								Forecast36Hours forecast36Hours = new Forecast36Hours(forecast_text, forecast_text_metric, periodInt, title, condition);
								forecast36HoursArray.add(forecast36Hours);
							} catch (Exception e) {
								// Adds null instead of skipping, so the list length equals the
								// number of periods tried. Readers must check each element for
								// null.
								forecast36HoursArray.add(null);
								e.printStackTrace();
								Log.e(TAG, "Forecast36Hours Exception! - " + e.getMessage());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Forecast36Hours Exception! - " + e.getMessage());
		}
		
		return forecast36HoursArray;
	}

	private static final String JSON_KEY_DAY_FORECAST_SIMPLE_FORECAST = "simpleforecast";
	private static final String JSON_KEY_DAY_FORECAST_FORECAST_DAY = "forecastday";
	private static final String JSON_KEY_DAY_FORECAST_CONDITIONS = "conditions";
	private static final String JSON_KEY_DAY_FORECAST_PERIOD = "period";
	private static final String JSON_KEY_DAY_FORECAST_EPOCH = "epoch";
	private static final String JSON_KEY_DAY_FORECAST_DATE = "date";
	private static final String JSON_KEY_DAY_FORECAST_SHORT_DAY = "weekday_short";
	private static final String JSON_KEY_DAY_FORECAST_LONG_DAY = "weekday";
	private static final String JSON_KEY_DAY_FORECAST_MONTH = "monthname";
	private static final String JSON_KEY_DAY_FORECAST_DAY = "day";
	private static final String JSON_KEY_DAY_FORECAST_TEMP_HIGH = "high";
	private static final String JSON_KEY_DAY_FORECAST_TEMP_LOW = "low";
	private static final String JSON_KEY_DAY_FORECAST_FAHRENHEIT = "fahrenheit";
	private static final String JSON_KEY_DAY_FORECAST_CELSIUS = "celsius";
	private static final String JSON_KEY_DAY_FORECAST_AVERAGE_WIND = "avewind";
	private static final String JSON_KEY_DAY_FORECAST_MPH = "mph";
	
	/**
	 * Reads up to 10 day entries from forecast.simpleforecast.forecastday into ForecastDay
	 * objects. Every field of a day is required, and a failed day becomes a null slot.
	 */
	private static ArrayList<ForecastDay> parseForecast7Days(JSONObject jsonObject) {
		ArrayList<ForecastDay> forecast7DaysArray = new ArrayList<ForecastDay>();
		
		JSONObject forecast7DaysObj;
		JSONObject textForecast7DaysObj;
		JSONObject forecast7DaysJSONObj;
		JSONObject dateObj;
		JSONArray textForecast7DaysArray;
		JSONObject highTempObj;
		JSONObject lowTempObj;
		
		
		
		if(!jsonObject.isNull(JSON_KEY_DAY_FORECAST)) {
			try {
				forecast7DaysObj = jsonObject.getJSONObject(JSON_KEY_DAY_FORECAST);
				
				if(!forecast7DaysObj.isNull(JSON_KEY_DAY_FORECAST_SIMPLE_FORECAST)) {
					textForecast7DaysObj = forecast7DaysObj.getJSONObject(JSON_KEY_DAY_FORECAST_SIMPLE_FORECAST);
										
					if(!textForecast7DaysObj.isNull(JSON_KEY_DAY_FORECAST_FORECAST_DAY)) {
						textForecast7DaysArray = textForecast7DaysObj.getJSONArray(JSON_KEY_DAY_FORECAST_FORECAST_DAY);
						
						// Caps the count at 10 even though the names say 7. For example, an array
						// of 7 gives 7 results and an array of 12 gives 10.
						int numberOfDays = Math.min(10, textForecast7DaysArray.length());
						
						for(int i = 0; i < numberOfDays; i++) {
							// A per-day try keeps one bad day from dropping the days after it.
							try {
								String condition = "";
								String period = "";
								int periodInt = 0;
								String dayOfWeekShort = "";
								int dayNum = 0;
								String epoch = "";
								String dayOfWeek = "";
								String month = "";
								long epochLong = 0;
								String tempHigh = "";
								String temp_metricHigh = "";
								String tempLow = "";
								String temp_metricLow = "";
								String avgWindSpeedString = "";
								float avgWindSpeedFloat = 0.0f;
								
								forecast7DaysJSONObj = textForecast7DaysArray.getJSONObject(i);
								
								condition = forecast7DaysJSONObj.getString(JSON_KEY_DAY_FORECAST_CONDITIONS);
								
								period = forecast7DaysJSONObj.getString(JSON_KEY_DAY_FORECAST_PERIOD);
								// period is parsed to an int. A non-integer value throws and that
								// day's slot becomes null.
								periodInt = Integer.parseInt(period);
								
								dateObj = forecast7DaysJSONObj.getJSONObject(JSON_KEY_DAY_FORECAST_DATE);
								
								dayOfWeekShort = dateObj.getString(JSON_KEY_DAY_FORECAST_SHORT_DAY);
								// The day of month is read with getInt, which accepts a number or
								// numeric text but throws on anything else.
								dayNum = dateObj.getInt(JSON_KEY_DAY_FORECAST_DAY);
								epoch = dateObj.getString(JSON_KEY_DAY_FORECAST_EPOCH);
								
								dayOfWeek = dateObj.getString(JSON_KEY_DAY_FORECAST_LONG_DAY);
								month = dateObj.getString(JSON_KEY_DAY_FORECAST_MONTH);
								
								// The epoch is parsed after the day and month names are read, so a
								// bad epoch still fails the whole day.
								epochLong = Long.parseLong(epoch);
								
								highTempObj = forecast7DaysJSONObj.getJSONObject(JSON_KEY_DAY_FORECAST_TEMP_HIGH);
								tempHigh = highTempObj.getString(JSON_KEY_DAY_FORECAST_FAHRENHEIT);
								temp_metricHigh = highTempObj.getString(JSON_KEY_DAY_FORECAST_CELSIUS);
								
								lowTempObj = forecast7DaysJSONObj.getJSONObject(JSON_KEY_DAY_FORECAST_TEMP_LOW);
								tempLow = lowTempObj.getString(JSON_KEY_DAY_FORECAST_FAHRENHEIT);
								temp_metricLow = lowTempObj.getString(JSON_KEY_DAY_FORECAST_CELSIUS);
								
								// Only the mph average wind is read. There is no metric wind speed
								// for days.
								JSONObject averageWindObj = forecast7DaysJSONObj.getJSONObject(JSON_KEY_DAY_FORECAST_AVERAGE_WIND);
								avgWindSpeedString = averageWindObj.getString(JSON_KEY_DAY_FORECAST_MPH);
								avgWindSpeedFloat = Float.parseFloat(avgWindSpeedString);
								
								// Builds both display labels here. With weekday_short "Tue", day
								// 28, weekday "Tuesday" and monthname "November", dayString is
								// "Tue 28" and dayStringLong is "Tuesday, November 28".
								ForecastDay forecast7Days = new ForecastDay(condition, epochLong, dayOfWeekShort + " " + dayNum, periodInt, tempHigh, temp_metricHigh, tempLow, temp_metricLow, avgWindSpeedFloat, dayOfWeek + ", " + month + " " + dayNum);
								forecast7DaysArray.add(forecast7Days);
							
							} catch (Exception e) {
								Log.e(TAG, "7 Day Forecast Exception! - " + e.getMessage());
								// The null placeholder keeps later days at their original indexes,
								// matching how parseForcast36Hours handles a failed period.
								forecast7DaysArray.add(null);
							}
						}
					}
				}
			} catch (Exception e) {
				// Outer failures, such as simpleforecast not being an object, go to
				// CrashlyticsHelper at ERROR level instead of Log.e.
				CrashlyticsHelper.log(Log.ERROR, TAG, "7 Day Forecast Exception! - " + e.getMessage());
			}
		} else {
			// Here a missing forecast object is logged at DEBUG. In parseForcast36Hours the same
			// absence is silent.
			CrashlyticsHelper.log(Log.DEBUG, TAG, "NO 7 DAY FORECAST DATA FOUND");
		}
		
		return forecast7DaysArray;
	}
	
	//***** Helper Classes *****//
	public static class Alert implements Serializable {
		/**
		 * date_epoch is kept as text exactly as received, or "" when the alert had none.
		 */
		private String date = "";
		private String description = "";
		private String message = "";
		
		/**
		 * Private, so alerts only come from parseAlerts. Every argument passed there is a non-null
		 * string, empty when missing.
		 */
		private Alert(String date, String description, String message) {
			this.date = date;
			this.description = description;
			this.message = message;
		}

		/**
		 * Returns the raw date_epoch text. Callers must convert it themselves to use it as a time.
		 */
		public String getDate() {
			return date;
		}

		public String getDescription() {
			return description;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return "Alert [date=" + date + ", description=" + description
					+ ", message=" + message + "]";
		}
	}

	
	
	/**
	 * Daily normal and record temperatures as text. Any value the response lacked is an empty
	 * string rather than null.
	 */
	public static class Almanac {
		private String averageHigh = "";// in fahrenheit
		private String averageHighMetric = "";// in celsius
		private String averageLow = "";// in fahrenheit
		private String averageLowMetric = "";// in celsius
		private String recordHigh = "";// in fahrenheit
		private String recordHighMetric = "";// in celsius
		/**
		 * Text, as read from recordyear, or "" if missing.
		 */
		private String recordHighYear = "";// the year on which the high record was set
		private String recordLow = "";// in fahrenheit
		private String recordLowMetric = "";// in celsius
		private String recordLowYear = "";// the year on which the low record was set
		
		/**
		 * Parameters run as average high F/C, average low F/C, record high F/C, record high year,
		 * then record low F/C and record low year. That order differs from the field list, so keep
		 * it in step with the call in parseAlmanac.
		 */
		private Almanac(String average_high, String average_high_metric,
				String average_low, String average_low_metric,
				String record_high, String record_high_metric,
				String record_high_year, String record_low,
				String record_low_metric, String record_low_year) {
			this.averageHigh = average_high;
			this.averageHighMetric = average_high_metric;
			this.averageLow = average_low;
			this.averageLowMetric = average_low_metric;
			this.recordHigh = record_high;
			this.recordHighMetric = record_high_metric;
			this.recordHighYear = record_high_year;
			this.recordLow = record_low;
			this.recordLowMetric = record_low_metric;
			this.recordLowYear = record_low_year;
		}

		public String getAverageHigh() {
			return averageHigh;
		}
		
		public String getAverageHighMetric() {
			return averageHighMetric;
		}
		
		public String getAverageLow() {
			return averageLow;
		}
		
		public String getAverageLowMetric() {
			return averageLowMetric;
		}
		
		public String getRecordHigh() {
			return recordHigh;
		}
		
		public String getRecordHighMetric() {
			return recordHighMetric;
		}
		
		public String getRecordHighYear() {
			return recordHighYear;
		}
		
		public String getRecordLow() {
			return recordLow;
		}
		
		public String getRecordLowMetric() {
			return recordLowMetric;
		}
		
		public String getRecordLowYear() {
			return recordLowYear;
		}
		
		@Override
		public String toString() {
			return "Almanac [averageHigh=" + averageHigh
					+ ", averageHighMetric=" + averageHighMetric
					+ ", averageLow=" + averageLow + ", averageLowMetric="
					+ averageLowMetric + ", recordHigh=" + recordHigh
					+ ", recordHighMetric=" + recordHighMetric
					+ ", recordHighYear=" + recordHighYear + ", recordLow="
					+ recordLow + ", recordLowMetric=" + recordLowMetric
					+ ", recordLowYear=" + recordLowYear + "]";
		}		
	}

	
	
	/**
	 * Sun and moon data for one day. Sunrise and sunset are "hour:minute" text that the methods
	 * below turn into formatted strings or date values.
	 */
	public static class AstronomyInfo {
		private String moonAge = "";
		private String moonPercentIlluminated = "";
		/**
		 * Not zero-padded, for example "6:45". It can also be "" when no sunrise object was sent,
		 * or ":" when the object had neither part.
		 */
		private String sunrise = "";// hour:minute, local time
		private String sunset = "";// hour:minute, local time
			
		private AstronomyInfo(String moon_age,
				String moon_percent_illuminated, String sunrise, String sunset) {
			this.moonAge = moon_age;
			this.moonPercentIlluminated = moon_percent_illuminated;
			this.sunrise = sunrise;
			this.sunset = sunset;
		}

		public String getMoonAge() {
			return moonAge;
		}
		
		public String getMoonPercentIlluminated() {
			return moonPercentIlluminated;
		}
		
		public String getSunrise() {
			return sunrise;
		}
		
		
		public String getSunset() {
			return sunset;
		}
		
		
		/**
		 * Turns the stored sunrise into display text. It gives "h:mm a" by default, for example
		 * "6:45" becomes "6:45 AM", or "kk:mm" when use_24 is true, which gives "06:45".
		 */
		public String getFormattedSunrise(boolean use_24) {
			String hour = getSunrise();
			
			// kk is the 1 to 24 hour field. Parsing is lenient by default, so an hour of "24"
			// rolls over to midnight of the next day.
			SimpleDateFormat in_date_format = new SimpleDateFormat("kk:mm");	//how it came
		    String out_date_format = "h:mm a";													//how we want it
		    Date date = null;
		    String time = "";
			try {
				// A sunrise of "" or ":" has no digits, so parse throws ParseException and the
				// method returns "".
				date = in_date_format.parse(hour);
				
				if (use_24)
				    out_date_format = "kk:mm";
		        SimpleDateFormat out_format = new SimpleDateFormat(out_date_format); 
		        // Formatting uses the device's default time zone and locale, the same ones the
		        // parser used, so the hour and minute come back unchanged.
		        time = out_format.format(date);
			} catch (ParseException e) {
				// A parse failure is printed and not rethrown. The caller gets an empty string.
				e.printStackTrace();
			}
		    
			return time;
		}
		
		/**
		 * Same steps as getFormattedSunrise, applied to the sunset string.
		 */
		public String getFormattedSunset(boolean use_24) {
			String hour = getSunset();
			
			SimpleDateFormat in_date_format = new SimpleDateFormat("kk:mm");	//how it came
		    String out_date_format = "h:mm a";													//how we want it
		    Date date = null;
		    String time = "";
			try {
				date = in_date_format.parse(hour);
				
				if (use_24)
				    out_date_format = "kk:mm";
		        SimpleDateFormat out_format = new SimpleDateFormat(out_date_format); 
		        time = out_format.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		    
			return time;
		}
		
		/**
		 * Gives the sunrise as a Date on the same calendar day as the given date. Only the hour
		 * and minute are replaced, so seconds and milliseconds carry over from the argument.
		 */
		public Date getSunriseDate(Date current_date_for_tz) {
			Date sunriseDate = null;
			
			// split drops trailing empty strings. "" splits to one element, ":" to none, and "6:"
			// to one, so each of these fails the length check and gives null.
			String[] splitSunrise = sunrise.split(":");
			
			// split never returns null, so the length test is the check that decides the result.
			if(splitSunrise != null && splitSunrise.length > 1) {
				String hour = splitSunrise[0];
				String minute = splitSunrise[1];
				
				// Parts that are not numbers make parseInt throw NumberFormatException, which is
				// not caught here and reaches the caller.
				int hourInt = Integer.parseInt(hour);
				int minuteInt = Integer.parseInt(minute);
				
				// The calendar uses the device's default time zone. The day is taken from the
				// argument as seen in that zone.
				Calendar cal = Calendar.getInstance();
				cal.setTime(current_date_for_tz);
				cal.set(Calendar.HOUR_OF_DAY, hourInt);
				cal.set(Calendar.MINUTE, minuteInt);
				sunriseDate = cal.getTime();
			}
			
			return sunriseDate;
		}
		
		/**
		 * Calendar variant. It builds a new calendar in the argument's time zone and copies only
		 * the year and day of month from it. All other fields not set here keep the values of the
		 * current moment in that zone.
		 */
		public Calendar getSunriseDate(Calendar current_date_for_tz) {
			Calendar sunriseDate = null;
			
			String[] splitSunrise = sunrise.split(":");
			
			if(splitSunrise != null && splitSunrise.length > 1) {
				String hour = splitSunrise[0];
				String minute = splitSunrise[1];
				
				int hourInt = Integer.parseInt(hour);
				int minuteInt = Integer.parseInt(minute);
				
				// A new instance is created instead of cloning the argument, so the caller's
				// calendar is never changed.
				sunriseDate = Calendar.getInstance(current_date_for_tz.getTimeZone());
				sunriseDate.set(Calendar.YEAR, current_date_for_tz.get(Calendar.YEAR));
				sunriseDate.set(Calendar.DAY_OF_MONTH, current_date_for_tz.get(Calendar.DAY_OF_MONTH));
				sunriseDate.set(Calendar.HOUR_OF_DAY, hourInt);
				sunriseDate.set(Calendar.MINUTE, minuteInt);
			}
			
			
			return sunriseDate;
		}
		
		/**
		 * Same steps as getSunriseDate(Date), applied to the sunset string. A value such as "" or
		 * "7:" gives null.
		 */
		public Date getSunsetDate(Date current_date_for_tz) {
			Date sunsetDate = null;
			
			String[] splitSunrise = sunset.split(":");
			
			if(splitSunrise != null && splitSunrise.length > 1) {
				String hour = splitSunrise[0];
				String minute = splitSunrise[1];
				
				int hourInt = Integer.parseInt(hour);
				int minuteInt = Integer.parseInt(minute);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(current_date_for_tz);
				cal.set(Calendar.HOUR_OF_DAY, hourInt);
				cal.set(Calendar.MINUTE, minuteInt);
				sunsetDate = cal.getTime();
			}
			
			return sunsetDate;
		}
		
		/**
		 * Same steps as getSunriseDate(Calendar), applied to the sunset string. The returned
		 * calendar is new and in the argument's time zone.
		 */
		public Calendar getSunsetDate(Calendar current_date_for_tz) {
			Calendar sunsetDate = null;
			
			String[] splitSunrise = sunset.split(":");
			
			if(splitSunrise != null && splitSunrise.length > 1) {
				String hour = splitSunrise[0];
				String minute = splitSunrise[1];
				
				int hourInt = Integer.parseInt(hour);
				int minuteInt = Integer.parseInt(minute);
				
				sunsetDate = Calendar.getInstance(current_date_for_tz.getTimeZone());
				sunsetDate.set(Calendar.YEAR, current_date_for_tz.get(Calendar.YEAR));
				sunsetDate.set(Calendar.DAY_OF_MONTH, current_date_for_tz.get(Calendar.DAY_OF_MONTH));
				sunsetDate.set(Calendar.HOUR_OF_DAY, hourInt);
				sunsetDate.set(Calendar.MINUTE, minuteInt);
			}
			
			
			return sunsetDate;
		}
		
		@Override
		public String toString() {
			return "AstronomyInfo [moon_age=" + moonAge
					+ ", moon_percent_illuminated=" + moonPercentIlluminated
					+ ", sunrise=" + sunrise + ", sunset=" + sunset + "]";
		}
		
	}

	
	/**
	 * Current observation with temperatures and wind parsed to floats. An instance only exists
	 * when every field parsed, so none of its values fell back to defaults.
	 */
	public static class CurrentConditions {
		/**
		 * The observation epoch as received, kept as text.
		 */
		private String observationTime = "";
		private float temp = 0f;
		private float tempMetric = 0f;
		/**
		 * Kept as text because parseCurrentConditions does not parse the UV value.
		 */
		private String uvIndex = "";
		private String weather = "";
		/**
		 * Wind bearing in degrees, from wind_degrees.
		 */
		private float windDirection = 0f;
		/**
		 * windspeed is mph and windspeedMetric is kph, matching temp (F) and tempMetric (C).
		 */
		private float windspeed = 0f;
		private float windspeedMetric = 0f;
		
		private CurrentConditions(String observation_time, float temp,
				float temp_metric, String uv_index, String weather,
				float wind_direction, float windspeed, float windspeed_metric) {
			this.observationTime = observation_time;
			this.temp = temp;
			this.tempMetric = temp_metric;
			this.uvIndex = uv_index;
			this.weather = weather;
			this.windDirection = wind_direction;
			this.windspeed = windspeed;
			this.windspeedMetric = windspeed_metric;
		}

		public String getObservationTime() {
			return observationTime;
		}

		public float getTemp() {
			return temp;
		}

		public float getTempMetric() {
			return tempMetric;
		}

		public String getUVIndex() {
			return uvIndex;
		}
		
		public String getWeather() {
			return weather;
		}

		public float getWindDirection() {
			return windDirection;
		}

		public float getWindspeed() {
			return windspeed;
		}

		public float getWindspeedMetric() {
			return windspeedMetric;
		}
		
		@Override
		public String toString() {
			return "CurrentConditions [observation_time=" + observationTime
					+ ", temp=" + temp + ", temp_metric=" + tempMetric + ", uv_index="
					+ uvIndex + ", weather=" + weather + ", wind_direction=" + windDirection
					+ ", windspeed=" + windspeed
					+ ", windspeed_metric=" + windspeedMetric + "]";
		}
	}

	
	/**
	 * One text forecast period. Instances come only from parseForcast36Hours, which keeps at most
	 * three of them.
	 */
	public static class Forecast36Hours {
		private String forecastText = "";
		/**
		 * The same forecast text in metric units, taken from fcttext_metric.
		 */
		private String forecastTextMetric = "";
		/**
		 * The period number as an int, from the period key.
		 */
		private int period = 0;
		private String title = "";
		/**
		 * Holds the value of the response's icon key.
		 */
		private String condition = "";
		
		private Forecast36Hours(String forecast_text,
				String forecast_text_metric, int period, String title,
				String condition) {
			this.forecastText = forecast_text;
			this.forecastTextMetric = forecast_text_metric;
			this.period = period;
			this.title = title;
			this.condition = condition;
		}

		public String getForecastText() {
			return forecastText;
		}

		public String getForecastTextMetric() {
			return forecastTextMetric;
		}

		public int getPeriod() {
			return period;
		}

		public String getTitle() {
			return title;
		}

		public String getCondition() {
			return condition;
		}
		
		@Override
		public String toString() {
			return "Forecast36Hours [forecast_text=" + forecastText
					+ ", forecast_text_metric=" + forecastTextMetric
					+ ", period=" + period + ", title=" + title
					+ ", condition=" + condition + "]";
		}
	}

	
	/**
	 * One day of the simple forecast, holding temperatures as text and the average wind as a float
	 * in mph.
	 */
	public static class ForecastDay {
		
		private String conditions = "";
		/**
		 * Seconds-style epoch parsed from date.epoch. It is not converted to milliseconds, so
		 * multiply by 1000 before using it as a Java Date time.
		 */
		private long date = 0;//epoch
		private String dayString = "";//shortened day + " " + day num... (ex: Tues 28)
		private String dayStringLong = "";//day + ", " + month + " " + day num... (ex: Tuesday, November 28)
		private int period = 0;
		/**
		 * High and low temperatures stay as text: Fahrenheit in tempHigh and tempLow, Celsius in
		 * the Metric fields.
		 */
		private String tempHigh = "";
		private String tempHighMetric = "";
		private String tempLow = "";
		private String tempLowMetric = "";
		/**
		 * Average wind speed in mph only, parsed from avewind.mph.
		 */
		private float windspeed = 0f;
		
		/**
		 * day_string_long is the last parameter even though its field sits near the top.
		 * parseForecast7Days passes the long label last to match.
		 */
		private ForecastDay(String conditions, long date,
				String day_string, int period, String temp_high,
				String temp_high_metric, String temp_low,
				String temp_low_metric, float windspeed, String day_string_long) {
			this.conditions = conditions;
			this.date = date;
			this.dayString = day_string;
			this.period = period;
			this.tempHigh = temp_high;
			this.tempHighMetric = temp_high_metric;
			this.tempLow = temp_low;
			this.tempLowMetric = temp_low_metric;
			this.windspeed = windspeed;
			this.dayStringLong = day_string_long;
		}

		public String getConditions() {
			return conditions;
		}

		public long getDate() {
			return date;
		}

		public String getDayString() {
			return dayString;
		}

		public int getPeriod() {
			return period;
		}

		public String getTempHigh() {
			return tempHigh;
		}

		public String getTempHighMetric() {
			return tempHighMetric;
		}

		public String getTempLow() {
			return tempLow;
		}

		public String getTempLowMetric() {
			return tempLowMetric;
		}

		public float getWindspeed() {
			return windspeed;
		}
		
		public String getDayStringLong() {
			return dayStringLong;
		}
	}

	
	/**
	 * One hour of forecast. Temperatures, speeds and precipitation chance stay as text, while the
	 * time, code and bearing are numbers.
	 */
	public static class ForecastHourly {
		private String condition = "";
		/**
		 * Integer parsed from fctcode. Every instance created by parseForecastHourly carries a
		 * successfully parsed value.
		 */
		private int forecastCode = 0;
		/**
		 * Epoch from FCTTIME.epoch as a long, in the same units as the response with no scaling.
		 */
		private long forecastTime = 0;// EPOCH date long
		private String precipitationChance = "";// leave as a string
		private String temp = "";
		private String tempMetric = "";
		private float windDirection = 0f;
		/**
		 * The short direction label. Full single-word names are shortened in the constructor, and
		 * other values such as "NNE" are kept as given.
		 */
		private String windDirectionString = "";//N,S,E,W, N/E, N/W, etc.
		private String windspeed = "";
		private String windspeedMetric = "";
		
		private ForecastHourly(String condition, int forecast_code,
				long forecast_time, String precipitation_chance, String temp,
				String temp_metric, float wind_direction, String windspeed,
				String windspeed_metric, String wind_direction_string) {
			this.condition = condition;
			this.forecastCode = forecast_code;
			this.forecastTime = forecast_time;
			this.precipitationChance = precipitation_chance;
			this.temp = temp;
			this.tempMetric = temp_metric;
			this.windDirection = wind_direction;
			this.windspeed = windspeed;
			this.windspeedMetric = windspeed_metric;
			
			// Case-insensitive match on the four full compass names. For example, "North" or
			// "NORTH" becomes "N". Any other text, including "Northeast", passes through
			// unchanged.
			if(wind_direction_string.toLowerCase().equals("north"))
				wind_direction_string = "N";
			else if(wind_direction_string.toLowerCase().equals("south"))
				wind_direction_string = "S";
			else if(wind_direction_string.toLowerCase().equals("east"))
				wind_direction_string = "E";
			else if(wind_direction_string.toLowerCase().equals("west"))
				wind_direction_string = "W";
			
			// Assigned after the mapping so the stored value is already shortened.
			this.windDirectionString = wind_direction_string;
		}

		public String getCondition() {
			return condition;
		}

		public int getForecastCode() {
			return forecastCode;
		}

		public long getForecastTime() {
			return forecastTime;
		}

		public String getPrecipitationChance() {
			return precipitationChance;
		}

		public String getTemp() {
			return temp;
		}

		public String getTempMetric() {
			return tempMetric;
		}

		public float getWindDirection() {
			return windDirection;
		}
		
		/**
		 * Returns the shortened label set by the constructor, for example "W" for an input of
		 * "West".
		 */
		public String getWindDirectionString() {
			return windDirectionString;
		}

		public String getWindspeed() {
			return windspeed;
		}

		public String getWindspeedMetric() {
			return windspeedMetric;
		}
		
		@Override
		public String toString() {
			return null;
		}
	}
}
