/*
 * Base app-widget receiver that, for every broadcast carrying extras, keeps a widget count and a
 * widget-ID-to-location-URI map in the default SharedPreferences and posts the real work onto the
 * Handler a subclass supplies. Update broadcasts go to buildUpdate, which resolves each widget's
 * location, registers it with WidgetObserverService, then renders a RemoteViews from the
 * location's database row and its cached JSON weather file. Delete and disable broadcasts
 * unregister the widget, drop its mapping and decrement the count. Alarms start when the count
 * reaches 1 on creation and stop when it falls to 0.
 */
package com.peldalia.weatherwise.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.alarms.WeatherwiseAlarmManager;
import com.peldalia.weatherwise.contentproviders.WeatherProvider;
import com.peldalia.weatherwise.utils.FileUtils;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

import org.json.JSONObject;

public abstract class BaseWidgetProvider extends AppWidgetProvider
{

	public BaseWidgetProvider()
	{
	}

	public abstract Class<?> getWidgetClass();

	/**
	 * Layout for a widget with ready weather data; getLoadingLayout supplies the layout whose
	 * widget_loading text carries every status or error message.
	 */
	public abstract int getLayout();

	public abstract int getLoadingLayout();

	/**
	 * onReceive posts update and delete work to this handler, so it must be non-null; each shown
	 * subclass returns a Handler bound to its own worker thread.
	 */
	public abstract Handler getHandler();	

	//For passing options
	public final static String INTENT_EXTRAS_PARCELABLE_CURRENT_LOCATION = "extra_location_URI";
	/**
	 * Widget ID and size code sent to WidgetObserverService with the add and remove observer
	 * actions.
	 */
	public final static String INTENT_EXTRAS_PARCELABLE_WIDGET_ID = "extra_widget_id";
	public final static String INTENT_EXTRAS_PARCELABLE_WIDGET_CLASS = "extra_widget_class";

	//Default result positions. When passing which widget class is being used.
	public final static int INTENT_EXTRAS_PARCELABLE_WIDGET_CLASS_SMALL = 0;
	/**
	 * Size codes chosen in createObserver from the exact runtime class of the provider.
	 */
	public final static int INTENT_EXTRAS_PARCELABLE_WIDGET_CLASS_MEDIUM = 1;
	public final static int INTENT_EXTRAS_PARCELABLE_WIDGET_CLASS_LARGE = 2;

	// Events
	public final static String INTENT_ACTION_ADD_OBSERVER = "action_add_observer";
	/**
	 * Actions understood by WidgetObserverService; add registers a widget, remove drops its cached
	 * objects.
	 */
	public final static String INTENT_ACTION_REMOVE_OBSERVER = "action_remove_observer";
		
	private final static String TAG = "WeatherwiseWidget";
	
	//Number of widgets
	public final static String NUM_OF_WIDGETS_THAT_EXIST_PREFERENCE = "num_of_widgets_that_exist";
	/**
	 * Starts at -1 but is reloaded from preferences at the top of every onReceive, so the
	 * persisted value is the source of truth between broadcasts.
	 */
	private static int numberOfWidgetsThatExist = -1;
	
	private void updateWidgetSharedPreference(Context context, String identifier, int value)
	{
		SharedPreferences config = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = config.edit();
		editor.putInt(identifier, value);
		// commit writes synchronously, so the value is stored before the next broadcast reloads
		// it.
		editor.commit();
	}
	
