package com.peldalia.weatherwise.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class WeatherwiseAlarmManager {
	
	// Constants
	public static String ALARM_INTENT_ACTION_NAME = "ALARM_UPDATE_WEATHER";
	public static String ALARM_INTENT_EXTRA_ID = "ALARM_ID";
	public static String ALARM_ENABLED_PREFERENCE = "ALARM_ENABLED";
	/**
	 * 1000 * 60 * 15 = 900000 ms, used as both the first delay and the repeat period.
	 */
	private static int TIME_INTERVAL_IN_MILLISECONDS = 1000*60*15; //default 15 minutes

	// Singleton fields
	private static WeatherwiseAlarmManager mInstance;
	
	// Private Fields
	private static Context mContext;
	private static AlarmManager mSystemAlarmManager;
	private static Intent mAlarmIntent;
	private static PendingIntent mAlarmPendingIntent;
	/**
	 * Used both as the PendingIntent request code and as the extra, so createAlarm and removeAlarm
	 * build matching PendingIntents and cancel targets the scheduled one.
	 */
	private static final int mAlarmID = 232;
	
	/**
	 * Singleton constructor. Stores the passed in Android Context and
	 * grabs the system alarm manager from it.
	 * 
	 * @param context
	 */
	private WeatherwiseAlarmManager(Context context) {
		// Save the context
		mContext = context;
		
		// Create our system alarm manager to grab the system level alarm tools
		mSystemAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * Returns an instance of the WeatherwiseAlarmManager class with a reference
	 * to the app context.
	 * 
	 * @param context Android context associated to the class
	 * @return Singleton instance of WeatherwiseAlarmManager
	 */
	public static WeatherwiseAlarmManager getInstance(Context context) {
		// Create a new instance object of this class if it hasn't been created yet
		if(mInstance == null) {
			mInstance = new WeatherwiseAlarmManager(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Creates the weatherwise alarm for future waking up on a set time interval
	 * if conditions require an alarm to exist.
	 */
	public void createAlarm() {
		// The ALARM_ENABLED flag guards against scheduling twice; it mirrors what this class last
		// set, not what the system actually holds.
		boolean doesAlarmNeedToExist = doPreferencesRequireAlarm();
		
		if(doesAlarmNeedToExist) {
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean isAlarmEnabled = config.getBoolean(ALARM_ENABLED_PREFERENCE, false);
			
			if(!isAlarmEnabled){
				// Create the alarm manager intent information
				mAlarmIntent = new Intent(mContext, WeatherwiseAlarmReceiver.class);
				mAlarmIntent.setAction(ALARM_INTENT_ACTION_NAME);
				mAlarmIntent.putExtra(ALARM_INTENT_EXTRA_ID, mAlarmID);
				// FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent so only the new
				// one is live.
				mAlarmPendingIntent = PendingIntent.getBroadcast(mContext, mAlarmID, mAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				// Create a new alarm to handle the updates
				mSystemAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + TIME_INTERVAL_IN_MILLISECONDS, TIME_INTERVAL_IN_MILLISECONDS, mAlarmPendingIntent);
			
				SharedPreferences.Editor editor = config.edit();
				editor.putBoolean(ALARM_ENABLED_PREFERENCE, true);
				// The flag is written only after scheduling, so the next createAlarm call skips
				// while it stays true.
				editor.commit();
			}
		}
	}
	
	/**
	 * Attempts to cancel any update alarm that is set in the system global
	 * alarm manager that is not needed by the current preferences.
	 */
	public void removeAlarm() {
		boolean doesAlarmNeedToExist = doPreferencesRequireAlarm();
		
		if(!doesAlarmNeedToExist) {
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean isAlarmEnabled = config.getBoolean(ALARM_ENABLED_PREFERENCE, false);
			
			// Cancels only when the flag says an alarm was set; if the flag is stale the system
			// alarm remains.
			if(isAlarmEnabled){
				
				// Populate an intent to access the current broadcast intent
				mAlarmIntent = new Intent(mContext, WeatherwiseAlarmReceiver.class);
				mAlarmIntent.setAction(ALARM_INTENT_ACTION_NAME);
				mAlarmIntent.putExtra(ALARM_INTENT_EXTRA_ID, mAlarmID);
				mAlarmPendingIntent = PendingIntent.getBroadcast(mContext, mAlarmID, mAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				
				// Cancel out the alarm in the system alarm schedule
				mSystemAlarmManager.cancel(mAlarmPendingIntent);
				
				SharedPreferences.Editor editor = config.edit();
				editor.putBoolean(ALARM_ENABLED_PREFERENCE, false);
				editor.commit();
			}
		}
	}
	
	/**
	 * Alarms do not survive a reboot while the stored flag does, so the flag is cleared first,
	 * otherwise createAlarm would see true and skip rescheduling.
	 */
	public void onBootConfiguration() {
		// Reset the alarm as though it is not created
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = config.edit();
		editor.putBoolean(ALARM_ENABLED_PREFERENCE, false);
		editor.commit();
		
		// Now Create the Alarm since we just reset
		createAlarm();
	}
	
	/**
	 * Determines if a weatherwise alarm creation is needed based upon
	 * current preferences such as
	 * 
	 * - Does there exist any widgets on the home screen?
	 * - Should there be a status bar notification?
	 * - Does the main application exist?
	 * 
	 * @return Alarm needs to be created (true)
	 */
	private boolean doPreferencesRequireAlarm() {
		boolean alarmNeedsToExist = false;
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// Check other weather updating needs
		boolean widgetExists = config.getInt("num_of_widgets_that_exist", 0) < 1 ? false : true;
		boolean statusBarNotificationExists = config.getBoolean("settings_status_bar_enabled_key", false);
		boolean mainAppExists = config.getBoolean("main_app_exists", false);
		
		// Set the value
		if( widgetExists || statusBarNotificationExists || mainAppExists) {
			alarmNeedsToExist = true;
		}
		
		// Return the value
		return alarmNeedsToExist;
	}
}
