/*
 * Fills a share overlay with one location's weather, either as current conditions or as a single
 * forecast day. The constructors inflate the layout and keep its text views and its two data
 * layouts. A setter then writes into those kept views. Each setter shows its own data layout and
 * hides the other, but both use the same location, date and condition views, so the last setter
 * called decides what appears. Dates are formatted in the location's own time zone.
 */
package com.peldalia.weatherwise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ShareOverlayView extends RelativeLayout {
	private TextView mLocationTextView;
	private TextView mDateTextView;
	
	private TextView mCurrentTempTextView;
	private TextView mCurrentHighTempTextView;
	private TextView mCurrentLowTempTextView;
	
	private TextView mForecastHighTempTextView;
	private TextView mForecastLowTempTextView;
	
	private TextView mConditionTextView;
	
	private LinearLayout mCurrentConditionLayout;
	private LinearLayout mForecastLayout;
	
	public ShareOverlayView(Context context) {
		super(context);
		loadCompoundViewLayout(context);
	}
	
	public ShareOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadCompoundViewLayout(context);
	}

	public ShareOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadCompoundViewLayout(context);
	}
	
	private void loadCompoundViewLayout(Context context) {
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) context.getSystemService(inflater);
	        
		// Load the rest of the view's compound elements
		li.inflate(R.layout.share_overlay, this, true);
		// These lookups expect share_overlay to contain every id below; a missing id leaves the
		// field null.
		mLocationTextView = (TextView) findViewById(R.id.share_overlay_location_text_view);
		mDateTextView = (TextView) findViewById(R.id.share_overlay_date_text_view);
		
		mCurrentConditionLayout = (LinearLayout) findViewById(
			R.id.share_overlay_current_condition_data_layout);
		mCurrentTempTextView = (TextView) findViewById(R.id.share_overlay_current_temp);
		mCurrentHighTempTextView = (TextView) findViewById(R.id.share_overlay_high_temp);
		mCurrentLowTempTextView = (TextView) findViewById(R.id.share_overlay_low_temp);
		
		mForecastLayout = (LinearLayout) findViewById(R.id.share_overlay_forecast_data_layout);
		mForecastHighTempTextView = (TextView) findViewById(R.id.share_overlay_forecast_high_temp);
		mForecastLowTempTextView = (TextView) findViewById(R.id.share_overlay_forecast_low_temp);
		
		mConditionTextView = (TextView) findViewById(R.id.share_overlay_condition);
	}
	
	/* 
	 * Set the current conditions
	 */
	public void setCurrentConditionViews(WeatherLocation weatherLocation, 
			WeatherInfo weatherInfo, boolean isMetric) {
		// Set the location
		mLocationTextView.setText( weatherLocation.getShortName() );
		
		// Set up layout to display current conditions
		mCurrentConditionLayout.setVisibility(View.VISIBLE);
		mForecastLayout.setVisibility(View.GONE);
		
		// Get current conditions
		WeatherInfo.CurrentConditions cc = weatherInfo.getCurrentConditions();
		// Today's high and low come from the first forecast day, so the forecast list must have at
		// least one entry.
		WeatherInfo.ForecastDay currentDay = weatherInfo.getForecastDays().get(0);
		
		// Format today's date in the location's time zone
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("M/d/yy");
		// TimeZone.getTimeZone falls back to GMT for an unknown ID, so an unknown zone still gives
		// a date, though it may be the wrong day.
		format.setTimeZone(TimeZone.getTimeZone(weatherLocation.getTimezoneLocation()));
		
		String timeText = format.format(date);
		
		// For now lets just keep it a simple format
		mDateTextView.setText(timeText);
		
		// The int cast drops any fraction, so if the getter returns 21.7 the view shows 21.
		int localTemp = (int) (isMetric ? cc.getTempMetric() : cc.getTemp());
		// Adding "" turns the number into text; passing the int straight to setText would treat it
		// as a string resource ID.
		mCurrentTempTextView.setText("" + localTemp);
		
		String localTempHigh = isMetric ? currentDay.getTempHighMetric() : 
				currentDay.getTempHigh();

		mCurrentHighTempTextView.setText("" + localTempHigh);
		
		String localTempLow = isMetric ? currentDay.getTempLowMetric() : 
			currentDay.getTempLow();
		
		mCurrentLowTempTextView.setText("" + localTempLow);
		
		mConditionTextView.setText("" + cc.getWeather());
	}
	
	/*
	 * Set forecast conditions
	 * 
	 * day: index relativity starts at 0
	 */
	public void setForecastConditions(WeatherLocation weatherLocation, WeatherInfo weatherInfo, 
			int day, boolean isMetric) {
		mLocationTextView.setText(weatherLocation.getShortName());
		
		// Set up layout to display forecast conditions
		mCurrentConditionLayout.setVisibility(View.GONE);
		mForecastLayout.setVisibility(View.VISIBLE);
		
		// day counts from 0, so 0 is the same entry whose high and low setCurrentConditionViews
		// shows.
		WeatherInfo.ForecastDay futureDay = weatherInfo.getForecastDays().get(day);
		
		// getDate is treated as seconds and scaled to milliseconds. The long literal keeps the
		// product in long arithmetic: 1,700,000,000 times 1000 is far above the int limit of
		// 2,147,483,647.
		Date date = new Date(futureDay.getDate() * 1000L);
		SimpleDateFormat format = new SimpleDateFormat("M/d/yy");
		format.setTimeZone(TimeZone.getTimeZone(weatherLocation.getTimezoneLocation()));
		
		String timeText = format.format(date);
		
		// For now lets just keep it a simple format
		mDateTextView.setText(timeText);
		
		String localTempHigh = isMetric ? futureDay.getTempHighMetric() : 
				futureDay.getTempHigh();
		// Here the string goes to setText as it is, so a null value shows as empty text instead of
		// the word null.
		mForecastHighTempTextView.setText(localTempHigh);
		
		String localTempLow = isMetric ? futureDay.getTempLowMetric() : 
				futureDay.getTempLow();
		mForecastLowTempTextView.setText(localTempLow);
		
		mConditionTextView.setText(futureDay.getConditions());
	}
}
