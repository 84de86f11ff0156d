/*
 * Holds one shared set of date and time strings and turns them into a clock reading.
 * setDatesAndTimes stores the strings in a lazily created single instance. getTime then returns
 * either the device's current time or, once strings are stored and the preference allows it, the
 * current UTC clock shifted by the gap that getUTCOffset measures between the two observation
 * clocks.
 */
package com.peldalia.weatherwise.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.peldalia.weatherwise.R;

public class LocalTimeConverter {
	private String date;
	private String time;
	private String utcDate;
	private String utcTime;
	private String obsTime;
	private String localObsTime;
	/**
	 * Stays null until setDatesAndTimes first runs, and getTime falls back to the device clock
	 * while it is null.
	 */
	private static LocalTimeConverter INSTANCE = null;
	
	public static synchronized void setDatesAndTimes(String idate,String itime,
			 String iutcDate, String iutcTime, 
			 String iobsTime, String ilocalObsTime) {
		if (INSTANCE == null) {
			INSTANCE = new LocalTimeConverter();
			INSTANCE.setDateTimes(idate, itime, iutcDate, iutcTime, iobsTime, ilocalObsTime);
		}
		else {
			INSTANCE.setDateTimes(idate, itime, iutcDate, iutcTime, iobsTime, ilocalObsTime);
		}
		
	}
	
	public static synchronized Time getTime(boolean useLocTime) {
		Time aTime;
		
		if (INSTANCE == null || !useLocTime) {
			aTime = new Time();
			aTime.setToNow();
		}
		else {
			
			aTime = INSTANCE.getLocTime();
		}
		return aTime;
	}
	
	public static synchronized Time getTime(Context context) {
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference defaults to true, so a missing setting selects the shifted clock.
		boolean useLocTime = config.getBoolean(context.getString(R.string.pref_use_local_time), true);
		return getTime(useLocTime);
	}
	
	private LocalTimeConverter() {
	}
	
	public void setDateTimes(String idate,String itime,
			 String iutcDate, String iutcTime, 
			 String iobsTime, String ilocalObsTime) {
		date = idate;
		time = itime;
		utcDate = iutcDate;
		utcTime = iutcTime;
		obsTime = iobsTime;
		localObsTime = ilocalObsTime;
	}
	
	/**
	 * Returns in milliseconds how far the localObsTime clock runs ahead of the obsTime clock.
	 * Dates are read as year-month-day and times as HHMM integers, so "1430" gives hour 14, minute
	 * 30. A date with fewer than three dash-separated parts throws IndexOutOfBoundsException.
	 */
	public long getUTCOffset() {
		Time lTime = new Time();
		Time uTime = new Time();
		String[] splitDate,splitObsTime,splitObs,splitLocal,locDate,locTime;
		int hour,minute;
		
		try {
			splitDate = date.split("-");
			hour = Integer.parseInt(time)/100;
			minute = Integer.parseInt(time)%100;
			lTime.set(0,minute,hour,Integer.parseInt(splitDate[2]),Integer.parseInt(splitDate[1]),Integer.parseInt(splitDate[0]));
		} catch (IndexOutOfBoundsException e) {
			throw new IndexOutOfBoundsException();
		}
		
		try {
			splitDate = utcDate.split("-");
			hour = Integer.parseInt(utcTime)/100;
			minute = Integer.parseInt(utcTime)%100;
			uTime.set(0,minute,hour,Integer.parseInt(splitDate[2]),Integer.parseInt(splitDate[1]),Integer.parseInt(splitDate[0]));
		} catch (IndexOutOfBoundsException e) {
			throw new IndexOutOfBoundsException();
		}
		
		
		// obsTime is read as "h:mm AM/PM" and localObsTime as "date h:mm AM/PM"; oTime also takes
		// the localObsTime date.
		splitObs = obsTime.split(" ");
		splitObsTime = splitObs[0].split(":");
		splitLocal = localObsTime.split(" ");
		locDate = splitLocal[0].split("-");
		locTime = splitLocal[1].split(":");
		
		// Twelve-hour to 24-hour: 12 AM gives 0, 12 PM gives 12, and 3 PM gives 15.
		if (splitObs[1].equals("AM")) {
			hour = Integer.parseInt(splitObsTime[0])%12;
		}
		else {
			hour = Integer.parseInt(splitObsTime[0])%12 + 12;
		}
		
		Time oTime = new Time();
		oTime.set(0,Integer.parseInt(splitObsTime[1]),hour,Integer.parseInt(locDate[2]),Integer.parseInt(locDate[1]),Integer.parseInt(locDate[0]));
	
		if (splitLocal[2].equals("AM")) {
			hour = Integer.parseInt(locTime[0])%12;
		}
		else {
			hour = Integer.parseInt(locTime[0])%12 + 12;
		}
		
		Time loTime = new Time();
		loTime.set(0,Integer.parseInt(locTime[1]),hour,Integer.parseInt(locDate[2]),Integer.parseInt(locDate[1]),Integer.parseInt(locDate[0]));
		
		// Because oTime borrows loTime's date, it may sit a day off. The branches below move it
		// back or forward one day, depending on whether the UTC stamp is before, after or equal to
		// the local stamp and on which half of the day each clock reads.
		long oneDay = 1000*60*60*24;
		
		//We need an extra check to see if UTC and local time dates match.
		if (uTime.before(lTime)) {
			if (oTime.hour < 12) {
				if (loTime.hour < 12 && loTime.before(oTime)) {
					long milli = oTime.toMillis(true);
					milli = milli - oneDay;
					oTime.set(milli);
				}
			}
			else {
				if (loTime.hour > 11) {
					if (loTime.before(oTime)) {
						long milli = oTime.toMillis(true);
						milli = milli - oneDay;
						oTime.set(milli);
					}
				}
				else {
					long milli = oTime.toMillis(true);
					milli = milli - oneDay;
					oTime.set(milli);
				}
			}
		}
		else if (uTime.after(lTime)) {
			if (oTime.hour < 12) {
				if (loTime.hour < 12) {
					if (loTime.after(oTime)) {
						long milli = oTime.toMillis(true);
						milli = milli + oneDay;
						oTime.set(milli);
					}
				}
				else {
					long milli = oTime.toMillis(true);
					milli = milli + oneDay;
					oTime.set(milli);
				}
			}
			else {
				if (loTime.hour > 11) {
					if (loTime.after(oTime)) {
						long milli = oTime.toMillis(true);
						milli = milli + oneDay;
						oTime.set(milli);
					}
				}
			}
		}
		else {
			// Example: with obs 11:00 PM and local 2:00 AM, oTime moves to the previous day at
			// 23:00, so the result is 3 hours, 10800000.
			if (oTime.hour > 11 && loTime.hour < 12) {
				long milli = oTime.toMillis(true);
				milli = milli - oneDay;
				oTime.set(milli);
			}
		}
		
		long oMilli = oTime.toMillis(true);
		long loMilli = loTime.toMillis(true);
		
		return loMilli - oMilli;
		
	}
	
	/**
	 * Shifts the current instant by getUTCOffset and reads its fields on the UTC clock. It then
	 * copies them, with seconds zeroed, into a Time in the default zone, so with UTC at 10:15 and
	 * an offset of 3 hours it reads 13:15.
	 */
	public Time getLocTime() {
		Time aTime = new Time();
		Time temp = new Time();
		
		temp.set(System.currentTimeMillis() + getUTCOffset());
		temp.switchTimezone("UTC");
		
		aTime.set(0,temp.minute,temp.hour,temp.monthDay,temp.month,temp.year);
		
		return aTime;
	}
	
}
