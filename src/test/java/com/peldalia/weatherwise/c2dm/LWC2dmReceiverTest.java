/*
 * Drives LWC2dmReceiver with push intents. Message intents are passed straight to onReceive and
 * checked through the shadow NotificationManager. Registration intents go out as broadcasts, and
 * their effect is read back from the receiver's private preferences file.
 */
package com.peldalia.weatherwise.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.peldalia.weatherwise.MainActivity;
import com.peldalia.weatherwise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LWC2dmReceiverTest {

	/**
	 * Robolectric gives each test its own Application, so preferences written in one test do not
	 * reach the other.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private void deliver(String action, String key, String value) {
		// The category is the app's package name, the form push intents take. idle() then runs the
		// main-looper work the broadcast queued, so the receiver has finished when deliver
		// returns.
		Intent intent = new Intent(action).addCategory(app.getPackageName()).putExtra(key, value);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aMessageBecomesANotificationThatOpensTheMainScreenOrTheLink() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New themes are out")
				.putExtra("title", "Theme store");
		new LWC2dmReceiver().onReceive(app, message);
		// The first message is read back under id 1 and the second under id 2, so the test expects
		// the receiver to number notifications from 1 within a test.
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("New themes are out", notification.tickerText);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		new LWC2dmReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", "Look").putExtra("link", "http://localhost/news"));
		// With a "link" extra, the content intent carries the link as its data rather than
		// targeting MainActivity.
		assertEquals("http://localhost/news", shadowOf(shadowOf(manager).getNotification(2).contentIntent)
				.getSavedIntent().getDataString());

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_c2dm_enabled), false).commit();
		// Clears the two earlier notifications so that size() counts only what the disabled
		// receiver posts, which must be nothing.
		manager.cancelAll();
		new LWC2dmReceiver().onReceive(app, message);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void aRegistrationIsKeptAndAFailedPostLeavesItUnconfirmed() {
		// The push server is not rebuilt, so the registration post fails.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Runs inline together with its registration post, so the stored state below is final.
		deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "device-token-1");
		SharedPreferences prefs = app.getSharedPreferences("lwc2dmpref", Context.MODE_PRIVATE);
		// The id is kept under c2dmRegistrationKey even though the post failed, and
		// c2dmHasBeenRegistered stays false.
		assertEquals("device-token-1", prefs.getString("c2dmRegistrationKey", null));
		assertFalse(prefs.getBoolean("c2dmHasBeenRegistered", false));

		// An "unregistered" extra removes the stored key.
		deliver("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "true");
		assertNull(prefs.getString("c2dmRegistrationKey", null));
	}
}
