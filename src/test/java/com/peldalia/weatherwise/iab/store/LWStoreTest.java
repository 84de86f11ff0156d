package com.peldalia.weatherwise.iab.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingStandIn;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.database.ThemeManager;
import com.peldalia.weatherwise.iab.models.LWInAppProduct.InAppProductState;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.themes.helpers.ChallengeManager;
import com.peldalia.weatherwise.themes.helpers.PromotionManager;
import com.peldalia.weatherwise.themes.helpers.ReferralManager;
import com.peldalia.weatherwise.themes.models.ThemeWrapper;
import com.peldalia.weatherwise.volley.VolleyRequestManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import storeserver.ThemeStoreServer;

@RunWith(RobolectricTestRunner.class)
public class LWStoreTest {

	private Application app;
	private InAppBillingStandIn billing;
	private LWStore store;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@BeforeClass
	public static void startServerBeforeTheApp() {
		ThemeStoreServer.start();
	}

	@Before
	public void setUp() throws Exception {
		// The singletons outlive a test; each test starts the app afresh, as BaseApplication does.
		for (Class<?> c : new Class<?>[] { LWStore.class, ThemeManager.class, ChallengeManager.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);

		ThemeStoreServer.start();
		app = RuntimeEnvironment.getApplication();
		billing = new InAppBillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(InAppBillingStandIn.bindIntent(),
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		VolleyRequestManager.init(app);
		ChallengeManager.setupInstance(app);
		LWStore.createInstance(app);
		ThemeManager.createInstance(app);
		store = LWStore.getInstance();
		IntentFilter filter = new IntentFilter("lwstore_launch_finished_action");
		filter.addAction("lwstore_download_finished_action");
		filter.addAction("lwstore_purchase_finished_action");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	private static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private String[] launch() throws InterruptedException {
		final String[] result = new String[2];
		store.launchStore(app, new LWStore.OnStoreFinishedLaunchingListener() {
			@Override
			public void onStoreFinishedLaunching(boolean success, String errorMessage) {
				result[0] = String.valueOf(success);
				result[1] = errorMessage;
			}
		});
		until(() -> result[0] != null);
		return result;
	}

	private Intent last(String action) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(action)) {
				found = intent;
			}
		}
		return found;
	}

	/** The system's part: runs the download service LWStore started, then delivers its broadcast. */
	private void runDownload(Activity activity, LWProduct product) throws InterruptedException {
		store.downloadProduct(activity, null, product);
		List<Intent> services = shadowOf(activity).getAllStartedServices();
		Intent started = services.get(services.size() - 1);
		Robolectric.buildService(ProductDownloadIntentService.class, started).create().get().onHandleIntent(started);
		until(() -> last("lwstore_download_finished_action") != null);
	}

	/** Play's purchase screen answers as the billing stand-in says. */
	private void finishPurchase(Activity activity) {
		Intent data = billing.finishPurchase();
		int resultCode = data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		store.handleActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
	}

	@Test
	public void launchFillsCatalogueWithPricesAndBroadcastsSuccess() throws Exception {
		assertEquals("true", launch()[0]);
		assertTrue(store.finishedLaunching() && !store.failedToLaunch());
		assertTrue(last("lwstore_launch_finished_action").getBooleanExtra("lwstore_broadcast_extra_success", false));
		assertEquals(5, store.getProducts().length);
		LWProduct autumn = store.getProduct("theme_autumn");
		assertEquals("$0.99", autumn.getSKUDetails().getPrice());
		assertEquals(InAppProductState.InAppProductStateNotPurchased, autumn.getInAppProductState());
		assertEquals(Arrays.asList(autumn, store.getProduct(4)), store.getProducts(store.getBundles(autumn).get(0)));
		assertEquals(1, store.getFeaturedBundles().size());
		assertEquals(2, store.getProducts(store.getOwner(autumn.getOwnerID())).size());
		assertTrue(ChallengeManager.getInstance().challengesWereCreated());
	}

	@Test
	public void launchWithServerDownFailsWithMessage() throws Exception {
		ThemeStoreServer.stop();
		try {
			String[] result = launch();
			assertEquals("false", result[0]);
			assertEquals(app.getString(R.string.lwstore_launch_failed), result[1]);
			assertTrue(store.failedToLaunch());
			assertFalse(last("lwstore_launch_finished_action").getBooleanExtra("lwstore_broadcast_extra_success", true));
		} finally {
			ThemeStoreServer.start();
		}
	}

