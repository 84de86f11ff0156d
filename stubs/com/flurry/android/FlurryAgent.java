/*
 * Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), a hosted analytics
 * service that is not rebuilt. It writes the sessions and events the app reports to the log and
 * sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended");
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null, false);
	}

	public static void logEvent(String eventId, boolean timed) {
		logEvent(eventId, null, timed);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		logEvent(eventId, parameters, false);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.d(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters) + (timed ? " (timed)" : ""));
	}

	public static void onEvent(String eventId) {
		logEvent(eventId);
	}

	public static void endTimedEvent(String eventId) {
		endTimedEvent(eventId, null);
	}

	public static void endTimedEvent(String eventId, Map<String, String> parameters) {
		// The parameters are dropped here, unlike Flurry, which attaches them to the ended event.
		Log.d(TAG, "timed event ended " + eventId);
	}
}
