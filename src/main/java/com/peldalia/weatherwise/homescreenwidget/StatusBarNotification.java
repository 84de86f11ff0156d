/*
 * Keeps one ongoing status-bar notification that shows the weather for the highest-priority saved
 * location, and rebuilds it when that location's provider data changes. A singleton owns a
 * dedicated HandlerThread. The constructor posts onEnabled to that thread, which registers a
 * ContentObserver on the locations URI and runs the first onUpdate. The observer's callbacks and
 * forceUpdate also run onUpdate on that same thread, so updates run one after another and never
 * overlap. onUpdate reads the top location row and picks a notification form from its status code.
 * disable, reached through clearInstance, cancels the notification and stops the worker thread.
 */
package com.peldalia.weatherwise.homescreenwidget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import peltevo.shared.stackable.StackParser;

import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.activites.HourlyDetails;
import com.peldalia.weatherwise.activites.loaders.WeatherParserLoader;
import com.peldalia.weatherwise.contentproviders.WeatherProvider;
import com.peldalia.weatherwise.picker;
import com.peldalia.weatherwise.structures.LWLocation;
import com.peldalia.weatherwise.structures.Weather;
import com.peldalia.weatherwise.structures.WeatherParser;
import com.peldalia.weatherwise.utils.CacheUtils;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Stack;

import org.xml.sax.InputSource;

/**
 * Only one instance exists at a time, created lazily by getInstance and dropped by clearInstance.
 * Every notify and cancel call uses the same id, so each update replaces the previous notification
 * instead of adding a new one.
 */
public class StatusBarNotification
{
  /**
   * Shared by every notify call and by cancel in disable, so the two must always use the same
   * value for cancel to remove what notify posted.
   */
  private final static int NOTIFICATION_ID = 9000;

  /**
   * Only read in disable, where it is unregistered and cleared if non-null; nothing in this class
   * assigns it.
   */
  private WeatherWiseWidget.WeatherDataProviderObserver mDataObserver;
  /**
   * Guarded by the class lock through the three synchronized static methods; a null value means no
   * worker thread is running.
   */
  private static StatusBarNotification _instance;

  /**
   * Handler bound to mWorkerThread's looper; every onEnabled and onUpdate call is posted here or
   * delivered through mObserver, which uses this handler.
   */
  private Handler mWorkerQueue;
  private HandlerThread mWorkerThread;
  /**
   * Registered first on the whole locations URI in onEnabled, then moved by updateObserver to the
   * single row currently being shown.
   */
  private StatusBarObserver mObserver;

  /**
   * Creating the instance starts the worker thread and schedules the first update, so the first
   * call here has side effects; later calls just return the same object.
   */
  public static synchronized StatusBarNotification getInstance(Context context)
  {
    if(_instance == null)
    {
      _instance = new StatusBarNotification(context);
    }
    return _instance;
  }

  /**
   * Cancels the notification and quits the worker looper before dropping the reference, so a later
   * getInstance starts a fresh thread and observer.
   */
  public static synchronized void clearInstance(Context context)
  {
    if(_instance != null)
      _instance.disable(context);

    _instance = null;
  }

  /**
   * Does nothing when no instance exists, so it cannot create the notification by itself. The
   * update is queued, not run inline, so it waits behind any update already on the worker thread.
   */
  public static synchronized void forceUpdate(final Context context)
  {
    if(_instance != null)
    {
      // Reads _instance when the Runnable runs rather than capturing it now; the post happens
      // while the class lock is held.
      _instance.mWorkerQueue.post(new Runnable()
      {
        @Override
        public void run()
        {
            _instance.onUpdate(context);
        }
      });
    }
  }

  /**
   * Private so that only getInstance constructs it.
   */
  private StatusBarNotification(Context context)
  {
    //use one thread for all event handling
    mWorkerThread = new HandlerThread("statusbar-worker");
    mWorkerThread.start();

    mWorkerQueue = new Handler(mWorkerThread.getLooper());
    // Passing the worker handler makes the ContentObserver deliver onChange on the worker thread,
    // the same thread that runs the posted updates.
    mObserver = new StatusBarObserver(mWorkerQueue, context);

    // onEnabled is posted rather than called directly so the provider query and the notification
    // work run off the caller's thread.
    mWorkerQueue.post(new Runnable()
    {
      @Override
      public void run()
      {
        onEnabled(context);
      }
    });

  }

