package com.peldalia.weatherwise.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.alarms.WeatherwiseAlarmManager;
import com.peldalia.weatherwise.alarms.WeatherwiseAlarmReceiver;
import com.peldalia.weatherwise.contentproviders.WeatherProvider.Location.Locations;
import com.peldalia.weatherwise.database.WunderUpdateService;
import com.peldalia.weatherwise.notifications.StatusBarNotification;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import weatherservice.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.HomeScreenWallpaper.class)
public class WidgetsTest {

	/** The wallpaper that the configure screen shows behind its preview, as the home screen has it.
	 * Robolectric's own wallpaper shadow names a class that SDK 35 lacks. */
	@Implements(WallpaperManager.class)
	public static class HomeScreenWallpaper {
		@Implementation
		protected Drawable getDrawable() {
			return new ColorDrawable(0xff336699);
		}
	}

	private static final Uri HOME = Uri.withAppendedPath(Locations.CONTENT_URI, "1");
	private Application app;
	private AlarmManager alarms;

	@BeforeClass
	public static void startServer() {
		WeatherServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm manager is a process-wide singleton; each test is a new process.
		ReflectionHelpers.setStaticField(WeatherwiseAlarmManager.class, "mInstance", null);
	}

	/** Runs the main looper and the app's worker threads until the broadcasts between them settle. */
	private static void idle() {
		for (int i = 0; i < 4; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				Thread thread = looper.getThread();
				if (looper == Looper.getMainLooper() || thread.isAlive() && thread.getName().endsWith("-worker")) {
					shadowOf(looper).idle();
				}
			}
		}
	}

	/** The update alarm fires; its receiver hands the update to the service, which runs it. */
	private void alarmFires() {
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		idle();
		Intent update;
		while ((update = shadowOf(app).getNextStartedService()).getComponent() == null
				|| !update.getComponent().getClassName().equals(WunderUpdateService.class.getName())) {
		}
		Robolectric.buildIntentService(WunderUpdateService.class, update).create().handleIntent();
		idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void configuredWidgetShowsItsLocationRefreshesOnTheAlarmAndTheLastDeleteCancelsIt() {
		// The host binds a new widget id to the provider and opens the configure screen.
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, LargeWidgetProvider.class);
		host.addInstalledProvider(info);
		host.bindAppWidgetId(7, info.provider);
		// Robolectric hands an explicit broadcast to every receiver whose filter takes its action; a device
		// gives it to the named provider only.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			if (receiver.broadcastReceiver instanceof BaseWidgetProvider && !(receiver.broadcastReceiver instanceof LargeWidgetProvider)) {
				app.unregisterReceiver(receiver.broadcastReceiver);
			}
		}
		ActivityController<WidgetConfigurationActivity> screen = Robolectric.buildActivity(WidgetConfigurationActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup();
		ListView preferences = (ListView) ((ViewGroup) screen.get().getSupportFragmentManager()
				.findFragmentById(R.id.widget_configuration_fragment).getView()).getChildAt(0);
		// The location search lists the saved locations; the user picks the first, then confirms.
		screen.get().onSavedLocationURISelected(1);
		preferences.performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
		idle();
		assertEquals(app.getString(R.string.widget_pending), text(host.getViewFor(7), R.id.widget_loading));

		// The provider asked the observer service to watch the location's row; the alarm's update fills it.
		Robolectric.buildService(WidgetObserverService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		alarmFires();
		View widget = host.getViewFor(7);
		assertEquals("Princeton Junction, New Jersey", text(widget, R.id.widget_location_name));
		assertTrue(text(widget, R.id.widget_current_temperature).matches("-?\\d+"));
		assertTrue(text(widget, R.id.widget_day_three_text).matches("\\w+ \\d+"));

		// The host deletes the only widget; the row's observer sends an update before the worker takes the delete.
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		ShadowLooper worker = shadowOf(new LargeWidgetProvider().getHandler().getLooper());
		worker.pause();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(info.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
				.putExtra(BaseWidgetProvider.INTENT_EXTRAS_PARCELABLE_CURRENT_LOCATION, HOME)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7 }));
		shadowOf(Looper.getMainLooper()).idle();
		worker.unPause();
		idle();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void statusBarShowsTheFirstLocationWhileTheSettingIsOn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_status_bar_enabled_key", true).commit();
		StatusBarNotification.getInstance(app);
		idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Refreshing Weather", text(shadowOf(notifications).getNotification(9000).contentView.apply(app, null),
				R.id.notification_location_name));

		alarmFires();
		Notification shown = shadowOf(notifications).getNotification(9000);
		View view = shown.contentView.apply(app, null);
		assertEquals("Princeton Junction, New Jersey", text(view, R.id.notification_location_name));
		assertEquals(app.getResources().getIdentifier("notification_temp_" + text(view, R.id.notification_temp).replace('-', 'n'),
				"drawable", app.getPackageName()), shown.getSmallIcon().getResId());

		// Below zero the icon is found by its "n" name.
		Cursor row = app.getContentResolver().query(HOME, null, null, null, null);
		row.moveToFirst();
		File cache = new File(app.getCacheDir(), row.getString(row.getColumnIndex(Locations._WEATHER_DATA_FILE)));
		row.close();
		JSONObject weather = new JSONObject(new String(Files.readAllBytes(cache.toPath()), "UTF-8"));
		weather.getJSONObject("current_observation").put("temp_f", "-5");
		Files.write(cache.toPath(), weather.toString().getBytes("UTF-8"));
		ContentValues status = new ContentValues();
		status.put(Locations._WEATHER_DATA_STATUS_CODE, Locations._STATUS_OK);
		app.getContentResolver().update(HOME, status, Locations._ID + " = 1", null);
		idle();
		assertEquals(R.drawable.notification_temp_n5, shadowOf(notifications).getNotification(9000).getSmallIcon().getResId());

		// A failed update offers a refresh through the update service.
		status.put(Locations._WEATHER_DATA_STATUS_CODE, Locations._STATUS_UNAVAILABLE);
		app.getContentResolver().update(HOME, status, Locations._ID + " = 1", null);
		idle();
		Notification unavailable = shadowOf(notifications).getNotification(9000);
		assertEquals("Weather Info Unavailable", text(unavailable.contentView.apply(app, null), R.id.notification_location_name));
		assertEquals(WunderUpdateService.class.getName(),
				shadowOf(unavailable.contentIntent).getSavedIntent().getComponent().getClassName());

		// Turned off, as the settings switch does.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_status_bar_enabled_key", false).commit();
		StatusBarNotification.clearInstance(app);
		assertNull(shadowOf(notifications).getNotification(9000));
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void bootReArmsTheUpdateAlarmForExistingWidgets() {
		// Before the reboot a widget existed and its alarm was set; the reboot dropped the alarm.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("num_of_widgets_that_exist", 1)
				.putBoolean(WeatherwiseAlarmManager.ALARM_ENABLED_PREFERENCE, true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(WeatherwiseAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
