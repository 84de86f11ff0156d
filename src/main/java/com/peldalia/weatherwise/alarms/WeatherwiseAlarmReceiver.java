package com.peldalia.weatherwise.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldalia.weatherwise.database.WunderUpdateService;

public class WeatherwiseAlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Read the alarm id from the extras (value is not used)
		intent.getExtras().getInt(WeatherwiseAlarmManager.ALARM_INTENT_EXTRA_ID);
		
		// Create a service call and send it the wakeful worker
		WunderUpdateService.sendWakefulWork(context, new Intent(context, WunderUpdateService.class).setAction("com.peldalia.weatherwise.weatherupdateservice.ACTION_UPDATE_EXPIRED_ONLY"));
	}
}
