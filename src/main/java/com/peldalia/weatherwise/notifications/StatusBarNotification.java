package com.peldalia.weatherwise.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.peldalia.weatherwise.MainActivity;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.alarms.WeatherwiseAlarmManager;
import com.peldalia.weatherwise.contentproviders.WeatherProvider;
import com.peldalia.weatherwise.database.WunderUpdateService;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.FileUtils;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

import org.json.JSONObject;

/**
 * This is a singleton class. (refer to as statusbar weather in the comments)
 *
 */
public class StatusBarNotification {
    /**
     * Exactly one ongoing notification exists; every state replaces it through this fixed ID.
     */
    public static final String NOTIFICATION_EXISTS_PREFERENCE = "notification_exists";
    private static StatusBarNotification _instance = null;
    private static final int NOTIFICATION_ID = 9000;

    // A background thread which we can use to trigger the actual update queries
    private HandlerThread mWorkerThread = new HandlerThread("statusbar-worker");
    /**
     * All updates run on this queue, so onUpdate calls never overlap.
     */
    private Handler mWorkerQueue;

    // A content observer which can detect changes in our content provider
    private StatusBarObserver mObserver;

    /**
     * Returns the singleton, creating it on first use
     *
     * @param context
     *      The application context
     */
    public synchronized static StatusBarNotification getInstance(Context context) {
        if(null == _instance)
        {
            _instance = new StatusBarNotification(context);
        }
        return _instance;
    }

    /**
     * Disables the current instance, if any, and drops the singleton
     *
     * @param context
     *      The application context
     */
    public synchronized static void clearInstance(Context context) {
        if(null != _instance)
        {
            _instance.disable(context);
        }
        _instance = null;
    }

    /**
     * Force the status bar to update with the latest forecast
     *
     * @param context
     *      The application context
     */
    public synchronized static void forceUpdate(final Context context) {
        // Does nothing until getInstance has created the singleton.
        if(null != _instance) {
            _instance.mWorkerQueue.post(new Runnable() {
                @Override
                public void run() {
                    _instance.onUpdate(context);
                }
            });
        }
    }

