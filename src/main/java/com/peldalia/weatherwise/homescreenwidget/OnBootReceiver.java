/*
 * Re-arms the widget's update alarms on any broadcast it receives, without checking the intent's
 * action, by passing the default shared preferences and true to
 * WeatherWiseWidget.safeToggleAlarms.
 */
package com.peldalia.weatherwise.homescreenwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OnBootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    //set the alarms
    WeatherWiseWidget.safeToggleAlarms(context, prefs, true);
  }
}
