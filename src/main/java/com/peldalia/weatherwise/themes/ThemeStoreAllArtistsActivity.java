package com.peldalia.weatherwise.themes;

import android.content.Intent;
import android.os.Bundle;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.themes.fragments.ThemeStoreAllArtistsFragment;
import com.peldalia.weatherwise.themes.fragments.ThemeStoreBundleFragment;

/**
 * All artists A-Z. A chosen artist's page opens beside the list where the layout has room for it
 * (landscape tablets), and as its own screen otherwise.
 */
public class ThemeStoreAllArtistsActivity extends BaseThemeStoreActivity implements ThemeStoreAllArtistsFragment.OnArtistSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_store_all_artists_activity);
	}

	@Override
	public void onArtistSelected(int ownerId) {
		if (findViewById(R.id.theme_store_all_artists_bundle_frame) != null) {
			Bundle args = new Bundle();
			args.putInt("extra_theme_owner", ownerId);
			args.putBoolean("from_artist_list", true);
			ThemeStoreBundleFragment fragment = new ThemeStoreBundleFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.theme_store_all_artists_bundle_frame, fragment).commit();
		} else {
			Intent intent = new Intent(this, ThemeStoreBundleActivity.class);
			intent.putExtra("extra_theme_owner", ownerId);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Purchases started from the artist page beside the list come back to this activity.
		LWStore.getInstance().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String actionBarTitle() {
		return getString(R.string.theme_store_all_artists);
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
