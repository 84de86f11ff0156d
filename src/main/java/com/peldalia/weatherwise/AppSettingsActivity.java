/*
 * Shows the app settings screen and keeps each control in step with the default shared
 * preferences. onCreate inflates the layout and opens the preferences and one editor. It then
 * looks up the views before wiring their listeners, an order initViews relies on because it
 * dereferences those fields. onResume reloads every control from storage. Each listener logs the
 * change to Crashlytics and Flurry, writes one boolean and commits at once. The status bar switch
 * also creates or clears the notification, and BaseApplication restores that state from the same
 * key at startup. onStart and onStop open and close one timed Flurry event around the visit.
 */
package com.peldalia.weatherwise;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.notifications.StatusBarNotification;
import com.peldalia.weatherwise.themes.BaseThemeStoreActivity;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.RatingUtils;
import com.peldalia.weatherwise.utils.ShareUtils;
import com.peldalia.weatherwise.views.WeatherwiseSwitchView;

import java.util.HashMap;
import java.util.Map;

import org.jraf.android.backport.switchwidget.Switch;

public class AppSettingsActivity extends BaseThemeStoreActivity {

    private LinearLayout mContactUsButton;
    private LinearLayout mRateAppButton;
    private WeatherwiseSwitchView mTemperatureUnitSwitch;
    private WeatherwiseSwitchView mTimeUnitSwitch;
    private Switch mRandomizeThemesSwitch;
    private Switch mStatusBarSwitch;

