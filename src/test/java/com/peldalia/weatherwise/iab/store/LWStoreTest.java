/*
 * Each test rebuilds the store singletons through StoreSetUp and waits for the store to launch
 * against InAppBillingStandIn. It then downloads a product by running the service the store
 * started on the test thread. Results are checked through the latest toast, ThemeManager's
 * database and the product store directory.
 */
package com.peldalia.weatherwise.iab.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.database.ThemeManager;
import com.peldalia.weatherwise.iab.models.LWProduct;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The store's downloads that no screen test takes: a bundle's theme, and a paid theme not paid for.
 */
@RunWith(RobolectricTestRunner.class)
public class LWStoreTest {

	private Application app;
	private InAppBillingStandIn billing;
	private LWStore store;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Must come first: it clears the singletons and registers the billing binding that
		// launch() then connects to.
		billing = StoreSetUp.start();
		app = RuntimeEnvironment.getApplication();
		StoreSetUp.launch();
		store = LWStore.getInstance();
		// A plain Activity is enough to serve as the context, and its shadow records started
		// services and intent-sender requests.
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	private void download(LWProduct product) {
		store.downloadProduct(activity, null, product);
		// The last started service is the download just requested.
		List<Intent> services = shadowOf(activity).getAllStartedServices();
		StoreSetUp.runDownloadService(services.get(services.size() - 1));
		// Handles what the service posted to the main looper, such as the failure toast, before
		// the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anUnpaidThemeIsNotDownloaded() throws Exception {
		// theme_autumn is never marked paid, so the download ends in download_failed with no
		// database entry and no directory.
		download(store.getProduct("theme_autumn"));
		assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(ThemeManager.getInstance().isThemeInDB("theme_autumn"));
		assertFalse(new File(LWStore.getProductStoreDirectory(app), "theme_autumn").exists());
	}

	@Test
	public void aPaidBundleDownloadsATheme() throws Exception {
		// Marked paid before buying; the purchase's request code comes from the last intent-sender
		// request, and finishPurchase's intent is returned as the activity result.
		billing.markPaid("bundle_seasons");
		store.purchaseBundle(activity, store.getBundle("bundle_seasons"));
		store.handleActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, billing.finishPurchase());
		download(store.getProduct("theme_winter"));
		assertTrue(ThemeManager.getInstance().isThemeInDB("theme_winter"));
	}
}
