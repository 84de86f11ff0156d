/*
 * Hosts three child fragments (36-hour, hourly and almanac) in one container and switches between
 * them with three tab buttons. onCreateView finds the views, adds all three children in one
 * transaction, wires the button listeners and then shows the 36-hour child. Every child stays
 * attached, so switching only shows one child and hides the other two. mCurrentActiveFragmentID
 * records which child is visible and lets setFragment skip a repeat selection. The fade animators
 * act only on the child container, and refreshData hides the whole view when no current conditions
 * are available.
 */
package com.peldalia.weatherwise.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.interfaces.WeatherDataSource;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.DeviceStateHelper;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.HashMap;
import java.util.Map;

/**
 * A Fragment designed to show different information screens. This fragment
 * only supports three screens and these are chosen by using buttons that reside
 * in the fragment.
 */
public class ToggleDetailedViewFragment extends BaseDetailedViewFragment implements WeatherDataSource {

	// Fragment IDs
	private static final int mID_36Hour = 0;
	private static final int mID_Hourly = 1;
	private static final int mID_Almanac = 2;

	/**
	 * Device form factor, read once in onCreate from the hosting activity.
	 */
	boolean mIsLandscape, mIsTablet;

	/**
	 * -1 matches no tab ID, so the first setFragment call from onCreateView always passes its
	 * change check and runs.
	 */
	private int mCurrentActiveFragmentID = -1;
	private LinearLayout mButtonLayout;
	private TextView m36HourButton;
	private TextView mHourlyButton;
	private TextView mAlmanacButton;
	private FrameLayout mFragmentLayout;
	private View mRootLayout;
	
