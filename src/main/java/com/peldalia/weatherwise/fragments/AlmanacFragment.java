/*
 * Shows today's forecast high and low temperatures beside the almanac's average and record values,
 * in the unit chosen in the default shared preferences. refreshData takes the WeatherInfo from the
 * inherited weatherDataSource and, only while the fragment is added, hands it to displayData.
 * displayData builds eight strings and writes them into the TextViews that findViews resolved in
 * onCreateView. onAttach and onCreateView both load the preferences that displayData reads.
 */
package com.peldalia.weatherwise.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;

public class AlmanacFragment extends ChildWeatherDataFragment {
	private View mRootLayout;

	private TextView mTempHigh;
	private TextView mTempHighAverage;
	private TextView mRecordHigh;
	private TextView mRecordHighYear;
	private TextView mTempLow;
	private TextView mTempLowAverage;
	private TextView mRecordLow;
	private TextView mRecordLowYear;

	/**
	 * Read by displayData for the "settings_units" flag, so it must be set before any refresh
	 * reaches displayData.
	 */
	private SharedPreferences mSharedPreferences;

	public AlmanacFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootLayout = inflater.inflate(R.layout.fragment_almanac, container, false);

		findViews(mRootLayout);
		addSwipeGesture(mRootLayout);
		
		// Read again when the view is created. displayData relies on it being set; onAttach sets it
		// first, so refreshData may reach displayData before onCreateView has run.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		return mRootLayout;
	}

	/**
	 * Runs before onCreateView, so the preferences exist even when a refresh arrives before the
	 * view is built.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private void findViews(View v) {
		mTempHigh = (TextView) v.findViewById(R.id.fragment_almanac_today_high_temp);
		mTempHighAverage = (TextView) v.findViewById(R.id.fragment_almanac_average_high_temp);
		mRecordHigh = (TextView) v.findViewById(R.id.fragment_almanac_record_high_temp);
		mRecordHighYear = (TextView) v.findViewById(R.id.fragment_almanac_record_high_year);
		mTempLow = (TextView) v.findViewById(R.id.fragment_almanac_today_low_temp);
		mTempLowAverage = (TextView) v.findViewById(R.id.fragment_almanac_average_low_temp);
		mRecordLow = (TextView) v.findViewById(R.id.fragment_almanac_record_low_temp);
		mRecordLowYear = (TextView) v.findViewById(R.id.fragment_almanac_record_low_year);
	}

	/**
	 * With a null info every string stays empty, so all eight views are cleared rather than left
	 * showing older values.
	 */
	private void displayData(WeatherInfo info) {
		String tempHighString = "";
		String tempHighAverageString = "";
		String recordHighString = "";
		String recordHighYearString = "";
		String tempLowString = "";
		String tempLowAverageString = "";
		String recordLowString = "";
		String recordLowYearString = "";

		// Index 0 of getForecastDays is taken as today's forecast for the high and low.
		final int today = 0;

		// When the key is absent, Constants.METRIC_DEFAULT decides the unit.
		boolean useMetric = mSharedPreferences.getBoolean("settings_units", Constants.METRIC_DEFAULT);

		if (info != null) {

			String tempHigh;
			if (useMetric) {
				tempHigh = info.getForecastDays().get(today).getTempHighMetric();
			} else {
				tempHigh = info.getForecastDays().get(today).getTempHigh();
			}

			// Appends a degree sign and C or F, so a metric high of "25" shows as "25°C".
			tempHighString = tempHigh + "\u00B0" + (useMetric ? "C" : "F");

			String averageHigh;
			if (useMetric) {
				averageHigh = info.getAlmanac().getAverageHighMetric();
			} else {
				averageHigh = info.getAlmanac().getAverageHigh();
			}

			tempHighAverageString = averageHigh + "\u00B0" + (useMetric ? "C" : "F");

			String recordHigh;
			if (useMetric) {
				recordHigh = info.getAlmanac().getRecordHighMetric();
			} else {
				recordHigh = info.getAlmanac().getRecordHigh();
			}

			recordHighString = recordHigh + "\u00B0" + (useMetric ? "C" : "F");
			// String.valueOf turns both a null year and the literal text "null" into "null", and
			// either one replaces the record temperature with "N/A".
			if (String.valueOf(info.getAlmanac().getRecordHighYear()).equalsIgnoreCase("null")) {
				recordHighString = "N/A";
				recordHighYearString = "Not Available";
			} else {
				recordHighYearString = "Set in " + info.getAlmanac().getRecordHighYear();
			}

			String tempLow;
			if (useMetric) {
				tempLow = info.getForecastDays().get(today).getTempLowMetric();
			} else {
				tempLow = info.getForecastDays().get(today).getTempLow();
			}

			tempLowString = tempLow + "\u00B0" + (useMetric ? "C" : "F");

			String averageLow;
			if (useMetric) {
				averageLow = info.getAlmanac().getAverageLowMetric();
			} else {
				averageLow = info.getAlmanac().getAverageLow();
			}

			tempLowAverageString = averageLow + "\u00B0" + (useMetric ? "C" : "F");

			String recordLow;
			if (useMetric) {
				recordLow = info.getAlmanac().getRecordLowMetric();
			} else {
				recordLow = info.getAlmanac().getRecordLow();
			}

			recordLowString = recordLow + "\u00B0" + (useMetric ? "C" : "F");
			if (String.valueOf(info.getAlmanac().getRecordLowYear()).equalsIgnoreCase("null")) {
				recordLowString = "N/A";
				recordLowYearString = "Not Available";
			} else {
				recordLowYearString = "Set in " + info.getAlmanac().getRecordLowYear();
			}

		}

		// The null checks leave a view untouched when findViews has not run or did not find that
		// id.
		if (mTempHigh != null) {
			mTempHigh.setText(tempHighString);
		}

		if (mTempHighAverage != null) {
			mTempHighAverage.setText(tempHighAverageString);
		}

		if (mRecordHigh != null) {
			mRecordHigh.setText(recordHighString);
		}

		if (mRecordHighYear != null) {
			mRecordHighYear.setText(recordHighYearString);
		}

		if (mTempLow != null) {
			mTempLow.setText(tempLowString);
		}

		if (mTempLowAverage != null) {
			mTempLowAverage.setText(tempLowAverageString);
		}

		if (mRecordLow != null) {
			mRecordLow.setText(recordLowString);
		}

		if (mRecordLowYear != null) {
			mRecordLowYear.setText(recordLowYearString);
		}
	}

	@Override
	public void refreshData() {
		// A null data source leaves info null, so the display is blanked instead of skipped.
		WeatherInfo info = null;
		if (weatherDataSource != null) {
			info = weatherDataSource.getWeatherInfo();
		}

		// Skips the update when the fragment is not attached to an activity.
		if (isAdded()) {
			displayData(info);
		}
	}
}
