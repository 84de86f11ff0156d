/*
 * Drives the home-screen weather widgets. System updates, arrow and retry buttons, and content
 * observers all arrive in onReceive, which posts buildUpdate onto the subclass's worker handler.
 * buildUpdate queries the saved locations in priority order, picks one by a wrapped index and
 * rebinds a content observer to that row. It then renders a no-places, failure, loading or
 * forecast view depending on the row's status. The observer rebroadcasts an update with the same
 * index when the row changes, so the shown place stays put while its data refreshes. The static
 * helpers schedule or cancel two repeating refresh alarms depending on which displays are marked
 * active.
 */
package com.peldalia.weatherwise.homescreenwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import peltevo.shared.stackable.StackParser;

import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.activites.loaders.WeatherParserLoader;
import com.peldalia.weatherwise.contentproviders.WeatherProvider;
import com.peldalia.weatherwise.picker;
import com.peldalia.weatherwise.structures.LWLocation;
import com.peldalia.weatherwise.structures.Weather;
import com.peldalia.weatherwise.structures.WeatherParser;
import com.peldalia.weatherwise.utils.CacheUtils;

import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.InputSource;

/**
 * Subclasses supply the widget class, layouts, worker handler, existence flag and stored observer;
 * the shared logic here uses only those hooks, so each size keeps its own thread and observer.
 */
public abstract class WeatherWiseWidget extends AppWidgetProvider {
	static public final String ACTION_PREVIOUS = "com.peldalia.weatherwise.action.widget.previous";
	static public final String ACTION_NEXT = "com.peldalia.weatherwise.action.widget.next";
	static public final String ACTION_FORCE_UPDATE = "com.peldalia.weatherwise.action.widget.forceupdate";
	static public final String ACTION_WAKEUP_UPDATE = "com.peldalia.weatherwise.action.wakeup";
	static public final String ACTION_NON_WAKEUP_UPDATE = "com.peldalia.weatherwise.action.nonwakeup";

	/**
	 * Position in the location list carried by every update, arrow, retry and observer intent; it
	 * is a cursor position, not a row ID.
	 */
	static public final String EXTRA_CURRENT_INDEX = "currentIndex";
	/**
	 * Preference keys recording whether a large or small widget is placed; safeToggleAlarms reads
	 * both to decide whether alarms may be stopped.
	 */
	static public final String EXTRA_WIDGET_LARGE = "extra_large";
	static public final String EXTRA_WIDGET_SMALL = "extra_small";

  public abstract Class getWidgetClass();
	public abstract int getLayout();
	public abstract int getLoadingLayout();
	public abstract Handler getHandler();
	public abstract void markExists(Context ctx, boolean exists);
	/**
	 * The implementations here unregister the previously stored observer before keeping the new
	 * one, so passing null simply detaches.
	 */
	protected abstract void setObserver(Context ctx, WeatherDataProviderObserver observer);

	/**
	 * Revives widgets that are placed but have no observer, such as when static fields start null
	 * in a fresh process. It sends each such widget class an update at index 0, whose buildUpdate
	 * registers a new observer.
	 */
	public static void ensureWidgetObservers(Context ctx) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
    ComponentName smallWidget = new ComponentName(ctx, WeatherWiseWidgetSmall.class);
    ComponentName largeWidget = new ComponentName(ctx, WeatherWiseWidgetLarge.class);
    int[] idsS = appWidgetManager.getAppWidgetIds(smallWidget);
    int[] idsL = appWidgetManager.getAppWidgetIds(largeWidget);

    if (idsS.length != 0 && WeatherWiseWidgetSmall.getObserver() == null) {
      Intent i = new Intent();
      i.setComponent(smallWidget);
      i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      i.putExtra(EXTRA_CURRENT_INDEX, 0);
      ctx.sendBroadcast(i);
    }

