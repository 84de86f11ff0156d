/*
 * Starts a Flurry session in onStart and ends it in onStop for every activity that extends this
 * class.
 */
package com.peldalia.weatherwise;

import android.app.Activity;

import com.peldalia.weatherwise.utils.FlurryHelper;

public class BaseActivity extends Activity {
    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.startActivitySession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryHelper.endActivitySession(this);
    }
}