  /**
   * Runs on the worker thread once, right after construction.
   */
  private void onEnabled(final Context context)
  {
    ContentResolver r = context.getContentResolver();

    Uri locationUri = WeatherProvider.Location.Locations.CONTENT_URI;
    // With notifyForDescendants true, a change to any location row or sub-URI triggers an update
    // until updateObserver narrows the registration to one row.
    r.registerContentObserver(locationUri, true, mObserver);

    onUpdate(context);
  }

  /**
   * Runs on the worker thread and posts exactly one notification for the first location row. With
   * no rows it shows a "no places" notice that opens picker. Status 0 gives an "unavailable"
   * notice whose tap starts WeatherUpdateService, and status 1 gives a "refreshing" notice. Status
   * 2 parses the cached forecast into a custom layout. Any other status only logs. The cursor is
   * closed in finally on every path.
   */
  private void onUpdate(Context context)
  {
    Cursor c = null;
    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    try
    {
      String where = null;
      String[] whereArgs = null;

      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      // When the use-location-on-start preference is off (or missing), rows whose city equals the
      // value in Constants.QUERY_WHERE_ARGS are left out; when it is on, every location row is
      // queried.
      if(!sharedPrefs.getBoolean(context.getString(R.string.pref_use_loc_on_start), false))
      {
        where = "city <> ?";
        whereArgs = Constants.QUERY_WHERE_ARGS;
      }

      // Sorting by priority descending puts the preferred location first; only that first row is
      // ever used below.
      c = context.getContentResolver().query(WeatherProvider.Location.Locations.CONTENT_URI, null, where, whereArgs, "priority DESC");

      int cursorCount = 0;

      if(c != null)
      {
        // Positions the cursor on the first row so that the LWLocation constructor can read it; on
        // an empty cursor this returns false and the count check below handles it.
        c.moveToFirst();
        cursorCount = c.getCount();
      }

      // A null cursor also ends up here, because cursorCount stays 0.
      if(cursorCount == 0)
      {
        CharSequence tickerText = "Weatherwise failed to get weather info";
        CharSequence contentTitle = "Please update";
        CharSequence contentText = "No saved places and current location is off";
        Notification notification = new Notification(R.drawable.weatherwise_notification, tickerText, System.currentTimeMillis());
        notification.flags = Notification.FLAG_NO_CLEAR;

        // Tapping this notice opens picker with ACTION_VIEW. FLAG_UPDATE_CURRENT with request code
        // 0 replaces the extras of any matching PendingIntent left from an earlier update.
        Intent notificationIntent = new Intent(context, picker.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, notification);

        return;
      }

      // Built from the row the cursor currently points at, which is the highest-priority row.
      LWLocation lwLocation = new LWLocation(c);
      // Re-registers mObserver on this row's URI on every update, so later changes to other rows
      // no longer trigger updates.
      updateObserver(context, lwLocation._ID);

      Notification notification;
      CharSequence tickerText;
      CharSequence contentTitle;
      CharSequence contentText;
      PendingIntent contentIntent;
      Intent notificationIntent;

      // The status code picks the notification form. Each handled branch sets FLAG_NO_CLEAR so
      // that a user's clear-all does not remove the notification.
      if(lwLocation.status == 0)
      {
        //status unavailable
        tickerText = "Weather info is unavailable, click to refresh";
        contentTitle = "Weather info is unavailable";
        contentText = "Click to refresh";
        notification = new Notification(R.drawable.weatherwise_notification, tickerText, System.currentTimeMillis());
        notification.flags = Notification.FLAG_NO_CLEAR;

        // The tap goes to a service, not an activity, so PendingIntent.getService is used; the
        // action string tells WeatherUpdateService which kind of update to run.
        notificationIntent = new Intent(context, WeatherUpdateService.class);
        notificationIntent.setAction("com.peldalia.weatherwise.ACTION_UPDATE_EXPIRED_ONLY");

        contentIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, notification);

        return;
      }
      else if(lwLocation.status == 1)
      {
        // status updating
        tickerText = "Updating";
        contentTitle = "Weather is refreshing";
        contentText = "";
        notification = new Notification(R.drawable.weatherwise_notification, tickerText, System.currentTimeMillis());
        notification.flags = Notification.FLAG_NO_CLEAR;

        // An Intent with no component or action, so the content intent has no target to start.
        notificationIntent = new Intent();
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, notification);

        return;
      }
      else if(lwLocation.status == 2)
      {
        // Any exception thrown while reading the cache, parsing, indexing the forecast or parsing
        // the temperature is caught below, and the row is marked status 0.
        try
        {
            WeatherParser         weatherParser = new WeatherParser();
            StackParser<Weather>  mParser       = new StackParser<Weather>(weatherParser);
            InputStream           is            = CacheUtils.open(context.getCacheDir(), lwLocation.getFileName());

            InputSource           theSource     = new InputSource(is);
            Stack<Weather>        weatherForecast = mParser.parse(theSource);
            WeatherParserLoader.adjustSunriseTimes(weatherForecast);

            // The location decoded from the cached feed; used for the title only when the stored
            // row is the current-location entry.
            LWLocation            currentLocation = weatherParser.getLocation();

            boolean useC = sharedPrefs.getBoolean(context.getString(R.string.pref_display_temp_c), false);
            String currentT, highT, lowT;

            // Requires at least two parsed entries. Entry 0 supplies the current temperature and
            // description, and entry 1 supplies the high and low shown in the text line; fewer
            // entries throw and land in the catch.
            Weather current = weatherForecast.get(0);
            Weather next = weatherForecast.get(1);

            currentT  = useC ? current.currentC :current.currentF;
            highT     = useC ? next.tempMaxC: next.tempMaxF;
            lowT      = useC ? next.tempMinC: next.tempMinF;

            tickerText = current.weatherDesc;
            // The temperature string must be a plain integer such as "72"; a value like "72.5"
            // throws NumberFormatException and sends this update to the catch block.
            int currentTemp = Integer.parseInt(currentT);
            // The small status-bar icon is a per-degree drawable chosen from the integer
            // temperature, while the large image in the layout comes from the weather condition's
            // icon.
            notification = new Notification(getNotificationBarIcon(currentTemp), tickerText, System.currentTimeMillis());
            int     icon      = current.getDIPIcon();
            Bitmap  preColor  = BitmapFactory.decodeResource(context.getResources(), icon);

            boolean useCustomColors = sharedPrefs.getBoolean(context.getString(R.string.pref_status_bar_color_enabled), false);
            int primaryColor = sharedPrefs.getInt(context.getString(R.string.pref_status_bar_color_primary), Color.WHITE);
            int secondaryColor = sharedPrefs.getInt(context.getString(R.string.pref_status_bar_color_secondary), Color.WHITE);

            Bitmap postColor;
            // The condition image is tinted with the user's primary color when custom colors are
            // on. Before Honeycomb it is tinted with a fixed grey. Otherwise the decoded bitmap is
            // used as is.
            if(useCustomColors)
              postColor = colorize(preColor, primaryColor);
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
              postColor = colorize(preColor, Color.argb(255, 102, 102, 102));
            }
            else
              postColor = preColor;

            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_weather);
            contentView.setImageViewBitmap(R.id.image, postColor);
            contentView.setTextViewText(R.id.notification_temp, currentT +"°");

