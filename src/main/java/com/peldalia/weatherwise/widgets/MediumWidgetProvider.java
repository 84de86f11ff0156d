/*
 * Medium widget provider: supplies the widget_medium layout and the shared loading layout, and
 * runs update work on one HandlerThread. The thread lives in static fields, so the first
 * constructor call starts it and every later instance reuses the same thread and handler.
 */
package com.peldalia.weatherwise.widgets;

import android.os.Handler;
import android.os.HandlerThread;

import com.peldalia.weatherwise.R;

public class MediumWidgetProvider extends BaseWidgetProvider
{
	protected static HandlerThread sWorkerThread; 
    protected static Handler sWorkerQueue;

    public MediumWidgetProvider() 
    {
        // Start the widget processing thread for this widget
        if (sWorkerThread == null)
		{
        	sWorkerThread = new HandlerThread("WeatherWiseWidgetMedium-worker");
        	sWorkerThread.start();
        	// The handler is bound to this thread's looper, so posted runnables execute there one
        	// at a time in posting order.
        	sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}
    }

    @Override
	public Class<?> getWidgetClass() 
	{
		return MediumWidgetProvider.class;
	}

	@Override
	public int getLayout() 
	{
		return R.layout.widget_medium;
	}

	@Override
	public int getLoadingLayout() 
	{
		return R.layout.widget_loading;
	}

	@Override
	public Handler getHandler() {
		return sWorkerQueue;
	}
}
