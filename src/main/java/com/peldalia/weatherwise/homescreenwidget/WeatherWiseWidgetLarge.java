/*
 * Binds the shared widget logic to the large layouts, a worker thread of its own and the
 * large-widget preference flag. Its thread, handler and observer are static, so the new provider
 * instance created for each broadcast reuses them.
 */
package com.peldalia.weatherwise.homescreenwidget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.andengine.extensions.Utils;

public class WeatherWiseWidgetLarge extends WeatherWiseWidget {
	/**
	 * Created by the first constructed instance; later instances find it set and reuse the same
	 * queue, so work posted by different broadcasts runs in order on one thread.
	 */
	static protected HandlerThread sWorkerThread;
	static protected Handler sWorkerQueue;
	/**
	 * At most one observer for this size; ensureWidgetObservers treats null as a sign the widget
	 * needs a rebuild.
	 */
	static protected WeatherDataProviderObserver sDataObserver;

	public WeatherWiseWidgetLarge() {
		super();
		if(sWorkerThread == null) {
			sWorkerThread = new HandlerThread("WeatherWiseWidgetLarge-worker");
			sWorkerThread.start();
			sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}
	}

  @Override
	public Class<?> getWidgetClass() {
		return WeatherWiseWidgetLarge.class;
	}

  @Override
	public int getLayout() {
		return R.layout.widget_large;
	}

  @Override
	public void markExists(Context context, boolean exists) {
		final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = config.edit();
		editor.putBoolean(WeatherWiseWidget.EXTRA_WIDGET_LARGE, exists);
    // Writes the flag that safeToggleAlarms reads when deciding whether alarms may stop.
    Utils.commitPrefsAsync(editor);
	}

  @Override
	public int getLoadingLayout() {
		return R.layout.widget_loading_large;
	}

	// Widget-specific (leave in subclass)
	public static WeatherWiseWidget.WeatherDataProviderObserver getObserver() {
		return sDataObserver;
	}

  @Override
	protected void setObserver(Context context, WeatherWiseWidget.WeatherDataProviderObserver observer) {
		// Unregisters the old observer before storing the new one, so passing null only detaches.
		if(sDataObserver != null) {
      ContentResolver r = context.getContentResolver();
			r.unregisterContentObserver(WeatherWiseWidgetLarge.sDataObserver);
			sDataObserver = null;
		}
		sDataObserver = observer;
	}

  @Override
	public Handler getHandler() {
		return sWorkerQueue;
	}

}
