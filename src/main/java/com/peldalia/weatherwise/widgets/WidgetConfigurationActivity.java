package com.peldalia.weatherwise.widgets;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.contentproviders.WeatherProvider;
import com.peldalia.weatherwise.fragments.LocationSearchFragment;
import com.peldalia.weatherwise.interfaces.LocationSearchChosenURIListener;

/**
 * 
 * This class allows the user to configure a home screen widget before adding it
 * to their home screen.
 * 
 */
public class WidgetConfigurationActivity extends FragmentActivity implements
		PreferenceListFragment.OnPreferenceAttachedListener,
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener, WidgetPreviewImagePreference.OnBindViewListener, LocationSearchChosenURIListener {

	public static final String WIDGET_CREATION = "widget_creation";

	// This is the key for the "Choose Location" preference
	private static final String mLocationListPreferenceKey = "chooseLocation";
	private static final String mConfirmButtonPreferenceKey = "confirmButton";

	// Reference to the "choose location" button and the "confirm button" for
	// use later.
	private Preference mChooseLocationButton;
	private Preference mConfirmButton;
	private int mChosenLocationIndex;

	// This is the app widget identifier number. This number is used to
	// identify which widget is being created.
	private int mAppWidgetId = -1;
	private ComponentName mWidgetComponentName;
    private String mSmallWidgetClassIdentifier = "com.peldalia.weatherwise.widgets.SmallWidgetProvider";
    private String mMediumWidgetClassIdentifier = "com.peldalia.weatherwise.widgets.MediumWidgetProvider";
    private String mLargeWidgetClassIdentifier = "com.peldalia.weatherwise.widgets.LargeWidgetProvider";
	private PreferenceListFragment mSettingsFragment;
	private LocationSearchFragment mLocationFragment;

	// This is the current wallpaper to be drawn as a background for the image
	// preview
	private Drawable mCurrentWallpaper;

	// Views of the preview image, handed over in onBindView()
	private ImageView mWidgetPreviewBackground;
	private ImageView mWidgetPreviewImage;

	// Resource ID for preview image
	private int mWidgetPreviewImageID;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.widget_configuration_activity_layout);

		// Start with an invalid location
		mChosenLocationIndex = -1;

		// The wallpaper is read once here and reused by onBindView() as the preview background, so
		// it must be set before the settings fragment binds its views.
		mCurrentWallpaper = WallpaperManager.getInstance(getApplicationContext()).getDrawable();

		// Grab the widget ID and store it
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without this extra there is no widget to configure, so the invalid default routes to
			// the error toast and finish() below.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			Log.i("peldalia", "App widget id is: " + mAppWidgetId);

			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				Toast.makeText(getApplicationContext(),
						"Unknown error occurred. Please try again.",
						Toast.LENGTH_SHORT).show();
				finish();
			} else {

				// The configuration needs to know the type of widget it is for.

				// Get the name of the widget
				AppWidgetManager widgetManager = AppWidgetManager
						.getInstance(getApplicationContext());

				// Retrieve widget information
				AppWidgetProviderInfo appWidgetInfo = widgetManager
						.getAppWidgetInfo(mAppWidgetId);
				// The provider class decides both the preview image and the component that later
				// receives the update broadcast from createNewWidget().
				mWidgetComponentName = appWidgetInfo.provider;

				// Set the resource for the preview image depending on widget
				// class name type
				if (mWidgetComponentName.getClassName().equalsIgnoreCase(
						mSmallWidgetClassIdentifier)) {
					mWidgetPreviewImageID = R.drawable.widget_preview_small;

				} else if (mWidgetComponentName.getClassName()
						.equalsIgnoreCase(mMediumWidgetClassIdentifier)) {
					mWidgetPreviewImageID = R.drawable.widget_preview_medium;

				} else if (mWidgetComponentName.getClassName()
						.equalsIgnoreCase(mLargeWidgetClassIdentifier)) {
					mWidgetPreviewImageID = R.drawable.widget_preview_large;

				} else {
					// Unknown widget class: fall back to the large preview
					mWidgetPreviewImageID = R.drawable.widget_preview_large;
				}

				mSettingsFragment = new PreferenceListFragment();
				mSettingsFragment.setXMLID(R.xml.widget_configuration);

				// Place the settings fragment in the container view
				// ("widget_configuration_fragment")
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.replace(R.id.widget_configuration_fragment,
						mSettingsFragment);
				// The fragment is committed but not yet attached; listeners are wired only later
				// in onPreferenceAttached().
				ft.commit();

				// Using failing result first in order to get rid of the widget
				// being added
				// when the user hits the back button
				setResult(RESULT_CANCELED);
			}

		} else {
			Toast.makeText(getApplicationContext(), "An error occurred.",
					Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean handled = false;
		// Keys must match the preference keys in R.xml.widget_configuration; any other key returns
		// false so the default handling runs.
		if (preference.getKey().equals(mLocationListPreferenceKey)) {
			// Show the location search fragment over the settings so the
			// user can choose a location; Back returns to the settings.
			mLocationFragment = new LocationSearchFragment();
			mLocationFragment.setLocationSearchChosenURIListener(this);

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// The search fragment is added rather than replaced and the settings are only hidden,
			// so popping the "main" back stack entry shows the same settings instance again.
			ft.add(R.id.widget_configuration_fragment, mLocationFragment);
			ft.addToBackStack("main");
			ft.hide(mSettingsFragment);
			ft.commit();

			handled = true;

		} else if (preference.getKey().equals(mConfirmButtonPreferenceKey)) {
			// When the user clicks "Confirm," then this widget will be added
			createNewWidget();
			handled = true;
		}

		return handled;
	}

	@Override
	public void onSavedLocationURISelected(int uriId) {
		// The chosen row id is stored before the query so updateChosenLocationPreference() looks
		// up this location.
		mChosenLocationIndex = uriId;
		updateChosenLocationPreference();
		// Undoes the add-and-hide transaction from onPreferenceClick(), returning to the settings
		// screen.
		getSupportFragmentManager().popBackStack();
	}


	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {

		// This event occurs when the preferences have been attached to the
		// PreferenceListFragment, so they are in place to work with

		// Only proceed if I have a valid PreferenceScreen root
		if (root != null) {
			switch (xmlId) {

			// Only the widget configuration XML is handled; any other xmlId leaves the listeners
			// unset.
			case R.xml.widget_configuration:
				// Grab the views for the preview image
				WidgetPreviewImagePreference widgetPreviewImagePreference = (WidgetPreviewImagePreference) root
						.findPreference("previewImage");

				// Find preferences to attach listeners to
				mChooseLocationButton = root.findPreference("chooseLocation");
				mConfirmButton = root.findPreference("confirmButton");

				// Let the Preview Image Preference to have individual access to
				// the
				// preview image views
				widgetPreviewImagePreference.setOnBindViewListener(this);

				// Add listeners to each preference
				mChooseLocationButton.setOnPreferenceClickListener(this);
				mConfirmButton.setOnPreferenceClickListener(this);

				break;
			}
		}

	}

	// Method designed to update the "Choose Location" Preference based on the
	// current value of mChosenLocationIndex
	private void updateChosenLocationPreference() {

		// Query the database to get the location's name
		String locationName = null;
		// Selection is built from the row id, e.g. mChosenLocationIndex 7 gives "_id=7"; a missing
		// row leaves locationName null, shown as "null" in the summary.
		Cursor cursor = getContentResolver().query(WeatherProvider.Location.Locations.CONTENT_URI,
				null, "_id=" + mChosenLocationIndex, null, null);
		if (cursor.moveToFirst()) {
			int nameIndex = cursor.getColumnIndex("name");
			locationName = cursor.getString(nameIndex);
		}
		cursor.close();

		// Now update the locationButton's summary
		if (mChooseLocationButton != null) {
			// Set the summary text to show the location name
			mChooseLocationButton.setSummary(getResources().getString(
					R.string.widget_chosen_location)
					+ ": " + locationName);
		}

	}

	// Method that creates a new widget
	private void createNewWidget() {

		// If mChosenLocationIndex has not been set, display an error toast and
		// terminate this Activity
		if (mChosenLocationIndex < 1) {
			// This condition means that the user has not chosen a location.
			// Cancel everything if so.
			Toast.makeText(getApplicationContext(),
					"No location chosen. No widget added.", Toast.LENGTH_LONG)
					.show();
			// Finishing here keeps the RESULT_CANCELED set in onCreate(), so the host drops the
			// widget.
			finish();

		} else { // Add the widget if there is a valid location chosen

			Log.i("peldalia",
					"Location chosen: " + mChosenLocationIndex);

			// Associate the base CONTENT_URI with the chosen location
			Uri baseURI = WeatherProvider.Location.Locations.CONTENT_URI;
			Uri.Builder uriBuilder = baseURI.buildUpon();
			// The row id becomes the last path segment, e.g. id 7 yields CONTENT_URI + "/7".
			uriBuilder.appendEncodedPath(String.valueOf(mChosenLocationIndex));
			Uri locationURI = uriBuilder.build();

			// Send an update broadcast to the widget provider with the
			// location URI and the widget ID
			Intent defaultBroadcast = new Intent();
			// An explicit component sends the update only to the provider of the widget being
			// created.
			defaultBroadcast.setComponent(mWidgetComponentName);
			defaultBroadcast
					.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			defaultBroadcast.putExtra("extra_location_URI", locationURI);
			defaultBroadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					new int[] { mAppWidgetId });
			// This flag is an extra that indicates that the request to update
			// the widget came from a widget creation request, not from a
			// regular
			// update request from an observer, or from the widget service.
			defaultBroadcast.putExtra(WIDGET_CREATION, true);

			// Send the intent
			sendBroadcast(defaultBroadcast);

			// Finally, prepare to display the new widget
			Intent resultValue = new Intent();
			resultValue
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

			// The host requires the same widget id back with RESULT_OK to keep the widget.
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}

	@Override
	public void onBindView(ImageView previewBackground, ImageView previewImage) {
		mWidgetPreviewBackground = previewBackground;
		// Runs on every bind, so the preview is refilled whenever the preference view is rebuilt.
		mWidgetPreviewBackground.setImageDrawable(mCurrentWallpaper);

		mWidgetPreviewImage = previewImage;
		mWidgetPreviewImage.setImageResource(mWidgetPreviewImageID);
	}
}
