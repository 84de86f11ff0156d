/*
 * Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android), which is a hosted
 * service and is not rebuilt. It takes the keys the app hands it and drops them, writes the log
 * lines to the log, and sends nothing.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	/**
	 * Empty here, unlike the real SDK, which starts crash reporting.
	 */
	public static void start(Context context) {
	}

	public static void setBool(String key, boolean value) {
	}

	public static void setString(String key, String value) {
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}
}
