package com.peldalia.weatherwise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import com.android.vending.billing.InAppBillingStandIn;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.models.LWProductBundle;
import com.peldalia.weatherwise.iab.store.LWStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import storeserver.ThemeStoreServer;

import weatherservice.WeatherServer;

/**
 * The start: the app as a device starts it. The stand-in servers run on this machine, the device
 * has a last known position, the Application comes from the manifest, and the launcher activity
 * opens. Each activity it starts is followed in turn; each screen's texts are printed and its
 * picture written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

	/**
	 * Numbers the screens across the run, and prefixes the file names so they sort in the order
	 * the screens appeared.
	 */
	private int screens = 0;

	@Test
	public void startsFromTheLauncherToTheWeatherOfTheSavedLocation() throws Exception {
		WeatherServer.start();
		ThemeStoreServer.start();
		// The Play Store's billing service, there before the app starts as on a device. The
		// registration that ShadowApplication offers is made on the instrumentation, which exists
		// before the Application does; nothing here may create the Application before it.
		Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
		// Looked up by name, and setAccessible lets it be called even where it isn't public. A
		// rename inside Robolectric fails here only at run time.
		Method register = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent",
				Intent.class, ComponentName.class, IBinder.class);
		register.setAccessible(true);
		register.invoke(Shadow.extract(instrumentation), InAppBillingStandIn.bindIntent(),
				new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingStandIn(ActivityThread.currentActivityThread().getSystemContext()));
		// With the lazy application on, this is the call that creates the Application, so it has
		// to follow the registration.
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.31);
		fix.setLongitude(-74.62);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first launcher activity the package declares; get(0) throws if there is none.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(app, launcher.activityInfo.name);

		Activity activity = null;
		Intent next = launch;
		// Each activity's own start of another is followed until none is pending. Only the last
		// one built stays in activity, and the checks below need it to be MainActivity.
		while (next != null) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			// 3 seconds is 30 passes of 100 ms.
			run(app, 3);
			show(activity);
			// Taking the intent consumes it, so each started activity is built once.
			next = shadowOf(app).getNextStartedActivity();
		}

		// The app's own bind reached billing: the store launched with a price for each paid item.
		LWStore store = LWStore.getInstance();
		System.out.println("Store launched: " + (store.finishedLaunching() && !store.failedToLaunch()));
		assertTrue(store.finishedLaunching() && !store.failedToLaunch() && store.getBundles().length > 0);
		for (LWProduct product : store.getProducts()) {
			assertTrue(product.isFree() || product.getSKUDetails() != null);
		}
		for (LWProductBundle bundle : store.getBundles()) {
			assertNotNull(bundle.getSKUDetails());
		}
		assertEquals(MainActivity.class, activity.getClass());
		final MainActivity main = (MainActivity) activity;
		assertEquals("Princeton Junction", ((TextView) main.findViewById(R.id.hud_current_location)).getText().toString());
		assertFalse(((TextView) main.findViewById(R.id.hud_current_temp)).getText().toString().isEmpty());
	}

	/** Runs the main looper for these seconds, and each service the app starts, as a device does. */
	private static void run(Application app, int seconds) throws Exception {
		// seconds * 10 passes, each advancing the main looper by 100 ms. The 20 ms of real sleep
		// gives background threads time to run between passes.
		for (int i = 0; i < seconds * 10; i++) {
			Intent service;
			// Drains every started service, including those started by a service just run.
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				ResolveInfo info = app.getPackageManager().resolveService(service, 0);
				if (info == null) {
					continue; // bound, not started: the billing service handed in above
				}
				Class<? extends Service> c = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
				// An IntentService's intent is handled right here on the test thread. Other
				// services get one start with flags 0 and start id 1.
				if (IntentService.class.isAssignableFrom(c)) {
					Robolectric.buildIntentService(c.asSubclass(IntentService.class), service).create().handleIntent();
				} else {
					Robolectric.buildService(c, service).create().startCommand(0, 1);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private void show(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(decor, texts);
		System.out.println("Screen " + (++screens) + ": " + activity.getClass().getName());
		System.out.println("  texts: " + texts);
		// createBitmap throws on a zero width or height, so the window must already be laid out.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		File dir = new File("target/screens");
		dir.mkdirs();
		// E.g. the second screen, a MainActivity, is written as 2-MainActivity.png.
		FileOutputStream out = new FileOutputStream(new File(dir, screens + "-" + activity.getClass().getSimpleName() + ".png"));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void collectTexts(View v, StringBuilder texts) {
		// GONE and INVISIBLE views are skipped with their children, so only what shows is printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.append(texts.length() > 0 ? " | " : "").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
