package com.peldalia.weatherwise.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.peldalia.weatherwise.contentproviders.WeatherProvider;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.widgets.WidgetObserverService;
import com.peldalia.weatherwise.wundergroundAPI.WundergroundAPI;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Downloads weather data from wunderground.
 * 
 * Actions: 
 * - ACTION_UPDATE_ALL: Tells the service that all locations should be updated, including
 * those than have not expired.
 * - ACTION_UPDATE_EXPIRED_ONLY: Only updates those locations that have expired or failed to download.
 */
public class WunderUpdateService extends WakefulIntentService {
	public final static String ACTION_UPDATE_ALL = "com.peldalia.weatherwise.weatherupdateservice.ACTION_UPDATE_ALL";
	public final static String ACTION_UPDATE_EXPIRED_ONLY = "com.peldalia.weatherwise.weatherupdateservice.ACTION_UPDATE_EXPIRED_ONLY";
	
	private static final String TAG = "WeatherUpdateService";
	/**
	 * Status codes used in this service: 0 failed, 1 pending, 2 saved. Failed rows are retried
	 * whatever their age.
	 */
	private final String UPDATE_EXPIRED_WHERE = "weather_data_last_updated < ? OR weather_data_status_code = 0";
	/**
	 * Always-true predicate, so the update marks every location row.
	 */
	private final String UPDATE_ALL_WHERE = "1 = 1";
	private final String UPDATE_SINGLE_WHERE = "_id = ?";
	private final String QUERY_PENDING_WEHRE = "weather_data_status_code = 1";
	/**
	 * 600000 ms = 10 min; rows last updated before now minus this count as expired.
	 */
	private final static long TEN_MINUTES_MS = 600000;
	
