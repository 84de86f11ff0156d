/*
 * Base for the forecast detail screens. It creates the 36-hour, hourly and almanac child pages,
 * makes itself each page's data source and gives them one shared swipe detector. Data requests
 * from the pages pass on to this fragment's own weatherDataSource. refreshData refreshes all three
 * pages, and first runs a fade when a subclass supplies animators; subclasses place the pages in
 * their layouts.
 */
package com.peldalia.weatherwise.fragments;

import android.os.Bundle;

import com.peldalia.weatherwise.interfaces.OnHorizontalSwipeTouchListener;
import com.peldalia.weatherwise.interfaces.SceneSwipeListener;
import com.peldalia.weatherwise.interfaces.WeatherDataSource;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

/**
 * Forecast details: the 36-hour, hourly and almanac pages as child fragments, which read their data
 * through this fragment. A horizontal fling on a page asks the sceneSwipeListener to change the
 * location.
 */
public abstract class BaseDetailedViewFragment extends BaseWeatherDataFragment implements WeatherDataSource {

	public SceneSwipeListener sceneSwipeListener;

	protected Hour36Fragment mHour36Fragment;
	protected HourlyFragment mHourlyFragment;
	protected AlmanacFragment mAlmanacFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One listener is built here, and its gesture detector is shared by all three pages. A
		// fling on any page is dropped while no sceneSwipeListener is set, or when that listener
		// refuses the direction.
		OnHorizontalSwipeTouchListener swipes = new OnHorizontalSwipeTouchListener(getActivity(), true) {
			@Override
			public void onSwipeLeft() {
				if (sceneSwipeListener != null && sceneSwipeListener.canSwipeLeft()) {
					sceneSwipeListener.swipeLeft();
				}
			}

			@Override
			public void onSwipeRight() {
				if (sceneSwipeListener != null && sceneSwipeListener.canSwipeRight()) {
					sceneSwipeListener.swipeRight();
				}
			}
		};

		// The pages are created in onCreate, which runs before onCreateView, so subclasses can
		// place them in their layout there.
		mHour36Fragment = new Hour36Fragment();
		mHourlyFragment = new HourlyFragment();
		mAlmanacFragment = new AlmanacFragment();
		ChildWeatherDataFragment[] pages = { mHour36Fragment, mHourlyFragment, mAlmanacFragment };
		for (ChildWeatherDataFragment page : pages) {
			page.weatherDataSource = this;
			page.setSwipeGestureDetector(swipes.getGestureDetector());
		}
	}

	@Override
	public WeatherInfo getWeatherInfo() {
		// Returns null until a data source is set, so the pages must cope with null data.
		return weatherDataSource != null ? weatherDataSource.getWeatherInfo() : null;
	}

	@Override
	public WeatherLocation getWeatherLocation() {
		return weatherDataSource != null ? weatherDataSource.getWeatherLocation() : null;
	}

	/**
	 * Refreshes the pages, fading the details out and in where the subclass gives the animators.
	 */
	@Override
	public void refreshData() {
		Animator fadeOut = getFadeOutAnimator();
		Animator fadeIn = getFadeInAnimator();
		// The fade runs only when both animators are given and the view exists. playSequentially
		// starts the fade-in only after the fade-out ends. The pages below are refreshed at once,
		// not when the fade ends.
		if (fadeOut != null && fadeIn != null && getView() != null) {
			AnimatorSet set = new AnimatorSet();
			set.playSequentially(fadeOut, fadeIn);
			set.start();
		}
		// onCreate sets all three pages together, so checking one stands for all; before onCreate,
		// nothing is refreshed.
		if (mHour36Fragment != null) {
			mHour36Fragment.refreshData();
			mHourlyFragment.refreshData();
			mAlmanacFragment.refreshData();
		}
	}

	/**
	 * The default is null, which means no fade unless a subclass overrides both getters.
	 */
	protected Animator getFadeOutAnimator() {
		return null;
	}

	public Animator getFadeInAnimator() {
		return null;
	}
}
