/*
 * Robolectric tests that drive MainActivity end to end against the local weather and theme store
 * servers. Each test seeds saved locations with saveLocation, which writes a cached weather file
 * and a provider row, and then calls open, which builds the activity and waits until weather info
 * is loaded. The tests then act through helpers that idle the main looper after each step: clicks,
 * swipes, list touches, searches and dialog answers. The assertions read HUD text views, the scene
 * string the renderer reports, toasts, started intents and the saved rows. The activity and
 * controller fields are shared state that open sets and recreate replaces.
 */
package com.peldalia.weatherwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalia.weatherwise.contentproviders.WeatherProvider.Location.Locations;
import com.peldalia.weatherwise.database.ThemeManager;
import com.peldalia.weatherwise.fragments.TabletLandscapeLocationAndDetailsFragment;
import com.peldalia.weatherwise.fragments.TwoColumnDetailedViewFragment;
import com.peldalia.weatherwise.utils.FlurryHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import storeserver.ThemeStoreServer;
import weatherservice.WeatherServer;

/**
 * The main screen as MainActivity runs it, with saved locations whose weather is in the cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	private android.app.Application app;
	/**
	 * Assigned by open and again after controller.recreate, so helpers that call findViewById
	 * always look at the current instance.
	 */
	private MainActivity activity;
	private ActivityController<MainActivity> controller;

	/** The servers are up before the app starts, as on a device with a network. */
	@BeforeClass
	public static void startServers() {
		// Both servers are static and start once for the whole class, before any activity is
		// built.
		WeatherServer.start();
		ThemeStoreServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The splash screen sets up Flurry before the main screen opens.
		FlurryHelper.createInstance(app);
		// Deleting with a null selection removes every saved row, so each test sees only the
		// locations it saves itself.
		app.getContentResolver().delete(Locations.CONTENT_URI, null, null);
		// Animations an earlier test's screen left running would hold this one's back.
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
	}

	/** A saved location whose cached weather shows this condition and temperature. */
	private void saveLocation(String name, int priority, String condition, int tempF) throws Exception {
		// The cache file name follows the priority, so locations with different priorities never
		// share a file; priority 1 writes weather_1.json.
		String file = "weather_" + priority + ".json";
		FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), file));
		out.write(WeatherDocuments.weather(condition, tempF).toString().getBytes("UTF-8"));
		out.close();
		ContentValues values = new ContentValues();
		values.put(Locations._NAME, name);
		values.put(Locations._COUNTRY, "US");
		// The ZMW also embeds the priority, so each location gets a distinct value; priority 1
		// gives "00001.1.99999".
		values.put(Locations._ZMW, "0000" + priority + ".1.99999");
		values.put(Locations._TIMEZONE_LOCATION, "America/Denver");
		values.put(Locations._PRIORITY, priority);
		// Points the row at the cache file written above, using the literal column name.
		values.put("weather_data_file", file);
		values.put(Locations._WEATHER_DATA_STATUS_CODE, Locations._STATUS_OK);
		app.getContentResolver().insert(Locations.CONTENT_URI, values);
	}

	private MainActivity open(Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible before
		// the wait for loaded weather begins.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		waitFor(() -> activity.getWeatherInfo() != null);
		return activity;
	}

	/** Runs the main looper, letting background tasks finish, until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) {
		try {
			// Runs at most 100 rounds, each advancing the looper clock by 100 ms and sleeping 10
			// ms so background threads can post back. That caps the wait at about 10 s of looper
			// time. A failing condition then fails the assertTrue, and exceptions from the
			// condition itself are wrapped in AssertionError.
			for (int i = 0; i < 100 && !condition.call(); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(10);
			}
			assertTrue(condition.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void settle() {
		// Advances 2 s of looper time with no condition, so animations and delayed posts have run
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	private void swipe(float fromX, float toX) {
		// Swipes go to the HUD view: swipe(300, 20) moves left toward the next saved location, and
		// swipe(20, 300) moves right toward the previous one.
		fling(activity.findViewById(R.id.main_activity_hud), fromX, toX);
	}

	private static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// The three events share one down time and cover the distance in 40 ms, e.g. 300 to 160 to
		// 20 at y 200, which is fast enough to count as a fling.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		settle();
	}

	@Test
	public void showsTheSavedLocationsWeatherAndHandsItsSceneToTheRenderer() throws Exception {
		saveLocation("Denver, Colorado", 0, "Snow", 28);
		open(new Intent());

		assertEquals("Denver", text(R.id.hud_current_location));
		assertEquals("Snow", text(R.id.hud_condition));
		assertEquals("28", text(R.id.hud_current_temp));
		// The renderer's loaded scene must end with a space followed by the current theme file
		// path.
		String scene = Cocos2dxGLSurfaceView.nativeGetLoadedScene();
		assertTrue(scene, scene.endsWith(" " + ThemeManager.getInstance().getCurrentThemeFilePath()));
	}

	@Test
	public void swipesBetweenSavedLocations() throws Exception {
		saveLocation("Denver, Colorado", 0, "Snow", 28);
		saveLocation("Miami, Florida", 1, "Clear", 85);
		open(new Intent());
		// Kept so the test can check that moving to Miami loads a different scene.
		String denverScene = Cocos2dxGLSurfaceView.nativeGetLoadedScene();

		swipe(300, 20);
		waitFor(() -> "Miami".equals(text(R.id.hud_current_location)));
		assertEquals("85", text(R.id.hud_current_temp));
		assertFalse(denverScene.equals(Cocos2dxGLSurfaceView.nativeGetLoadedScene()));

		swipe(20, 300);
		waitFor(() -> "Denver".equals(text(R.id.hud_current_location)));

		// Past the first location comes the device's own position.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.0);
		fix.setLongitude(139.0);
		fix.setTime(System.currentTimeMillis());
		// With every provider disabled, the only position on offer is the last known GPS fix set
		// next. The test expects 35 N, 139 E to resolve to Tokyo.
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		swipe(20, 300);
		waitFor(() -> "Tokyo".equals(text(R.id.hud_current_location)));
		assertTrue(activity.hasSelectedCurrentLocation());
		// The nearest place, marked as found from the position, with its weather fetched.
		assertTrue(activity.getWeatherLocation().isGeoLocated);
		// The geolocated place gets a full 24-entry hourly forecast, not just a name.
		assertEquals(24, activity.getWeatherInfo().getForecastHourly().size());

		// Back at the current location after the device moved, the new position is looked up.
		fix.setLatitude(59.9);
		fix.setLongitude(10.7);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		swipe(300, 20);
		waitFor(() -> "Denver".equals(text(R.id.hud_current_location)));
		swipe(20, 300);
		waitFor(() -> "Oslo".equals(text(R.id.hud_current_location)));
	}

	@Test
	public void aSecondCurrentLocationRequestAfterAFailureFindsThePosition() throws Exception {
		saveLocation("Denver, Colorado", 0, "Snow", 28);
		open(new Intent());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// All providers are disabled and there is no last known fix, so the first request fails
		// and shows the toast awaited below.
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		swipe(20, 300);
		waitFor(() -> "Failed to add get current location".equals(ShadowToast.getTextOfLatestToast()));
		// A fix is supplied only after the failure. The second swipe must start a new lookup that
		// reaches Tokyo.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.0);
		fix.setLongitude(139.0);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		swipe(20, 300);
		waitFor(() -> "Tokyo".equals(text(R.id.hud_current_location)));
	}

	private String savedNames() {
		// Sorted by priority and joined with "|", e.g. "Denver, Colorado|Miami, Florida". With no
		// rows the result is an empty string.
		Cursor c = app.getContentResolver().query(Locations.CONTENT_URI, null, null, null, "priority");
		StringBuilder names = new StringBuilder();
		while (c.moveToNext()) {
			names.append(names.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndex(Locations._NAME)));
		}
		c.close();
		return names.toString();
	}

	/** Touches the list at the middle of this row's view with the given id, then lets go at toRow. */
	private void touchRow(ListView list, int row, int id, int toRow) {
		// getChildAt counts visible children, so row and toRow index from the first row on screen.
		View target = list.getChildAt(row).findViewById(id);
		Rect r = new Rect();
		target.getDrawingRect(r);
		// Converts the target's drawing rect into list coordinates, so the touch lands at the
		// centre of that button.
		list.offsetDescendantRectToMyCoords(target, r);
		View to = list.getChildAt(toRow);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, r.centerX(), (to.getTop() + to.getBottom()) / 2, 0));
		// When toRow equals row the finger lifts where it went down, so the gesture acts as a tap
		// on the button rather than a drag.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r.centerX(), toRow == row ? r.centerY() : (to.getTop() + to.getBottom()) / 2, 0));
		settle();
	}

	private void answerPrompt(String tag, int button) {
		// The prompt is found by its fragment tag. The button argument is a DialogInterface
		// constant such as BUTTON_POSITIVE.
		DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) prompt.getDialog()).getButton(button).performClick();
		settle();
	}

	private void search(String query) {
		EditText box = (EditText) activity.findViewById(R.id.location_search_search_bar);
		box.setText(query);
		// The Done editor action starts the search. Results are read only after the progress bar
		// is gone.
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> activity.findViewById(R.id.location_search_progress_bar).getVisibility() == View.GONE);
		settle();
	}

	@Test
	public void locationSearchSavesUpToSevenReordersAndDeletes() throws Exception {
		// Six saved locations plus Tokyo from the search reach seven, so saving Sydney afterwards
		// must be refused.
		String[] saved = { "Denver, Colorado", "Miami, Florida", "Oslo, Norway", "Paris, France", "Cairo, Egypt", "Lima, Peru" };
		for (int i = 0; i < saved.length; i++) {
			saveLocation(saved[i], i, "Clear", 60);
		}
		open(new Intent());
		click(R.id.hud_location_search);
		assertHeaderInWindow();
		ListView list = (ListView) activity.findViewById(R.id.location_search_location_list);

		search("Tok");
		assertEquals("YOUR SEARCH RESULTS", text(R.id.location_search_top_text_view));
		assertEquals("Tokyo, Japan", ((TextView) list.getChildAt(0).findViewById(R.id.row_weather_location_location_name)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		answerPrompt("save_location", DialogInterface.BUTTON_POSITIVE);
		// The new location is saved after the existing ones in priority order.
		waitFor(() -> savedNames().endsWith("|Tokyo, Japan"));

		search("Syd");
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		// No save prompt is answered, so the limit is checked when the result is picked.
		assertEquals("Cannot save more than 7 locations.", ShadowToast.getTextOfLatestToast());

		click(R.id.location_edit_button);
		// In edit mode, dragging row 3 (Paris) onto row 0 puts Paris first. The second click
		// leaves edit mode so the new order is saved.
		touchRow(list, 3, R.id.row_weather_location_reorder_button, 0);
		click(R.id.location_edit_button);
		assertTrue(savedNames(), savedNames().startsWith("Paris, France|Denver, Colorado|"));

		click(R.id.location_edit_button);
		// After the reorder, row 1 is Denver. Confirming the delete leaves Paris followed by
		// Miami.
		touchRow(list, 1, R.id.row_weather_location_delete_button, 1);
		answerPrompt("delete_location", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> savedNames().startsWith("Paris, France|Miami, Florida|"));
	}

	/** The place, update time and pager dots show while a drawer is open. */
	private void assertHeaderInWindow() {
		View header = activity.findViewById(R.id.main_activity_drawer_open_header_view);
		int[] at = new int[2];
		header.getLocationInWindow(at);
		assertEquals(View.VISIBLE, header.getVisibility());
		// The header must lie entirely inside the root view. The failure message shows its top and
		// height.
		assertTrue(at[1] + "+" + header.getHeight(), at[1] >= 0 && at[1] + header.getHeight() <= header.getRootView().getHeight());
	}

	@Test
	public void forecastDrawerShowsThe36HourHourlyAndAlmanacPagesAndTheAlert() throws Exception {
		saveLocation("Denver, Colorado", 0, "Snow", 28);
		saveLocation("Miami, Florida", 1, "Clear", 85);
		open(new Intent());

		click(R.id.hud_forecasts_text);
		assertHeaderInWindow();
		assertTrue(((com.peldalia.weatherwise.slidedrawer.SlideDrawer) activity.findViewById(R.id.main_activity_slide_drawer)).drawerIsOpen());
		assertEquals("Tonight: Snow", text(R.id.detailed_36hour_tonight_description));
		assertEquals("88%", text(R.id.detailed_36hour_moon_phase_percentage_text));

		((View) activity.findViewById(R.id.alert_view_text).getParent()).performClick();
		settle();
		// The system re-creates the screen while the alert shows (a configuration change).
		controller.recreate();
		activity = controller.get();
		settle();
		DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("weather_alert");
		assertEquals("Rivers rising", ((TextView) alert.getDialog().findViewById(R.id.weather_alert_dialog_content_text)).getText().toString());
		alert.dismiss();

		click(R.id.detailed_view_hourlyButton);
		ListView hours = (ListView) activity.findViewById(R.id.fragment_hourly_list_view);
		assertEquals(24, hours.getAdapter().getCount());
		// A fling on the hourly list still switches location, in the same direction as a HUD
		// swipe.
		fling(hours, 300, 20);
		waitFor(() -> "Miami".equals(text(R.id.hud_current_location)));

		click(R.id.detailed_view_almanacButton);
		// Strips every non-digit so only the number is compared, whatever symbols surround it.
		assertEquals("55", text(R.id.fragment_almanac_average_high_temp).replaceAll("\\D", ""));
	}

	@Test
	public void sevenDaySidebarPicksADayForTheHudAndTheScene() throws Exception {
		saveLocation("Denver, Colorado", 0, "Clear", 70);
		open(new Intent());
		String currentScene = Cocos2dxGLSurfaceView.nativeGetLoadedScene();

		click(R.id.hud_seven_day_text);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_activity_7_day_list_container).getVisibility());
		// Picking a day from the sidebar shows that day's condition and high on the HUD and loads
		// a different scene.
		click(R.id.forecast_7day_condition_item2);
		assertEquals("Snow", text(R.id.hud_condition));
		assertEquals("81", text(R.id.hud_forecast_high_temp));
		assertFalse(currentScene.equals(Cocos2dxGLSurfaceView.nativeGetLoadedScene()));
	}

	@Test
	public void sharesTheRendererScreenshotWithTheOverlayThroughTheImageProvider() throws Exception {
		saveLocation("Denver, Colorado", 0, "Snow", 28);
		open(new Intent());

		click(R.id.hud_share_button);
		// The share button starts a chooser, and the actual send intent travels inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Denver"));
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		InputStream in = app.getContentResolver().openInputStream(image);
		Bitmap shared = BitmapFactory.decodeStream(in);
		in.close();
		View scene = activity.findViewById(R.id.main_activity_hud);
		// The image read back through the content URI has the same size as the HUD view.
		assertEquals(scene.getWidth(), shared.getWidth());
		assertEquals(scene.getHeight(), shared.getHeight());
		// The overlay's texts are drawn: the place, date, temperatures and condition in the text colour.
		int[] pixels = new int[shared.getWidth() * shared.getHeight()];
		shared.getPixels(pixels, 0, shared.getWidth(), 0, 0, shared.getWidth(), shared.getHeight());
		int textColour = app.getResources().getColor(R.color.hudText);
		int textPixels = 0;
		for (int pixel : pixels) {
			textPixels += pixel == textColour ? 1 : 0;
		}
		assertTrue("text pixels: " + textPixels, textPixels > 100);
	}

	@Test
	public void sharesBeforeTheAppHasAReferralCode() throws Exception {
		saveLocation("Denver, Colorado", 0, "Snow", 28);
		open(new Intent());
		// As on a first start whose request for a code the store server has not answered.
		app.getSharedPreferences("referral_manager_prefs", Context.MODE_PRIVATE).edit().clear().commit();
		click(R.id.hud_share_button);
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Denver"));
	}

	@Test
	public void asksForARatingOnTheFifthOpening() throws Exception {
		saveLocation("Denver, Colorado", 0, "Snow", 28);
		// With four earlier openings and no earlier rating request, opening with OPENING_APP_EXTRA
		// makes this the fifth opening.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("num_times_opened_key", 4).putLong("last_time_asked_to_rate", 0).commit();
		open(new Intent().putExtra(MainActivity.OPENING_APP_EXTRA, true));

		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("rate"));
	}

	@Test
	public void backClosesTheDrawerThenShutsTheStoreDownAndExits() throws Exception {
		saveLocation("Denver, Colorado", 0, "Snow", 28);
		open(new Intent());
		click(R.id.hud_location_search);

		// The first back closes the open search drawer without finishing the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		assertFalse(((com.peldalia.weatherwise.slidedrawer.SlideDrawer) activity.findViewById(R.id.main_activity_slide_drawer)).drawerIsOpen());
		assertFalse(activity.isFinishing());

		// With no drawer open, the next back finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw600dp-port")
	public void tabletPortraitShowsTheDetailsInTwoColumns() throws Exception {
		saveLocation("Denver, Colorado", 0, "Snow", 28);
		open(new Intent());
		click(R.id.hud_forecasts_text);

		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("detailed_fragment_tag") instanceof TwoColumnDetailedViewFragment);
		assertEquals("Tonight: Snow", text(R.id.detailed_36hour_tonight_description));
		assertEquals(24, ((ListView) activity.findViewById(R.id.fragment_hourly_list_view)).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletLandscapeShowsLocationAndDetailsBesideTheScene() throws Exception {
		saveLocation("Denver, Colorado", 0, "Snow", 28);
		open(new Intent());
		// An extra settle lets the landscape fragment fill its location and details views before
		// they are read.
		settle();

		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tablet_location_detailed_fragment_tag") instanceof TabletLandscapeLocationAndDetailsFragment);
		assertEquals("Denver", text(R.id.location_text_view));
		assertEquals("Tonight: Snow", text(R.id.detailed_36hour_tonight_description));
	}
}
