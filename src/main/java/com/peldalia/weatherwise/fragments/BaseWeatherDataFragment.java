package com.peldalia.weatherwise.fragments;

import com.peldalia.weatherwise.interfaces.WeatherDataSource;

/**
 * Holds the data source that subclasses read from in refreshData. The field is public so the owner
 * can assign it.
 */
public abstract class BaseWeatherDataFragment extends FixInvalidStateFragment {
	/** The weather data source. */
	public WeatherDataSource weatherDataSource;

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Refresh the fragment's data from the WeatherDataSource.
	 */
	public abstract void refreshData();
}