	//Provide a widget ID and a location URI = map the location to the widget.
	private void updateWidgetLocationURISharedPreference(Context context, int widgetID, String locationURI)
	{
		// The widget ID's decimal string is the preference key, so widget 7's location is stored
		// under "7" in the same file that holds the widget count.
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
		String idInStringForm = null;
		
		//Prepare the key of the preference
		try 
		{
			idInStringForm = String.valueOf(widgetID);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if(idInStringForm != null)
		{
			SharedPreferences.Editor editor = config.edit();
			editor.putString(idInStringForm, locationURI);
			editor.commit();
		}
	}
	
	private int getWidgetSharedPreference(Context context,
			String identifier)
	{
		SharedPreferences config = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns -1 when the key has never been written; onReceive treats that as zero widgets.
		return config.getInt(identifier, -1);
	}
	
	//Provide a widget ID -> get a location URI - if any..
	private Uri getWidgetLocationURISharedPreference(Context context, int widgetID)
	{
		Uri uri = null;
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
		String idInStringForm = null;
		
		try 
		{
			idInStringForm = String.valueOf(widgetID);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}	
		
		if(idInStringForm != null)
		{
			// The empty-string default stands for no mapping; any non-empty stored string is
			// parsed back into a Uri.
			String locationURIinStringForm = config.getString(idInStringForm, "");
			
			//We have something!
			if(!locationURIinStringForm.equalsIgnoreCase(""))
			{
				try
				{				
					//Rebuild the URI
					uri = Uri.parse(locationURIinStringForm);					
				}
				catch(NullPointerException error)
				{
					error.printStackTrace();
				}
			}
		}
		
		// Null means this widget has no stored location yet.
		return uri;
	}
	
	/**
	 * Deletes the widget's location mapping so a later widget reusing the ID starts without one.
	 */
	private void removeWidgetLocationURISharedPreference(Context context, int widgetID)
	{
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
		String idInStringForm = null;
		
		try 
		{
			idInStringForm = String.valueOf(widgetID);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}	
		
		if(idInStringForm != null)
		{
			SharedPreferences.Editor editor = config.edit();
			editor.remove(idInStringForm);
			editor.commit();
		}
	}

	@Override
	public void onReceive(final Context Ctx, Intent intent) {

		// The superclass runs its own dispatch first; everything below is extra handling on top of
		// it.
		super.onReceive(Ctx, intent);
		
		// Initialize static number of widgets. Let's not risk it being out of
		// sync!
		numberOfWidgetsThatExist = getWidgetSharedPreference(Ctx,
				NUM_OF_WIDGETS_THAT_EXIST_PREFERENCE);
		// A missing count preference means nothing has been counted yet, so begin at zero.
		if (numberOfWidgetsThatExist == -1) {
			numberOfWidgetsThatExist = 0;
		}

		final String action = intent.getAction();
		final Bundle extras = intent.getExtras();

		// Broadcasts without extras are ignored apart from the count reload above.
		if (extras != null) {
			
			//Use the same handler every time this code is called.
			final Handler worker = getHandler();
			
			// May be null; buildUpdate then relies only on mappings already stored for each
			// widget.
			final Uri currentLocationURI = extras
					.getParcelable(INTENT_EXTRAS_PARCELABLE_CURRENT_LOCATION);
			
			// Pay attention to widget IDs!!!
			final int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			int appWidgetIDToBeRemoved = 0;
			if(appWidgetIds != null)
			{
				Log.d(TAG, "[Widget] Array of widget IDs is not null.");
				for(int id : appWidgetIds)
				{
					Log.d(TAG, "[Widget] " + id);
				}
				
				// Only the first ID drives creation counting and deletion; for IDs {12, 15} only
				// 12 is counted or removed, while updates still cover both.
				appWidgetIDToBeRemoved = appWidgetIds[0];
			}
			else
			{
				Log.d(TAG, "[Widget] Array of widget IDs is null.");
				// Single-ID broadcasts fall back to EXTRA_APPWIDGET_ID; when it is absent the
				// default 0 fails the check below and nothing happens.
				appWidgetIDToBeRemoved = extras.getInt (AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			}
			
			Log.d(TAG, "[Widget] Widget ID: " + appWidgetIDToBeRemoved);
			
			// Real widget IDs start at 1, so 0 or a negative value skips all handling.
			if (appWidgetIDToBeRemoved >= 1) {

				// If we just created a new widget, increase our counter
				if (extras.getBoolean("widget_creation", false)) {
					// Counts once per creation broadcast, not once per ID in the array.
					numberOfWidgetsThatExist++;
					Log.d(TAG, "[Widget] Widget just created. New number of widgets: "
									+ numberOfWidgetsThatExist);
					updateWidgetSharedPreference(Ctx,
							NUM_OF_WIDGETS_THAT_EXIST_PREFERENCE,
							numberOfWidgetsThatExist);

					// Only the step from zero to one widget starts the update alarms, so later
					// widgets do not create them again.
					if (numberOfWidgetsThatExist == 1) {
						// We just created our first widget. Fire up the update alarms.
						WeatherwiseAlarmManager alarmManager = WeatherwiseAlarmManager.getInstance(Ctx);
						alarmManager.createAlarm();
					}
				}

				//Build an update for all widget ids.
				if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) 
				{
					// Updates every ID in the array when one was sent, otherwise just the single
					// ID read from EXTRA_APPWIDGET_ID.
					final int[] idsToUpdate = appWidgetIds != null ? appWidgetIds
							: new int[] { appWidgetIDToBeRemoved };
					// The database query and file read in buildUpdate run on the worker thread
					// rather than on the thread calling onReceive.
					worker.post(new Runnable()
					{

						@Override
						public void run() {
							// When only a single ID was sent, that ID alone is updated.
							buildUpdate(Ctx, currentLocationURI, idsToUpdate);
							
						}
						
					});
				} 
				else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)
						|| action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) 
				{
					final int i = appWidgetIDToBeRemoved;
					
					// With a count of zero no decrement, unregistering or mapping removal is
					// scheduled.
					if(numberOfWidgetsThatExist >= 1)
					{
						worker.post(new Runnable()
						{

							@Override
							public void run() {
								// Remove cached objects
								Intent removeObserverIntent = new Intent(Ctx, WidgetObserverService.class);
								removeObserverIntent.setAction(INTENT_ACTION_REMOVE_OBSERVER);
								removeObserverIntent.putExtra(INTENT_EXTRAS_PARCELABLE_WIDGET_ID, i);
								// Asks WidgetObserverService to drop the cached objects for widget
								// i.
								Ctx.startService(removeObserverIntent);
								
								removeWidgetLocationURISharedPreference(Ctx, i);
								
								numberOfWidgetsThatExist--;
								Log.d(TAG, "[Widget] DELETING WIDGET. New number of widgets: "
										+ numberOfWidgetsThatExist);
								
								//Sanity check! Just in case something gets off...
								if(numberOfWidgetsThatExist < 0)
								{
									Log.d("WeatherwiseWidget", "[Widget] WARNING. NUMBER OF WIDGETS IS LESS THAN ZERO. DEBUG IF UNEXPECTED.");
									// Clamps the count so one stray delete cannot leave it
									// negative, which would keep alarm removal from ever firing.
									numberOfWidgetsThatExist = 0;
								}
								
								// Persists the new count so the reload at the next onReceive sees
								// it.
								updateWidgetSharedPreference(Ctx,
										NUM_OF_WIDGETS_THAT_EXIST_PREFERENCE,
										numberOfWidgetsThatExist);
		
								// Only the last widget's removal stops alarms and the service;
								// until then both keep running for the remaining widgets.
								if (numberOfWidgetsThatExist == 0) {
									
									// No more widgets! Remove all alarms.
									WeatherwiseAlarmManager alarmManager = WeatherwiseAlarmManager.getInstance(Ctx);
									alarmManager.removeAlarm();
		
									removeObserverIntent = new Intent(Ctx, WidgetObserverService.class);
									removeObserverIntent.setAction(INTENT_ACTION_REMOVE_OBSERVER);
									removeObserverIntent.putExtra(INTENT_EXTRAS_PARCELABLE_WIDGET_ID, i);
									
									// and stop the service.
									Ctx.stopService(removeObserverIntent);
								}
			
							}
							
						});
					}

				}
			}

		}
	}

	//Build widget update
	private void buildUpdate(Context context, Uri currentLocationURI, int[] appWidgetIds)
	{
		// Each widget keeps its own stored location; the broadcast's current location only fills
		// in widgets that have none.
		for (final int widgetID : appWidgetIds) 
		{
			//Check for same location!
			Uri locationURI = getWidgetLocationURISharedPreference(context, widgetID);
			
			//First time this widget has been placed! Let's assign a location.
			if(locationURI == null)
			{
				//If the current location exists (there is one)
				if(currentLocationURI != null)
				{
					// The mapping is saved, so this widget keeps this location in later updates
					// even if the current location changes.
					locationURI = currentLocationURI;
					updateWidgetLocationURISharedPreference(context, widgetID, locationURI.toString());
				}
			}
			
			// break ends the whole loop, so for IDs {3, 4} where 3 has no location at all, widget
			// 4 is not updated in this pass either.
			if(locationURI == null)
			{
				//Abort!
				break;
			}
			
			// Registers the widget with the observer service before drawing it.
			createObserver(context, widgetID);
			createWidgetView(context, locationURI, widgetID);				
		}
	}
	
	//OK, now we know WHICH widget called the update
	//TELL THE OBSERVER
	private void createObserver(Context context, int widgetID)
	{
		// Only the three exact provider classes are recognised; any other class returns below
		// without registering an observer.
		int widgetClass = 0;
		
		//Compacting the widget class into a single Small, Medium and Large class!
		if (this.getClass() == SmallWidgetProvider.class) {
			widgetClass = INTENT_EXTRAS_PARCELABLE_WIDGET_CLASS_SMALL;
			
		}else if (this.getClass() == MediumWidgetProvider.class) {
			widgetClass = INTENT_EXTRAS_PARCELABLE_WIDGET_CLASS_MEDIUM;

		}else if (this.getClass() == LargeWidgetProvider.class){
			widgetClass = INTENT_EXTRAS_PARCELABLE_WIDGET_CLASS_LARGE;
		}
		else
			return;
		
		Intent addObserverIntent = new Intent(context, WidgetObserverService.class);
		addObserverIntent.setAction(INTENT_ACTION_ADD_OBSERVER);
		addObserverIntent.putExtra(INTENT_EXTRAS_PARCELABLE_WIDGET_ID, widgetID);
		addObserverIntent.putExtra(INTENT_EXTRAS_PARCELABLE_WIDGET_CLASS, widgetClass);
		context.startService(addObserverIntent);
	}
	
	private void createWidgetView(Context context, final Uri locationDataURI, int widgetID)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		Cursor cursorToDatabase = null;

		final String viewTextPending = context.getString(R.string.widget_pending);
		final String viewTextNoLocations = context.getString(R.string.widget_error_no_location);
		final String viewTextUnavailable = context.getString(R.string.widget_error_unavailable);
		
		try 
		{
			// The location's row is looked up by the URI's last path segment used as _id, so a URI
			// ending in /5 queries _id=5.
			cursorToDatabase = context
					.getContentResolver()
					.query(WeatherProvider.Location.Locations.CONTENT_URI,
							null, "_id=?",
							new String[] { locationDataURI.getLastPathSegment() }, null);

			int cursorCount = 0;
			if(cursorToDatabase != null)
			{
				//Move to the first record, then read the count
				cursorToDatabase.moveToFirst();
				cursorCount = cursorToDatabase.getCount();
			}
			
			Log.i("WeatherwiseWidget", "Cursor count: " + cursorCount);
			
			// A null cursor also leaves the count at 0 and lands here, showing the no-location
			// message.
			if (cursorCount == 0) 
			{
				//If we have no records, update the widget manually to say "There are no locations for this widget".
				Log.i("WeatherwiseWidget", "Location not found.");

				BaseWidgetRemoteView noLocationsView = new BaseWidgetRemoteView(
						context.getPackageName(), this.getLoadingLayout());
				noLocationsView.setTextViewText(R.id.widget_loading,
						viewTextNoLocations);
				appWidgetManager.updateAppWidget(widgetID, noLocationsView);
				
				return;
			} 
			else
			{
				WeatherLocation currentLocation = WeatherLocation
						.CreateWeatherLocation(cursorToDatabase);
				
				Log.i("WeatherwiseWidget", "Location name is... " + currentLocation.getName());
				
				// Unavailable and pending locations show a status message on the loading layout
				// instead of weather.
				if (currentLocation.getWeatherDataStatusCode() == WeatherProvider.Location.Locations._STATUS_UNAVAILABLE) 
				{
					Log.i("WeatherwiseWidget", "Status Unavailable");
					BaseWidgetRemoteView pendingView = new BaseWidgetRemoteView(
							context.getPackageName(), this.getLoadingLayout());
					pendingView.setTextViewText(R.id.widget_loading,
							viewTextUnavailable);
					appWidgetManager.updateAppWidget(widgetID, pendingView);
					
					return;
				} 
				else if (currentLocation.getWeatherDataStatusCode() == WeatherProvider.Location.Locations._STATUS_PENDING)
				{
					Log.i("WeatherwiseWidget", "Status Pending");
					BaseWidgetRemoteView pendingView = new BaseWidgetRemoteView(
							context.getPackageName(), this.getLoadingLayout());
					pendingView.setTextViewText(R.id.widget_loading,
							viewTextPending);
					appWidgetManager.updateAppWidget(widgetID, pendingView);
					
					return;
				}
				else if (currentLocation.getWeatherDataStatusCode() == WeatherProvider.Location.Locations._STATUS_OK) 
				{
					Log.i("WeatherwiseWidget", "Status OK");
					try 
					{
						WeatherInfo weatherInfo = null;

						Log.i("WeatherwiseWidget",
								"Parsing file path: "
										+ context.getCacheDir()
												.getAbsolutePath() + "/"
										+ currentLocation
												.getWeatherDataFilePath());
						// The weather JSON lives in the app cache directory under the relative
						// path stored on the location row.
						String fileContents = FileUtils
								.fileToString(context.getCacheDir()
										.getAbsolutePath()
										+ "/"
										+ currentLocation
												.getWeatherDataFilePath());
						
						weatherInfo = WeatherInfo
								.CreateWeatherInfo(new JSONObject(fileContents));
						
						//Test if weather data is OK
						if (weatherInfo.getCurrentConditions().getWeather() != null) {
							BaseWidgetRemoteView remoteView = new BaseWidgetRemoteView(
									context.getPackageName(),
									this.getLayout());
							remoteView.setView(currentLocation, weatherInfo, context);
							appWidgetManager.updateAppWidget(widgetID, remoteView);
							
							return;
						} else {
							throw new Exception(
									"Weather info is corrupt or null. Do not update.");
						}

					} 
					catch (Exception e)
					{
						// Any read, parse or render failure marks the location unavailable in the
						// content provider and shows the unavailable message.
						Log.e(TAG, "[Widget] update failed: "
								+ e.getLocalizedMessage());
						
						//Mark the weather data as unavailable
						ContentValues values = new ContentValues();
						values.put("weather_data_status_code", WeatherProvider.Location.Locations._STATUS_UNAVAILABLE);
						context.getContentResolver().update(locationDataURI, values, null, null);

						BaseWidgetRemoteView pendingView = new BaseWidgetRemoteView(
								context.getPackageName(), this.getLoadingLayout());
						pendingView.setTextViewText(R.id.widget_loading,
								viewTextUnavailable);
						appWidgetManager.updateAppWidget(widgetID, pendingView);
					}
				}
			}                     	
			// Reached when the status matches none of the three codes, and also after the inner
			// catch handles a failed OK-status update.
			Log.e(TAG, "[Widget] unknown status, update failed");          	
		} 
		catch (Exception e)
		{				
			// Query or location-parsing failures end here and leave the widget's current display
			// unchanged.
			Log.e(TAG, "[Widget] unknown error! -> " + e.getLocalizedMessage());					
		}
		finally
		{
			// Runs on every path, including the early returns above, so the cursor is always
			// closed.
			if (cursorToDatabase != null)
				cursorToDatabase.close();
			
			Log.i("WeatherwiseWidget", "Cursor closed...");
		}
		
		return;  
	}

	
}