    if (idsL.length != 0 && WeatherWiseWidgetLarge.getObserver() == null) {
      Intent i = new Intent();
      i.setComponent(largeWidget);
      i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      i.putExtra(EXTRA_CURRENT_INDEX, 0);
      ctx.sendBroadcast(i);
    }
	}

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
    // Runs when the first instance of this size is placed; it records the size as present and
    // starts both alarms with no initial delay.
    markExists(context, true);
    toggleAlarm(context, true, 0);
  }

  @Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		// Runs when the last instance of this size is removed, so the flag is cleared before the
		// alarm check below reads it.
		markExists(context, false);

    //	Detach any existing observer
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    setObserver(context, null);
    // Alarms are cancelled only if neither widget size nor the status bar display is still marked
    // active.
    safeToggleAlarms(context, prefs, false);
  }

	@Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);

    final String action = intent.getAction();
    Bundle bundle = intent.getExtras();

    // Only intents with extras are handled; a missing index extra reads as 0.
    if (bundle != null) {
      final Handler handler = getHandler();
      handler.removeMessages(0);  // Remove stale worker message(s)

			final Context ctx =  context;
			final int currentIndex = bundle.getInt(EXTRA_CURRENT_INDEX);

			// Plain updates redraw the current index; next and previous shift it by one, and
			// buildUpdate wraps the result into range.
			if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				handler.post(new Runnable() {
					public void run() { buildUpdate(ctx, currentIndex, getWidgetClass(), getLayout(), getLoadingLayout()); } // Do real work off of main thread
				});
			} else if(action.equals(ACTION_NEXT)) {
				handler.post(new Runnable() {
					public void run() { buildUpdate(ctx, currentIndex + 1, getWidgetClass(), getLayout(), getLoadingLayout()); } // Do real work off of main thread
				});
			} else if(action.equals(ACTION_PREVIOUS)) {
				handler.post(new Runnable() {
					public void run() { buildUpdate(ctx, currentIndex - 1, getWidgetClass(), getLayout(), getLoadingLayout()); } // Do real work off of main thread
				});
			} else if (action.equals(ACTION_FORCE_UPDATE)) {
				// Immediately change to loading view

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// Shows the loading layout on every instance of this size at once, before the
				// update service refreshes the data.
				ComponentName thisWidget = new ComponentName(context, getWidgetClass());
				RemoteViews views = new RemoteViews(context.getPackageName(),getLoadingLayout());
				appWidgetManager.updateAppWidget(thisWidget, views);

				// Then do the actual update
				WeatherUpdateService.sendWakefulWork(context, new Intent(context, WeatherUpdateService.class)
          .setAction("com.peldalia.weatherwise.ACTION_UPDATE_EXPIRED_ONLY")
        );
      }
    }
  }
	/**
	 * Runs on the worker handler because it queries the provider and reads the cache file. Most
	 * branches push one RemoteViews to all instances of widgetClass; unknown statuses and failed
	 * parses only log or update the row.
	 */
	private void buildUpdate(Context ctx, int currentIndex, Class<?> widgetClass, int widgetLayout, int widgetLoadingLayout) {
		// Failure layouts count as large too, so the size is known whichever layout id is passed.
		boolean isLargeWidget = (widgetLayout == R.layout.widget_large || widgetLayout == R.layout.widget_large_fail);


		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
    ComponentName thisWidget = new ComponentName(ctx, widgetClass);

    Cursor c = null;

    try {
      RemoteViews views;
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			boolean using_loc = sharedPrefs.getBoolean(ctx.getString(R.string.pref_use_loc_on_start), false);
			String selection = null;
			String[] selectionArgs = null;

			// Unless the location-on-start preference is set, exclude the entries matched by QUERY_WHERE_ARGS
			if (!using_loc) {
				selection = "city <> ?";
				selectionArgs = Constants.QUERY_WHERE_ARGS;
			}

			// Sorted by priority descending, so index 0 is the highest-priority place.
			c = ctx.getContentResolver().query(WeatherProvider.Location.Locations.CONTENT_URI, null, selection, selectionArgs, "priority DESC");

			int cursorCount = 0;
			// A null cursor is treated as an empty list.
			if (c != null ) {
				c.moveToFirst();
				cursorCount = c.getCount();
			}

			//If cursor empty, redirect user to picker app to add places
			if(cursorCount == 0) {
				// Tapping the message opens the picker activity so places can be added.
				views = new RemoteViews(ctx.getPackageName(), widgetLoadingLayout);
				views.setTextViewText(R.id.widget_loading, "Failed to Load\nNo Saved Places");

				Intent openAppIntent = new Intent(ctx, picker.class);
				openAppIntent.setAction(Intent.ACTION_VIEW);
            	PendingIntent pendingOpenAppIntent = PendingIntent.getActivity(ctx, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget_loading,pendingOpenAppIntent);

				appWidgetManager.updateAppWidget(thisWidget, views);
			} else {
				// Wraps the index into range. With 3 places, 3 becomes 0, and -1 (previous from
				// the first place) stays -1, which the check below maps to 2, the last place.
				int i = currentIndex % cursorCount;
		    if(i < 0) {
					i = cursorCount - 1;
		    }
		    c.moveToPosition(i);
		    // Reads the row at position i; its _ID keys the observer and its file name locates the
		    // cached forecast.
		    LWLocation lwLocation = new LWLocation(c);

        // Bind observer to current location entry
        updateObserver(ctx, lwLocation._ID, i);

        // build views based on location status
				if (lwLocation.status == 0) {
					// Status 0 shows the failure layout for this size, with a retry button and,
					// when more than one place exists, arrows.
					views = new RemoteViews(ctx.getPackageName(), isLargeWidget ? R.layout.widget_large_fail : R.layout.widget_small_fail);

					// Setup left/right buttons based on # of location entries
					if (cursorCount > 1) {
						// Configure left arrow button
						Intent prevIntent = new Intent(ctx, widgetClass);
						prevIntent.setAction(ACTION_PREVIOUS);
						// Each button carries the shown position; onReceive subtracts or adds one,
						// and the wrap above handles the ends.
						prevIntent.putExtra(EXTRA_CURRENT_INDEX, i);
						// Request code 0 is shared, but the distinct actions keep the arrow and
						// retry pending intents apart, and FLAG_UPDATE_CURRENT refreshes their
						// index extra.
						PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(ctx, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			      views.setOnClickPendingIntent(R.id.widget_button_left,pendingPrevIntent);
			      views.setViewVisibility(R.id.widget_icon_left, View.VISIBLE);

						// Configure right arrow button
			      Intent nextIntent = new Intent(ctx, widgetClass);
						nextIntent.setAction(ACTION_NEXT);
			      nextIntent.putExtra(EXTRA_CURRENT_INDEX, i);
			      PendingIntent pendingNextIntent = PendingIntent.getBroadcast(ctx, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			      views.setOnClickPendingIntent(R.id.widget_button_right,pendingNextIntent);
			      views.setViewVisibility(R.id.widget_icon_right, View.VISIBLE);
					} else {
						// With a single place the arrow icons are hidden.
						views.setViewVisibility(R.id.widget_icon_right, View.INVISIBLE);
			      views.setViewVisibility(R.id.widget_icon_left, View.INVISIBLE);
					}

					// Configure retry button
					Intent retryIntent = new Intent(ctx, widgetClass);
					// Retry goes through ACTION_FORCE_UPDATE, which shows the loading layout and
					// starts the update service.
					retryIntent.setAction(ACTION_FORCE_UPDATE);
					retryIntent.putExtra(EXTRA_CURRENT_INDEX, i);
					PendingIntent pendingRetryIntent = PendingIntent.getBroadcast(ctx, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.widget_fail_retry_button, pendingRetryIntent);

					appWidgetManager.updateAppWidget(thisWidget, views);
        } else if(lwLocation.status == 1) {
					// Status 1 shows only the loading layout, with no buttons.
					views = new RemoteViews(ctx.getPackageName(), getLoadingLayout());

					appWidgetManager.updateAppWidget(thisWidget, views);
			  } else {
					// Status 2 renders the forecast from the place's cached XML file.
					if(lwLocation.status == 2) {
	          // update views
						try {
	              // Initialize the parser
	              WeatherParser weatherParser = new WeatherParser();
	              StackParser<Weather> mParser = new StackParser<>(weatherParser);

	              // Create a new input stream and the xml document
	              InputStream is = CacheUtils.open(ctx.getCacheDir(), lwLocation.getFileName());
	              InputSource theSource = new InputSource(is);

	              // Parse xml file and get the stack
	              Stack<Weather> weatherForecast = mParser.parse(theSource);
	              WeatherParserLoader.adjustSunriseTimes(weatherForecast);

	              // The city label comes from the parser's location, not from the cursor row.
	              LWLocation currentLocation = weatherParser.getLocation();

								// The concrete subclass, the position and the place count go to
								// the view builder along with the parsed forecast.
								views = new RemoteWeatherView(ctx.getPackageName(), widgetLayout);
								((RemoteWeatherView) views).build(ctx, weatherForecast, isLargeWidget, currentLocation.city, this.getClass(), i, cursorCount);

								appWidgetManager.updateAppWidget(thisWidget, views);
								// Returning skips the log below; the finally block still closes
								// the cursor.
								return;
						} catch (Exception e) {
								// Any read or parse error marks this row as status 0 with the
								// error text, so later builds show the failure layout with its
								// retry button.
								Log.e("peldalia", "[Widget] update failed, mark as unavailable: " + e.toString());
								String Selection =  "_id = ?";
								String[] SelectionArgs = { "" + lwLocation._ID };
								ContentValues values = new ContentValues();
								values.put("status_code", 0 );
								values.put("errmsg", e.toString() );
								ctx.getContentResolver().update(
	                WeatherProvider.Location.Locations.CONTENT_URI,
	                values,
	                Selection,
	                SelectionArgs
	              );
						}
					}
	        // Reached for statuses other than 0, 1 and 2 and after a failed parse; the widget
	        // keeps its previous views.
	        Log.e("peldalia", "[Widget] unknown status, update failed");
				}
			}
	  } finally {
	      // The cursor is closed on every path, including the early return.
	      if (c != null) {
        	c.close();
		}
	  }
	}

	/**
	 * Registers an observer on this location's row URI, including descendant URIs, then hands it
	 * to setObserver, which unregisters the previous one. Each size thus keeps at most one
	 * registered observer, and that observer stores the cursor position rather than the row ID.
	 */
	private void updateObserver(Context context, int ID, int relativePosition) {
		// Attach new observer (if necessary)
		ComponentName cn = new ComponentName(context, getWidgetClass());
		WeatherWiseWidget.WeatherDataProviderObserver observer = new WeatherWiseWidget.WeatherDataProviderObserver(context, cn, getHandler(), relativePosition);
		ContentResolver r = context.getContentResolver();
		Uri locationUri = ContentUris.withAppendedId(WeatherProvider.Location.Locations.CONTENT_URI, ID);
		r.registerContentObserver(locationUri, true, observer);

		// Save the current observer
		setObserver(context, observer);
	}

	/**
	 * Turns any change to the watched row into an ACTION_APPWIDGET_UPDATE broadcast for its widget
	 * class, carrying the stored position so the same place is redrawn.
	 */
	public static class WeatherDataProviderObserver extends ContentObserver {
		private Context mContext;
		private ComponentName mComponentName;
		/**
		 * Holds the list position from updateObserver, which is sent back as EXTRA_CURRENT_INDEX.
		 */
		private int mCurrentId;

    WeatherDataProviderObserver(Context ctx, ComponentName cn, Handler h, int currentId) {
      super(h);
			mComponentName = cn;
			mCurrentId = currentId;
			// Keeps the application context, which outlives the receiver context it was built
			// from.
			mContext = ctx.getApplicationContext();
		}

    @Override
    public void onChange(boolean selfChange) {
			Intent i = new Intent();
	    i.setComponent(mComponentName);
	    i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    i.putExtra(EXTRA_CURRENT_INDEX, mCurrentId);
			mContext.sendBroadcast(i);
    }
  }

  /**
   * Alarms start only if something is marked active and stop only if nothing is. In the mixed
   * cases (asked on with nothing active, asked off with something active) the alarms are left as
   * they are.
   */
  public static void safeToggleAlarms(Context context, SharedPreferences prefs, boolean turnOn) {
    boolean onLarge = prefs.getBoolean(EXTRA_WIDGET_LARGE, false);
    boolean onSmall = prefs.getBoolean(EXTRA_WIDGET_SMALL, false);
    boolean onStatusBar = prefs.getBoolean(context.getString(R.string.pref_status_bar_enabled), false);

    boolean shouldBeEnabled = (onLarge || onSmall || onStatusBar);

    if (turnOn && shouldBeEnabled) {
      // Set On when an element is newly active
      toggleAlarm(context, true, 0);
    } else if (!turnOn && !shouldBeEnabled) {
      // Clear when all elements are inactive
      toggleAlarm(context, false, 0);
    }
  }

  /**
   * Schedules or cancels a pair of repeating alarms to WeatherAlarmReceiver, one that wakes the
   * device and one that does not. Both periods derive from the update interval preference, in
   * minutes.
   */
  public static void toggleAlarm(Context ctx, boolean enabled, long initialOffset) {
    // Query SharedPrefs for current update settings
    SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(ctx);
    // The interval preference is stored as a string of minutes, defaulting to 120.
    int NON_WAKEUP_TIME = Integer.parseInt(config.getString(
        ctx.getString(R.string.pref_widget_update_interval), "120")
    );
    double x = NON_WAKEUP_TIME / 60.0;
    // The wake-up period in minutes is a quadratic in the interval measured in hours. For 120, x =
    // 2.0 gives 60 × (−0.0489 + 2.5162 + 0.8173) ≈ 197.08, truncated to 197 minutes.
    int WAKEUP_TIME = (int) (
        60.0 * (
            -0.01222009591467449 * Math.pow(x, 2) +
            1.258119386579244  * x +
            0.817308551440064
        )
    );

    AlarmManager alarms = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    // Setup intent for WAKEUP_TIME reloads
    Intent i_wake = new Intent(ctx, WeatherAlarmReceiver.class);
    i_wake.setAction(ACTION_WAKEUP_UPDATE);
    // FLAG_CANCEL_CURRENT replaces any earlier matching pending intent. The two actions differ, so
    // the wake-up and non-wakeup intents stay separate despite sharing request code 0.
    PendingIntent wakePending = PendingIntent.getBroadcast(ctx, 0, i_wake, PendingIntent.FLAG_CANCEL_CURRENT);
    // Setup intent for NON_WAKEUP_TIME reloads
    Intent i_non = new Intent(ctx, WeatherAlarmReceiver.class);
    i_non.setAction(ACTION_NON_WAKEUP_UPDATE);
    PendingIntent nonWakePending = PendingIntent.getBroadcast(ctx, 0, i_non, PendingIntent.FLAG_CANCEL_CURRENT);

    if (enabled) {
      // initialOffset is in minutes; the wake-up alarm first fires that many minutes from now.
      long offset = System.currentTimeMillis() + 60 * 1000 * initialOffset;
      // Set the alarm here
      alarms.setRepeating(
          AlarmManager.RTC_WAKEUP,
          offset,
          60 * 1000 * WAKEUP_TIME,
          wakePending
      );

      // The non-waking alarm starts one full interval after the wake-up one, for example now plus
      // 120 minutes with the default interval and offset 0.
      offset += 60 * 1000 * NON_WAKEUP_TIME;
      alarms.setRepeating(
          AlarmManager.RTC,
          offset,
          60 * 1000 * NON_WAKEUP_TIME,
          nonWakePending
      );
    } else {
      alarms.cancel(wakePending);
      alarms.cancel(nonWakePending);
    }
  }
}