	@Test
	public void freeThemeDownloadsUnzipsAndIsRecordedAndUsable() throws Exception {
		launch();
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		runDownload(activity, store.getProduct("theme_meadow"));
		File dir = new File(LWStore.getProductStoreDirectory(app), "theme_meadow");
		assertTrue(new File(dir, "theme.json").isFile() && new File(dir, "themeicon.jpg").isFile());
		assertFalse(new File(dir, "product.zip").exists());
		ThemeManager themes = ThemeManager.getInstance();
		assertEquals(1, themes.getThemeVersionNumber("theme_meadow"));
		assertTrue(themes.setCurrentTheme(app, "theme_meadow"));
		assertEquals(dir.getAbsolutePath(), themes.getCurrentThemeFilePath());
	}

	@Test
	public void unpaidPurchaseDownloadsNothing() throws Exception {
		launch();
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		LWProduct autumn = store.getProduct("theme_autumn");
		store.purchaseProduct(activity, null, autumn);
		assertEquals(InAppProductState.InAppProductStatePurchasing, autumn.getInAppProductState());
		finishPurchase(activity);
		assertEquals(InAppProductState.InAppProductStateNotPurchased, autumn.getInAppProductState());
		assertFalse(last("lwstore_purchase_finished_action").getBooleanExtra("lwstore_broadcast_extra_success", true));

		runDownload(activity, autumn);
		assertFalse(last("lwstore_download_finished_action").getBooleanExtra("lwstore_broadcast_extra_success", true));
		assertFalse(ThemeManager.getInstance().isThemeInDB("theme_autumn"));
		assertFalse(new File(LWStore.getProductStoreDirectory(app), "theme_autumn").exists());
	}

	@Test
	public void purchasesMarkedPaidDownloadThemeAndBundledTheme() throws Exception {
		launch();
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		billing.markPaid("theme_dunes");
		billing.markPaid("bundle_seasons");
		LWProduct dunes = store.getProduct("theme_dunes");
		store.purchaseProduct(activity, null, dunes);
		finishPurchase(activity);
		assertEquals(InAppProductState.InAppProductStatePurchased, dunes.getInAppProductState());
		runDownload(activity, dunes);
		assertTrue(ThemeManager.getInstance().isThemeInDB("theme_dunes"));

		store.purchaseBundle(activity, store.getBundle("bundle_seasons"));
		finishPurchase(activity);
		broadcasts.clear();
		runDownload(activity, store.getProduct("theme_winter"));
		assertTrue(ThemeManager.getInstance().isThemeInDB("theme_winter"));
	}

	@Test
	public void promoCodesFailWithPromoErrorOrUnlockTheirThemes() throws Exception {
		launch();
		final AtomicReference<Object[]> answer = new AtomicReference<Object[]>();
		ReferralManager.OnUsePromoFinishedListener listener = new ReferralManager.OnUsePromoFinishedListener() {
			@Override
			public void onUsePromoFinished(boolean success, ArrayList<String> productIdentifiers, String error) {
				answer.set(new Object[] { success, productIdentifiers, error });
			}
		};
		ReferralManager.usePromoCode(app, "RAINYDAY", listener);
		until(() -> answer.get() != null);
		assertEquals(Arrays.asList(false, null, "promo_error"), Arrays.asList(answer.get()));

		ThemeWrapper harbour = ThemeWrapper.createThemeWrappers(new String[0], new LWProduct[] { store.getProduct("theme_harbour") })[0];
		assertFalse(harbour.includeInYourThemes(app));
		answer.set(null);
		ReferralManager.usePromoCode(app, "TWOFREE", listener);
		until(() -> answer.get() != null);
		assertEquals(Arrays.asList("theme_meadow", "theme_harbour"), answer.get()[1]);
		for (Object identifier : (List<?>) answer.get()[1]) {
			PromotionManager.earnedThemeWithPromotion((String) identifier, app);
		}
		assertTrue(harbour.includeInYourThemes(app) && harbour.isDownloadable(app));
	}

	@Test
	public void referralCodeIsCreatedAndAFriendsEntryCountsUp() throws Exception {
		// BaseApplication asks for the user's code as the app starts.
		until(() -> !ReferralManager.getUserReferralCode(app).isEmpty());
		final AtomicReference<String> code = new AtomicReference<String>();
		ReferralManager.createReferralCode(app, (success, referralCode, error) -> code.set(referralCode));
		until(() -> code.get() != null);
		assertTrue(ReferralManager.isReferralCode(code.get()));
		assertEquals(code.get(), ReferralManager.getUserReferralCode(app));

		final AtomicReference<Integer> count = new AtomicReference<Integer>();
		ReferralManager.incrementReferralCount(app, code.get(), (success, referrer, referralCount, error) -> count.set(referralCount));
		until(() -> count.get() != null);
		assertEquals(1, count.get().intValue());
		assertTrue(ReferralManager.hasReferralCodeBeenEntered(app));
		count.set(null);
		ReferralManager.getReferralCount(app, code.get(), (success, referralCode, referralCount, message) -> count.set(referralCount));
		until(() -> count.get() != null);
		assertEquals(1, count.get().intValue());
	}
}
