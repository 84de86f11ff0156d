/*
 * Binds the shared widget logic to the small layouts, a dedicated worker thread and the
 * small-widget preference flag. Its thread, handler and observer are static and shared by every
 * provider instance in the process, kept apart from the large widget's.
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

public class WeatherWiseWidgetSmall extends WeatherWiseWidget {
	/**
	 * Started once by the first instance constructed; every later instance posts to the same
	 * queue, so updates for this size run one after another.
	 */
	static protected HandlerThread sWorkerThread;
	static protected Handler sWorkerQueue;
	/**
	 * The single registered observer for this size; null tells ensureWidgetObservers that a
	 * rebuild is needed.
	 */
	static protected WeatherDataProviderObserver sDataObserver;

	public WeatherWiseWidgetSmall() {
		super();
		if(sWorkerThread == null) {
			sWorkerThread = new HandlerThread("WeatherWiseWidgetSmall-worker");
			sWorkerThread.start();
			sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}
	}

  @Override
	public Class<?> getWidgetClass() {
		return WeatherWiseWidgetSmall.class;
	}

  @Override
	public int getLayout() {
		return R.layout.widget_small;
	}

  @Override
	public void markExists(Context context, boolean exists) {
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = config.edit();
		editor.putBoolean(WeatherWiseWidget.EXTRA_WIDGET_SMALL, exists);
    // Sets the small-widget flag that safeToggleAlarms checks before stopping alarms.
    Utils.commitPrefsAsync(editor);
	}

  @Override
	public int getLoadingLayout() {
		return R.layout.widget_loading_small;
	}

	// Widget-specific (leave in subclass)
	public static WeatherWiseWidget.WeatherDataProviderObserver getObserver() {
		return sDataObserver;
	}

  @Override
	protected void setObserver(Context context, WeatherWiseWidget.WeatherDataProviderObserver observer) {
		// The previous observer is unregistered first, so passing null leaves none registered.
		if(sDataObserver != null) {
      ContentResolver r = context.getContentResolver();
			r.unregisterContentObserver(WeatherWiseWidgetSmall.sDataObserver);
			sDataObserver = null;
		}
		sDataObserver = observer;
	}

  @Override
	public Handler getHandler() {
		return sWorkerQueue;
	}

}