            // For the current-location row, the name comes from the parsed feed rather than from
            // the stored row.
            if(lwLocation.isCurrentLocation())
              contentView.setTextViewText(R.id.title, currentLocation.getDisplayName(false));
            else
              contentView.setTextViewText(R.id.title, lwLocation.getDisplayName(false));

            // With a description of "Sunny", high "75" and low "58", this builds "Sunny  H: 75° L:
            // 58°", with two spaces before H.
            String textDesc = current.weatherDesc + "  H: " + highT + "°" + " L: " +  lowT + "°";
            contentView.setTextViewText(R.id.text, textDesc );

            // Uses the device's 12 or 24 hour setting; the time shown is when this notification
            // was built, not when the forecast was fetched.
            DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
            String time = df.format(new Date());

            contentView.setTextViewText(R.id.notification_update_at, time);

            // Text colors are only overridden when custom colors are on; otherwise the layout's
            // own colors stay. The temperature and title use the primary color, and the
            // description and time use the secondary color.
            if(useCustomColors)
            {
              contentView.setTextColor(R.id.notification_temp, primaryColor);
              contentView.setTextColor(R.id.title, primaryColor);
              contentView.setTextColor(R.id.text, secondaryColor);
              contentView.setTextColor(R.id.notification_update_at, secondaryColor);
            }

