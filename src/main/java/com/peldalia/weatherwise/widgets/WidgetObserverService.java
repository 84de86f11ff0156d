package com.peldalia.weatherwise.widgets;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

public class WidgetObserverService extends Service {

	private static final String TAG = "WidgetObserverService";

	/**
	 * State is static so it outlives a single onStartCommand call; onDestroy() resets all of it to
	 * null.
	 */
	private static WidgetObserverService sInstance = null;
	private static HandlerThread sWorkerThread = null;
	private static Handler sWorkerQueue = null;
	private static SparseArray<WeatherDataProviderObserver> sMapOfWidgetIDsToObservers = null;

	@Override
	public IBinder onBind(Intent intent) {
		// This is not a bound service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {

		Log.i(TAG, "[WidgetObserverService] Accepting observer request...");

		if (sInstance == null) {
			Log.i(TAG, "[WidgetObserverService] Null instance detected.");
			sInstance = this;

		} else {
			Log.i(TAG, "[WidgetObserverService] Instance already existing...");
		}

		// The worker thread is created once and shared; the observers deliver onChange on its
		// looper.
		if (sWorkerThread == null) {
			Log.i(TAG, "[WidgetObserverService] Working thread is null...");
			sWorkerThread = new HandlerThread("WidgetObserverService-worker");
			sWorkerThread.start();
			sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}

		try {
			// A null intent (sticky restart) throws here and lands in the catch block below.
			String action = intent.getAction();
			Log.i(TAG, "[WidgetObserverService] ACTION: " + action);

			// Exception possibly thrown here
			if (action.equalsIgnoreCase("null")) {
				throw new NullPointerException();
			}

			Bundle bundle = intent.getExtras();
			Log.i(TAG, "[WidgetObserverService] BUNDLE exists.");

			// Get the widget ID at once
			final int widgetID = bundle.getInt(
					"extra_widget_id", -1);
			Log.i(TAG, "[WidgetObserverService] Widget ID is: " + widgetID);
			// -1 is the missing-extra default and means no widget to act on, so the service stops
			// itself.
			if (widgetID == -1) {
				stopSelf();
				return Service.START_NOT_STICKY;
			}

			if (action.equalsIgnoreCase("action_add_observer")) {

				// Get the widget's type
				int widgetClassInt = bundle.getInt(
						"extra_widget_class", -1);
				if (widgetClassInt == -1) {
					stopSelf();
					return Service.START_NOT_STICKY;
				}

				// Final so that the Runnable below can reference it
				final ComponentName name;

				// Get the right component name object
				if (widgetClassInt == 0) {
					name = new ComponentName(sInstance,
							SmallWidgetProvider.class);

				} else if (widgetClassInt == 1) {
					name = new ComponentName(sInstance,
							MediumWidgetProvider.class);

				} else if (widgetClassInt == 2) {
					name = new ComponentName(sInstance,
							LargeWidgetProvider.class);

				} else {
					// Unknown widget class
					stopSelf();
					return Service.START_NOT_STICKY;
				}

				// I have to post this to a worker thread queue since the observers
				// require
				// a handler in order to update widgets
				sWorkerQueue.post(new Runnable() {
					@Override
					public void run() {
						registerObserver(widgetID, name);
					}

				});

			} else if (action
					.equalsIgnoreCase("action_remove_observer")) {
				
				sWorkerQueue.post(new Runnable() {
					@Override
					public void run() {
						removeObserver(widgetID);
					}
					
				});

			} else {
				// Kill the service since there is no existing action that the
				// WidgetUpdateService wants to execute
				stopSelf();
				return Service.START_NOT_STICKY;
			}

		} catch (NullPointerException e) {
			// This case is handled when the WidgetObserverService is brought to
			// life by either the WunderUpdateService or the Android System.
			// Either case, intent is null, so there's no need to stop the
			// service after this.

			Log.e(TAG,
					"StartService requested from either Android or WunderUpdateService.");

			// Observers are rebuilt only when none exist, so a restart with live observers does
			// not duplicate them.
			boolean observersExist = true;
			if (sMapOfWidgetIDsToObservers == null)
				observersExist = false;
			else if (sMapOfWidgetIDsToObservers.size() == 0)
				observersExist = false;

			// Make sure observers are created
			if (!observersExist) {
				sWorkerQueue.post(new Runnable(){
					@Override
					public void run() {
						registerObserversForAllExistingWidgets();
					}
					
				});
			}
		}

		// Sticky so the system restarts the service after it is killed, delivering a null intent.
		return Service.START_STICKY;

	}