	public WunderUpdateService() {
		super("WeatherUpdateService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		CrashlyticsHelper.log(Log.DEBUG,TAG,"WunderUpdateService - Do Wakeful Work");		
 
		// Verify that there are widgets needing services.
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Widgets are only asked to start when this preference records at least one widget.
		int numOfWidgets = defaultPreferences.getInt("num_of_widgets_that_exist",0);
		
		// Send a message to the widget service to let if know to start running.
		if(numOfWidgets >= 1) {
			Intent widgetServiceIntent = new Intent(this, WidgetObserverService.class);
			widgetServiceIntent.setAction(null);
			startService(widgetServiceIntent);
		}
		
		// Figure out what action was passed in.
		String action = intent.getAction();	
		if (action == null) {
			// An intent with no action crashes the work, but an unknown non-null action still
			// falls through and processes rows already pending.
			throw new IllegalArgumentException("WeatherUpdateService - Action cannot be null!");
		}
		
		if(action.equals(ACTION_UPDATE_ALL)) {	
			// UPDATE EVERYTHING.
			CrashlyticsHelper.log(Log.DEBUG,TAG,"ACTION UPDATE");
			setAllWeatherLocationsToPending();
		} else if (action.equals(ACTION_UPDATE_EXPIRED_ONLY)) {
			CrashlyticsHelper.log(Log.DEBUG,TAG,"ACTION EXPIRED ONLY UPDATE");
			setExpiredWeatherLocationsToPending();
		} 
		
		// Perform download operations on locations that were marked to be update in above branching logic.
		CrashlyticsHelper.log(Log.DEBUG,TAG,"UPDATE PENDING WEATHER LOCATIONS");
		// Runs after the marking step so rows just set to 1 are included, along with any left
		// pending from earlier runs.
		updatePendingWeatherLocations();
	}	
	
	private void setExpiredWeatherLocationsToPending() {
		// 1. Get timestamp of ten minutes ago.
		long tenMinutesAgoTimeStamp = System.currentTimeMillis() - TEN_MINUTES_MS;
		
		// 2. Prepare where arguments.
		String[] sqlWhereArgs = {Long.toString(tenMinutesAgoTimeStamp)};
		
		// 3. Set status code of location to pending so that it will be caught in execute sql.
		ContentValues locationCV = new ContentValues();
		locationCV.put("weather_data_status_code", WeatherProvider.Location.Locations._STATUS_PENDING);
		
		// 4. Execute SQL and off we go!
		getContentResolver().update(WeatherProvider.Location.Locations.CONTENT_URI, locationCV, UPDATE_EXPIRED_WHERE, sqlWhereArgs);
	}
	
	private void setAllWeatherLocationsToPending() {
		// 1. Set status code of location to pending so that it will be caught in execute sql.
		ContentValues locationCV = new ContentValues();
		locationCV.put("weather_data_status_code", WeatherProvider.Location.Locations._STATUS_PENDING);
		
		// 2. Execute SQL and off we go!
		getContentResolver().update(WeatherProvider.Location.Locations.CONTENT_URI, locationCV, UPDATE_ALL_WHERE, null);
	}
	
	private void updatePendingWeatherLocations()
	{
		// Perform query.
		Cursor cursor = getContentResolver().query(
				WeatherProvider.Location.Locations.CONTENT_URI, 
				null, 
				QUERY_PENDING_WEHRE, 
				null, 
				null);
		
		// Iterate over results, downloading weather data for each location in turn.
		if(cursor.moveToFirst()) {
			// Locations are downloaded one after another on this worker thread.
			do {
				int locationIdCol = cursor.getColumnIndex("_id");
				int weatherPathCol = cursor.getColumnIndex("zmw");
				int locationId = cursor.getInt(locationIdCol);
				String weatherPath = cursor.getString(weatherPathCol);
				
				downloadSingleLocationWeatherData(locationId,weatherPath);
			} while(cursor.moveToNext());
		}
		
		// Cursor cleanup.
		cursor.close();
	}
	
	private void downloadSingleLocationWeatherData(int id, String weatherPath) {
		// Perform query for single location.
		WundergroundAPI.WeatherQueryResponse wqResponse = WundergroundAPI.queryWeatherData(weatherPath);
		CrashlyticsHelper.log(Log.DEBUG,TAG,"DOWNLOADING DATA FOR ID: " + id);	
		
		// Get the ID of the location that we were passed in as strings in array for sql where params.
		String[] selectionArgs = { Integer.toString(id) };
		boolean didWriteWeatherDataToCache = false;
		// Get url of location to update with new weather data.
		Uri singleURI = ContentUris.withAppendedId(WeatherProvider.Location.Locations.CONTENT_URI, id);
		
		// Handle query results.
		if (wqResponse.isSuccessful()) {
			// Load up the json data into a content value.
			JSONObject weatherDataJSON = wqResponse.getJsonResponse();
			// The file name comes from the path's hash, e.g. hashCode 12345 gives "12345". Two
			// paths with equal hashes would share one cache file.
			String sendFileName = Integer.toString(weatherPath.hashCode());
			
			// Write the json to a file.
			didWriteWeatherDataToCache = writeJSONToFile(weatherDataJSON,sendFileName);
			
			// Update locations database to reflect that this location has been updated.
			if (didWriteWeatherDataToCache) {
				ContentValues savedLocationCV = new ContentValues();
				savedLocationCV.put("weather_data_file",sendFileName);
				// Status 2 and the timestamp are written only after the file is saved, so a row
				// never points to a file that was not written.
				savedLocationCV.put("weather_data_status_code", WeatherProvider.Location.Locations._STATUS_OK);
				savedLocationCV.put("weather_data_last_updated",System.currentTimeMillis());
				getContentResolver().update(singleURI, savedLocationCV, UPDATE_SINGLE_WHERE, selectionArgs);
			} 
			
			CrashlyticsHelper.log(Log.DEBUG,TAG,"SUCCESSFULLY UPDATED LOCATION: (" + id + "," + weatherPath + ")");		
		} 
		
		// If there was an error with download or file write, do an update to entry.
		if(!didWriteWeatherDataToCache) {
			CrashlyticsHelper.log(Log.ERROR,TAG,
					"<WeatherUpdateService.downloadSingleLocationWeatherData(id,query)> : " +
					"Error downloading weather for location ("+id+"," + weatherPath + ")." +
					" ErrorMessage: " + wqResponse.getErrorMessage());
			
			ContentValues savedLocationCV = new ContentValues();
			savedLocationCV.put("weather_data_status_code", WeatherProvider.Location.Locations._STATUS_UNAVAILABLE);
			getContentResolver().update(singleURI, savedLocationCV, UPDATE_SINGLE_WHERE, selectionArgs);
		}
	}
	
	/**
	 * Writes the JSON to the app cache dir and returns true only once the stream closes without an
	 * IOException. The stream is not closed when write throws.
	 */
	private boolean writeJSONToFile(JSONObject jObject, String fileNameHash)
	{
		boolean didWriteSucceed = false;
		String jsonString = null;
		
		// Get cache dir.
		File cacheDir = getCacheDir();
		File dataCacheFile = new File(cacheDir,fileNameHash);
		
		try {
			if(dataCacheFile.exists())
			{
				// A directory in the way of the cache file cannot be written.
				if(dataCacheFile.isDirectory())
				{
					return didWriteSucceed;
				}
				// The old file is replaced rather than appended to, so the cache holds only the
				// latest response.
				dataCacheFile.delete();
				dataCacheFile.createNewFile();
			} else {
				dataCacheFile.createNewFile();
			}
			jsonString = jObject.toString();
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dataCacheFile));
			bos.write(jsonString.getBytes());
			bos.close();
			didWriteSucceed = true;
			
		} catch (IOException e) {
			e.printStackTrace();
			CrashlyticsHelper.log(Log.DEBUG,TAG,"<WeatherUpdateService.writeJSONToFile(object,filename)> IOException : " + e.getMessage());
		}
		
		return didWriteSucceed;
	}
}
