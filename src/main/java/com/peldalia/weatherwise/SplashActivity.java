/*
 * Shows a splash screen and then decides where the app opens: after a two-second delay on a normal
 * launch, or straight away for a deep-link intent carrying a referral code, promo code, theme or
 * artist. Referral and promo codes are checked asynchronously through ReferralManager callbacks.
 * Once that check is done, the destination depends on whether LWStore failed, finished or is still
 * launching. While the store is still launching, the pending action and its value are kept in
 * fields. StoreLaunchReceiver resumes the action when the store's local broadcast arrives, but
 * only between onStart and onStop. Each load method starts its destination and finishes the
 * splash, so Back does not return here.
 */
package com.peldalia.weatherwise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import com.crashlytics.android.Crashlytics;
import com.peldalia.weatherwise.database.LocationManager;
import com.peldalia.weatherwise.database.ThemeManager;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.models.LWProductOwner;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.themes.ThemeStoreBundleActivity;
import com.peldalia.weatherwise.themes.ThemeStoreFreeThemesActivity;
import com.peldalia.weatherwise.themes.ThemeStoreThemePreviewActivity;
import com.peldalia.weatherwise.themes.helpers.PromotionManager;
import com.peldalia.weatherwise.themes.helpers.ReferralManager;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.DeviceStateHelper;
import com.peldalia.weatherwise.utils.FlurryHelper;

public class SplashActivity extends BaseActivity {
	
	// Deep link actions and parameters
	private static final String URI_ACTION_REFERRAL = "com.peldalia.weatherwise.action.REFERRAL";
	private static final String URI_ACTION_PROMO = "com.peldalia.weatherwise.action.PROMO";
	private static final String URI_ACTION_THEME = "com.peldalia.weatherwise.action.THEME";
	private static final String URI_ACTION_ARTIST = "com.peldalia.weatherwise.action.ARTIST";
	/**
	 * Query parameter name shared by the referral and promo URIs.
	 */
	private static final String URI_PARAM_CODE = "code";
	/**
	 * Read as an intent extra, not as a URI query parameter like the other three.
	 */
	private static final String URI_PARAM_IDENTIFIER = "identifier";
	private static final String URI_PARAM_ARTIST = "artist_id";

	/**
	 * Milliseconds before a normal launch opens the main activity, so 2000 means two seconds.
	 */
	private static final long SPLASH_DELAY = 2000;

	private Handler mHandler;
	/**
	 * Deep-link action waiting for the store to finish launching; while it is null,
	 * StoreLaunchReceiver ignores the broadcast.
	 */
	private String mCurrentlyWaitingAction = null;
	/**
	 * Raw value for a waiting theme or artist action: the theme identifier, or the artist ID
	 * string still unparsed.
	 */
	private String mWaitingVar = null;
	/**
	 * Product identifiers returned by a successful promo code, kept until the store finishes
	 * launching.
	 */
	private ArrayList<String> mWaitingPromoThemes = null;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Registered in onStart and unregistered in onStop, so a store launch that finishes while the
	 * activity is stopped does not trigger the waiting action.
	 */
	private StoreLaunchReceiver mStoreLaunchReceiver = new StoreLaunchReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Checked before super.onCreate so the orientation request is made before the content view
		// is set.
		boolean isTablet = DeviceStateHelper.isDeviceATablet(this);

		// If this device is a tablet then let the system choose the orientation
		if(isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		super.onCreate(savedInstanceState);
		// Must come before the randomize step and launchFlurryLog, which both call
		// ThemeManager.getInstance().
		ThemeManager.createInstance(this);
		
		Crashlytics.start(this);
	    CrashlyticsHelper.createInstance(this);
	    CrashlyticsHelper.syncSettings(this);

		// Inflate the activity's view
		setContentView(R.layout.activity_splash_layout);
		
		// Defaults to false, so the theme is only randomized when the setting has been saved as
		// true.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("settings_randomize_themes", false)) {
			ThemeManager.getInstance().randomizeCurrentTheme(this);
		}

