package com.peldalia.weatherwise.themes;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.peldalia.weatherwise.AppSettingsActivity;
import com.peldalia.weatherwise.BaseFragmentActivity;
import com.peldalia.weatherwise.MainActivity;
import com.peldalia.weatherwise.R;

/**
 * Base of the theme store screens and settings: the action bar shows the screen's title, and
 * search, edit and settings as the screen allows.
 */
public abstract class BaseThemeStoreActivity extends BaseFragmentActivity {

	public abstract String actionBarTitle();

	public abstract boolean canSearch();

	public abstract boolean canEdit();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(actionBarTitle());
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.theme_store, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchItem.setVisible(canSearch());
		// A query typed here goes to the search screen as ACTION_SEARCH.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		((SearchView) searchItem.getActionView()).setSearchableInfo(
				searchManager.getSearchableInfo(new ComponentName(this, ThemeStoreThemeSearchActivity.class)));

		menu.findItem(R.id.action_edit).setVisible(canEdit());
		menu.findItem(R.id.action_settings).setVisible(!(this instanceof AppSettingsActivity));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// A screen opened from a deep link has no app screen behind it, so up starts the
				// main screen afresh.
				if (getIntent().getBooleanExtra("extra_use_new_backstack_up", false)) {
					Intent upIntent = new Intent(this, MainActivity.class);
					upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(upIntent);
				}
				finish();
				return true;
			case R.id.action_settings:
				startActivity(new Intent(this, AppSettingsActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
