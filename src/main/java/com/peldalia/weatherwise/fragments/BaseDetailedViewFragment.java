package com.peldalia.weatherwise.fragments;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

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

	private static final int SWIPE_DISTANCE = 100;

	public SceneSwipeListener sceneSwipeListener;

	protected Hour36Fragment mHour36Fragment;
	protected HourlyFragment mHourlyFragment;
	protected AlmanacFragment mAlmanacFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GestureDetector swipeDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (sceneSwipeListener == null || e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
					return false;
				}
				if (dx < 0 && sceneSwipeListener.canSwipeLeft()) {
					sceneSwipeListener.swipeLeft();
				} else if (dx > 0 && sceneSwipeListener.canSwipeRight()) {
					sceneSwipeListener.swipeRight();
				}
				return true;
			}
		});

		mHour36Fragment = new Hour36Fragment();
		mHourlyFragment = new HourlyFragment();
		mAlmanacFragment = new AlmanacFragment();
		ChildWeatherDataFragment[] pages = { mHour36Fragment, mHourlyFragment, mAlmanacFragment };
		for (ChildWeatherDataFragment page : pages) {
			page.weatherDataSource = this;
			page.setSwipeGestureDetector(swipeDetector);
		}
	}

	@Override
	public WeatherInfo getWeatherInfo() {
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
		if (fadeOut != null && fadeIn != null && getView() != null) {
			AnimatorSet set = new AnimatorSet();
			set.playSequentially(fadeOut, fadeIn);
			set.start();
		}
		if (mHour36Fragment != null) {
			mHour36Fragment.refreshData();
			mHourlyFragment.refreshData();
			mAlmanacFragment.refreshData();
		}
	}

	protected Animator getFadeOutAnimator() {
		return null;
	}

	public Animator getFadeInAnimator() {
		return null;
	}
}