		// Prepare our handler
		mHandler = new Handler();
		
		// Kept for onStart and onStop, which register and unregister the store receiver with it.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		FlurryHelper.createInstance(this);
		FlurryHelper.appLaunched(this);
		// Runs after ThemeManager and FlurryHelper are created, since it reads the current and
		// installed themes.
		launchFlurryLog();
		
		// Done last because it may start another activity and finish this one.
		handleIntentForURL(this.getIntent());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The action string must match the broadcast the store sends when its launch ends.
		mBroadcastManager.registerReceiver(mStoreLaunchReceiver, new IntentFilter("lwstore_launch_finished_action"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		mBroadcastManager.unregisterReceiver(mStoreLaunchReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent is routed like the launch intent and overwrites any waiting action or
		// value.
		handleIntentForURL(intent);
	}

	private void launchFlurryLog() {
		// The stored location count is cast to int for logging.
		int cityCount = (int)LocationManager.getStoredLocationCount(this);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The 24-hour setting defaults to the system's clock format when it has not been saved.
		FlurryHelper.logAppLaunch(ThemeManager.getInstance().getCurrentThemeProductIdentifier(), sharedPref.getBoolean("settings_randomize_themes", false), sharedPref.getBoolean("settings_units", Constants.METRIC_DEFAULT), sharedPref.getBoolean("settings_time", DateFormat.is24HourFormat(this)), cityCount,ThemeManager.getInstance().getInstalledThemeProductIdentifiers().size());
	}
	
	private void loadMainActivity() {
		// Move to the main activity
		Intent mainSceneIntent = new Intent(this, MainActivity.class);
		// Tells MainActivity it is being opened as part of app launch.
		mainSceneIntent.putExtra("opening_app_extra", true);
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance instead of stacking a
		// new one.
		mainSceneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainSceneIntent);
		finish();
	}
	
	private void loadFreeThemesActivity() {
		// Move to the free themes activity
		Intent freeThemesIntent = new Intent(this, ThemeStoreFreeThemesActivity.class);
		freeThemesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		freeThemesIntent.putExtra("extra_use_new_backstack_up", true);
		startActivity(freeThemesIntent);
		finish();
	}
	
	private void loadThemePreviewActivity(String themeIdentifier) {
		LWProduct product = LWStore.getInstance().getProduct(themeIdentifier);
		if(product == null) {
			loadMainActivity();
			return;
		}
		Intent themePreviewIntent = new Intent(this, ThemeStoreThemePreviewActivity.class);
		themePreviewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		themePreviewIntent.putExtra("extra_use_new_backstack_up", true);
		// An identifier the store has no product for falls back to the main activity above.
		themePreviewIntent.putExtra("extra_theme_id", product.getID());
		startActivity(themePreviewIntent);
		finish();
	}
	
	/**
	 * Each free theme that a promo code unlocked is earned, as on the free themes screen; paid
	 * ones are not. The first theme opens.
	 */
	private void loadPromoThemePreviewActivity(ArrayList<String> themeIdentifiers) {
		for(String themeIdentifier : themeIdentifiers) {
			LWProduct product = LWStore.getInstance().getProduct(themeIdentifier);
			if(product != null && product.isFree()) {
				PromotionManager.earnedThemeWithPromotion(themeIdentifier, getApplicationContext());
			}
		}
		// The first identifier opens whether or not it is free. For example, with a paid A first
		// and a free B second, B is earned and A's preview opens.
		loadThemePreviewActivity(themeIdentifiers.get(0));
	}
	
	private void loadArtistPreviewActivity(int artistID) {
		// The artist is looked up by numeric ID; an unknown ID falls back to the main activity.
		LWProductOwner owner = LWStore.getInstance().getOwner(artistID);
		if(owner == null) {
			loadMainActivity();
			return;
		}
		Intent bundleActivityIntent = new Intent(this, ThemeStoreBundleActivity.class);
		bundleActivityIntent.putExtra("extra_use_new_backstack_up", true);
		bundleActivityIntent.putExtra("extra_theme_owner", owner.getID());
		startActivity(bundleActivityIntent);
		finish();
	}
	
	private void handleIntentForURL(Intent intent) {
		// The referral, promo and artist branches read from the intent's data URI; the theme
		// branch reads an extra.
		String action = intent.getAction();
		// Is an action
		if(action.equals(URI_ACTION_REFERRAL)) {
			String rCode = intent.getData().getQueryParameter(URI_PARAM_CODE);
			handleReferralURI(rCode);
		} else if(action.equals(URI_ACTION_PROMO)) {
			String pCode = intent.getData().getQueryParameter(URI_PARAM_CODE);
			handlePromoURI(pCode);
		} else if(action.equals(URI_ACTION_THEME)) {
			String identifier = intent.getStringExtra(URI_PARAM_IDENTIFIER);
			handleThemeURI(identifier);
		} else if(action.equals(URI_ACTION_ARTIST)) {
			String artistIDString = intent.getData().getQueryParameter(URI_PARAM_ARTIST);
			handleArtistURI(artistIDString);
		} else {
			// Is normal launch.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					loadMainActivity();
				}
			}, SPLASH_DELAY);
		}
	}
	
	private void handleReferralURI(String referralCode) {
		if(referralCode == null) {
			Log.e("weatherwise", "SplashActivity.handleReferral() - Error: No referral code!");
			Toast.makeText(this, this.getString(R.string.referral_code_failed), Toast.LENGTH_LONG).show();
			loadMainActivity();
		} else {
			// A code that isReferralCode rejects is treated as a promo code sent to the wrong
			// action, and is refused here.
			if(!ReferralManager.isReferralCode(referralCode)) {
				Log.e("weatherwise", "SplashActivity.handleReferral() - Error: Referral code is a promo code!");
				Toast.makeText(this, this.getString(R.string.referral_code_failed), Toast.LENGTH_LONG).show();
				loadMainActivity();
			} else {
				// The count is incremented asynchronously; all routing happens in the callback
				// once the result is known.
				ReferralManager.incrementReferralCount(this, referralCode, new ReferralManager.OnIncrementReferralCountFinishedListener() {
					@Override
					public void onIncrementReferralCountFinished(boolean success, String referralCode, int newReferralCount, String error) {
						if(success == false) {
							Log.e("weatherwise", "SplashActivity.handleReferral() - Error: " + error);
							Toast.makeText(SplashActivity.this, SplashActivity.this.getString(R.string.referral_code_failed), Toast.LENGTH_LONG).show();
							loadMainActivity();
						} else {
							Toast.makeText(SplashActivity.this, SplashActivity.this.getString(R.string.referral_code_success), Toast.LENGTH_LONG).show();
							// failedToLaunch is checked before finishedLaunching; if neither
							// holds, the store is still launching.
							if(LWStore.getInstance().failedToLaunch()) {
								loadMainActivity();
							} else if(LWStore.getInstance().finishedLaunching()) {
								loadFreeThemesActivity();
							} else {
								// Store is still launching; remember where to go once it finishes
								mCurrentlyWaitingAction = URI_ACTION_REFERRAL;
							}
						}
					}
				});
			}
		}
	}
	
	private void handlePromoURI(String promoCode) {
		if(promoCode == null) {
			Log.e("weatherwise", "SplashActivity.handlePromo() - Error: No promo code!");
			Toast.makeText(this, this.getString(R.string.promo_code_failed), Toast.LENGTH_LONG).show();
			loadMainActivity();
		} else {
			// This mirrors the referral check: codes that look like referral codes are refused
			// here.
			if(ReferralManager.isReferralCode(promoCode)) {
				Log.e("weatherwise", "SplashActivity.handlePromo() - Error: Not a promo code! Is a referral code!");
				Toast.makeText(this, this.getString(R.string.promo_code_failed), Toast.LENGTH_LONG).show();
				loadMainActivity();
			} else {
				ReferralManager.usePromoCode(this, promoCode, new ReferralManager.OnUsePromoFinishedListener() {
					@Override
					public void onUsePromoFinished(boolean success, ArrayList<String> productIdentifiers, String error) {
						if(success == false) {
							Log.e("weatherwise", "SplashActivity.handlePromo() - Error: " + error);
							Toast.makeText(SplashActivity.this, SplashActivity.this.getString(R.string.promo_code_failed), Toast.LENGTH_LONG).show();
							loadMainActivity();
						} else if(LWStore.getInstance().failedToLaunch()) {
							loadMainActivity();
						} else if(LWStore.getInstance().finishedLaunching()) {
							// The unlocked identifiers decide which preview opens, and which free
							// themes are earned.
							loadPromoThemePreviewActivity(productIdentifiers);
						} else {
							// Store is still launching; remember the themes for when it finishes
							mCurrentlyWaitingAction = URI_ACTION_PROMO;
							mWaitingPromoThemes = productIdentifiers;
						}
					}
				});
			}
		}
	}
	
	private void handleThemeURI(String themeIdentifier) {
		// Three store states: failed sends to main, finished opens the preview now, and launching
		// defers the action to StoreLaunchReceiver.
		if(LWStore.getInstance().failedToLaunch()) {
			loadMainActivity();
		} else if(LWStore.getInstance().finishedLaunching()) {
			loadThemePreviewActivity(themeIdentifier);
		} else {
			mCurrentlyWaitingAction = URI_ACTION_THEME;
			mWaitingVar = themeIdentifier;
		}
	}

	private void handleArtistURI(String artistIDString) {
		if(LWStore.getInstance().failedToLaunch()) {
			loadMainActivity();
		} else if(LWStore.getInstance().finishedLaunching()) {
			// A missing or non-numeric artist_id parameter falls back to the main activity.
			int artistID;
			try {
				// For example, "12" gives artist 12; a null string also throws
				// NumberFormatException.
				artistID = Integer.parseInt(artistIDString);
			} catch(NumberFormatException e) {
				loadMainActivity();
				return;
			}
			loadArtistPreviewActivity(artistID);
		} else {
			mCurrentlyWaitingAction = URI_ACTION_ARTIST;
			// Stored as the raw string and parsed only when the store broadcast arrives.
			mWaitingVar = artistIDString;
		}
	}
	
	private class StoreLaunchReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra counts as a failed launch.
			boolean success = intent.getBooleanExtra("lwstore_broadcast_extra_success", false);
			// Nothing waiting means the splash is either on its delayed normal launch or waiting
			// on a code check.
			if(mCurrentlyWaitingAction != null) {
				if(success) {
					if(mCurrentlyWaitingAction.equals(URI_ACTION_REFERRAL)) {
						loadFreeThemesActivity();
					} else if(mCurrentlyWaitingAction.equals(URI_ACTION_PROMO)) {
						// The themes the promo code unlocked, remembered by handlePromoURI.
						loadPromoThemePreviewActivity(mWaitingPromoThemes);
					} else if(mCurrentlyWaitingAction.equals(URI_ACTION_THEME)) {
						loadThemePreviewActivity(mWaitingVar);
					} else if(mCurrentlyWaitingAction.equals(URI_ACTION_ARTIST)) {
						// The identifier came from a query parameter, so a non-numeric value
						// falls back to the main activity here.
						int artistID;
						try {
							artistID = Integer.parseInt(mWaitingVar);
						} catch(NumberFormatException e) {
							loadMainActivity();
							return;
						}
						loadArtistPreviewActivity(artistID);
					}
				} else {
					// A failed store launch sends every waiting action to the main activity.
					loadMainActivity();
				}
			}
		}
	}
}
