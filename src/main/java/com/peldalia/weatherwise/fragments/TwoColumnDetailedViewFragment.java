package com.peldalia.weatherwise.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldalia.weatherwise.R;

/**
 * Forecast details for tablets in portrait: the 36-hour page in one column, the hourly and almanac
 * pages in the other.
 */
public class TwoColumnDetailedViewFragment extends BaseDetailedViewFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_two_column_detailed, container, false);
		// The pages go through the child fragment manager, so they are kept and destroyed along
		// with this fragment.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// replace clears whatever the frame already holds, so rebuilding the view doesn't stack a
		// second copy.
		ft.replace(R.id.two_column_36hour_frame, mHour36Fragment);
		ft.replace(R.id.two_column_hourly_frame, mHourlyFragment);
		ft.replace(R.id.two_column_almanac_frame, mAlmanacFragment);
		// commit is asynchronous; the pages appear after onCreateView returns.
		ft.commit();
		return v;
	}
}
