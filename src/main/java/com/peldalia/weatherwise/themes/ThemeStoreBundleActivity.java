package com.peldalia.weatherwise.themes;

import android.content.Intent;
import android.os.Bundle;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.themes.fragments.ThemeStoreBundleFragment;

/**
 * Bundle or artist page: hosts a ThemeStoreBundleFragment whose arguments are this screen's
 * extras (extra_theme_bundle or extra_theme_owner, from_artist_list).
 */
public class ThemeStoreBundleActivity extends BaseThemeStoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_store_bundle_activity);

		if (savedInstanceState == null) {
			ThemeStoreBundleFragment fragment = new ThemeStoreBundleFragment();
			fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.theme_store_bundle_activity_frame, fragment).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment starts purchases with this activity, so their results arrive here.
		LWStore.getInstance().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String actionBarTitle() {
		return getString(R.string.theme_store_title);
	}

	@Override
	public boolean canSearch() {
		return true;
	}

	@Override
	public boolean canEdit() {
		return false;
	}
}
