/*
 * Hosts the user's own themes, whose list lives in a fragment declared in the activity's layout,
 * and forwards the action bar's edit action to that fragment. A timed Flurry event spans onStart
 * to onStop.
 */
package com.peldalia.weatherwise.themes;

import android.os.Bundle;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.themes.fragments.ThemeStoreYourThemesFragment;

public class ThemeStoreYourThemesActivity extends BaseThemeStoreActivity {

    ThemeStoreYourThemesFragment mFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_themes);

        // The fragment comes from the layout, so it exists once setContentView returns; it is
        // looked up by id here, not created.
        mFragment = (ThemeStoreYourThemesFragment) getSupportFragmentManager().findFragmentById(R.id.your_themes_fragment);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.logEvent("Your_Themes_Entered", true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.endTimedEvent("Your_Themes_Entered");
    }

    @Override
    public String actionBarTitle() {
        return getString(R.string.theme_store_view_your_themes);
    }

    @Override
    public boolean canSearch() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit action toggles editing mode in the fragment; any other item goes to the base
        // class, whose result is returned.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_edit:
                mFragment.toggleEditing();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
