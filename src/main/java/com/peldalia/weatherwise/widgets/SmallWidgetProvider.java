/*
 * Small widget provider: supplies the widget_small layout and the shared loading layout, and runs
 * update work on one HandlerThread. The thread lives in static fields, so the first constructor
 * call starts it and every later instance reuses the same thread and handler.
 */
package com.peldalia.weatherwise.widgets;

import android.os.Handler;
import android.os.HandlerThread;

import com.peldalia.weatherwise.R;

public class SmallWidgetProvider extends BaseWidgetProvider
{
	protected static HandlerThread sWorkerThread; 
    protected static Handler sWorkerQueue;

    public SmallWidgetProvider() 
    {
        // Start the widget processing thread for this widget
        if (sWorkerThread == null)
		{
        	sWorkerThread = new HandlerThread("WeatherWiseWidgetSmall-worker");
        	sWorkerThread.start();
        	// The looper exists once start() has run, so the handler must be created after it.
        	sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}
    }

    @Override
	public Class<?> getWidgetClass() 
	{
		return SmallWidgetProvider.class;
	}

	@Override
	public int getLayout() 
	{
		return R.layout.widget_small;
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
