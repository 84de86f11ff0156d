/*
 * A header shown when the drawer is open: it displays the location's short name and last-updated
 * text above a row of pager dots, and implements the same HUDItem refresh contract as the main
 * HUD. A merge layout is inflated into this LinearLayout, and its views are then found on this
 * view. A data source must be set before refresh, because refresh reads the location from it
 * without a null check.
 */
package com.peldalia.weatherwise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.interfaces.HUDItem;
import com.peldalia.weatherwise.interfaces.PagerDotsDataSource;
import com.peldalia.weatherwise.interfaces.WeatherDataSource;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;
import com.nineoldandroids.animation.Animator;

public class DrawerOpenHeaderHUDView extends LinearLayout implements HUDItem{

	private TextView mLocationTextView = null;
	private TextView mLastUpdatedTextView = null;
	private PagerDotsView mPagerDotsView = null;
	
	public DrawerOpenHeaderHUDView(Context context) {
		super(context);
		init(context);
	}
	
	public DrawerOpenHeaderHUDView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DrawerOpenHeaderHUDView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the merge layout's children become direct children of this
		// view, and findViews can look them up on this.
		inflater.inflate(R.layout.merge_drawer_open_hud_item, this, true);
		findViews();
	}
	
	private void findViews() {
		mLocationTextView = (TextView) findViewById(R.id.hud_open_location);
		mLastUpdatedTextView = (TextView) findViewById(R.id.hud_open_last_updated);
		mPagerDotsView = (PagerDotsView) findViewById(R.id.hud_open_pager_dots);
	}
	
	private WeatherDataSource mWeatherDataSource = null;
	public void setWeatherDataSource(WeatherDataSource dataSource) {
		mWeatherDataSource = dataSource;
	}
	
	public void setPagerDotsDataSource(PagerDotsDataSource dataSource) {
		mPagerDotsView.setDataSource(dataSource);
	}
	
	/**
	 * When the location is null, both text fields are cleared to empty strings. withAnimation
	 * affects only the pager dots; the text changes at once.
	 */
	@Override
	public void refresh(boolean withAnimation) {
		
		//set last updated and location text
		WeatherLocation location = mWeatherDataSource.getWeatherLocation();
		String locationString = "";
		if(location != null ) {
			locationString = location.getShortName();
		}
		mLocationTextView.setText(locationString);
		
		String lastUpdatedString = "";
		if(location != null) {
			lastUpdatedString = location.getLastUpdatedString();
		}		
		mLastUpdatedTextView.setText(lastUpdatedString);
		
		mPagerDotsView.refresh(withAnimation);
		mPagerDotsView.setVisibility(View.VISIBLE);
	}

	@Override
	public Animator getRefreshAnimator() {
		
		// No animator is returned, so this view has no refresh animation to hand out.
		return null;
		
	}
}
