/*
 * Shows a right-aligned vertical column of eight labels: the first holds the chosen location's
 * current time, the other seven the forecast day names, and at most one label at a time is drawn
 * highlighted. The data source must be set with setWeatherDataSource before refreshData or
 * setCurrentTime do anything, and both read it on each call rather than caching values. The time
 * format follows the "settings_time" preference and falls back to the device's 24-hour setting.
 * getForecastTimeTextView maps a slot index from 0 to 7 onto its label, and the refresh loop and
 * both highlight methods all go through it.
 */
package com.peldalia.weatherwise.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.interfaces.WeatherDataSource;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

public class ForecastDayTimeView extends LinearLayout {

	// This class actually now handles CURRENT TIME as well as the 7 day
	// Current day
	public static final int FORECAST_TIME_CURRENT = 0;
	/**
	 * Slot ids double as row positions and as indices into the forecast day list: DAY3 is label 4
	 * and shows getForecastDays().get(3).
	 */
	public static final int FORECAST_TIME_DAY1 = 1;
	public static final int FORECAST_TIME_DAY2 = 2;
	public static final int FORECAST_TIME_DAY3 = 3;
	public static final int FORECAST_TIME_DAY4 = 4;
	public static final int FORECAST_TIME_DAY5 = 5;
	public static final int FORECAST_TIME_DAY6 = 6;
	public static final int FORECAST_TIME_DAY7 = 7;
	/**
	 * Total label count, the current-time slot plus seven days; it bounds both the refresh loop
	 * and the de-highlight loop.
	 */
	private static final int NUM_OF_DAYS = 8;

	// UI
	private Context mContext;
	/**
	 * Labels in top-to-bottom slot order; label 1 is the current-time slot, and label n+1 is day
	 * n.
	 */
	private TextView mSevenDayTimeTextView1;
	private TextView mSevenDayTimeTextView2;
	private TextView mSevenDayTimeTextView3;
	private TextView mSevenDayTimeTextView4;
	private TextView mSevenDayTimeTextView5;
	private TextView mSevenDayTimeTextView6;
	private TextView mSevenDayTimeTextView7;
	private TextView mSevenDayTimeTextView8;

	// Data
	private WeatherDataSource mWeatherDataSource = null;
	/**
	 * Read for the "settings_time" choice each time a time string is built, so a changed
	 * preference applies on the next refresh.
	 */
	private SharedPreferences mSharedPreferences;

	public ForecastDayTimeView(Context context) {
		super(context);
		init(context);
	}

