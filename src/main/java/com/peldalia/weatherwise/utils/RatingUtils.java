/*
 * Decides when to prompt the user to rate the app and keeps every answer in the default shared
 * preferences. Each checkAppRated call counts one session. The dialog appears only when the app is
 * not yet rated, the user has not opted out, at least five sessions have been counted and at least
 * five days have passed since the last prompt. Showing the dialog resets both the session count
 * and the prompt time, and its three buttons open the store listing, postpone the next prompt or
 * stop prompts for good.
 */
package com.peldalia.weatherwise.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.peldalia.weatherwise.R;

public class RatingUtils {
	/**
	 * The rated flag is stored only after the store activity starts; if starting it throws, a
	 * toast is shown and prompts keep coming.
	 */
	public static void rateApp(Context c) {
		String appPackageName = c.getPackageName();
		    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
		    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    try {
		        c.startActivity(marketIntent);
		        setAppRated(c, true);
		    } catch (Exception e) {
		    	Toast.makeText(c, "Failed to open Play Store.", Toast.LENGTH_SHORT).show();
		    }
	}
	
	private static void setAppRated(Context c, boolean rated) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean("has_rated_app_key", rated);
		// commit writes synchronously, so the value is stored before the method returns.
		prefEditor.commit();
	}
	
	static void setNeverAskToRate(Context c, boolean neverAsk) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean("never_ask_to_rate_app_key", neverAsk);
		prefEditor.commit();
	}
	
	private static void incrementSessionCount(Context c) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		// A missing count reads as 0, so the first session stores 1.
		int current = sharedPref.getInt("num_times_opened_key", 0);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putInt("num_times_opened_key", current + 1);
		prefEditor.commit();
	}
	
	private static void setSessionCount(Context c, int count) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putInt("num_times_opened_key", count);
		prefEditor.commit();
	}
	
	public static void checkAppRated(Context c, FragmentManager fm) {
		// The count is raised before the check, so with empty preferences the fifth call is the
		// first that can pass the session test, provided five days have also passed.
		incrementSessionCount(c);
		boolean shouldAskToRate = shouldAskToRateApp(c);
		if (shouldAskToRate) {
			RateAppDialogFragment dialog = new RateAppDialogFragment();
			dialog.show(fm, "rate");
			setSessionCount(c, 0); // reset session count
			setTimeOfLastAsk(c, System.currentTimeMillis()); // reset # of days to wait to ask to rate
		}
	}
	
	public static boolean shouldAskToRateApp(Context c) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		
		boolean rated = sharedPref.getBoolean("has_rated_app_key", false);
		boolean neverAskToRate = sharedPref.getBoolean("never_ask_to_rate_app_key", false);
		// 5 days × 24 h × 3600 s × 1000 ms = 432000000 ms.
		long fiveDays =   432000000L;
		int numTimesOpened = sharedPref.getInt("num_times_opened_key", 0);
		final int maxNumSessions = 5;
		
		return !rated && !neverAskToRate && (getTimeSinceLastAsk(c) >= fiveDays) && (numTimesOpened >= maxNumSessions);
	}
	
	/**
	 * With no stored time it stores the current time and returns 0, so the first check starts the
	 * five-day wait rather than prompting; otherwise it returns the milliseconds since the stored
	 * time.
	 */
	private static long getTimeSinceLastAsk(Context c) {
		long diff = 0;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		
		if (!sharedPref.contains("last_time_asked_to_rate")) {
			setTimeOfLastAsk(c, System.currentTimeMillis());
		} else {
			long lastTime = sharedPref.getLong("last_time_asked_to_rate", 0);
			diff = System.currentTimeMillis() - lastTime;
		}
		
		return diff;
	}
	
	static void setTimeOfLastAsk(Context c, long time) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putLong("last_time_asked_to_rate", time);
		prefEditor.commit();
	}
	
	/**
	 * Each button writes one preference: the positive one rates via rateApp, the neutral one
	 * restarts the five-day wait, and the negative one sets the never-ask flag.
	 */
	public static class RateAppDialogFragment extends DialogFragment {
	    @Override  
	    public Dialog onCreateDialog(Bundle savedInstanceState) {  
	        //Use the Builder class for convenient dialog construction  
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
	        return builder.setMessage(R.string.rate_message)
	               .setPositiveButton(getResources().getString(R.string.yes), 
	            		   new DialogInterface.OnClickListener() {  
	                   public void onClick(DialogInterface dialog, int whichButton) {  
	                	   RatingUtils.rateApp(getActivity().getBaseContext());
	                   }  
	               })  
	               .setNeutralButton(getResources().getString(R.string.ask_me_later), new DialogInterface.OnClickListener() {  
	                   public void onClick(DialogInterface dialog, int whichButton) {  
	                	   RatingUtils.setTimeOfLastAsk(getActivity().getBaseContext(), System.currentTimeMillis()); // reset last time asked to rate.
	                   }  
	               })
	               .setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {  
	            	   public void onClick(DialogInterface dialog, int whichButton) {  
	            		   RatingUtils.setNeverAskToRate(getActivity().getBaseContext(), true);
	                   }  
	               })
	               .create();
	    }
	}
}