	@Override
	public void onCreate() {
		Log.i(TAG, "[WidgetObserverService] Service being created...");
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		Log.i(TAG, "I'm dead");
		
		// Pending work is dropped, and the thread ends once what it runs now is done.
		sWorkerQueue.removeMessages(0);
		sWorkerQueue = null;
		sWorkerThread.quit();
		sWorkerThread = null;
		
		// Turn off observers; the map may never have been created
		int numOfObservers = sMapOfWidgetIDsToObservers == null ? 0
				: sMapOfWidgetIDsToObservers.size();
		
		Log.i(TAG, "OnDestroy: Size of observers: " + numOfObservers);
		
		// Observer key list
		ArrayList<Integer> widgetIDs = new ArrayList<Integer>();
		
		// Have the ContentResolver unbind all ContentObservers
		for (int count = 0; count < numOfObservers; count++) {
			
			Log.d(TAG, "OnDestroy: count = " + count);
			
			int widgetID = sMapOfWidgetIDsToObservers.keyAt(count);
			widgetIDs.add(widgetID);
			WeatherDataProviderObserver observer = null;

			Log.d(TAG,
					"OnDestroy: UNregistering widget observer with widget ID: "
							+ widgetID);
			try {
				observer = sMapOfWidgetIDsToObservers.get(widgetID);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			if (observer != null && sInstance != null) {

				ContentResolver r = sInstance.getContentResolver();
				r.unregisterContentObserver(observer);
				Log.d(TAG, "RemoveObserver: Observer removed!");

			} else
				Log.d(TAG, "RemoveObserver: Unable to remove observer");

			if (observer == null)
				Log.d(TAG, "RemoveObserver: Observer is NULL");
			if (sInstance == null)
				Log.d(TAG, "RemoveObserver: Service instance is NULL");

			Log.d(TAG, "OnDestroy: Observer removed!");
		}
		
		// Now remove the observers from the SparseArray
		for (int count = 0; count < numOfObservers; count++) {
			int widgetID = widgetIDs.get(count);
				
			Log.d(TAG, "OnDestroy: removing widget observer with widget ID: "
					+ widgetID);
			
			// Empty the observer map
			sMapOfWidgetIDsToObservers.remove(widgetID);
		}

		// Clearing the static state lets the next onStartCommand build a fresh thread and map.
		sMapOfWidgetIDsToObservers = null;
		sInstance = null;
		
		super.onDestroy();

	}

	// Method that registers an observer with a specified widget ID and widget
	// location URI. This method should only be called when an Observer with the
	// given widget ID does not already exist and is currently registered.
	private void registerObserver(int id, ComponentName widgetType) {

		// WeatherDataProviderObserver map is lazily initialized.
		WeatherDataProviderObserver observer = null;

		if (sMapOfWidgetIDsToObservers == null) {
			Log.d(TAG, "[WidgetObserverService] Observer map is NULL!!");
			sMapOfWidgetIDsToObservers = new SparseArray<WeatherDataProviderObserver>();
		}
		
		try {
			// Presence in the map is the rule for "already registered": an existing entry makes
			// this call a no-op.
			observer = sMapOfWidgetIDsToObservers.get(id);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.d(TAG,
					"[WidgetObserverService] Tried to get observer, but all I got was NULL.");
		}

		if (observer != null) {

			// If, by some reason an observer has been retrieved, then
			// cancel this operation.
			Log.d(TAG,
					"[WidgetObserverService] Got a valid observer. Cancel observer creation operation.");

		} else {

			// Retrieve the widget URI
			Uri locationUri = getWidgetLocationURISharedPreference(
					sInstance, id);

			// A widget with no stored location URI gets no observer and is logged only.
			if (locationUri == null) {
		
				Log.e(TAG,
						"[WidgetObserverService] NULL LocationURI found for ID: "
								+ id);

			} else {
				// Or else, go ahead and create a brand-new observer instance!
				WeatherDataProviderObserver newObserver = new WeatherDataProviderObserver(
						sInstance, sWorkerQueue, locationUri, id, widgetType);
				ContentResolver r = sInstance.getContentResolver();

				Log.d(TAG,
						"[WidgetObserverService] register observer: "
								+ locationUri.toString() + ", widget id: "
								+ id);
				
				r.registerContentObserver(locationUri, // uri to observe
						false, // only notify for this exact URI, not its descendants
						newObserver);
				
				// The map entry is added only after registration, so unregistering via the map
				// matches what the resolver holds.
				sMapOfWidgetIDsToObservers.put(id, newObserver);
				
			}

		}

	}

	// Method that removes an observer from the list. In the process, removes
	// the Observer from the ContentResolver
	private void removeObserver(int widgetID) {

		WeatherDataProviderObserver observer = null;
		try {
			observer = sMapOfWidgetIDsToObservers.get(widgetID);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Make sure observer is not null. If it is, then don't bother
		if (observer != null && sInstance != null) {

			ContentResolver r = sInstance.getContentResolver();
			r.unregisterContentObserver(observer);
			// The entry is removed only when unregistering succeeded; otherwise it stays in the
			// map.
			sMapOfWidgetIDsToObservers.remove(widgetID);
			Log.d(TAG, "RemoveObserver: Observer removed!");

		} else
			Log.d(TAG, "RemoveObserver: Unable to remove observer");

		if (observer == null)
			Log.d(TAG, "RemoveObserver: Observer is NULL");
		if (sInstance == null)
			Log.d(TAG, "RemoveObserver: Service instance is NULL");

	}

	private Uri getWidgetLocationURISharedPreference(Context c, int widgetID) {

		Uri returnedURI = null;

		SharedPreferences config = PreferenceManager
				.getDefaultSharedPreferences(c);

		// Get the ID in string form
		String stringWidgetID = null;
		try {
			stringWidgetID = String.valueOf(widgetID);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (stringWidgetID != null) {

			// Retrieve the widget location URI
			String stringLocationURI = config.getString(stringWidgetID, "");

			if (!stringLocationURI.equalsIgnoreCase("")) {
				try {
					returnedURI = Uri.parse(stringLocationURI);

				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		} // end if (stringWidgetID != null)

		return returnedURI;

	}

	// This method should only run on the worker thread so long as it can see an
	// instance of the WidgetObserverService
	private void registerObserversForAllExistingWidgets() {

		Log.i(TAG, "[WidgetObserverService]: RegisterObserversForAllExistingWidgets");
		
		// Get the AppWidgetManager instance
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(sInstance);

		// Get the ComponentNames for all 3 types of widgets
		ComponentName smallWidgetComponent = new ComponentName(sInstance,
				SmallWidgetProvider.class);
		ComponentName mediumWidgetComponent = new ComponentName(sInstance,
				MediumWidgetProvider.class);
		ComponentName largeWidgetComponent = new ComponentName(sInstance,
				LargeWidgetProvider.class);

		// Simple arrays will do. Plus, all I need are the widget IDs
		int[] smallWidgetIds = appWidgetManager
				.getAppWidgetIds(smallWidgetComponent);
		int[] mediumWidgetIds = appWidgetManager
				.getAppWidgetIds(mediumWidgetComponent);
		int[] largeWidgetIds = appWidgetManager
				.getAppWidgetIds(largeWidgetComponent);

		// Now simply register each and every one of these widgets!
		for (int smallWidget : smallWidgetIds)
			registerObserver(smallWidget, smallWidgetComponent);

		for (int mediumWidget : mediumWidgetIds)
			registerObserver(mediumWidget, mediumWidgetComponent);

		for (int largeWidget : largeWidgetIds)
			registerObserver(largeWidget, largeWidgetComponent);
		
		// Now, call onChange for every registered observer in order to initiate
		// the updating process; the map stays null when no widget exists
		int numOfObservers = sMapOfWidgetIDsToObservers == null ? 0
				: sMapOfWidgetIDsToObservers.size();
		for (int count = 0; count < numOfObservers; count++) {
			WeatherDataProviderObserver observer = sMapOfWidgetIDsToObservers
					.valueAt(count);

			Log.d(TAG, "Calling OnChange...");
			// Triggers an initial update broadcast for every widget, since no data change has
			// occurred yet.
			observer.onChange(true);
		}

	}

	/**
	 * 
	 * Every time the observed location data changes, this observer will be
	 * informed. This Observer gives notice to the widget that the widget should
	 * be updated.
	 * 
	 * This class expects that the creator of this object will only create one
	 * observer for every widget currently on the screen.
	 * 
	 */
	public static class WeatherDataProviderObserver extends ContentObserver {

		private int mWidgetID;
		private ComponentName mWidgetType;
		private Context mContext;
		private Uri mLocationURI;

		public WeatherDataProviderObserver(Context ctx, Handler h,
				Uri locationURI, int widgetID, ComponentName widgetType) {
			// The handler makes onChange run on the worker thread's looper instead of the
			// notifying thread.
			super(h);
			// The application context is kept so the observer does not hold the service instance.
			mContext = ctx.getApplicationContext();
			mLocationURI = locationURI;
			mWidgetID = widgetID;
			mWidgetType = widgetType;
		}

		// Whenever the change is made, go ahead and initiate a widget update
		// intent and send it to the specific component
		@Override
		public void onChange(boolean selfChange) {
			Log.i(TAG,
					"[WidgetObserverService]: onChange for observer");
			
			// Send the update using the known URI and the associated widget
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			broadcastIntent.setComponent(mWidgetType);
			broadcastIntent.putExtra("extra_location_URI", mLocationURI);
			// The update targets only this widget id, not every widget of the provider.
			broadcastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					new int[] { mWidgetID });

			// Send the broadcast!!
			mContext.sendBroadcast(broadcastIntent);
		}

	}

}
