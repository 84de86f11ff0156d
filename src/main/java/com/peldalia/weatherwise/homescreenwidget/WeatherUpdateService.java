/*
 * Refreshes cached forecasts for saved locations in the background. doWakefulWork picks a where
 * clause from the intent action and marks matching Locations rows as queued (status_code 1).
 * updateWeatherForAllLocations then walks every queued row, resolves the device position for the
 * current-location row, and downloads the forecast into the cache directory. It records success as
 * status_code 2 or failure as status_code 0 with errmsg. Alarm-driven runs can be skipped by the
 * battery check and, after a failure, pull the next alarm forward.
 */
package com.peldalia.weatherwise.homescreenwidget;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.contentproviders.WeatherProvider.Location.Locations;
import com.peldalia.weatherwise.structures.LWLocation;
import com.peldalia.weatherwise.utils.CacheUtils;
import com.peldalia.weatherwise.utils.LocationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class WeatherUpdateService extends WakefulIntentService {

  public static final String ACTION_UPDATE_ALL = "com.peldalia.weatherwise.ACTION_UPDATE_ALL";
  public static final String ACTION_UPDATE_EXPIRED_ONLY = "com.peldalia.weatherwise.ACTION_UPDATE_EXPIRED_ONLY";

  private static final String TAG = "weatherwise";
  /**
   * Stale or previously failed rows; WHERE_NO_CL also leaves out the row whose city equals the
   * bound "Current Location" string.
   */
  private static final String WHERE = "last_updated < ? OR status_code = 0";
  private static final String WHERE_NO_CL = "(last_updated < ? OR status_code = 0) AND city <> ?";
  /**
   * Sentinel returned by shouldWidgetUpdate meaning skip this alarm run.
   */
  private static final int DONT_UPDATE = -1;
  private static final int BATTERY_PERCENT_OK = 25;
  final long TEN_MINUTES_MS = 60 * 10 * 1000;

  SharedPreferences mSharedPrefs;
  private File cacheDir;

  public WeatherUpdateService() {
    super("WeatherUpdateService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // downloadSingleWeather writes into cacheDir, so it is set here before any work runs.
    cacheDir = this.getCacheDir();
    mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    if (mSharedPrefs.getBoolean(getString(R.string.pref_status_bar_enabled), false)) {
      StatusBarNotification.getInstance(this);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void doWakefulWork(Intent intent) {
    final String action = intent.getAction();
    String where = WHERE;
    String[] args = null;

    if (action == null) {
      throw new IllegalArgumentException("action can't be null");
    }
    //make sure the widget observers are registered
    WeatherWiseWidget.ensureWidgetObservers(this);

    // short circuit if battery is low
    boolean isWidgetUpdateAlarm = false;
    // Alarm actions queue only rows older than the allowed age: the default interval 120 gives 96
    // minutes, so tooOld is now minus 5,760,000 ms.
    if (action.equals("com.peldalia.weatherwise.action.nonwakeup") || action.equals("com.peldalia.weatherwise.action.wakeup")) {
      // only update locations older than the allowed age
      isWidgetUpdateAlarm = true;
      final int allowedAge = this.shouldWidgetUpdate();
      if (allowedAge == DONT_UPDATE) {
        return;
      }
      final long tooOld = System.currentTimeMillis() - (allowedAge * 60 * 1000);
      // When the use-location-on-start preference is set, the current-location row is not filtered
      // out and is queued like any other stale row.
      final boolean skipCLWhereClause = mSharedPrefs.getBoolean(getString(R.string.pref_use_loc_on_start), false);

      if (!skipCLWhereClause) {
        where = WHERE_NO_CL;
        args = new String[]{Long.toString(tooOld), "Current Location"};
      } else {
        args = new String[]{Long.toString(tooOld)};
      }
    } else if (action.equals(ACTION_UPDATE_EXPIRED_ONLY)) {
      final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
      final boolean skipCLWhereClause = sharedPrefs.getBoolean(getString(R.string.pref_use_loc_on_start), false);
      // Expired-only runs use a fixed ten-minute age instead of the widget interval and skip the
      // battery check.
      final long tooOld = System.currentTimeMillis() - TEN_MINUTES_MS;

      if (!skipCLWhereClause) {
        where = WHERE_NO_CL;
        args = new String[]{Long.toString(tooOld), "Current Location"};
      } else {
        args = new String[]{Long.toString(tooOld)};
      }
    } else if (action.equals(ACTION_UPDATE_ALL)) {
      where = "1 = 1";
    }

    // mark matching locations as queued for download
    final ContentValues values = new ContentValues();
    // For ACTION_UPDATE_ALL the clause "1 = 1" queues every row. The download pass that follows
    // handles all rows with status_code 1, including any left queued earlier.
    values.put("status_code", 1);
    getContentResolver().update(Locations.CONTENT_URI, values, where, args);

    // update locations
    updateWeatherForAllLocations(isWidgetUpdateAlarm);

  }

  /**
   * Returns the allowed age in minutes, 80% of the interval preference (default "120"), or
   * DONT_UPDATE when battery management is on and charge is under 25%; a non-numeric preference
   * makes parseInt throw.
   */
  public int shouldWidgetUpdate() {
    final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(this);
    final int updateInterval = Integer.parseInt(config.getString(getString(R.string.pref_widget_update_interval), "120"));
    int expireTimeInMinutes = (int) (0.8 * updateInterval); //add 20% fudge factor

    //skip updates when the battery is low
    boolean batteryManagementEnabled = config.getBoolean(getString(R.string.pref_widget_low_battery), false);
    if (batteryManagementEnabled) {
      IntentFilter batFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      Intent battery = registerReceiver(null, batFilter);
      int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 1);
      int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
      // Integer division happens before the float conversion: level 49 of scale 200 gives 24 and
      // skips the update; missing extras default to 1 of 1, which is 100%.
      float battPct = level * 100 / scale;
      if (battPct < BATTERY_PERCENT_OK) {
        expireTimeInMinutes = DONT_UPDATE;
      }
    }
    return expireTimeInMinutes;
  }

  /**
   * includeSkipLocations is true only for alarm-driven runs and decides whether a failure pulls
   * the next alarm forward. Only IOException marks a row failed; other exceptions leave the loop
   * after the cursor is closed.
   */
  public void updateWeatherForAllLocations(boolean includeSkipLocations) {
    int status;
    String where;
    Cursor c = null;
    LWLocation l;

    boolean doRescheduleUpdates = false;
    try {
      status = 1;

      // Query locations
      where = "status_code = " + status;
      c = getContentResolver().query(Locations.CONTENT_URI, null, where, null, null);
      if (c.moveToFirst()) {
        do {
          l = new LWLocation(c);

          try {
            // do current location
            if (l.isCurrentLocation()) {
              // Coordinates come from the active LocationUtils instance if one exists, otherwise
              // from the best last known fix; no fix is treated as a failed download.
              Location currentLocation;
              LocationUtils instance = LocationUtils.getActiveInstance();
              if (instance != null) {
                currentLocation = instance.getCurrentLocation(this, 5);
              } else {
                currentLocation = LocationUtils.getBestLastKnownLocation(this);
              }
              if (currentLocation == null) {
                throw new IOException("Couldn't obtain current location");
              }
              l.latitude = Double.toString(currentLocation.getLatitude());
              l.longitude = Double.toString(currentLocation.getLongitude());
            }

            // download weather
            this.downloadSingleWeather(l);

            // update database
            ContentValues values = new ContentValues();
            // Success records the time, status 2 and the cache file name the download was saved
            // under.
            values.put("last_updated", System.currentTimeMillis());
            values.put("status_code", 2);
            values.put("file_loc", l.getFileName());
            getContentResolver().update(Locations.CONTENT_URI, values, "_id = ?",
                new String[]{l._ID + ""});

          } catch (IOException e) {
            // mark location as failed
            e.printStackTrace();
            // A failed row gets status 0 and the exception text, so it matches WHERE again on the
            // next run.
            ContentValues values = new ContentValues();
            values.put("status_code", 0);
            values.put("errmsg", e.toString());
            getContentResolver().update(Locations.CONTENT_URI, values, "_id = ?", new String[]{l._ID + ""});
            if (includeSkipLocations) {
              // try again in a quarter of update freq
              doRescheduleUpdates = true;
            }
          }
        } while (c.moveToNext());
      }
    } finally {
      if (c != null)
        c.close();
    }

    //force the next update in a quarter of the update freq
    if (doRescheduleUpdates) {
      final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(this);
      final int updateInterval = Integer.parseInt(config.getString(getString(R.string.pref_widget_update_interval), "120"));
      // The alarm is reset to a quarter of the interval, so 120 gives 30; intervals of 30 or less
      // are left alone.
      if (updateInterval > 30) { //don't bother if less than half hour
        WeatherWiseWidget.toggleAlarm(getApplicationContext(), true, (long) (updateInterval * 0.25));
      }
    }
  }

  private void downloadSingleWeather(LWLocation location) throws IOException {
    // The query name is URL-encoded as UTF-8 into the q parameter; the response is saved under the
    // location's file name and the stream is closed even if saving throws.
    String url_part = URLEncoder.encode(location.getQueryName(), "UTF-8");
    URL url = new URL("https://api.forecast-service.example/v1.2/?v=production&q=" + url_part);
    InputStream is = url.openStream();
    try {
      CacheUtils.save(cacheDir, location.getFileName(), is);
    } finally {
      is.close();
    }
  }
}