	private Animator fadeOutAnimator = null;
	private Animator fadeInAnimator = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsTablet = DeviceStateHelper.isDeviceATablet(getActivity());
		mIsLandscape = DeviceStateHelper.isDeviceLandscape(getActivity());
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_toggle_detailed, container,
				false);
		mRootLayout = v;
		findViews(v);
		addFragmentsToView();
		assignListeners();

		// Needs the views from findViews and the children added by addFragmentsToView.
		setFragment(ToggleDetailedViewFragment.mID_36Hour);

		return v;
	}

	/**
	 * Sets the fragment for the associated ID. If ID is inappropriate,
	 * nothing will change.
	 * 
	 * @param fragmentID
	 *            36 Hour Fragment ID = 0; Hourly Fragment ID = 1; Almanac
	 *            Fragment ID = 2.
	 */
	private void setFragment(int fragmentID) {
		// Reselecting the visible tab does nothing, so its child is not refreshed again.
		if (mCurrentActiveFragmentID != fragmentID) {
			// The ID is stored before the switch, so an ID outside 0 to 2 is still recorded as
			// current and only an empty transaction is committed.
			mCurrentActiveFragmentID = fragmentID;

			// Get manager and initialize transaction
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// Each case shows one child, hides the other two and refreshes only the one being
			// shown; for example, fragmentID 1 hides the 36-hour and almanac children and
			// refreshes the hourly one.
			switch (fragmentID) {
			case ToggleDetailedViewFragment.mID_36Hour:
				ft.show(mHour36Fragment);
				ft.hide(mHourlyFragment);
				ft.hide(mAlmanacFragment);
				mHour36Fragment.refreshData();
				break;
			case ToggleDetailedViewFragment.mID_Hourly:
				ft.hide(mHour36Fragment);
				ft.show(mHourlyFragment);
				ft.hide(mAlmanacFragment);
				mHourlyFragment.refreshData();
				break;
			case ToggleDetailedViewFragment.mID_Almanac:
				ft.hide(mHour36Fragment);
				ft.hide(mHourlyFragment);
				ft.show(mAlmanacFragment);
				mAlmanacFragment.refreshData();
				break;
			default:
				break;
			}

			// Commit changes
			ft.commit();
		}
	}

	@Override
	protected Animator getFadeOutAnimator() {
		
		// Built on the first request and cached, so later calls return the same set. That set
		// still targets the mFragmentLayout captured here, so the first call must come after
		// onCreateView.
		if (fadeOutAnimator == null) {
			// animate the fade 
			AnimatorSet outSet = new AnimatorSet();
			// Only the child container fades to alpha 0; the tab buttons stay visible.
			outSet.playTogether(
					ObjectAnimator.ofFloat(mFragmentLayout, "alpha", 0f)
					);
			outSet.setDuration(Constants.FADE_ANIMATION_DURATION);
			
			fadeOutAnimator = outSet;
		}
		
		return fadeOutAnimator;
	}
	
	@Override
	public Animator getFadeInAnimator() {
		// Cached like the fade-out set; it fades the same container back to full opacity over the
		// same duration.
		if (fadeInAnimator == null) {
			// animate the fade in
			AnimatorSet inSet = new AnimatorSet();
			inSet.playTogether(
					ObjectAnimator.ofFloat(mFragmentLayout, "alpha", 1f)
					);
			inSet.setDuration(Constants.FADE_ANIMATION_DURATION);
			fadeInAnimator = inSet;
		}
		
		return fadeInAnimator;
	}

	private void findViews(View v) {
		mButtonLayout = (LinearLayout) v	
				.findViewById(R.id.detailed_view_button_layout);
		m36HourButton = (TextView) v
				.findViewById(R.id.detailed_view_36hourButton);
		mHourlyButton = (TextView) v
				.findViewById(R.id.detailed_view_hourlyButton);
		mAlmanacButton = (TextView) v
				.findViewById(R.id.detailed_view_almanacButton);

		mFragmentLayout = (FrameLayout) v
				.findViewById(R.id.detailed_view_fragment);

		// The 36-hour button starts selected to match the tab that onCreateView shows first.
		m36HourButton.setSelected(true);
	}

	/**
	 * All three children go into the same container in one transaction. It is committed before
	 * setFragment's show/hide transaction, so the children are already added when that transaction
	 * runs.
	 */
	private void addFragmentsToView() {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.add(R.id.detailed_view_fragment, mHour36Fragment);
		ft.add(R.id.detailed_view_fragment, mHourlyFragment);
		ft.add(R.id.detailed_view_fragment, mAlmanacFragment);

		ft.commit();
	}

	/**
	 * Each listener logs the choice, marks only its own button selected and switches to its child,
	 * which keeps the button state in line with the visible child.
	 */
	private void assignListeners() {
		// set up 36Hour button
		m36HourButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CrashlyticsHelper.log(Log.DEBUG, "weatherapp", "36-Hour tab button selected.");
				// All three tabs send the same analytics event, and the "selected tab" parameter
				// tells them apart.
				Map<String, String> params = new HashMap<String, String>();
				params.put("selected tab", "36hour");
				FlurryAgent.logEvent("Forecast_Tab_Selected", params);

				m36HourButton.setSelected(true);
				mHourlyButton.setSelected(false);
				mAlmanacButton.setSelected(false);
				setFragment(ToggleDetailedViewFragment.mID_36Hour);
			}
		});

		// set up hourly button
		mHourlyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CrashlyticsHelper.log(Log.DEBUG, "weatherapp", "Hourly tab button selected.");
				Map<String, String> params = new HashMap<String, String>();
				params.put("selected tab", "hourly");
				FlurryAgent.logEvent("Forecast_Tab_Selected", params);
				m36HourButton.setSelected(false);
				mHourlyButton.setSelected(true);
				mAlmanacButton.setSelected(false);
				setFragment(ToggleDetailedViewFragment.mID_Hourly);
			}
		});

		// set up almanac button
		mAlmanacButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CrashlyticsHelper.log(Log.DEBUG, "weatherapp", "Almanac tab button selected.");
				Map<String, String> params = new HashMap<String, String>();
				params.put("selected tab", "almanac");
				FlurryAgent.logEvent("Forecast_Tab_Selected", params);
				m36HourButton.setSelected(false);
				mHourlyButton.setSelected(false);
				mAlmanacButton.setSelected(true);
				setFragment(ToggleDetailedViewFragment.mID_Almanac);
			}
		});
	}

	@Override
	public void refreshData() {
		super.refreshData();

		WeatherInfo info = getWeatherInfo();
		// The view is shown only when the weather info and its current conditions are both
		// present; a null info takes the else branch.
		if (info != null && info.getCurrentConditions() != null) {
			mButtonLayout.setVisibility(View.VISIBLE);
			if (mRootLayout != null) {
				mRootLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// hide fragment data if no current conditions are available
			mButtonLayout.setVisibility(View.INVISIBLE);
			if (mRootLayout != null) {
				mRootLayout.setVisibility(View.GONE);
			}
		}
	}
}
