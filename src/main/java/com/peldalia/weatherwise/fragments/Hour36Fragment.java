/*
 * Shows the next 36 hours: sunrise and sunset, moon phase, UV index, three forecast periods with
 * icons, and a tappable list of weather alerts. refreshData takes the location and WeatherInfo
 * from the inherited weatherDataSource and, only while the fragment is added, passes them to
 * displayData. displayData fills the views that findViews resolved in onCreateView. The unit and
 * clock format come from the default shared preferences loaded in onCreate. Tapping an alert logs
 * the event and opens a WeatherAlertDialogFragment for that alert.
 */
package com.peldalia.weatherwise.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.WeatherDataUtils;
import com.peldalia.weatherwise.views.MoonPhaseView;
import com.peldalia.weatherwise.views.UVIndexWheelView;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

import java.util.ArrayList;

public class Hour36Fragment extends ChildWeatherDataFragment {
	private View mRootLayout;

	private TextView mSunriseTimeTextView;
	private TextView mSunsetTimeTextView;
	private TextView mMoonPhaseTextView;
	private MoonPhaseView mMoonPhaseView;
	private TextView mUVIndexTitleTextView;
	private TextView mUVIndexTextView;
	private UVIndexWheelView mUVIndexWheelView;
	private TextView mUVQualityTextView;
	private ImageView mTodayIconImageView;
	private TextView mTodayTitleTextView;
	private TextView mTodayDescriptionTextView;
	private ImageView mTonightIconImageView;
	private TextView mTonightTitleTextView;
	private TextView mTonightDescriptionTextView;
	private ImageView mTomorrowIconImageView;
	private TextView mTomorrowTitleTextView;
	private TextView mTomorrowDescriptionTextView;

	/**
	 * Container that displayData rebuilds on every refresh with one inflated row per alert.
	 */
	private LinearLayout mAlertLayout;

	/**
	 * Loaded in onCreate, which runs before onCreateView, so it is already set whenever
	 * displayData reads units and clock format.
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * Create a new instance of 36 Hour Fragment.
	 */
	public Hour36Fragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootLayout = inflater.inflate(R.layout.fragment_36hour, container, false);

		findViews(mRootLayout);
		addSwipeGesture(mRootLayout);

