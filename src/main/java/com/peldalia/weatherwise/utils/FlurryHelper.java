/*
 * Sends analytics events to Flurry through static methods that share a few static flags and two
 * lazily made helpers. createInstance picks the API key by device type and must run before
 * startActivitySession reads it. appLaunched records the start time used for "time in app"
 * parameters and registers local broadcast receivers that turn store purchase and download
 * broadcasts into timed events. Location search, forecast drawer and theme store events are
 * guarded by flags, so repeated opens or closes log one begin and one end.
 */
package com.peldalia.weatherwise.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.database.LocationManager;
import com.peldalia.weatherwise.iab.models.LWInAppProduct;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.models.LWProductBundle;
import com.peldalia.weatherwise.iab.store.LWStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for log analytics to Flurry.
 *
 */
public class FlurryHelper {

	/*********************************
	 * Singleton management
	 *********************************/

	private static FlurryHelper mInstance = null;

	/**
	 * Returns the existing instance on later calls, so the key chosen on the first call is kept.
	 */
	public static FlurryHelper createInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FlurryHelper(context);
		}
		return mInstance;
	}

	public static FlurryHelper getInstance() {
		return mInstance;
	}

	/*********************************
	 * Private member variables/static constants
	 *********************************/

	// flag tracks whether a search is in progress
	private static boolean mInLocationSearch = false;

	// flag tracks when forecast drawer is open
	private static boolean mForecastDrawerOpened = false;

    static boolean mIsInThemeStore = false;
	
	private String mFlurryKey = null;

	/*********************************
	 * Private constructor
	 *********************************/

	private FlurryHelper(Context context) {
        // The key is picked from the tablet resource flag, so tablets and phones report under
        // separate keys.
        if (DeviceStateHelper.isDeviceATablet(context)) {
            // tablet key
            mFlurryKey = "YOUR_FLURRY_TABLET_KEY";
        } else {
            // phone key
            mFlurryKey = "YOUR_FLURRY_PHONE_KEY";
        }
	}

	/*********************************
	 * Protected methods
	 *********************************/

	protected String getFlurryKey() {
		return mFlurryKey;
	}

	/*********************************
	 * API Methods
	 *********************************/

	public static void startActivitySession(Context context) {
		// Calls getInstance without a null check, so createInstance must have run first or this
		// throws NullPointerException.
		FlurryAgent.onStartSession(context, FlurryHelper.getInstance().getFlurryKey());
	}

	public static void endActivitySession(Context context) {
		FlurryAgent.onEndSession(context);
	}

	public static void appLaunched(Context context) {
		// init time keeper for cumulative times
		TimeKeeper.getInstance().setAppStartTime();
		// Registers the store receivers only once; later calls leave the first registration in
		// place, though the start time above is reset on each call.
		StoreUpdateReceiver.createInstance(context);
	}

	public static long getTimeInApp() {
		long timeInApp = 0;
		// Without appLaunched the start time is 0, so this returns 0 and logs an error instead of
		// a span measured from the epoch. Example: start set at 1,000 ms and now 61,000 ms gives
		// 60,000.
		if (!TimeKeeper.getInstance().wasAppStartTimeSet()) {
			CrashlyticsHelper.log(Log.ERROR, "peldalia",
					"FlurryHelper.appLaunched() was not called! " + "Must be called at the start of the app!");
		} else {
			timeInApp = TimeKeeper.getInstance().getTimeSinceAppStart();
		}
		return timeInApp;
	}

	public static void logAppLaunch(String themeInUse, boolean randomizeThemesEnabled, boolean metricUnits,
			boolean clock24Hour, int numberOfSavedLocations, int numberOfInstalledThemes) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("theme", themeInUse);
		params.put("randomize themes", randomizeThemesEnabled ? "enabled" : "disabled");
		params.put("units", metricUnits ? "metric" : "imperial");
		params.put("clock", clock24Hour ? "24HR" : "12HR");
		// Counts are turned into strings by concatenating with the empty string, because the
		// parameter map holds only strings.
		params.put("saved locations count", "" + numberOfSavedLocations);
		params.put("installed themes count", "" + numberOfInstalledThemes);

		FlurryAgent.logEvent("App_Launch", params);
	}

	public static void logLocationSearchEntered(Context context, boolean fromButton) {
		// A second entry while already in search is ignored, so only one timed event is open;
		// logLocationSearchExited clears the flag and ends it.
		if (!mInLocationSearch) {
			// begin the timing event if we're not currently in location search
			mInLocationSearch = true;

			Map<String, String> params = new HashMap<String, String>();
			params.put("time in app", getTimeInApp() + "");
			params.put("from button", fromButton ? "yes" : "no");
			params.put("number of saved locations", LocationManager.getStoredLocationCount(context) + "");

			// The third argument true makes this a timed event, ended later by endTimedEvent with
			// the same event name.
			FlurryAgent.logEvent("LocationSearchView_Opened", params, true);
		}
	}

	public static void logLocationSearchExited() {
		// Ending when no search is open does nothing, so a stray exit cannot end an event that was
		// never started.
		if (mInLocationSearch) {
			// end the timing event only if a search is currently in progress
			mInLocationSearch = false;
			FlurryAgent.endTimedEvent("LocationSearchView_Opened");
		}
	}

	public static void logForecastDrawerOpened(boolean fromButton, boolean alertsAvailable) {
		// Same open/closed guard as location search: the flag ensures one ForecastView_Opened
		// begin per matching logForecastDrawerClosed.
		if (!mForecastDrawerOpened) {
			mForecastDrawerOpened = true;

			// create the params
			Map<String, String> params = new HashMap<String, String>();
			params.put("time in app", getTimeInApp() + "");
			params.put("from button", fromButton ? "yes" : "no");
			params.put("alerts available", alertsAvailable ? "yes" : "no");

			FlurryAgent.logEvent("ForecastView_Opened", params, true);
		}
	}

	public static void logForecastDrawerClosed() {
		if (mForecastDrawerOpened) {
			mForecastDrawerOpened = false;
			FlurryAgent.endTimedEvent("ForecastView_Opened");
		}
	}

	public static void logThemeStoreEntered(boolean storeDataWasLoaded) {
		if (!mIsInThemeStore) {
			mIsInThemeStore = true;
			// create the params
			Map<String, String> params = new HashMap<String, String>();
			// Takes the elapsed time straight from TimeKeeper, without the start-time check that
			// getTimeInApp makes.
			params.put("time in app", TimeKeeper.getInstance().getTimeSinceAppStart() + "");
			params.put("store data was loaded", storeDataWasLoaded ? "true" : "false");

			FlurryAgent.logEvent("Theme_Store_Entered", params, true);
		}
	}

	public static void logThemeStoreExited(boolean storeDataWasLoaded) {
		if (mIsInThemeStore) {
			mIsInThemeStore = false;
			// create the params
			Map<String, String> params = new HashMap<String, String>();
			params.put("store data was loaded", storeDataWasLoaded ? "true" : "false");
			//TODO: why a PARAM on ending an event?
			FlurryAgent.endTimedEvent("Theme_Store_Entered", params);
		}
	}

	/**
	 * These selection events are plain, untimed events carrying the product identifier and a
	 * caller-supplied location label.
	 */
	public static void logBundleAdBannerSelected(String bundleProductIdentifier, String where) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("bundle", bundleProductIdentifier);
		params.put("where", where);
		FlurryAgent.logEvent("Bundle_Ad_Banner_Selected", params);
	}

	public static void logThemeSelected(String themeIdentifier, String where) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("theme", themeIdentifier);
		params.put("where", where);
		FlurryAgent.logEvent("Theme_Store_Theme_Selected", params);
	}

	public static void logBundleSelected(String bundleProductIdentifier, String where) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("bundle", bundleProductIdentifier);
		params.put("where", where);
		FlurryAgent.logEvent("Theme_Store_Bundle_Selected", params);
	}

	public static void logThemePurchaseStarted(String themeProductIdentifier) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("theme", themeProductIdentifier);
		// Starts a timed event that logThemePurchaseFinished ends by the same name.
		FlurryAgent.logEvent("Theme_Purchase_Started", params, true);
	}

	/**
	 * Ends the timed start event with the outcome, then logs a separate outcome-named event with
	 * the theme. For example, success=false ends Theme_Purchase_Started with success "no" and logs
	 * Theme_Purchase_Failed.
	 */
	public static void logThemePurchaseFinished(String themeProductIdentifier, boolean success) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("success", (success ? "yes" : "no"));
		//TODO: why a PARAM on ending an event?
		FlurryAgent.endTimedEvent("Theme_Purchase_Started", params);
		// A new map is made so the outcome event carries only the product identifier, not the
		// success flag.
		params = new HashMap<String, String>();
		params.put("theme", themeProductIdentifier);
		FlurryAgent.logEvent(success ? "Theme_Purchase_Finished_Successfully"
				 : "Theme_Purchase_Failed", params);
	}

	public static void logBundlePurchaseStarted(String bundleProductIdentifier) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("bundle", bundleProductIdentifier);
		FlurryAgent.logEvent("Bundle_Purchase_Started", params, true);
	}

	/**
	 * Same two-step pattern as the theme purchase: end the timed bundle event with the outcome,
	 * then log a Finished_Successfully or Failed event.
	 */
	public static void logBundlePurchaseFinished(String bundleProductIdentifier, boolean success) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("success", (success ? "yes" : "no"));
		//TODO: why a PARAM on ending an event?
		FlurryAgent.endTimedEvent("Bundle_Purchase_Started", params);
		params = new HashMap<String, String>();
		params.put("bundle", bundleProductIdentifier);
		FlurryAgent.logEvent(success ? "Bundle_Purchase_Finished_Successfully"
				 : "Bundle_Purchase_Failed", params);
	}

	public static void logThemeDownloadStarted(String themeProductIdentifier) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("theme", themeProductIdentifier);
		FlurryAgent.logEvent("Theme_Download_Started", params, true);
	}

	/**
	 * Same end-then-log pattern for downloads, pairing with logThemeDownloadStarted.
	 */
	public static void logThemeDownloadFinished(String themeProductIdentifier, boolean success) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("success", (success ? "yes" : "no"));
		//TODO: why a PARAM on ending an event?
		FlurryAgent.endTimedEvent("Theme_Download_Started", params);
		params = new HashMap<String, String>();
		params.put("theme", themeProductIdentifier);
		FlurryAgent.logEvent(success ? "Theme_Download_Finished_Successfully"
				 : "Theme_Download_Failed", params);
	}
	
	/*********************************
	 * Private inner classes
	 *********************************/

	private static class StoreUpdateReceiver {

		/**
		 * Handles purchase start and finish broadcasts. The identifier is looked up as a product
		 * first and as a bundle second, and the type of the match picks theme or bundle logging.
		 */
		private class ProductPurchaseBroadcastReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				final String productIdentifier = intent.getStringExtra("lwstore_broadcast_extra_product_identifier");
				// try to find in products
				LWInAppProduct product = LWStore.getInstance().getProduct(productIdentifier);
				// if it's not a product, try to find in bundles
				if (product == null) {
					product = LWStore.getInstance().getBundle(productIdentifier);
				}
				// If the identifier matches neither a product nor a bundle, product stays null,
				// neither instanceof test passes and nothing is logged.
				if (action.equals("lwstore_purchase_started_action")) {
					if (product instanceof LWProduct) {
						logThemePurchaseStarted(productIdentifier);
					} else if (product instanceof LWProductBundle) {
						logBundlePurchaseStarted(productIdentifier);
					}
				} else if (action.equals("lwstore_purchase_finished_action")) {
					// A finish broadcast without the success extra counts as a failure.
					boolean success = intent.getBooleanExtra("lwstore_broadcast_extra_success", false);
					if (product instanceof LWProduct) {
						logThemePurchaseFinished(productIdentifier, success);
					} else if (product instanceof LWProductBundle) {
						logBundlePurchaseFinished(productIdentifier, success);
					}
				}
			}
		}

		/**
		 * Download broadcasts carry only an identifier and are always logged as theme downloads,
		 * with no product lookup.
		 */
		private class ThemeDownloadBroadcastReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				final String productIdentifier = intent.getStringExtra("lwstore_broadcast_extra_product_identifier");
				if (action.equals("lwstore_download_started_action")) {
					logThemeDownloadStarted(productIdentifier);
				} else if (action.equals("lwstore_download_finished_action")) {
					boolean success = intent.getBooleanExtra("lwstore_broadcast_extra_success", false);
					logThemeDownloadFinished(productIdentifier, success);
				}
			}
		}

		/**
		 * The single instance is created from appLaunched. Its constructor registers both
		 * receivers, so the null guard in createInstance keeps each store event from being logged
		 * more than once.
		 */
		private static StoreUpdateReceiver mInstance = null;

		private LocalBroadcastManager mBroadcastManager;
		private ProductPurchaseBroadcastReceiver mPurchaseUpdateReceiver;
		private ThemeDownloadBroadcastReceiver mDownloadUpdateReciever;

		static void createInstance(Context context) {
			if (mInstance == null) {
				mInstance = new StoreUpdateReceiver(context);
			}
		}

		static StoreUpdateReceiver getInstance() {
			return mInstance;
		}

		private StoreUpdateReceiver(Context context) {

			// Registers on the app-local broadcast manager, so only broadcasts sent through
			// LocalBroadcastManager in this process reach these receivers.
			mBroadcastManager = LocalBroadcastManager.getInstance(context);
			IntentFilter purchaseUpdatesIntentFilter = new IntentFilter();
			purchaseUpdatesIntentFilter.addAction("lwstore_purchase_finished_action");
			purchaseUpdatesIntentFilter.addAction("lwstore_purchase_started_action");
			mPurchaseUpdateReceiver = new ProductPurchaseBroadcastReceiver();
			mBroadcastManager.registerReceiver(mPurchaseUpdateReceiver, purchaseUpdatesIntentFilter);
			IntentFilter downloadUpdatesIntentfilter = new IntentFilter();
			downloadUpdatesIntentfilter.addAction("lwstore_download_finished_action");
			downloadUpdatesIntentfilter.addAction("lwstore_download_started_action");
			mDownloadUpdateReciever = new ThemeDownloadBroadcastReceiver();
			mBroadcastManager.registerReceiver(mDownloadUpdateReciever, downloadUpdatesIntentfilter);

		}

	}

	/**
	 * Holds the wall-clock start time for "time in app" parameters; it is created lazily on first
	 * use and shared by all FlurryHelper methods.
	 */
	private static class TimeKeeper {

		private static TimeKeeper mInstance = null;

		long mAppStartTime = 0;

		/**
		 * A separate flag is needed because mAppStartTime stays 0 until setAppStartTime, and this
		 * lets getTimeInApp tell an unset start from a real one.
		 */
		boolean mAppStartTimeSet = false;

		static TimeKeeper getInstance() {
			if (mInstance == null) {
				mInstance = new TimeKeeper();
			}
			return mInstance;
		}

		void setAppStartTime() {
			mAppStartTimeSet = true;
			mAppStartTime = System.currentTimeMillis();
		}

		boolean wasAppStartTimeSet() {
			return mAppStartTimeSet;
		}

		/**
		 * Wall-clock difference in milliseconds; a change to the system clock shifts the result.
		 */
		long getTimeSinceAppStart() {
			return System.currentTimeMillis() - mAppStartTime;
		}

	}

}
