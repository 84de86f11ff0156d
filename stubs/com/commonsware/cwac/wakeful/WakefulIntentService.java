/*
 * Small working replacement for cwac-wakeful's WakefulIntentService (not served by Maven Central),
 * written from the app's callers: sendWakefulWork takes a partial wake lock and starts the
 * service; doWakefulWork runs on the IntentService's worker thread, and the lock taken for that
 * piece of work is released after it.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

	private static PowerManager.WakeLock wakeLock;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	public static void sendWakefulWork(Context context, Intent intent) {
		wakeLock(context).acquire();
		context.startService(intent);
	}

	/** One counted lock for all work: each send acquires it once, each finished intent releases once. */
	private static synchronized PowerManager.WakeLock wakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
		}
		return wakeLock;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = wakeLock(this);
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