		return mRootLayout;
	}

	/**
	 * Set references to the view components.
	 * 
	 * @param v
	 *            The view holding the components.
	 */
	private void findViews(View v) {
		mSunriseTimeTextView = (TextView) v.findViewById(R.id.detailed_36hour_sunrise_time);
		mSunsetTimeTextView = (TextView) v.findViewById(R.id.detailed_36hour_sunset_time);

		mMoonPhaseTextView = (TextView) v.findViewById(R.id.detailed_36hour_moon_phase_percentage_text);
		mMoonPhaseView = (MoonPhaseView) v.findViewById(R.id.detailed_36hour_moon_phase_view);

		mUVIndexTitleTextView = (TextView) v.findViewById(R.id.detailed_36hour_uv_index_title_text);
		mUVIndexTextView = (TextView) v.findViewById(R.id.detailed_36hour_uv_index_number);
		mUVIndexWheelView = (UVIndexWheelView) v.findViewById(R.id.detailed_36hour_uv_index_wheel);
		mUVQualityTextView = (TextView) v.findViewById(R.id.detailed_36hour_uv_index_quality_text);

		mTodayIconImageView = (ImageView) v.findViewById(R.id.detailed_36hour_today_icon);
		mTodayTitleTextView = (TextView) v.findViewById(R.id.detailed_36hour_today_text_view);
		mTodayDescriptionTextView = (TextView) v.findViewById(R.id.detailed_36hour_today_description);

		mTonightIconImageView = (ImageView) v.findViewById(R.id.detailed_36hour_tonight_icon);
		mTonightTitleTextView = (TextView) v.findViewById(R.id.detailed_36hour_tonight_text_view);
		mTonightDescriptionTextView = (TextView) v.findViewById(R.id.detailed_36hour_tonight_description);

		mTomorrowIconImageView = (ImageView) v.findViewById(R.id.detailed_36hour_tomorrow_icon);
		mTomorrowTitleTextView = (TextView) v.findViewById(R.id.detailed_36hour_tomorrow_text_view);
		mTomorrowDescriptionTextView = (TextView) v.findViewById(R.id.detailed_36hour_tomorrow_description);

		mAlertLayout = (LinearLayout) v.findViewById(R.id.detailed_36hour_alert_layout);
	}

	/** Display the weather info. */
	private void displayData(WeatherLocation location, WeatherInfo info) {
		// Clearing first keeps alert rows from piling up across repeated refreshes, and it leaves
		// the list empty when info is null or has no alerts.
		if (mAlertLayout != null) {
			mAlertLayout.removeAllViews();
		}

		// Positions 0, 1 and 2 of getForecast36Hours are read as today, tonight and tomorrow, so
		// that list needs at least three entries.
		final int today = 0;
		final int tonight = 1;
		final int tomorrow = 2;

		String sunrise = "";
		String sunset = "";
		float moonIllumination = 0;
		float moonAge = 0;
		String uvString = "";
		String todayTitleString = "";
		String todayDescriptionString = "";
		String tonightTitleString = "";
		String tonightDescriptionString = "";
		String tomorrowTitleString = "";
		String tomorrowDescriptionString = "";
		String todayIconName = "";
		String tonightIconName = "";
		String tomorrowIconName = "";

		if (info != null) {

			boolean useMetric = mSharedPreferences.getBoolean("settings_units", Constants.METRIC_DEFAULT);
			// Without a stored "settings_time" value, the device's own 24-hour setting picks the
			// sunrise and sunset format.
			boolean is24Hour = mSharedPreferences.getBoolean("settings_time", DateFormat.is24HourFormat(getActivity()));

			sunrise = info.getAstronomyInfo().getFormattedSunrise(is24Hour);
			sunset = info.getAstronomyInfo().getFormattedSunset(is24Hour);
			WeatherInfo.Forecast36Hours forecastToday = info.getForecast36Hours().get(today);
			WeatherInfo.Forecast36Hours forecastTonight = info.getForecast36Hours().get(tonight);
			WeatherInfo.Forecast36Hours forecastTomorrow = info.getForecast36Hours().get(tomorrow);
			// Both moon values arrive as strings and must parse as floats; otherwise parseFloat
			// throws NumberFormatException out of displayData.
			moonIllumination = Float.parseFloat(info.getAstronomyInfo().getMoonPercentIlluminated());
			moonAge = Float.parseFloat(info.getAstronomyInfo().getMoonAge());
			uvString = info.getCurrentConditions().getUVIndex();
			todayTitleString = forecastToday.getTitle();

			if (useMetric) {
				todayDescriptionString = forecastToday.getForecastTextMetric();
			} else {
				todayDescriptionString = forecastToday.getForecastText();
			}

			tonightTitleString = forecastTonight.getTitle();

			if (useMetric) {
				tonightDescriptionString = forecastTonight.getForecastTextMetric();
			} else {
				tonightDescriptionString = forecastTonight.getForecastText();
			}

			tomorrowTitleString = forecastTomorrow.getTitle();

			if (useMetric) {
				tomorrowDescriptionString = forecastTomorrow.getForecastTextMetric();
			} else {
				tomorrowDescriptionString = forecastTomorrow.getForecastText();
			}

			todayIconName = forecastToday.getCondition();
			tonightIconName = forecastTonight.getCondition();
			tomorrowIconName = forecastTomorrow.getCondition();

			ArrayList<WeatherInfo.Alert> alerts = info.getAlerts();
			if (alerts != null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				for (int alertIndex = 0; alertIndex < alerts.size(); alertIndex++) {
					WeatherInfo.Alert alert = alerts.get(alertIndex);
					// It is inflated with no parent, so the LinearLayout params given to addView
					// below set its width and height.
					View alertView = inflater.inflate(R.layout.alert_view, null);

					TextView alertText = (TextView) alertView.findViewById(R.id.alert_view_text);
					alertText.setText(alert.getDescription());
					// The tag carries the Alert, so the click handler reads it back from the
					// clicked view instead of capturing the loop variable.
					alertView.setTag(alert);
					alertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Alert clicked.");
							FlurryAgent.logEvent("Weather_Alert_Selected");
							WeatherInfo.Alert alert = (WeatherInfo.Alert) v.getTag();
							showDialogForWeatherAlert(alert);
						}
					});

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// setMargins takes pixels, so each row has a 10-pixel gap beneath it.
					params.setMargins(0, 0, 0, 10);
					mAlertLayout.addView(alertView, params);
				}
			}
		}

		mSunriseTimeTextView.setText(sunrise);
		mSunsetTimeTextView.setText(sunset);

		// The illumination percentage is rounded for the label, so 67.6 shows as "68%", while the
		// view gets the unrounded value together with the moon age.
		mMoonPhaseTextView.setText(Math.round(moonIllumination) + "%");
		mMoonPhaseView.setMoonAgeAndIlluminationPercent(moonAge, moonIllumination);
		mMoonPhaseView.invalidate();

		// If we don't have a UV index, hide it.
		if (uvString.equalsIgnoreCase("-1")) {
			mUVIndexTextView.setVisibility(View.GONE);
			mUVIndexWheelView.setVisibility(View.GONE);
			mUVQualityTextView.setVisibility(View.GONE);
			mUVIndexTitleTextView.setVisibility(View.GONE);

		} else {
			mUVIndexTextView.setVisibility(View.VISIBLE);
			mUVIndexWheelView.setVisibility(View.VISIBLE);
			mUVQualityTextView.setVisibility(View.VISIBLE);
			mUVIndexTitleTextView.setVisibility(View.VISIBLE);

			mUVIndexTextView.setText(uvString);
			// With no info, uvString is "" rather than "-1", so the UV views stay visible with
			// empty text and the parse fails to 0, which shows the low quality label.
			int uv = 0;
			try {
				uv = Integer.parseInt(uvString);
			} catch (Exception e) {
			}
			// A non-numeric index falls back to 0 on both the wheel and the quality label, while
			// the raw string is still shown as the number.
			mUVIndexWheelView.setUVIndex(uv);
			mUVQualityTextView.setText(getUVQualityText(uv));
		}

		mTodayIconImageView.setImageResource(WeatherDataUtils.getIconImageResource(todayIconName, false));
		mTodayTitleTextView.setText(todayTitleString);
		mTodayDescriptionTextView.setText(todayDescriptionString);

		// Only the tonight icon passes true as the second argument, and today and tomorrow pass
		// false.
		mTonightIconImageView.setImageResource(WeatherDataUtils.getIconImageResource(tonightIconName, true));
		mTonightTitleTextView.setText(tonightTitleString);
		mTonightDescriptionTextView.setText(tonightDescriptionString);

		mTomorrowIconImageView.setImageResource(WeatherDataUtils.getIconImageResource(tomorrowIconName, false));
		mTomorrowTitleTextView.setText(tomorrowTitleString);
		mTomorrowDescriptionTextView.setText(tomorrowDescriptionString);
	}

	/**
	 * Refresh data displayed based on changes to the weather data source.
	 */
	@Override
	public void refreshData() {
		// Both stay null when no data source is set, and displayData then blanks the views and
		// clears the alerts.
		WeatherLocation location = null;
		WeatherInfo info = null;
		if (weatherDataSource != null) {
			location = weatherDataSource.getWeatherLocation();
			info = weatherDataSource.getWeatherInfo();
		}

		// displayData needs getActivity and string resources, so it runs only while the fragment
		// is attached.
		if (isAdded()) {
			displayData(location, info);
		}
	}

	/**
	 * Show dialog for weather alert.
	 */
	private void showDialogForWeatherAlert(WeatherInfo.Alert weatherAlert) {
		CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Display weather alert dialog.");

		WeatherAlertDialogFragment dialogFragment = WeatherAlertDialogFragment.newInstance(weatherAlert);
		// The support fragment manager is used, so the hosting activity must be a support
		// FragmentActivity; the dialog is shown under the tag "weather_alert".
		dialogFragment.show(getActivity().getSupportFragmentManager(), "weather_alert");
	}
	
	/**
	 * Maps the index to bands: 2 or less is low, 3 to 5 moderate, 6 to 7 high, 8 to 10 very high,
	 * and 11 or more extreme, so 6 gives uv_high and a fallback 0 gives uv_low.
	 */
	private String getUVQualityText(int uv){
		return (uv <= 2? getString(R.string.uv_low):
				(uv <= 5? getString(R.string.uv_moderate):
					(uv <= 7? getString(R.string.uv_high):
						(uv <= 10? getString(R.string.uv_very_high):
							getString(R.string.uv_extreme)
				))));
	}

}
