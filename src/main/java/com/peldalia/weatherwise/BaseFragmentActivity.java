package com.peldalia.weatherwise;

import android.support.v4.app.FragmentActivity;

import com.peldalia.weatherwise.utils.FlurryHelper;

/**
 * Base for fragment screens whose Flurry session should run from onStart to onStop, as
 * BaseActivity does for plain screens.
 */
public class BaseFragmentActivity extends FragmentActivity {
	@Override
	protected void onStart() {
		super.onStart();
		// Started after super.onStart and ended after super.onStop, so each start has exactly one
		// matching end.
		FlurryHelper.startActivitySession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryHelper.endActivitySession(this);
	}
}
