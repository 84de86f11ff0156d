/*
 * Large widget provider: supplies the widget_large layout and the shared loading layout, and runs
 * update work on one HandlerThread. The thread lives in static fields, so the first constructor
 * call starts it and every later instance reuses the same thread and handler.
 */
package com.peldalia.weatherwise.widgets;

import android.os.Handler;
import android.os.HandlerThread;

import com.peldalia.weatherwise.R;

public class LargeWidgetProvider extends BaseWidgetProvider
{
	protected static HandlerThread sWorkerThread; 
    protected static Handler sWorkerQueue;

    public LargeWidgetProvider() 
    {
        // Start the widget processing thread for this widget
        if (sWorkerThread == null)
		{
        	// Large, medium and small each declare their own static thread, so the three sizes
        	// process updates independently.
        	sWorkerThread = new HandlerThread("WeatherWiseWidgetLarge-worker");
        	sWorkerThread.start();
        	sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}
    }

    @Override
	public Class<?> getWidgetClass() 
	{
		return LargeWidgetProvider.class;
	}

	@Override
	public int getLayout() 
	{
		return R.layout.widget_large;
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
