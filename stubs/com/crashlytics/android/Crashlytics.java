/*
 * Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android), which is a hosted
 * service and is not rebuilt. It keeps the keys and log lines the app hands it in memory and
 * sends nothing.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

	private static final Map<String, String> sKeys = new HashMap<String, String>();

	public static void start(Context context) {
	}

	public static synchronized void setBool(String key, boolean value) {
		sKeys.put(key, Boolean.toString(value));
	}

	public static synchronized void setString(String key, String value) {
		sKeys.put(key, value);
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}
}
