package com.peldalia.weatherwise.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.peldalia.weatherwise.alarms.WeatherwiseAlarmManager;
import com.peldalia.weatherwise.alarms.WeatherwiseAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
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

	@Test
	public void bootReArmsTheUpdateAlarmForExistingWidgets() {
		// Before the reboot a widget existed and its alarm was set; the reboot dropped the alarm.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("num_of_widgets_that_exist", 1)
				.putBoolean(WeatherwiseAlarmManager.ALARM_ENABLED_PREFERENCE, true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(WeatherwiseAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
