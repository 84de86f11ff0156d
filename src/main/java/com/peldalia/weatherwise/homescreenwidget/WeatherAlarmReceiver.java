/*
 * Forwards every broadcast it receives to WeatherUpdateService as wakeful work, copying the
 * broadcast's action so the service can choose which locations to refresh.
 */
package com.peldalia.weatherwise.homescreenwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class WeatherAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent update = new Intent(context, WeatherUpdateService.class);
    update.setAction(intent.getAction());
    WakefulIntentService.sendWakefulWork(context, update);
  }

}