	public ForecastDayTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public ForecastDayTimeView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with attachToRoot true so the label views become children of this layout, which
		// is why findViews can look them up on this view directly.
		inflater.inflate(R.layout.merge_forecast_7day_time_items, this, true);

		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.RIGHT);

		// findViews must run before the highlight calls, which dereference the label fields; the
		// starting state highlights the current-time slot.
		findViews();
		dehighlightAllForecastTimes();
		highlightForecastTime(FORECAST_TIME_CURRENT);
	}

	private void findViews() {
		mSevenDayTimeTextView1 = (TextView) findViewById(R.id.forecast_7day_time_text1);
		mSevenDayTimeTextView2 = (TextView) findViewById(R.id.forecast_7day_time_text2);
		mSevenDayTimeTextView3 = (TextView) findViewById(R.id.forecast_7day_time_text3);
		mSevenDayTimeTextView4 = (TextView) findViewById(R.id.forecast_7day_time_text4);
		mSevenDayTimeTextView5 = (TextView) findViewById(R.id.forecast_7day_time_text5);
		mSevenDayTimeTextView6 = (TextView) findViewById(R.id.forecast_7day_time_text6);
		mSevenDayTimeTextView7 = (TextView) findViewById(R.id.forecast_7day_time_text7);
		mSevenDayTimeTextView8 = (TextView) findViewById(R.id.forecast_7day_time_text8);
	}

	public void setWeatherDataSource(WeatherDataSource dataSource) {
		mWeatherDataSource = dataSource;
	}

	public void refreshData() {
		// Without a data source nothing is touched, so the labels keep whatever text they already
		// had.
		if (mWeatherDataSource == null) {
			return;
		}

		WeatherInfo weatherInfo = mWeatherDataSource.getWeatherInfo();
		WeatherLocation weatherLocation = mWeatherDataSource
				.getWeatherLocation();

		// "Current" time
		String currentTime = "";
		if (weatherLocation != null) {
			// An explicit "settings_time" preference wins; when it was never saved, the device's
			// 24-hour setting is used.
			boolean is24HourTime = mSharedPreferences.getBoolean(
					"settings_time",
					DateFormat.is24HourFormat(mContext));
			currentTime = weatherLocation.getCurrentTimeString(is24HourTime,
					false);
		}
		// Set even when the location is null, so a stale time is replaced by an empty string.
		mSevenDayTimeTextView1.setText(currentTime);

		// 7 Days
		if (weatherInfo == null || weatherInfo.getForecastDays() == null) {
			// Missing forecast data leaves the day labels unchanged rather than clearing them.
			return;
		}

		// Capped at eight, so extra forecast entries are ignored; with only four entries, labels 5
		// to 8 keep their previous text. Entry 0 is never displayed because its slot shows the
		// time.
		for (int i = 0; i < Math.min(weatherInfo.getForecastDays().size(),
				NUM_OF_DAYS); i++) {

			TextView timeTextView = getForecastTimeTextView(i);

			if (i > 0) {// Index 0 holds the current time
				WeatherInfo.ForecastDay weatherForecast7Day = weatherInfo
						.getForecastDays().get(i);
				timeTextView.setText(weatherForecast7Day.getDayString());
			}
		}
	}

	// Refresher just changes textview1 value
	public void setCurrentTime() {
		if (mWeatherDataSource == null) {
			return;
		}

		WeatherLocation weatherLocation = mWeatherDataSource
				.getWeatherLocation();

		// "Current" time
		String currentTime = "";
		if (weatherLocation != null) {
			boolean is24HourTime = mSharedPreferences.getBoolean(
					"settings_time",
					DateFormat.is24HourFormat(mContext));
			currentTime = weatherLocation.getCurrentTimeString(is24HourTime,
					false);
		}

		mSevenDayTimeTextView1.setText(currentTime);
	}

	/**
	 * Returns null for any id outside 0 to 7; setSelectedTime filters ids through its own switch,
	 * so only valid ones reach highlightForecastTime.
	 */
	private TextView getForecastTimeTextView(int id) {
		TextView timeTextView = null;
		switch (id) {
		case FORECAST_TIME_CURRENT:
			timeTextView = mSevenDayTimeTextView1;
			break;
		case FORECAST_TIME_DAY1:
			timeTextView = mSevenDayTimeTextView2;
			break;
		case FORECAST_TIME_DAY2:
			timeTextView = mSevenDayTimeTextView3;
			break;
		case FORECAST_TIME_DAY3:
			timeTextView = mSevenDayTimeTextView4;
			break;
		case FORECAST_TIME_DAY4:
			timeTextView = mSevenDayTimeTextView5;
			break;
		case FORECAST_TIME_DAY5:
			timeTextView = mSevenDayTimeTextView6;
			break;
		case FORECAST_TIME_DAY6:
			timeTextView = mSevenDayTimeTextView7;
			break;
		case FORECAST_TIME_DAY7:
			timeTextView = mSevenDayTimeTextView8;
			break;
		default:
			break;
		}
		return timeTextView;
	}

	/**
	 * Every highlight is cleared first, so an unknown id leaves no slot highlighted.
	 */
	public void setSelectedTime(int id) {
		dehighlightAllForecastTimes();

		switch (id) {
		case FORECAST_TIME_CURRENT:
			highlightForecastTime(FORECAST_TIME_CURRENT);
			break;
		case FORECAST_TIME_DAY1:
			highlightForecastTime(FORECAST_TIME_DAY1);
			break;
		case FORECAST_TIME_DAY2:
			highlightForecastTime(FORECAST_TIME_DAY2);
			break;
		case FORECAST_TIME_DAY3:
			highlightForecastTime(FORECAST_TIME_DAY3);
			break;
		case FORECAST_TIME_DAY4:
			highlightForecastTime(FORECAST_TIME_DAY4);
			break;
		case FORECAST_TIME_DAY5:
			highlightForecastTime(FORECAST_TIME_DAY5);
			break;
		case FORECAST_TIME_DAY6:
			highlightForecastTime(FORECAST_TIME_DAY6);
			break;
		case FORECAST_TIME_DAY7:
			highlightForecastTime(FORECAST_TIME_DAY7);
			break;
		default:
			break;
		}
	}

	private void dehighlightAllForecastTimes() {
		for (int i = 0; i < NUM_OF_DAYS; i++) {
			TextView timeTextView = getForecastTimeTextView(i);
			// Resource id 0 removes the arrow background left by a previous highlight.
			timeTextView.setBackgroundResource(0);
			timeTextView.setTextColor(Color.BLACK);
		}
	}

	private void highlightForecastTime(int id) {
		TextView timeTextView = getForecastTimeTextView(id);
		// An arrow background with white text marks the selected slot; de-highlighted slots are
		// black text with no background.
		timeTextView.setBackgroundResource(R.drawable.seven_day_arrow);
		timeTextView.setTextColor(Color.WHITE);
	}

}