    /**
     * A single editor reused by every listener; each put is followed by commit, so no change waits
     * for a later write.
     */
    private SharedPreferences.Editor mPrefEditor;
    private SharedPreferences mSharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.theme_store_settings);

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefEditor = mSharedPref.edit();

        getViews();
        initViews();
    }

    public void getViews() {
        // The casts assume these ids hold these view types in the inflated layout; a mismatch
        // throws ClassCastException here.
        mTemperatureUnitSwitch = (WeatherwiseSwitchView) findViewById(R.id.theme_store_settings_temperature_unit);
        mTimeUnitSwitch = (WeatherwiseSwitchView) findViewById(R.id.theme_store_settings_time_unit);
        mRandomizeThemesSwitch = (Switch) findViewById(R.id.theme_store_settings_randomize_theme);
        mContactUsButton = (LinearLayout) findViewById(R.id.theme_store_settings_send_feedback_layout);
        mRateAppButton = (LinearLayout) findViewById(R.id.theme_store_settings_rate_app_layout);
        mStatusBarSwitch = (Switch) findViewById(R.id.theme_store_settings_status_bar_switch);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Passing true starts a timed event, which onStop ends by the same name, so the logged
        // duration covers the visit.
        FlurryAgent.logEvent("Settings_Entered",true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // update state
        mTemperatureUnitSwitch.setIsOn(mSharedPref.getBoolean(Constants.SETTINGS_UNITS_KEY, Constants.METRIC_DEFAULT));
        // With nothing stored, the time switch follows the device clock format, so a device set to
        // 24-hour time shows it on.
        mTimeUnitSwitch.setIsOn(mSharedPref.getBoolean(Constants.SETTINGS_TIME_KEY, DateFormat.is24HourFormat(this)));
        // Listeners are already attached from onCreate, and a setChecked that changes state runs
        // them. This reload can therefore rewrite the stored value and, for the status bar switch,
        // create or clear the notification again.
        mRandomizeThemesSwitch.setChecked(mSharedPref.getBoolean(Constants.SETTINGS_RANDOMIZE_THEMES_KEY, false));
        mStatusBarSwitch.setChecked(mSharedPref.getBoolean(Constants.SETTINGS_STATUS_BAR_ENABLED_KEY, false));
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.endTimedEvent("Settings_Entered");
    }

    public void initViews() {
        // Each switch listener follows the same steps: a debug log, an analytics event with the
        // new state, then the stored boolean, committed right away so onResume and other readers
        // see it.
        mTemperatureUnitSwitch.setWeatherwiseSwitchListener(new WeatherwiseSwitchView.OnWeatherwiseDidSwitchListener() {
            @Override
            public void onWeatherwiseDidSwitch(boolean isOn) {
                CrashlyticsHelper.log(Log.DEBUG, Constants.TAG, "Temperature units switched: " + (isOn ? "on" : "off"));
                Map<String, String> params = new HashMap<String, String>();
                params.put("units", isOn ? "imperial" : "metric");
                FlurryAgent.logEvent("Settiings_Temperature_Units_Toggled", params);
                mPrefEditor.putBoolean(Constants.SETTINGS_UNITS_KEY, isOn);
                mPrefEditor.commit();
            }
        });

        mTimeUnitSwitch.setWeatherwiseSwitchListener(new WeatherwiseSwitchView.OnWeatherwiseDidSwitchListener() {
            @Override
            public void onWeatherwiseDidSwitch(boolean isOn) {
                CrashlyticsHelper.log(Log.DEBUG, Constants.TAG, "Time units switched: " + (isOn ? "on" : "off"));
                Map<String, String> params = new HashMap<String, String>();
                // The stored value is the raw switch state, so true means 24-hour, matching the
                // is24HourFormat default read in onResume.
                params.put("clock", isOn ? "24HR" : "12HR");
                FlurryAgent.logEvent("Settings_Clock_Toggled", params);
                mPrefEditor.putBoolean(Constants.SETTINGS_TIME_KEY, isOn);
                mPrefEditor.commit();
            }
        });

        mRandomizeThemesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CrashlyticsHelper.log(Log.DEBUG, Constants.TAG, "Randomize themes switched: " + (isChecked ? "on" : "off"));
                Map<String, String> params = new HashMap<String, String>();
                params.put("enabled", isChecked ? "true" : "false");
                FlurryAgent.logEvent("Settiings_Randomize_Theme_Toggled", params);
                mPrefEditor.putBoolean(Constants.SETTINGS_RANDOMIZE_THEMES_KEY, isChecked);
                mPrefEditor.commit();
            }
        });

        mStatusBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is committed before the notification is created or cleared, and
                // BaseApplication reads this same key at launch to repeat that choice.
                mPrefEditor.putBoolean(Constants.SETTINGS_STATUS_BAR_ENABLED_KEY, isChecked);
                CrashlyticsHelper.log(Log.DEBUG, Constants.TAG, "Weather in status bar switched: " + (isChecked ? "on" : "off"));
                mPrefEditor.commit();
                // getInstance is called for its effect and its result is not kept; unchecking
                // calls clearInstance instead.
                if (isChecked) {
                    StatusBarNotification.getInstance(AppSettingsActivity.this);
                } else {
                       StatusBarNotification.clearInstance(AppSettingsActivity.this);
                }
            }
        });

        // These listener fields are set by their initializers when the activity is constructed,
        // before onCreate, so they are non-null here even though they are declared further down.
        mContactUsButton.setOnClickListener(mContactUsButtonClickListener);

        mRateAppButton.setOnClickListener(mRateThisAppButtonListener);
    }

    @Override
    public String actionBarTitle() {
        return getString(R.string.settings_title);
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public boolean canSearch() {
        return false;
    }

    private View.OnClickListener mRateThisAppButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashlyticsHelper.log(Log.DEBUG, Constants.TAG, "Rate app selected.");
            FlurryAgent.logEvent("Settings_Rate_App_Selected");
            // Logs the tap, then hands off to RatingUtils with the activity's base context.
            RatingUtils.rateApp(AppSettingsActivity.this.getBaseContext());
        }
    };

    private View.OnClickListener mContactUsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashlyticsHelper.log(Log.DEBUG, Constants.TAG, "Feedback selected.");
            FlurryAgent.logEvent("Settings_Feedback_Selected");
            // Started from the activity: a plain context can't start the chooser without a new task.
            ShareUtils.ShareEmail(AppSettingsActivity.this);
        }
    };
}
