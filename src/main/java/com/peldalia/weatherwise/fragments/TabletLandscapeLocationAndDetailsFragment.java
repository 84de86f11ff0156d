/*
 * Builds the tablet landscape panel, which holds a location search pane and a details pane and
 * slides the search pane in over the details. onCreate finds or creates the two child fragments by
 * tag and wires them up, and onCreateView then finds the views and places both children in one
 * replace transaction. Weather data is not stored here: the getters pass through to the source
 * given to setWeatherDataSource. refreshData fills the labels and then refreshes the details
 * child. Saved-location picks go up to the listener set by setLocationSearchChosenItemListener.
 */
package com.peldalia.weatherwise.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.interfaces.LocationSearchChosenItemListener;
import com.peldalia.weatherwise.interfaces.SceneSwipeListener;
import com.peldalia.weatherwise.interfaces.WeatherDataSource;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class TabletLandscapeLocationAndDetailsFragment extends FixInvalidStateFragment implements
		WeatherDataSource, LocationSearchChosenItemListener {
	/**
	 * Length in milliseconds of a user-triggered slide; onResume passes 0 instead to jump straight
	 * to the hidden state.
	 */
	private static final long SEARCH_TOGGLE_ANIMATION_DURATION = 400;

	private static final String LOCATION_SEARCH_FRAGMENT_TAG = "tablet_landscape_location_search_fragment";
	private static final String TOGGLE_DETAILED_FRAGMENT_TAG = "tablet_landscape_toggle_detailed_fragment";

	/**
	 * Holds the state last asked for by a toggle click; toggleSearchView flips it before
	 * animating.
	 */
	private boolean mSearchViewVisible = false;

	private View mDetailsContainerView;
	private View mLocationSearchContainerView;
	private View mLocationSearchButton;
	private View mLocationSearchOpenToggleButton;
	private TextView mLocationNameTextView;
	private TextView mLastUpdatedTextView;
	/**
	 * Gets the same title text as mLocationNameTextView in refreshData.
	 */
	private TextView mLocationNameTextView2;

	private LocationSearchFragment mLocationSearchFragment;
	private ToggleDetailedViewFragment mToggleDetailedViewFragment;

	public TabletLandscapeLocationAndDetailsFragment() {
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The children are set up in onCreate, before onCreateView places them, so instances
		// restored by the child manager are rewired before they are shown.
		createFragments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = getLayoutInflater(savedInstanceState).inflate(
				R.layout.fragment_tablet_landscape_location_and_details_layout,
				container,
				false);

		// Must run before onResume calls animateSearchView, since both animation targets are found
		// here.
		findViews(v);

		attachFragments();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume snaps the panes to the hidden-search position with no visible motion,
		// leaving the search container GONE.
		animateSearchView(false, 0);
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
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void findViews(View v) {
		mDetailsContainerView = v.findViewById(R.id.details_container_layout);
		mLocationSearchContainerView = v.findViewById(R.id.location_search_container_layout);
		mLocationSearchButton = v.findViewById(R.id.location_search_button);
		mLocationSearchOpenToggleButton = v.findViewById(R.id.location_search_open_toggle_layout);

		// Both controls share one listener, so either of them flips the same visibility flag.
		mLocationSearchButton.setOnClickListener(mToggleOnClickListener);
		mLocationSearchOpenToggleButton.setOnClickListener(mToggleOnClickListener);

		mLocationNameTextView = (TextView) v.findViewById(R.id.location_text_view);
		mLastUpdatedTextView = (TextView) v.findViewById(R.id.last_updated_text_view);
		mLocationNameTextView2 = (TextView) v.findViewById(R.id.location_text_view2);
	}

	private void createFragments() {
		FragmentManager fm = getChildFragmentManager();
		mToggleDetailedViewFragment = (ToggleDetailedViewFragment) fm
				.findFragmentByTag(TOGGLE_DETAILED_FRAGMENT_TAG);
		if (mToggleDetailedViewFragment == null) {
			mToggleDetailedViewFragment = new ToggleDetailedViewFragment();
		}
		// Wiring is not serialized, so a child restored by the child manager is given it again.
		mToggleDetailedViewFragment.weatherDataSource = this;
		// The hosting activity must implement SceneSwipeListener, or this cast throws
		// ClassCastException.
		mToggleDetailedViewFragment.sceneSwipeListener = (SceneSwipeListener) getActivity();

		mLocationSearchFragment = (LocationSearchFragment) fm
				.findFragmentByTag(LOCATION_SEARCH_FRAGMENT_TAG);
		if (mLocationSearchFragment == null) {
			mLocationSearchFragment = new LocationSearchFragment();
		}
		// Search picks come back to this fragment, which relays saved-location choices to its own
		// listener.
		mLocationSearchFragment.setLocationSearchChosenItemListener(this);
	}

	private void attachFragments() {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// These tags match the lookups in createFragments, so a recreated fragment finds the same
		// children again.
		ft.replace(R.id.location_search_fragment_frame_layout,
				mLocationSearchFragment,
				LOCATION_SEARCH_FRAGMENT_TAG);
		ft.replace(R.id.details_fragment_frame_layout,
				mToggleDetailedViewFragment,
				TOGGLE_DETAILED_FRAGMENT_TAG);

		// commit is asynchronous, so the children are added on a later pass of the main thread's
		// loop.
		ft.commit();
	}

	public void refreshData() {
		WeatherLocation location = getWeatherLocation();

		// refreshData can be called before onCreateView has found the labels, so each one is
		// null-checked; with no location both labels are set to empty text.
		if (mLocationNameTextView != null) {
			String locationTitle = "";

			if (location != null) {
				locationTitle = location.getShortName();
			}

			mLocationNameTextView.setText(locationTitle);
			mLocationNameTextView2.setText(locationTitle);
		}

		if (mLastUpdatedTextView != null) {
			String lastUpdated = "";

			if (location != null) {
				lastUpdated = location.getLastUpdatedString();
			}

			mLastUpdatedTextView.setText(lastUpdated);
		}

		// Also pass along call of refreshing data to toggledetailedviewfragment
		if (mToggleDetailedViewFragment != null) {
			mToggleDetailedViewFragment.refreshData();
		}
	}

	private WeatherDataSource mWeatherDataSource;

	public void setWeatherDataSource(WeatherDataSource dataSource) {
		mWeatherDataSource = dataSource;
	}

	@Override
	public WeatherInfo getWeatherInfo() {
		// Both getters return null until a source is set.
		return mWeatherDataSource != null ? mWeatherDataSource.getWeatherInfo() : null;
	}

	@Override
	public WeatherLocation getWeatherLocation() {
		return mWeatherDataSource != null ? mWeatherDataSource.getWeatherLocation() : null;
	}

	public void setLocationSearchChosenItemListener(LocationSearchChosenItemListener listener) {
		mLocationSearchChosenItemListener = listener;
	}

	private LocationSearchChosenItemListener mLocationSearchChosenItemListener;

	@Override
	public void onCurrentLocationSelected() {
		// Ignore
	}

	@Override
	public void onSavedLocationSelected(int savedLocationIndex) {
		// A pick is dropped if no listener has been set.
		if (mLocationSearchChosenItemListener != null) {
			mLocationSearchChosenItemListener.onSavedLocationSelected(savedLocationIndex);
		}
	}

	/**
	 * Created when the fragment is constructed, so it already exists when findViews attaches it.
	 */
	private View.OnClickListener mToggleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CrashlyticsHelper.log(Log.DEBUG, "peldalia",
					"Location search toggle selected.");
			toggleSearchView();
		}
	};

	private void toggleSearchView() {
		mSearchViewVisible = !mSearchViewVisible;

		if (mSearchViewVisible) {
			CrashlyticsHelper.log(Log.DEBUG, "peldalia",
					"Location search toggle open.");
			animateSearchView(true, SEARCH_TOGGLE_ANIMATION_DURATION);
		}
		else {
			CrashlyticsHelper.log(Log.DEBUG, "peldalia",
					"Location search toggle close.");
			animateSearchView(false, SEARCH_TOGGLE_ANIMATION_DURATION);
		}
	}

	private void animateSearchView(final boolean showSearchView, long duration) {
		// Both distances come from the root view's current height. With a height of 800, showing
		// moves the details from 0 to 800, off the bottom, and the search pane from -800 to 0, in
		// from the top; hiding runs the reverse. Before layout the height is 0, so nothing moves,
		// but a hide still sets the search container GONE when it ends.
		float height = getView().getHeight();

		float detailsStart = showSearchView ? 0 : height;
		float detailsEnd = showSearchView ? height : 0;

		float searchStart = showSearchView ? -height : 0;
		float searchEnd = showSearchView ? 0 : -height;

		float locationName2AlphaStart = showSearchView ? 0 : 1.0f;
		float locationName2AlphaEnd = showSearchView ? 1.0f : 0;

		AnimatorSet animatorSet = new AnimatorSet();
		// Both panes shift by the same amount at the same moment, so they move as one block.
		animatorSet.playTogether(
				ObjectAnimator.ofFloat(mDetailsContainerView,
						"translationY",
						detailsStart,
						detailsEnd),
				ObjectAnimator.ofFloat(mLocationSearchContainerView,
						"translationY",
						searchStart,
						searchEnd)
		);

		// Created but never started or added to the set
		ObjectAnimator.ofFloat(mLocationNameTextView2,
				"alpha",
				locationName2AlphaStart,
				locationName2AlphaEnd);

		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				// Make sure the view is visible
				if (showSearchView) {
					mLocationSearchContainerView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Now that the views are off-screen, we can hide them
				if (!showSearchView) {
					mLocationSearchContainerView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}
		});

		// Even with a duration of 0 the set starts and ends, so the listener still changes the
		// search container's visibility.
		animatorSet.setDuration(duration);
		animatorSet.start();
	}
}
