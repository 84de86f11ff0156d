/*
 * Resets and rebuilds the store's part of the app in a fixed order. First the singletons are
 * cleared by reflection, then ThemeStoreServer is started and the billing binding registered.
 * After that Volley and the image cache are set up, and ChallengeManager, LWStore, ThemeManager
 * and FlurryHelper are created. Helpers launch the store and wait by polling the main looper, and
 * run the download service synchronously.
 */
package com.peldalia.weatherwise.iab.store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingStandIn;
import com.peldalia.weatherwise.database.ThemeManager;
import com.peldalia.weatherwise.themes.helpers.ChallengeManager;
import com.peldalia.weatherwise.utils.FlurryHelper;
import com.peldalia.weatherwise.volley.ImageCacheManager;
import com.peldalia.weatherwise.volley.VolleyRequestManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import storeserver.ThemeStoreServer;

/**
 * The store tests' shared set-up: the store's part of the app, against the store server
 * replacement and the billing stand-in.
 */
public class StoreSetUp {

	/** Starts the store's part afresh, as BaseApplication does, and returns the billing stand-in handed in. */
	public static InAppBillingStandIn start() throws Exception {
		// The singletons outlive a test.
		for (Class<?> c : new Class<?>[] { LWStore.class, ThemeManager.class, ChallengeManager.class }) {
			// Each class needs a static field named exactly "instance", or getDeclaredField
			// throws; nulling it makes the create calls below build a new object.
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// LocalBroadcastManager keeps its singleton in mInstance; clearing it drops receivers
		// registered by a previous test's objects.
		java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);

		ThemeStoreServer.start();
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingStandIn billing = new InAppBillingStandIn(app);
		// A bindService call whose intent matches bindIntent now gets billing as its binder under
		// this component name; it must be registered before launch().
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(InAppBillingStandIn.bindIntent(),
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		VolleyRequestManager.init(app);
		ImageCacheManager.getInstance().init(app, app.getPackageCodePath(), 1 << 20, Bitmap.CompressFormat.JPEG, 100, ImageCacheManager.CacheType.MEMORY);
		ChallengeManager.setupInstance(app);
		LWStore.createInstance(app);
		ThemeManager.createInstance(app);
		FlurryHelper.createInstance(app);
		return billing;
	}

	public static void launch() throws InterruptedException {
		// Launching completes later, so until() polls finishedLaunching.
		LWStore.getInstance().launchStore(RuntimeEnvironment.getApplication(), null);
		until(() -> LWStore.getInstance().finishedLaunching());
	}

	public static void until(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of idling the main looper and sleeping 20 ms each, about 10 s plus idle
		// time, stopping as soon as the condition holds; the sleep lets background threads
		// progress.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Checked once more, so a condition that became true in the last round passes, and a real
		// timeout fails with "timed out".
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The system's part: runs the download service that the store started with this intent. */
	public static void runDownloadService(Intent started) {
		// Calls onHandleIntent directly on this thread, so the download has finished when this
		// returns; this package is the service's own, which makes the call reachable.
		Robolectric.buildService(ProductDownloadIntentService.class, started).create().get().onHandleIntent(started);
	}
}