    /**
     * Constructor is private, only want singleton
     */
    private StatusBarNotification(final Context context) {
        // Create a new worker thread which we can trigger to update the status bar
        // and set up its content resolvers
        mWorkerThread.start();
        // The observer is given the worker handler, so its onChange also runs on the worker
        // thread.
        mWorkerQueue = new Handler(mWorkerThread.getLooper());
        mObserver = new StatusBarObserver(mWorkerQueue, context);

        // Setup runs on the worker thread so its queries stay off the caller's thread.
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
     * The status bar weather feature has been enabled, add everything we need.  Specifically,
     * add an observer so that when the location changes we get an update on the change so
     * that we can make sure to update, and create the custom view and add it to the status
     * bar
     *
     * @param context
     *      The application context
     */
    private void onEnabled(final Context context) {
        CrashlyticsHelper.log(Log.DEBUG, "peldalia", "[StatusbarWeather] onEnabled");

        // Set up the alarm mechanism for updating the weather
        WeatherwiseAlarmManager alarmManager = WeatherwiseAlarmManager.getInstance(context);
        // The alarm is created before the first update so refreshes continue after this call.
        alarmManager.createAlarm();

        // Set up a listener that gets triggered any time the location table changes, since it
        // means that a new location was chosen and thus we need to update the data
        ContentResolver r = context.getContentResolver();
        Uri locationUri = WeatherProvider.Location.Locations.CONTENT_URI;
        CrashlyticsHelper.log(Log.DEBUG, "peldalia", "[StatusbarWeather] register observer: " + locationUri.toString());
        // Watches the whole location table until updateObserver narrows the URI after the first
        // query.
        r.registerContentObserver(locationUri, true, mObserver);

        this.onUpdate(context);
    }

    /**
     * Reconstruct the statusbar text fields
     * This should only be called from the worker thread
     *
     * @param context
     *      The application context
     */
    private void onUpdate(final Context context) {
        CrashlyticsHelper.log(Log.DEBUG, "peldalia", "[StatusbarWeather] onUpdate");
        NotificationRemoteView notificationView = new NotificationRemoteView(context.getPackageName(), R.layout.notification_weather);
        Cursor c = null;
        NotificationManager mNotificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // The cursor is closed in the finally block on every return path.
            c = context.getContentResolver().query(WeatherProvider.Location.Locations.CONTENT_URI, null, null, null, null);
            int locationCount = 0;
            if(null != c){
                c.moveToFirst();
                locationCount = c.getCount();
            }
            // A null cursor counts as no locations.
            if (locationCount == 0) {
                // If there are no locations, then remind user to add location
                String ticker = "Weatherwise could not find any locations.";
                String title = "No Saved Locations";
                String message = "Please add a location first.";
                notificationView.setView(title, message);

                mNotificationManager.notify(NOTIFICATION_ID, buildNotification(context, MainActivity.class, Intent.ACTION_VIEW, ticker, notificationView));
                // With no rows there is no row 1 to watch, so the observer stays on the whole
                // table.
                updateObserver(context, WeatherProvider.Location.Locations.CONTENT_URI);
                return;
            }

            // Relies on the cursor having been moved to its first row above.
            WeatherLocation lwLocation = WeatherLocation.CreateWeatherLocation(c);
            // as long as the location table has only one row
            // this is the currently selected location
            // lwid is 1
            Uri locationURI = Uri.withAppendedPath(WeatherProvider.Location.Locations.CONTENT_URI, "1");
            updateObserver(context, locationURI);
            CrashlyticsHelper.log(Log.DEBUG, "peldalia", "[StatusbarWeather] location uri: " + locationURI.toString());

            // Status 0 means unavailable, 1 means refreshing, 2 means data is cached; any other
            // value is only logged.
            if (lwLocation.getWeatherDataStatusCode() == WeatherProvider.Location.Locations._STATUS_UNAVAILABLE) {
                // Weather info is unavailable
                // Build message and especially ticker for weather not available
                String ticker = "Weather info is unavailable. Click to refresh.";
                String title =  "Weather Info Unavailable";
                String message = "Click to refresh";
                notificationView.setView(title, message);

                // Tapping starts WunderUpdateService with an action that refreshes only expired
                // data.
                mNotificationManager.notify(NOTIFICATION_ID, buildNotification(context, WunderUpdateService.class, "com.peldalia.weatherwise.weatherupdateservice.ACTION_UPDATE_EXPIRED_ONLY", ticker, notificationView));
                return;
            } else if (lwLocation.getWeatherDataStatusCode() == WeatherProvider.Location.Locations._STATUS_PENDING) {
                // Weather info is updating from server.
                // Build message and especially ticker for the refresh state
                String ticker = "Updating weather data.";
                String title =  "Refreshing Weather";
                String message = "";
                notificationView.setView(title, message);

                // A null class makes the tap a plain PendingIntent with no target.
                mNotificationManager.notify(NOTIFICATION_ID, buildNotification(context, null, null, ticker, notificationView));
                return;
            } else if (lwLocation.getWeatherDataStatusCode() == WeatherProvider.Location.Locations._STATUS_OK) {
                // Weather info is available, so try to update weather
                try {
                    // Load the file that stores the weather data as a string
                    String fileContents = FileUtils.fileToString(context.getCacheDir().getAbsolutePath() + "/" + lwLocation.getWeatherDataFilePath());

                    // Update the current WeatherInfo object
                    WeatherInfo currentWeatherInfo = WeatherInfo.CreateWeatherInfo(new JSONObject(fileContents));

                    // A null weather string is treated as corrupt, and the catch marks the
                    // location unavailable.
                    if (currentWeatherInfo.getCurrentConditions().getWeather() == null) {
                        throw new Exception("Weather info is corrupt or null. Do not update.");
                    } else {
                        String ticker = currentWeatherInfo.getCurrentConditions().getWeather();

                        notificationView.setView(lwLocation, currentWeatherInfo);
                        mNotificationManager.notify(NOTIFICATION_ID, buildNotification(context, MainActivity.class, null, ticker, notificationView));
                        return;
                    }
                } catch (Exception e) {
                    // Weather update failed, so set status code to 0
                    Log.e("peldalia", "[StatusbarWeather] update failed, mark as unavailable: " + e.toString());

                    // Marks every row with this name as unavailable; the resulting table change
                    // notifies the observer, which reruns onUpdate and shows the unavailable
                    // state.
                    String where = "name = ?";
                    String[] whereArgs = new String[]{lwLocation.getName() + ""};
                    ContentValues values = new ContentValues();
                    values.put("weather_data_status_code", 0);
                    context.getContentResolver().update(WeatherProvider.Location.Locations.CONTENT_URI, values, where, whereArgs);
                }
            }
            // Reached for an unknown status code, or after a failed status 2 update, and the
            // notification is left unchanged.
            Log.e("peldalia", "[StatusbarWeather] unknown status, update failed");
        }finally{
            if(c != null){
                c.close();
            }
        }
    }

    private Notification buildNotification(Context context, Class<?> inputClass, String action, CharSequence ticker, NotificationRemoteView notificationView) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        // The small icon shows the rounded current temperature when weather data is present.
        if(notificationView.isWeatherDataValid()){
            notificationBuilder.setSmallIcon(this.getResourceIDForNotificationIcon(context, Math.round(notificationView.getWeatherInfo().getCurrentConditions().getTemp())));
        }else{
            notificationBuilder.setSmallIcon(R.drawable.weatherwise_notification);
        }


