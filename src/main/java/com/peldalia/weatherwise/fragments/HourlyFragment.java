/*
 * Shows a scrolling list of hourly forecast rows for one location. A caller, or refreshData
 * pulling from the inherited weatherDataSource, hands a location and weather info to displayData,
 * which wraps the hourly forecast list in a fresh HourlyArrayAdapter. Each row uses the view
 * holder pattern: getView inflates or recycles a row and setViews fills it. setViews reads the
 * unit and clock preferences on every bind, and uses the location's time zone and the day's
 * sunrise and sunset to format the hour and pick a day or night icon. The list view and
 * preferences are set only in onCreateView, so displayData needs the view to exist first.
 */
package com.peldalia.weatherwise.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.utils.WeatherDataUtils;
import com.peldalia.weatherwise.views.RainSnowChanceView;
import com.peldalia.weatherwise.views.WindDirectionView;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo.ForecastHourly;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class HourlyFragment extends ChildWeatherDataFragment {

	private View mRootLayout;
	/**
	 * Kept from the last displayData call; setViews reads the time zone and astronomy info from
	 * these two for every row it binds.
	 */
	private WeatherInfo mWeatherInfo;
	private WeatherLocation mLocation;
	private SharedPreferences mSharedPreferences;
	private ListView mListView;
	private HourlyArrayAdapter mAdapter;

	public HourlyFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container, because the fragment manager adds the
		// returned view itself.
		mRootLayout = inflater.inflate(R.layout.fragment_hourly, container, false);
		mListView = (ListView) mRootLayout.findViewById(R.id.fragment_hourly_list_view);
		addSwipeGesture(mRootLayout);

		// The default preferences hold the settings_units and settings_time keys that setViews
		// reads for each row.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		return mRootLayout;
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
	}

	public void displayData(WeatherLocation location, WeatherInfo weatherInfo) {
		mLocation = location;
		mWeatherInfo = weatherInfo;
		// A new adapter is built on each call rather than updating the old one. When weatherInfo
		// is null the adapter gets a null list, and its overridden getCount then reports 0 rows,
		// so the list shows empty.
		mAdapter = new HourlyArrayAdapter(getActivity(), mWeatherInfo != null ? weatherInfo.getForecastHourly() : null);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void refreshData() {
		WeatherLocation location = null;
		WeatherInfo weatherInfo = null;
		// With no data source both values stay null, so displayData clears the list rather than
		// keeping old rows.
		if (weatherDataSource != null) {
			location = weatherDataSource.getWeatherLocation();
			weatherInfo = weatherDataSource.getWeatherInfo();
		}

		// Skipped while the fragment is not added, since the adapter needs getActivity() as its
		// context.
		if (isAdded()) {
			displayData(location, weatherInfo);
		}
	}

	private class HourlyHolder {
		TextView time;
		ImageView condition;
		TextView temp;
		WindDirectionView windDirection;
		TextView windDirectionText;
		TextView windSpeed;
		TextView windUnit;
		RainSnowChanceView rainSnowChance;
		TextView precipitation;
	}

	/**
	 * Holds the data from each hourly into a row to be displayed in the list view.
	 */
	private class HourlyArrayAdapter extends ArrayAdapter<ForecastHourly> {
		/**
		 * Kept here because a null list is allowed; getItem and getCount check this field instead
		 * of going through the base class storage.
		 */
		private ArrayList<ForecastHourly> mForecasts;

		public HourlyArrayAdapter(Context context, ArrayList<ForecastHourly> hourlyForecasts) {
			super(context, R.layout.row_hourly, hourlyForecasts);
			mForecasts = hourlyForecasts;
		}

		@Override
		public ForecastHourly getItem(int position) {
			return mForecasts == null ? null : mForecasts.get(position);
		}

		@Override
		public int getCount() {
			return mForecasts == null ? 0 : mForecasts.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HourlyHolder holder;
			// A null convertView means no recycled row is available, so a row is inflated and its
			// child views are looked up once and cached in a holder stored as the view's tag.
			// Recycled rows reuse that tag and skip every findViewById call.
			if (convertView == null) {
				// Initialize the current row
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_hourly, parent, false);
				// Store the view holder parameters with the view
				holder = new HourlyHolder();
				holder.time = (TextView) convertView.findViewById(R.id.detailed_view_hourly_time);
				holder.condition = (ImageView) convertView
						.findViewById(R.id.detailed_view_hourly_condition_icon);
				holder.temp = (TextView) convertView.findViewById(R.id.detailed_view_hourly_temp);
				holder.windDirection = (WindDirectionView) convertView
						.findViewById(R.id.detailed_view_hourly_wind);
				holder.windSpeed = (TextView) convertView
						.findViewById(R.id.detailed_view_hourly_wind_speed);
				holder.windUnit = (TextView) convertView
						.findViewById(R.id.detailed_view_hourly_wind_speed_unit);
				holder.rainSnowChance = (RainSnowChanceView) convertView
						.findViewById(R.id.detailed_view_hourly_precipitation);
				holder.precipitation = (TextView) convertView
						.findViewById(R.id.detailed_view_hourly_precipitation_text);
				convertView.setTag(holder);
			}
			else {
				// This row has already been inflated, so simply recall the data
				// holder
				holder = (HourlyHolder) convertView.getTag();
			}
			// Display the data in the row
			setViews(holder, position);

			return convertView;
		}

		/**
		 * Helper function to display data in the row according to the data
		 * holder
		 */
		private void setViews(HourlyHolder holder, int position) {
			// Preferences are read on each bind, so a units or clock change shows on the next row
			// drawn without rebuilding the adapter. settings_time falls back to the device's
			// 24-hour setting when it has not been stored.
			boolean metric = mSharedPreferences.getBoolean("settings_units",
					Constants.METRIC_DEFAULT);
			boolean is24HourFormat = mSharedPreferences.getBoolean(
					"settings_time",
					DateFormat.is24HourFormat(getActivity()));

			ForecastHourly forecast = getItem(position);

			String pattern;
			String time;
			// The forecast time is in seconds. Multiplying by 1000L keeps the math in long, e.g.
			// 1,400,000,000 s becomes 1,400,000,000,000 ms, which would not fit in an int.
			long forecastDateUTC = forecast.getForecastTime() * 1000L;
			Calendar forecastCal = Calendar.getInstance(TimeZone.getTimeZone(mLocation.getTimezoneLocation()));
			forecastCal.setTimeInMillis(forecastDateUTC);

			// The forecast calendar is passed in to get the sunrise and sunset calendars that the
			// next line compares against.
			Calendar sunriseCal = mWeatherInfo.getAstronomyInfo().getSunriseDate(forecastCal);
			Calendar sunsetCal = mWeatherInfo.getAstronomyInfo().getSunsetDate(forecastCal);

			// Day is the inclusive range from sunrise to sunset, and anything outside it is night.
			// With sunrise 06:30 and sunset 19:45, a 06:30 forecast counts as day and a 20:00 one
			// as night, which selects the night icon.
			boolean isNight = !(forecastCal.compareTo(sunriseCal) >= 0 && forecastCal.compareTo(sunsetCal) <= 0);

			if (is24HourFormat) {
				// kk is the 1–24 hour field, so afternoon reads like 15:00 and midnight as 24:00;
				// the 12-hour pattern gives text like 3 PM.
				pattern = "kk:mm";
			}
			else {
				pattern = "h a";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());

			String locationTimeZone = mLocation.getTimezoneLocation();
			// The formatter uses the location's zone, not the device's, so the hours read as local
			// time at the forecast location.
			sdf.setTimeZone(TimeZone.getTimeZone(locationTimeZone));
			time = sdf.format(forecastCal.getTime());

			// Create the temperatures
			String temp = null;
			// Each temperature gets a degree sign and a unit letter, e.g. 21°C in metric or 70°F
			// otherwise.
			if (metric) {
				temp = new StringBuilder().append(forecast.getTempMetric()).append((char) 0x00B0).append("C")
						.toString();
			}
			else {
				temp = new StringBuilder().append(forecast.getTemp()).append((char) 0x00B0).append("F")
						.toString();
			}

			// Set the wind direction
			float windDirection = forecast.getWindDirection();

			// The speed and its unit label follow the same metric flag, so they always agree.
			String windSpeed = metric ? forecast.getWindspeedMetric() : forecast.getWindspeed();
			String windUnit = metric ? "KPH" : "MPH";

			String precipitation = forecast.getPrecipitationChance();
			int forecastCode = forecast.getForecastCode();
			forecast.getWindDirectionString();

			// Display the text
			holder.time.setText(time);
			holder.condition
					.setImageResource(WeatherDataUtils.getIconImageResource(forecastCode, isNight));
			holder.temp.setText(temp);
			holder.windDirection.setWindDirection(windDirection);
			holder.windSpeed.setText(windSpeed);
			holder.windUnit.setText(windUnit);
			// The chance must be a decimal integer string such as 40, which drives the chance view
			// and is shown as 40%; any other text makes parseInt throw NumberFormatException.
			holder.rainSnowChance.setPrecipitationChance(Integer.parseInt(precipitation));
			holder.precipitation.setText(new StringBuilder().append(precipitation).append("%")
					.toString());
		}
	}
}
