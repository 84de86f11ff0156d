package com.peldalia.weatherwise.themes;

import static com.peldalia.weatherwise.iab.store.StoreSetUp.launch;
import static com.peldalia.weatherwise.iab.store.StoreSetUp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.store.ProductDownloadIntentService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.assertNull;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.devsmart.android.ui.HorizontalListView;
import com.peldalia.weatherwise.AppSettingsActivity;
import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.MainActivity;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.SplashActivity;
import com.peldalia.weatherwise.database.ThemeManager;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.iab.store.StoreSetUp;
import com.peldalia.weatherwise.themes.fragments.ThemeStoreLoadFailDialogFragment;
import com.peldalia.weatherwise.themes.helpers.ChallengeManager;
import com.peldalia.weatherwise.themes.helpers.PromotionManager;
import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.assertFalse;
import com.peldalia.weatherwise.views.FeaturedBundleAdPager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.ThemeStoreServer;

/**
 * The theme store's screens as the app opens them, against the store server replacement and the
 * billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeStoreScreensTest {

	private Application app;
	private InAppBillingStandIn billing;
	/**
	 * Every controller a test builds goes in here, so tearDown can close it even when an assertion
	 * fails midway.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		billing = StoreSetUp.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** The screens a test left open are closed, as the user leaves them. */
	@After
	public void tearDown() {
		// Closed in opening order. A test that stops its screens must resume them again first,
		// because pause on a stopped activity would be out of order.
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
	}

	private static void settle() {
		// Advances the paused main looper's clock by 500 ms and runs every task due by then,
		// including delayed posts; anything posted with a longer delay stays queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, post-create, resume and visible before
		// the looper is settled.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		settle();
		return screen.get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent next(Activity activity) {
		// Pops the oldest started activity from the shadow's queue, so each call sees the next
		// start, and returns null once the queue is empty.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void click(View view) {
		view.performClick();
		settle();
	}

	/** A finger's tap at x inside the view. */
	private static void tap(View view, float x) {
		// Down at time t and up at t + 50 at the same x and y = 10: no movement, so a gesture
		// detector sees a single tap rather than a scroll.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
		settle();
	}

	@Test
	public void themesButtonOpensStoreHomeWithFeaturedArtistsNewestAndLinks() throws Exception {
		launch();
		// The HUD's Themes button starts the store home with a plain intent.
		ThemeStoreMainMenuActivity home = open(ThemeStoreMainMenuActivity.class, new Intent(app, ThemeStoreMainMenuActivity.class));

		// The featured pager's adapter holds one bundle.
		assertEquals(1, ((FeaturedBundleAdPager) home.findViewById(R.id.theme_store_main_menu_featured_bundles_pager)).getAdapter().getCount());
		HorizontalListView artists = (HorizontalListView) home.findViewById(R.id.theme_store_main_menu_artists_special_offers_list_view);
		assertEquals("2 themes for $1.49", ((TextView) artists.getChildAt(0).findViewById(R.id.theme_store_main_menu_artist_offer_text)).getText().toString());
		HorizontalListView newest = (HorizontalListView) home.findViewById(R.id.theme_store_main_menu_recently_added_list_view);
		assertEquals(3, newest.getChildCount());
		// Five pixels past the second child's left edge lands inside that child, so the tap picks
		// position 1, which must open theme id 4.
		tap(newest, newest.getChildAt(1).getLeft() + 5);
		assertEquals(4, next(home).getIntExtra("extra_theme_id", -1));
		// x = 5 lands on the first artist card, whose owner id is 1.
		tap(artists, 5);
		assertEquals(1, next(home).getIntExtra("extra_theme_owner", -1));

		// buttons[i] must open targets[i]; the two arrays have to stay in the same order and
		// length.
		int[] buttons = { R.id.theme_store_main_menu_your_themes_text_view, R.id.theme_store_main_menu_free_themes_text_view,
				R.id.theme_store_main_menu_artist_special_offers_header_layout, R.id.theme_store_main_menu_recently_added_header_layout };
		Class<?>[] targets = { ThemeStoreYourThemesActivity.class, ThemeStoreFreeThemesActivity.class,
				ThemeStoreAllArtistsActivity.class, ThemeStoreThemeSearchActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(targets[i].getName(), next(home).getComponent().getClassName());
		}
		home.findViewById(R.id.theme_store_get_tools_text_view).performClick();
		// The tools link leaves the app with a plain VIEW intent.
		assertEquals(Intent.ACTION_VIEW, next(home).getAction());
	}

	@Test
	public void failedLaunchShowsTheLoadFailurePrompt() throws Exception {
		// Stopped before any screen opens, so the home first shows its loading text and the later
		// launch fails. The finally block starts the server again however the assertions end.
		ThemeStoreServer.stop();
		try {
			ThemeStoreMainMenuActivity home = open(ThemeStoreMainMenuActivity.class, new Intent(app, ThemeStoreMainMenuActivity.class));
			assertEquals(app.getString(R.string.theme_store_loading), text(home, R.id.theme_store_main_menu_loading_text_view));
			launch();
			assertTrue(LWStore.getInstance().failedToLaunch());
			assertEquals(app.getString(R.string.theme_store_loading_failed), text(home, R.id.theme_store_main_menu_loading_text_view));
			assertTrue(home.getSupportFragmentManager().findFragmentByTag("theme_store_load_failed") instanceof ThemeStoreLoadFailDialogFragment);
			// A screen opened after the failure shows the same prompt on its own.
			ThemeStoreFreeThemesActivity free = open(ThemeStoreFreeThemesActivity.class, new Intent(app, ThemeStoreFreeThemesActivity.class));
			assertTrue(free.getSupportFragmentManager().findFragmentByTag("theme_store_load_failed") instanceof ThemeStoreLoadFailDialogFragment);

			// A failure that arrives while the screens are in the background is shown when they come back.
			for (ActivityController<?> screen : screens) {
				screen.pause().stop();
			}
			launch();
			for (ActivityController<?> screen : screens) {
				screen.restart().start().resume();
			}
			settle();
			// Only the free themes screen is checked for the prompt after coming back.
			assertTrue(free.getSupportFragmentManager().findFragmentByTag("theme_store_load_failed") instanceof ThemeStoreLoadFailDialogFragment);
		} finally {
			ThemeStoreServer.start();
		}
	}

	@Test
	public void launchWithoutBillingFailsAndTheStoreHomeShowsItsFailure() throws Exception {
		// With this action declared unbindable, Robolectric makes bindService for the billing
		// intent return false, so the launch cannot reach billing.
		shadowOf(app).declareActionUnbindable(InAppBillingStandIn.bindIntent().getAction());
		launch();
		assertTrue(LWStore.getInstance().failedToLaunch());
		ThemeStoreMainMenuActivity home = open(ThemeStoreMainMenuActivity.class, new Intent(app, ThemeStoreMainMenuActivity.class));
		assertEquals(app.getString(R.string.theme_store_loading_failed), text(home, R.id.theme_store_main_menu_loading_text_view));
	}

	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<String>();
		// Reads the adapter's items, not the laid-out views, so the names come in adapter order
		// and include items that are off screen.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((LWProduct) grid.getAdapter().getItem(i)).getDisplayName());
		}
		return names;
	}

	@Test
	public void allThemesNewestFirstAndSearchByNameArtistOrTag() throws Exception {
		launch();
		// Built without open because the test needs the controller to send new intents; it is
		// still added to screens for tearDown.
		ActivityController<ThemeStoreThemeSearchActivity> controller = Robolectric.buildActivity(ThemeStoreThemeSearchActivity.class,
				new Intent(app, ThemeStoreThemeSearchActivity.class)).setup();
		screens.add(controller);
		GridView grid = (GridView) controller.get().findViewById(R.id.theme_store_theme_search_results_grid_view);
		assertEquals(Arrays.asList("Dunes", "Winter Lake", "Autumn Hills"), names(grid));

		// A search from the action bar reaches the screen on top as a new intent.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "snow"));
		assertEquals(Arrays.asList("Winter Lake"), names(grid));
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ada"));
		assertEquals(Arrays.asList("Winter Lake", "Autumn Hills"), names(grid));
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "volcano"));
		// No match empties the adapter and shows the no-results label text.
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(app.getString(R.string.theme_store_search_no_results), text(controller.get(), R.id.theme_store_search_results_number_of_results));
		// The space after a comma makes no term of its own, and a search with results hides the label.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "snow, volcano"));
		assertEquals(Arrays.asList("Winter Lake"), names(grid));
		assertEquals(View.GONE, controller.get().findViewById(R.id.theme_store_search_results_number_of_results).getVisibility());
	}

	/** Play's purchase screen answers as the billing stand-in says, back to the activity that asked. */
	private void finishPurchase(Activity activity) {
		// A RESPONSE_CODE of 0 is Play billing's success code and maps to RESULT_OK. A missing
		// code defaults to 1 and so counts as cancelled.
		Intent data = billing.finishPurchase();
		int resultCode = data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		// Answers with the request code of the last intent sender the activity started, as Play's
		// purchase screen would.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
		settle();
	}

	/** The download the store asked for since the last call, if any. */
	private static Intent nextDownload(Activity activity) {
		// Pops started services until it finds one for the download service, discarding any others
		// in between. It returns null when none is queued, which is how the preview test checks
		// that an unpaid purchase downloads nothing.
		for (Intent intent = shadowOf(activity).getNextStartedService(); intent != null; intent = shadowOf(activity).getNextStartedService()) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ProductDownloadIntentService.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** The system's part: runs the download service the store started. */
	private static void runDownload(Activity activity) throws Exception {
		Intent started = nextDownload(activity);
		StoreSetUp.runDownloadService(started);
		// The product id extra picks the store's product, whose identifier is what ThemeManager
		// stores the theme under.
		String identifier = LWStore.getInstance().getProduct(started.getIntExtra("product_download_extra_product_id", -1)).getProductIdentifier();
		// Polls until the downloaded theme is in the database, then settles so the screens can
		// redraw for it.
		until(() -> ThemeManager.getInstance().isThemeInDB(identifier));
		settle();
	}

	@Test
	public void previewBuysOnlyWhenPaidThenDownloadsAndUsesAndOpensItsImages() throws Exception {
		launch();
		ThemeStoreThemePreviewActivity preview = open(ThemeStoreThemePreviewActivity.class,
				new Intent(app, ThemeStoreThemePreviewActivity.class).putExtra("extra_theme_id", 3));
		TextView button = (TextView) preview.findViewById(R.id.theme_store_theme_preview_top_layout_buy_button);
		assertEquals("$0.99", button.getText().toString());

		click(button);
		// The button reads Purchasing while the purchase is pending.
		assertEquals(app.getString(R.string.purchasing), button.getText().toString());
		finishPurchase(preview);
		assertEquals("$0.99", button.getText().toString());
		assertNull(nextDownload(preview));

		billing.markPaid("theme_autumn");
		click(button);
		finishPurchase(preview);
		// The button steps through download, use theme and current theme, one click each, with the
		// download run between the second and third.
		assertEquals(app.getString(R.string.download), button.getText().toString());
		click(button);
		runDownload(preview);
		assertEquals(app.getString(R.string.use_theme), button.getText().toString());
		click(button);
		assertEquals("theme_autumn", ThemeManager.getInstance().getCurrentThemeProductIdentifier());
		assertEquals(app.getString(R.string.current_theme), button.getText().toString());

		HorizontalListView images = (HorizontalListView) preview.findViewById(R.id.theme_store_theme_preview_top_layout_image_list_view);
		// Tapping the third image (index 2) must start the pager with that index, and the pager
		// then opens on that page.
		tap(images, images.getChildAt(2).getLeft() + 5);
		Intent pagerIntent = next(preview);
		assertEquals(2, pagerIntent.getIntExtra("extra_image_index", -1));
		// Opened with the very intent the preview started, as the system would.
		ThemeStoreThemePreviewPagerActivity pager = open(ThemeStoreThemePreviewPagerActivity.class, pagerIntent);
		assertEquals(2, ((ViewPager) pager.findViewById(R.id.theme_store_theme_pager)).getCurrentItem());
	}

	@Test
	public void bundlePageBuysTheBundleAndArtistsListOpensAnArtistsPage() throws Exception {
		launch();
		ThemeStoreBundleActivity bundlePage = open(ThemeStoreBundleActivity.class,
				new Intent(app, ThemeStoreBundleActivity.class).putExtra("extra_theme_bundle", 1));
		assertEquals("Seasons", text(bundlePage, R.id.merge_bundle_header_special_offer_header));
		TextView buy = (TextView) bundlePage.findViewById(R.id.merge_bundle_header_special_offer_buy_button);
		assertEquals("$1.49", buy.getText().toString());
		// Marked paid before the click, so the first purchase completes and the button shows
		// purchased.
		billing.markPaid("bundle_seasons");
		click(buy);
		finishPurchase(bundlePage);
		assertEquals(app.getString(R.string.purchased), buy.getText().toString());

		ThemeStoreAllArtistsActivity artists = open(ThemeStoreAllArtistsActivity.class, new Intent(app, ThemeStoreAllArtistsActivity.class));
		ListView list = (ListView) artists.findViewById(R.id.theme_store_all_artists_list_view);
		// Index 1 is both the laid-out child and the adapter position, because the list has not
		// scrolled; the click passes position 1 and id 1.
		assertEquals("Bo Marsh", ((TextView) list.getChildAt(1).findViewById(R.id.theme_store_all_artists_row_artist_name_text_view)).getText().toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent artistIntent = next(artists);
		assertEquals(2, artistIntent.getIntExtra("extra_theme_owner", -1));
		ThemeStoreBundleActivity artistPage = open(ThemeStoreBundleActivity.class, artistIntent);
		assertEquals(app.getString(R.string.theme_store_artists_themes), text(artistPage, R.id.merge_bundle_header_special_offer_header));
		// Bo Marsh has no website and no bundle: no website button, and a tap on his theme opens
		// its preview.
		ArrayList<View> website = new ArrayList<View>();
		// Searches every view in the window for the website label; an empty result means no such
		// button is shown.
		artistPage.getWindow().getDecorView().findViewsWithText(website, app.getString(R.string.theme_store_artist_website), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(website.isEmpty());
		// Back from another screen, the page still lists his theme.
		screens.get(screens.size() - 1).pause().stop().restart().start().resume();
		settle();
		click(artistPage.findViewById(R.id.theme_store_bundle_row_image1));
		// The first image of the artist's row opens theme id 5.
		assertEquals(5, next(artistPage).getIntExtra("extra_theme_id", -1));
	}

	/** Types a code into the free themes screen's box and presses the keyboard's action key. */
	private static void enterCode(ThemeStoreFreeThemesActivity free, String code) throws InterruptedException {
		EditText box = (EditText) free.findViewById(R.id.theme_store_free_themes_referral_promo_edit_text);
		// Cleared so that the wait below ends on the toast this code produces, not on one left by
		// an earlier entry.
		ShadowToast.reset();
		box.setText(code);
		// Acts as the keyboard's Done key on the box.
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Polls until a toast appears, since the code's answer may arrive after the editor action
		// returns.
		until(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void freeThemesTakePromoAndReferralCodesAndShareUnlocksTheSharingChallenge() throws Exception {
		launch();
		ThemeStoreFreeThemesActivity free = open(ThemeStoreFreeThemesActivity.class, new Intent(app, ThemeStoreFreeThemesActivity.class));
		enterCode(free, "NOTACODE");
		assertEquals(app.getString(R.string.invalid_promo_code), ShadowToast.getTextOfLatestToast());
		enterCode(free, "SUNNYDAY");
		// A promo code credits its theme, and the toast names it.
		assertEquals("Meadow is now in your themes!", ShadowToast.getTextOfLatestToast());
		assertTrue(PromotionManager.isThemeEarnedFromPromotion("theme_meadow", app));
		enterCode(free, "100001");
		assertEquals(app.getString(R.string.referral_code_success), ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) free.findViewById(R.id.theme_store_free_themes_list_view);
		int row = 0;
		// Finds the share challenge's position. The same index is used for the laid-out row, which
		// holds only while the list is unscrolled and that row is on screen.
		while (((ChallengeManager.Challenge) list.getAdapter().getItem(row)).getActionType() != ChallengeManager.CHALLENGE_ACTION_SHARE_WEATHERWISE) {
			row++;
		}
		View rowView = list.getChildAt(row);
		click(rowView.findViewById(R.id.row_free_theme_requirement_explanation_text));
		Intent chooser = next(free);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a share intent whose type is any image.
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// Back from the chooser, the screen shows the challenge's new state.
		screens.get(screens.size() - 1).pause().stop().restart().start().resume();
		settle();
		assertEquals(app.getString(R.string.theme_unlocked),
				((TextView) list.getChildAt(row).findViewById(R.id.row_free_theme_theme_name_text)).getText().toString());
	}

	/** The theme icon of the your themes list at this place, counting across the rows under the header. */
	private static View icon(ListView list, int index) {
		int[] ids = { R.id.row_your_themes_theme_icon_1, R.id.row_your_themes_theme_icon_2, R.id.row_your_themes_theme_icon_3 };
		// Child 0 is the header, so icons run three to a row from child 1. For example, index 4
		// gives child 1 + 4 / 3 = 2 and ids[4 % 3], the second icon.
		return list.getChildAt(1 + index / 3).findViewById(ids[index % 3]);
	}

	@Test
	public void yourThemesDownloadUseAndDeleteInEditMode() throws Exception {
		launch();
		// Both themes are credited before the screen opens, so the list shows them as earned but
		// not downloaded.
		PromotionManager.earnedThemeWithPromotion("theme_meadow", app);
		PromotionManager.earnedThemeWithPromotion("theme_harbour", app);
		ThemeStoreYourThemesActivity yours = open(ThemeStoreYourThemesActivity.class, new Intent(app, ThemeStoreYourThemesActivity.class));
		ListView list = (ListView) yours.findViewById(android.R.id.list);
		assertEquals(ThemeStoreFreeThemesActivity.class.getName(), clickAndNext(yours, list.getChildAt(0).findViewById(R.id.theme_store_manager_free_themes_button)));

		// Installed: the default theme; earned: meadow and harbour, which download on a tap.
		click(icon(list, 1));
		runDownload(yours);
		click(icon(list, 2));
		runDownload(yours);
		// Clicking a downloaded theme's icon a second time makes it the current theme.
		click(icon(list, 2));
		assertEquals("theme_harbour", ThemeManager.getInstance().getCurrentThemeProductIdentifier());

		// The edit menu item switches the list into its delete mode.
		shadowOf(yours).clickMenuItem(R.id.action_edit);
		settle();
		// Only meadow can be deleted: harbour is the current theme.
		assertEquals(View.INVISIBLE, icon(list, 1).getVisibility());
		click(icon(list, 0));
		// The delete prompt is found by its fragment tag, and its positive button confirms the
		// deletion.
		DialogFragment prompt = (DialogFragment) yours.getSupportFragmentManager().findFragmentByTag("theme_delete");
		((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(ThemeManager.getInstance().isThemeInDB("theme_meadow"));
		assertTrue(ThemeManager.getInstance().isThemeInDB("theme_harbour"));
	}

	private static String clickAndNext(Activity activity, View view) {
		click(view);
		// Returns the class name of the activity the click started; it throws if the click started
		// none.
		return next(activity).getComponent().getClassName();
	}

	@Test
	public void settingsFromTheStoresActionBarWriteEachSetting() throws Exception {
		launch();
		ThemeStoreMainMenuActivity home = open(ThemeStoreMainMenuActivity.class, new Intent(app, ThemeStoreMainMenuActivity.class));
		shadowOf(home).clickMenuItem(R.id.action_settings);
		// Opened with the intent the action bar item started.
		AppSettingsActivity settings = open(AppSettingsActivity.class, next(home));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		ViewGroup units = (ViewGroup) settings.findViewById(R.id.theme_store_settings_temperature_unit);
		// Picks the option opposite to the stored unit: child 0 when the stored or default value
		// is true, otherwise child 1. The assertion then expects the value flipped.
		click(units.getChildAt(prefs.getBoolean(Constants.SETTINGS_UNITS_KEY, Constants.METRIC_DEFAULT) ? 0 : 1));
		assertEquals(!Constants.METRIC_DEFAULT, prefs.getBoolean(Constants.SETTINGS_UNITS_KEY, Constants.METRIC_DEFAULT));
		// The second option of the time unit group writes true.
		click(((ViewGroup) settings.findViewById(R.id.theme_store_settings_time_unit)).getChildAt(1));
		assertTrue(prefs.getBoolean(Constants.SETTINGS_TIME_KEY, false));
		// The randomize and status bar switches both start false and must read true after one
		// click.
		click(settings.findViewById(R.id.theme_store_settings_randomize_theme));
		assertTrue(prefs.getBoolean(Constants.SETTINGS_RANDOMIZE_THEMES_KEY, false));
		click(settings.findViewById(R.id.theme_store_settings_status_bar_switch));
		assertTrue(prefs.getBoolean(Constants.SETTINGS_STATUS_BAR_ENABLED_KEY, false));

		click(settings.findViewById(R.id.theme_store_settings_send_feedback_layout));
		assertEquals(Intent.ACTION_CHOOSER, next(settings).getAction());
		click(settings.findViewById(R.id.theme_store_settings_rate_app_layout));
		// Rating opens the Play Store page for this app's own package.
		assertEquals("market://details?id=" + app.getPackageName(), next(settings).getDataString());
	}

	private SplashActivity splash(Intent link) {
		// The splash is not settled here. Callers either wait with until for a start, or check
		// straight away that nothing has started yet.
		ActivityController<SplashActivity> screen = Robolectric.buildActivity(SplashActivity.class, link).setup();
		screens.add(screen);
		return screen.get();
	}

	@Test
	public void splashPromoLinkCreditsTheUnlockedThemesAndOpensTheFirstOrGoesOnAfterARefusal() throws Exception {
		launch();
		SplashActivity good = splash(new Intent("com.peldalia.weatherwise.action.PROMO", Uri.parse("weatherwise://promo?code=TWOFREE")));
		// peek leaves the intent in the queue, so next can still read it afterwards.
		until(() -> shadowOf(good).peekNextStartedActivity() != null);
		// One code credits both themes and opens the preview of theme id 1.
		assertEquals(1, next(good).getIntExtra("extra_theme_id", -1));
		assertTrue(PromotionManager.isThemeEarnedFromPromotion("theme_meadow", app));
		assertTrue(PromotionManager.isThemeEarnedFromPromotion("theme_harbour", app));
		SplashActivity refused = splash(new Intent("com.peldalia.weatherwise.action.PROMO", Uri.parse("weatherwise://promo?code=RAINYDAY")));
		until(() -> shadowOf(refused).peekNextStartedActivity() != null);
		// A refused code goes on to the main screen and shows the failure toast.
		assertEquals(MainActivity.class.getName(), next(refused).getComponent().getClassName());
		assertEquals(app.getString(R.string.promo_code_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void splashDeepLinksOpenStoreScreensOnceTheStoreHasLaunched() throws Exception {
		SplashActivity themeLink = splash(new Intent("com.peldalia.weatherwise.action.THEME").putExtra("identifier", "theme_dunes"));
		// Before the store launches, the theme link starts nothing.
		assertNull(next(themeLink));
		launch();
		// Once launch runs, the waiting splash opens the preview for the linked theme, id 5.
		Intent preview = next(themeLink);
		assertEquals(5, preview.getIntExtra("extra_theme_id", -1));
		ThemeStoreThemePreviewActivity previewScreen = open(ThemeStoreThemePreviewActivity.class, preview);
		shadowOf(previewScreen).clickMenuItem(android.R.id.home);
		// Up from a preview opened by a link goes to the main screen and finishes the preview.
		assertEquals(MainActivity.class.getName(), next(previewScreen).getComponent().getClassName());
		assertTrue(previewScreen.isFinishing());

		Intent artist = next(splash(new Intent("com.peldalia.weatherwise.action.ARTIST", Uri.parse("weatherwise://artist?artist_id=1"))));
		assertEquals(ThemeStoreBundleActivity.class.getName(), artist.getComponent().getClassName());
		assertEquals(1, artist.getIntExtra("extra_theme_owner", -1));
		// A link to a theme or an artist that the store doesn't know goes on to the main screen.
		for (Intent unknown : new Intent[] { new Intent("com.peldalia.weatherwise.action.THEME").putExtra("identifier", "theme_gone"),
				new Intent("com.peldalia.weatherwise.action.ARTIST", Uri.parse("weatherwise://artist?artist_id=9")),
				new Intent("com.peldalia.weatherwise.action.ARTIST", Uri.parse("weatherwise://artist?artist_id=bo")) }) {
			SplashActivity screen = splash(unknown);
			until(() -> shadowOf(screen).peekNextStartedActivity() != null);
			assertEquals(MainActivity.class.getName(), next(screen).getComponent().getClassName());
		}
		SplashActivity referral = splash(new Intent("com.peldalia.weatherwise.action.REFERRAL", Uri.parse("weatherwise://referral?code=100001")));
		until(() -> shadowOf(referral).peekNextStartedActivity() != null);
		// A referral link opens the free themes screen.
		assertEquals(ThemeStoreFreeThemesActivity.class.getName(), next(referral).getComponent().getClassName());
	}
}