        // The contentView is set again after build() so the custom layout is used on every
        // platform version.
        notificationBuilder.setContent(notificationView);

        notificationBuilder.setOngoing(true);

        // Identical strings are compared by reference here, so an empty string is not reliably
        // skipped.
        if(null != ticker && ticker != ""){
            notificationBuilder.setTicker(ticker);
        }

        final Intent resultIntent;

        if(inputClass == null){
            resultIntent = new Intent();
        }else{
            resultIntent = new Intent(context, inputClass);
        }

        if(action != null || action != "") {
            resultIntent.setAction(action);
        }

        final PendingIntent resultPendingIntent;
        // A blank intent lets a status-only notification still satisfy the content intent
        // requirement.
        if(inputClass == null){
            //null means don't do anything, just a status thing for user to read
            resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else if(Service.class.isAssignableFrom(inputClass)) {
            // A service (the refresh) is started directly; a task stack holds activities only
            resultPendingIntent = PendingIntent.getService(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            // This ensures that navigating backward from the Activity leads out of
            // the app to the Home screen.
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(inputClass);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);

            // Gets a PendingIntent containing the entire back stack
            resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
        }
        notificationBuilder.setContentIntent(resultPendingIntent);

        Notification notificationTemp = notificationBuilder.build();
        notificationTemp.contentView = notificationView;
        return notificationTemp;
    }

    /**
     * Builds a drawable name from the temperature: -5 gives notification_temp_n5 and 72 gives
     * notification_temp_72.
     */
    private int getResourceIDForNotificationIcon(Context context, int currentTemp) {
        int resourceID;
        if (currentTemp < 0) {
            resourceID = context.getResources().getIdentifier("notification_temp_n" + (-currentTemp), "drawable", context.getPackageName());
        } else {
            resourceID = context.getResources().getIdentifier("notification_temp_" + currentTemp, "drawable", context.getPackageName());
        }
        // getIdentifier returns 0 when no drawable has that name, so notification_temp_0 is used
        // instead.
        if (resourceID == 0) {
            // Identifier not found
            resourceID = R.drawable.notification_temp_0;
        }
        return resourceID;
    }

    /**
     * Register for updates on the correct location URI
     *
     * @param context
     *      The application context
     * @param locationURI
     *      The new location URI to trigger on, corresponding to the currently selected
     *      row in the location table of the content provider
     */
    private void updateObserver(final Context context, Uri locationURI) {
        CrashlyticsHelper.log(Log.DEBUG, "peldalia", "[StatusbarWeather] updateObserver");
        ContentResolver r = context.getContentResolver();

        // First, clear any previous registration we had with the observer
        if(null != mObserver) {
            r.unregisterContentObserver(mObserver);
        }

        // Add a new one with the new location URI to notify on updates
        CrashlyticsHelper.log(Log.DEBUG, "peldalia", "[StatusbarWeather] register observer: " + locationURI.toString());
        r.registerContentObserver(locationURI, true, mObserver);
    }

    /**
     * Disable the custom content view in the status bar and tear down the observer,
     * worker thread and alarm
     *
     * @param context The application context
     */
    public void disable(final Context context) {
        CrashlyticsHelper.log(Log.DEBUG, "peldalia", "[StatusbarWeather] onDisable");

        NotificationManager mNotificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the ongoing notification before the observer and worker thread are torn down.
        mNotificationManager.cancel(NOTIFICATION_ID);

        // Stop observing location changes
        if(null != mObserver)
        {
            ContentResolver r = context.getContentResolver();
            r.unregisterContentObserver(mObserver);
            mObserver = null;
        }

        // Tear down our worker queue
        if(null != mWorkerQueue) {
            // Quitting the looper drops posted updates that have not run yet; the instance cannot
            // be restarted afterwards.
            mWorkerQueue.getLooper().quit();
        }

        // Remove the alarm
        WeatherwiseAlarmManager alarmManager = WeatherwiseAlarmManager.getInstance(context);
        alarmManager.removeAlarm();
    }

    /**
     * Observer class which gets triggered on changes in the location table - because this
     * table has one row and we update the row we are interested in whenever we want to
     * update via the alarm manager, if we ever get a change event we need to force
     * an update
     */
    private class StatusBarObserver extends ContentObserver
    {
        private Context mContext;

        /**
         * Holds the application context so it does not keep an Activity alive.
         */
        public StatusBarObserver(Handler h, Context context) {
            super(h);

            mContext = context.getApplicationContext();
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // Every change, whoever made it, runs a full rebuild on the worker thread.
            StatusBarNotification.this.onUpdate(mContext);
        }
    }
}
