/*
 * Receiver that forwards every broadcast it gets to the WeatherwiseAlarmManager singleton's
 * onBootConfiguration. The intent's action is not checked, so any broadcast it is registered for
 * triggers the same alarm setup.
 */
package com.peldalia.weatherwise.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldalia.weatherwise.alarms.WeatherwiseAlarmManager;

public class OnBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	//Set up the app to start updates...
    	Log.i("OnBoot", "Received on boot call!");

	    WeatherwiseAlarmManager alarmManager = WeatherwiseAlarmManager.getInstance(context);
	    alarmManager.onBootConfiguration();

    }
}