            notification.contentView = contentView;
            notification.flags       = Notification.FLAG_NO_CLEAR;

            // The default "widget_open_hourly" opens HourlyDetails with the parsed forecast; any
            // other stored value opens picker.
            String viewOption = sharedPrefs.getString(context.getString(R.string.pref_widget_view_to_open), "widget_open_hourly");
            if(viewOption.equals("widget_open_hourly"))
                notificationIntent = HourlyDetails.prepareIntent(context, weatherForecast);
            else
                notificationIntent = new Intent(context, picker.class);

            notificationIntent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the activity is started from outside an activity context,
            // and CLEAR_TOP brings an existing instance forward instead of stacking a new one.
            notificationIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

             // Assigned directly to contentIntent because this notification uses a custom
             // contentView instead of setLatestEventInfo.
             contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
             notification.contentIntent = contentIntent;

            mNotificationManager.notify(NOTIFICATION_ID, notification);

            return;
        }
        catch (Exception e)
        {
          // Execution continues after this block to the "unknown status" log line below, so a
          // failed status-2 update logs twice.
          Log.e("peldalia", "[StatusbarWeather] update failed, mark as unavailable: " + e.toString());

          where = "_id = ?";
          String[] idArgs = { lwLocation._ID+"" };
          ContentValues values = new ContentValues();
          values.put("status_code", 0);
          values.put("errmsg", e.toString());

          // Sets status_code to 0 and stores the exception text for this row only, matched by its
          // _id. The row then carries the status that the unavailable branch above handles.
          context.getContentResolver().update(WeatherProvider.Location.Locations.CONTENT_URI, values, where, idArgs);
        }
      }

      // Reached for any status other than 0, 1 or 2, and after a caught status-2 failure; no
      // notification is posted on these paths.
      Log.e("peldalia", "[StatusbarWeather] unknown status, update failed");
    }
    finally
    {
      // Runs after every return above as well, so the cursor is closed on every path.
      if(c != null)
        c.close();
    }
  }

  /**
   * Returns a new ARGB_8888 bitmap of the same size, in which each channel of every pixel is
   * scaled by the matching channel of color; the input bitmap is not changed.
   */
  private static Bitmap colorize(Bitmap input, int color)
  {
      Bitmap postColor = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(postColor);

      float red = Color.red(color)/255f;
      float green = Color.green(color)/255f;
      float blue = Color.blue(color)/255f;
      float alpha = Color.alpha(color)/255f;

      // Diagonal 4x5 color matrix with no offsets: each output channel equals the input channel
      // times its color fraction. For example, argb(255,102,102,102) gives 0.4 for red, green and
      // blue and 1 for alpha, so a white pixel (255,255,255) becomes (102,102,102) with its alpha
      // kept. Color.WHITE gives all ones and leaves the image unchanged.
      float[] matrix =
      {
          red,  0,    0,      0,  0,
          0,    green,  0,      0,  0,
          0,    0,    blue,   0,  0,
          0,    0,    0,      alpha,  0
      };

      Paint paint = new Paint();
      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
      paint.setColorFilter(filter);
      // Drawing through the filtered paint onto the canvas writes the scaled pixels into postColor
      // at the same origin.
      canvas.drawBitmap(input, 0, 0, paint);
      return postColor;
  }

  /**
   * Moves mObserver from whatever it watched before to the single row with this id. Because it is
   * registered with descendants, changes to that row's sub-URIs also trigger updates.
   */
  private void updateObserver(Context context, int ID)
  {
    ContentResolver r = context.getContentResolver();

    // Unregistering first keeps the observer from being attached to both the old URI and the new
    // one.
    if(mObserver != null)
      r.unregisterContentObserver(mObserver);

    // Builds the row URI by appending the numeric id to the locations URI, for example .../7 for
    // id 7.
    Uri locationUri = ContentUris.withAppendedId(WeatherProvider.Location.Locations.CONTENT_URI, ID);
    r.registerContentObserver(locationUri, true, mObserver);
  }

  /**
   * Cancels the notification by its shared id, then stops the worker looper. After the quit, later
   * posts to mWorkerQueue are not run.
   */
  public void disable(Context context)
  {
    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(NOTIFICATION_ID);

    // Unregistered and then nulled, so a second disable call skips this step.
    if(mDataObserver != null)
    {
      ContentResolver r = context.getContentResolver();
      r.unregisterContentObserver(mDataObserver);
      mDataObserver = null;
    }
    // quit discards any updates still queued, so a pending forceUpdate or observer update is
    // dropped.
    if(mWorkerQueue != null)
    {
      mWorkerQueue.getLooper().quit();
    }
  }

  /**
   * Maps an integer temperature to a per-degree status-bar drawable. Values from -99 to 139 each
   * get their own resource. Anything at or above 140, or below -99, is clamped to the 139 or n99
   * drawable. For example, 72 gives notification_temp_72, 150 gives notification_temp_139, and
   * -120 gives notification_temp_n99.
   */
  private static int getNotificationBarIcon(int temp)
  {
     int id = R.drawable.notification_temp_n99;
     // Handles 140 and above before the switch; the default case below also covers these values,
     // so both paths give the same drawable.
     if(temp>=140){
     	id = R.drawable.notification_temp_139;
     }
     else {
     	switch (temp) {
        case -99: id = R.drawable.notification_temp_n99; break;
        case -98: id = R.drawable.notification_temp_n98; break;
        case -97: id = R.drawable.notification_temp_n97; break;
        case -96: id = R.drawable.notification_temp_n96; break;
        case -95: id = R.drawable.notification_temp_n95; break;
        case -94: id = R.drawable.notification_temp_n94; break;
        case -93: id = R.drawable.notification_temp_n93; break;
        case -92: id = R.drawable.notification_temp_n92; break;
        case -91: id = R.drawable.notification_temp_n91; break;
	    case -90: id = R.drawable.notification_temp_n90; break;
	    case -89: id = R.drawable.notification_temp_n89; break;
        case -88: id = R.drawable.notification_temp_n88; break;
        case -87: id = R.drawable.notification_temp_n87; break;
        case -86: id = R.drawable.notification_temp_n86; break;
        case -85: id = R.drawable.notification_temp_n85; break;
        case -84: id = R.drawable.notification_temp_n84; break;
        case -83: id = R.drawable.notification_temp_n83; break;
        case -82: id = R.drawable.notification_temp_n82; break;
        case -81: id = R.drawable.notification_temp_n81; break;
        case -80: id = R.drawable.notification_temp_n80; break;
        case -79: id = R.drawable.notification_temp_n79; break;
        case -78: id = R.drawable.notification_temp_n78; break;
        case -77: id = R.drawable.notification_temp_n77; break;
        case -76: id = R.drawable.notification_temp_n76; break;
        case -75: id = R.drawable.notification_temp_n75; break;
        case -74: id = R.drawable.notification_temp_n74; break;
        case -73: id = R.drawable.notification_temp_n73; break;
        case -72: id = R.drawable.notification_temp_n72; break;
        case -71: id = R.drawable.notification_temp_n71; break;
        case -70: id = R.drawable.notification_temp_n70; break;
        case -69: id = R.drawable.notification_temp_n69; break;
        case -68: id = R.drawable.notification_temp_n68; break;
        case -67: id = R.drawable.notification_temp_n67; break;
        case -66: id = R.drawable.notification_temp_n66; break;
        case -65: id = R.drawable.notification_temp_n65; break;
        case -64: id = R.drawable.notification_temp_n64; break;
        case -63: id = R.drawable.notification_temp_n63; break;
        case -62: id = R.drawable.notification_temp_n62; break;
        case -61: id = R.drawable.notification_temp_n61; break;
        case -60: id = R.drawable.notification_temp_n60; break;
        case -59: id = R.drawable.notification_temp_n59; break;
        case -58: id = R.drawable.notification_temp_n58; break;
        case -57: id = R.drawable.notification_temp_n57; break;
        case -56: id = R.drawable.notification_temp_n56; break;
        case -55: id = R.drawable.notification_temp_n55; break;
        case -54: id = R.drawable.notification_temp_n54; break;
        case -53: id = R.drawable.notification_temp_n53; break;
        case -52: id = R.drawable.notification_temp_n52; break;
        case -51: id = R.drawable.notification_temp_n51; break;
        case -50: id = R.drawable.notification_temp_n50; break;
        case -49: id = R.drawable.notification_temp_n49; break;
        case -48: id = R.drawable.notification_temp_n48; break;
        case -47: id = R.drawable.notification_temp_n47; break;
        case -46: id = R.drawable.notification_temp_n46; break;
        case -45: id = R.drawable.notification_temp_n45; break;
        case -44: id = R.drawable.notification_temp_n44; break;
        case -43: id = R.drawable.notification_temp_n43; break;
        case -42: id = R.drawable.notification_temp_n42; break;
        case -41: id = R.drawable.notification_temp_n41; break;
	    case -40: id = R.drawable.notification_temp_n40; break;
        case -39: id = R.drawable.notification_temp_n39; break;
        case -38: id = R.drawable.notification_temp_n38; break;
        case -37: id = R.drawable.notification_temp_n37; break;
        case -36: id = R.drawable.notification_temp_n36; break;
        case -35: id = R.drawable.notification_temp_n35; break;
        case -34: id = R.drawable.notification_temp_n34; break;
        case -33: id = R.drawable.notification_temp_n33; break;
        case -32: id = R.drawable.notification_temp_n32; break;
        case -31: id = R.drawable.notification_temp_n31; break;
        case -30: id = R.drawable.notification_temp_n30; break;
        case -29: id = R.drawable.notification_temp_n29; break;
        case -28: id = R.drawable.notification_temp_n28; break;
        case -27: id = R.drawable.notification_temp_n27; break;
        case -26: id = R.drawable.notification_temp_n26; break;
        case -25: id = R.drawable.notification_temp_n25; break;
        case -24: id = R.drawable.notification_temp_n24; break;
        case -23: id = R.drawable.notification_temp_n23; break;
        case -22: id = R.drawable.notification_temp_n22; break;
        case -21: id = R.drawable.notification_temp_n21; break;
        case -20: id = R.drawable.notification_temp_n20; break;
        case -19: id = R.drawable.notification_temp_n19; break;
        case -18: id = R.drawable.notification_temp_n18; break;
        case -17: id = R.drawable.notification_temp_n17; break;
        case -16: id = R.drawable.notification_temp_n16; break;
        case -15: id = R.drawable.notification_temp_n15; break;
        case -14: id = R.drawable.notification_temp_n14; break;
        case -13: id = R.drawable.notification_temp_n13; break;
        case -12: id = R.drawable.notification_temp_n12; break;
        case -11: id = R.drawable.notification_temp_n11; break;
	    case -10: id = R.drawable.notification_temp_n10; break;
	    case -9: id = R.drawable.notification_temp_n9; break;
        case -8: id = R.drawable.notification_temp_n8; break;
        case -7: id = R.drawable.notification_temp_n7; break;
        case -6: id = R.drawable.notification_temp_n6; break;
        case -5: id = R.drawable.notification_temp_n5; break;
        case -4: id = R.drawable.notification_temp_n4; break;
        case -3: id = R.drawable.notification_temp_n3; break;
        case -2: id = R.drawable.notification_temp_n2; break;
        case -1: id = R.drawable.notification_temp_n1; break;
        case 0: id = R.drawable.notification_temp_0; break;
        case 1: id = R.drawable.notification_temp_1; break;
        case 2: id = R.drawable.notification_temp_2; break;
        case 3: id = R.drawable.notification_temp_3; break;
        case 4: id = R.drawable.notification_temp_4; break;
        case 5: id = R.drawable.notification_temp_5; break;
        case 6: id = R.drawable.notification_temp_6; break;
        case 7: id = R.drawable.notification_temp_7; break;
        case 8: id = R.drawable.notification_temp_8; break;
        case 9: id = R.drawable.notification_temp_9; break;
        case 10: id = R.drawable.notification_temp_10; break;
        case 11: id = R.drawable.notification_temp_11; break;
        case 12: id = R.drawable.notification_temp_12; break;
        case 13: id = R.drawable.notification_temp_13; break;
        case 14: id = R.drawable.notification_temp_14; break;
        case 15: id = R.drawable.notification_temp_15; break;
        case 16: id = R.drawable.notification_temp_16; break;
        case 17: id = R.drawable.notification_temp_17; break;
        case 18: id = R.drawable.notification_temp_18; break;
        case 19: id = R.drawable.notification_temp_19; break;
        case 20: id = R.drawable.notification_temp_20; break;
	    case 21: id = R.drawable.notification_temp_21; break;
	    case 22: id = R.drawable.notification_temp_22; break;
        case 23: id = R.drawable.notification_temp_23; break;
        case 24: id = R.drawable.notification_temp_24; break;
        case 25: id = R.drawable.notification_temp_25; break;
        case 26: id = R.drawable.notification_temp_26; break;
        case 27: id = R.drawable.notification_temp_27; break;
        case 28: id = R.drawable.notification_temp_28; break;
        case 29: id = R.drawable.notification_temp_29; break;
        case 30: id = R.drawable.notification_temp_30; break;
        case 31: id = R.drawable.notification_temp_31; break;
        case 32: id = R.drawable.notification_temp_32; break;
        case 33: id = R.drawable.notification_temp_33; break;
        case 34: id = R.drawable.notification_temp_34; break;
        case 35: id = R.drawable.notification_temp_35; break;
        case 36: id = R.drawable.notification_temp_36; break;
        case 37: id = R.drawable.notification_temp_37; break;
        case 38: id = R.drawable.notification_temp_38; break;
        case 39: id = R.drawable.notification_temp_39; break;
        case 40: id = R.drawable.notification_temp_40; break;
        case 41: id = R.drawable.notification_temp_41; break;
        case 42: id = R.drawable.notification_temp_42; break;
        case 43: id = R.drawable.notification_temp_43; break;
        case 44: id = R.drawable.notification_temp_44; break;
        case 45: id = R.drawable.notification_temp_45; break;
        case 46: id = R.drawable.notification_temp_46; break;
        case 47: id = R.drawable.notification_temp_47; break;
        case 48: id = R.drawable.notification_temp_48; break;
        case 49: id = R.drawable.notification_temp_49; break;
        case 50: id = R.drawable.notification_temp_50; break;
        case 51: id = R.drawable.notification_temp_51; break;
        case 52: id = R.drawable.notification_temp_52; break;
        case 53: id = R.drawable.notification_temp_53; break;
        case 54: id = R.drawable.notification_temp_54; break;
        case 55: id = R.drawable.notification_temp_55; break;
        case 56: id = R.drawable.notification_temp_56; break;
        case 57: id = R.drawable.notification_temp_57; break;
        case 58: id = R.drawable.notification_temp_58; break;
        case 59: id = R.drawable.notification_temp_59; break;
        case 60: id = R.drawable.notification_temp_60; break;
        case 61: id = R.drawable.notification_temp_61; break;
        case 62: id = R.drawable.notification_temp_62; break;
        case 63: id = R.drawable.notification_temp_63; break;
        case 64: id = R.drawable.notification_temp_64; break;
        case 65: id = R.drawable.notification_temp_65; break;
        case 66: id = R.drawable.notification_temp_66; break;
        case 67: id = R.drawable.notification_temp_67; break;
        case 68: id = R.drawable.notification_temp_68; break;
        case 69: id = R.drawable.notification_temp_69; break;
        case 70: id = R.drawable.notification_temp_70; break;
        case 71: id = R.drawable.notification_temp_71; break;
        case 72: id = R.drawable.notification_temp_72; break;
        case 73: id = R.drawable.notification_temp_73; break;
        case 74: id = R.drawable.notification_temp_74; break;
        case 75: id = R.drawable.notification_temp_75; break;
        case 76: id = R.drawable.notification_temp_76; break;
        case 77: id = R.drawable.notification_temp_77; break;
        case 78: id = R.drawable.notification_temp_78; break;
        case 79: id = R.drawable.notification_temp_79; break;
        case 80: id = R.drawable.notification_temp_80; break;
	    case 81: id = R.drawable.notification_temp_81; break;
	    case 82: id = R.drawable.notification_temp_82; break;
        case 83: id = R.drawable.notification_temp_83; break;
        case 84: id = R.drawable.notification_temp_84; break;
        case 85: id = R.drawable.notification_temp_85; break;
        case 86: id = R.drawable.notification_temp_86; break;
        case 87: id = R.drawable.notification_temp_87; break;
        case 88: id = R.drawable.notification_temp_88; break;
        case 89: id = R.drawable.notification_temp_89; break;
        case 90: id = R.drawable.notification_temp_90; break;
		case 91: id = R.drawable.notification_temp_91; break;
        case 92: id = R.drawable.notification_temp_92; break;
        case 93: id = R.drawable.notification_temp_93; break;
        case 94: id = R.drawable.notification_temp_94; break;
        case 95: id = R.drawable.notification_temp_95; break;
        case 96: id = R.drawable.notification_temp_96; break;
        case 97: id = R.drawable.notification_temp_97; break;
        case 98: id = R.drawable.notification_temp_98; break;
        case 99: id = R.drawable.notification_temp_99; break;
        case 100: id = R.drawable.notification_temp_100; break;
	    case 101: id = R.drawable.notification_temp_101; break;
        case 102: id = R.drawable.notification_temp_102; break;
        case 103: id = R.drawable.notification_temp_103; break;
        case 104: id = R.drawable.notification_temp_104; break;
        case 105: id = R.drawable.notification_temp_105; break;
        case 106: id = R.drawable.notification_temp_106; break;
        case 107: id = R.drawable.notification_temp_107; break;
        case 108: id = R.drawable.notification_temp_108; break;
        case 109: id = R.drawable.notification_temp_109; break;
	    case 110: id = R.drawable.notification_temp_110; break;
	    case 111: id = R.drawable.notification_temp_111; break;
        case 112: id = R.drawable.notification_temp_112; break;
        case 113: id = R.drawable.notification_temp_113; break;
        case 114: id = R.drawable.notification_temp_114; break;
        case 115: id = R.drawable.notification_temp_115; break;
        case 116: id = R.drawable.notification_temp_116; break;
        case 117: id = R.drawable.notification_temp_117; break;
        case 118: id = R.drawable.notification_temp_118; break;
        case 119: id = R.drawable.notification_temp_119; break;
        case 120: id = R.drawable.notification_temp_120; break;
	    case 121: id = R.drawable.notification_temp_121; break;
	    case 122: id = R.drawable.notification_temp_122; break;
        case 123: id = R.drawable.notification_temp_123; break;
        case 124: id = R.drawable.notification_temp_124; break;
        case 125: id = R.drawable.notification_temp_125; break;
        case 126: id = R.drawable.notification_temp_126; break;
        case 127: id = R.drawable.notification_temp_127; break;
        case 128: id = R.drawable.notification_temp_128; break;
        case 129: id = R.drawable.notification_temp_129; break;
        case 130: id = R.drawable.notification_temp_130; break;
		case 131: id = R.drawable.notification_temp_131; break;
        case 132: id = R.drawable.notification_temp_132; break;
        case 133: id = R.drawable.notification_temp_133; break;
        case 134: id = R.drawable.notification_temp_134; break;
        case 135: id = R.drawable.notification_temp_135; break;
        case 136: id = R.drawable.notification_temp_136; break;
        case 137: id = R.drawable.notification_temp_137; break;
        case 138: id = R.drawable.notification_temp_138; break;
        case 139: id = R.drawable.notification_temp_139; break;
        // Reached only for temperatures outside -99..139; with 140 and above already handled, in
        // practice this means values below -99, which get the n99 drawable.
        default: id = (temp<0)? R.drawable.notification_temp_n99 : R.drawable.notification_temp_139;}
     }
    return id;
  }

  /**
   * Inner (non-static) class, so each callback reaches the enclosing instance's onUpdate. It runs
   * on the handler passed to the constructor, which is the worker handler.
   */
  private class StatusBarObserver extends ContentObserver
  {
    private Context mContext;

    public StatusBarObserver(Handler h, Context context)
    {
      super(h);
      // Stores the application context rather than the one passed in, because the observer stays
      // registered long after the constructor's caller has returned.
      mContext = context.getApplicationContext();
    }

    @Override
    public void onChange(boolean selfChange)
    {
        // selfChange is ignored; every change notification triggers a full rebuild of the
        // notification from the provider.
        StatusBarNotification.this.onUpdate(mContext);
    }
  }
}
