/*
 * Shows the user's saved weather locations and lets them search for new ones, add them through a
 * prompt, reorder them by dragging, and delete them, all in one drag-sort list backed by one
 * adapter. mCurrentListState selects which array the adapter reads and which click listener the
 * list uses, and setListViewState is where every switch between modes happens. Saved locations
 * come from the provider's locations table through a CursorLoader and are sorted by priority into
 * mArrayOfSavedLocations. Text searches run asynchronously and fill mArrayOfSearchLocations. Saves
 * and deletes write to the provider on background tasks, and the list is rebuilt only when the
 * loader delivers a new cursor.
 */
package com.peldalia.weatherwise.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.contentproviders.WeatherProvider;
import com.peldalia.weatherwise.database.WunderUpdateService;
import com.peldalia.weatherwise.interfaces.LocationSearchChosenItemListener;
import com.peldalia.weatherwise.interfaces.LocationSearchChosenURIListener;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.LocationUtils;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;
import com.peldalia.weatherwise.wundergroundAPI.WundergroundAPI;
import com.mobeta.android.dslv.DragSortListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own loader callback, so each cursor the loader delivers replaces
 * mArrayOfSavedLocations and refreshes the shared adapter.
 */
public class LocationSearchFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	// List View States
	private static final int LIST_VIEW_STATE_SAVED_LOCATIONS = 0;
	private static final int LIST_VIEW_STATE_SEARCH_NEW_LOCATIONS = 1;
	private static final int LIST_VIEW_STATE_EDIT_SAVED_LOCATIONS = 2;
	/**
	 * In this state the list is hidden behind the progress bar, and the adapter has no case for
	 * it, so getCount returns 0 and getItem returns null.
	 */
	private static final int LIST_VIEW_STATE_SEARCHING = 3;

	// Saved Locations Constants
	private static final int MAX_NUM_LOCATIONS = 7;

	// Loader IDs
	private static final int LOADER_LOCATIONS_ID = 3;

	// Views
	private DragSortListView mListView;
	private EditText mTextBox;
	private ImageView mCancelSearchButton;
	private RelativeLayout mProgressBar;
	private TextView mTopText;
	private TextView mEditButton;
	private TextView mCurrentLocationButton;
	
	private View mParentView;

	// Fragment Variables
	private int mCurrentListState;
	/**
	 * One adapter serves every state; it holds no rows of its own and reads whichever array
	 * mCurrentListState selects.
	 */
	private LocationAdapter mAdapter;
	private LocationSearchChosenItemListener mLocationSearchChosenItemListener;
	private LocationSearchChosenURIListener mLocationSearchChosenURIListener;
	/**
	 * Set in onCreateView; the geo-location task falls back to getActivity() if it is still null.
	 */
	private Activity mContext;
	
	/**
	 * Read only to tag the save and save-cancel analytics events; a text search sets it back to
	 * false.
	 */
	private boolean resultsAreGeoLocationBased = false;

	// List Data Sources
	private ArrayList<WeatherLocation> mArrayOfSavedLocations; // Db query
	/**
	 * Replaced wholesale by each successful search and never cleared, so it keeps the previous
	 * results until the next success.
	 */
	private ArrayList<WeatherLocation> mArrayOfSearchLocations; // Search query
	/**
	 * Non-null while a text search is outstanding; cleared by its completion callback or by
	 * cancelCurrentSearchTask.
	 */
	private AsyncTask<Void, Void, WundergroundAPI.LocationQueryResponse> mLocationSearchTask = null;
	private AsyncTask<Void, Void, String> mGeoSearchTask = null;
	

	// Helpers
	private LocationUtils mLocationHelper;

	/**
	 * Order matters here: setup must create the adapter before initLoader, because onLoadFinished
	 * calls mAdapter.notifyDataSetChanged.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mParentView = inflater.inflate(R.layout.fragment_location_search,
				container, false);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mContext = getActivity();

		setup(inflater);

		// Registered with the activity's loader manager rather than the fragment's, which is why
		// onDestroy must destroy it explicitly.
		getActivity().getSupportLoaderManager().initLoader(LOADER_LOCATIONS_ID,
				null, this);

		return mParentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this, the activity-scoped loader would keep delivering cursors to a fragment
		// whose views are gone.
		getActivity().getSupportLoaderManager().destroyLoader(
				LOADER_LOCATIONS_ID);
	}

	/**
	 * Finds and wires every view, then enters the saved-locations state last, because
	 * setListViewState touches all of these views and the adapter.
	 */
	private void setup(LayoutInflater inflater) {
		mListView = (DragSortListView) mParentView
				.findViewById(R.id.location_search_location_list);
		// Dragging stays off until edit mode turns it on.
		mListView.setDragEnabled(false);
		mAdapter = new LocationAdapter(getActivity(), 0);
		mListView.setAdapter(mAdapter);
		mListView.setDropListener(mListDropListener);
		mListView.setRemoveListener(mListViewRemoveListener);
		// The empty view is added to the list's parent so setEmptyView can show it whenever
		// getCount returns 0, for example when the saved list is still null or a search returned
		// nothing.
		View emptyView = inflater.inflate(R.layout.row_locations_empty, null);
		
		ViewGroup root = (ViewGroup) mListView.getParent();
		root.addView(emptyView);
		mListView.setEmptyView(emptyView);

		mTextBox = (EditText) mParentView
				.findViewById(R.id.location_search_search_bar);
		mTextBox.setOnEditorActionListener(mSearchBoxEditorActionListener);
		Typeface lftCnd = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/LinotypeUnivers-CondBold.otf");
		mTextBox.setTypeface(lftCnd);
		mTextBox.addTextChangedListener(mSearchTextWatcher);
		mCancelSearchButton = (ImageView) mParentView
				.findViewById(R.id.location_search_cancel_button);
		mCancelSearchButton
				.setOnClickListener(mCancelSearchButtonOnClickListener);
		mTopText = (TextView) mParentView
				.findViewById(R.id.location_search_top_text_view);
		mEditButton = (TextView) mParentView
				.findViewById(R.id.location_edit_button);
		mEditButton.setOnClickListener(mEditButtonOnClickListener);
		mProgressBar = (RelativeLayout) mParentView
				.findViewById(R.id.location_search_progress_bar);
		setListViewState(LIST_VIEW_STATE_SAVED_LOCATIONS);
	}

	/**
	 * Interface listener when a location is selected
	 * 
	 * @param listener
	 */
	public void setLocationSearchChosenItemListener(
			LocationSearchChosenItemListener listener) {
		// Saved-location clicks check this for null before calling it, so leaving it unset just
		// skips that callback.
		mLocationSearchChosenItemListener = listener;
	}

	/**
	 * Interface listener when a location is selected
	 * 
	 * @param listener
	 */
	public void setLocationSearchChosenURIListener(
			LocationSearchChosenURIListener listener) {
		mLocationSearchChosenURIListener = listener;
	}


	/**
	 * Cancels and forgets both the text-search task and the geo task. It logs one cancellation
	 * event only when at least one task existed. A cancelled AsyncTask does not run onPostExecute,
	 * so a cancelled geo task leaves the text box and list state untouched.
	 */
	private void cancelCurrentSearchTask(){
		boolean wasCanceled = false;
		
		if(mLocationSearchTask != null){
			wasCanceled = true;
			if(!mLocationSearchTask.isCancelled())
				mLocationSearchTask.cancel(true);
			
			mLocationSearchTask = null;
		}
		
		if(mGeoSearchTask != null){
			wasCanceled = true;
			if(!mGeoSearchTask.isCancelled())
				mGeoSearchTask.cancel(true);
			mGeoSearchTask = null;
		}
		
		if(wasCanceled){
			FlurryAgent.logEvent("Location_Search_Cancelled");
		}
	}
	
	/**
	 * Public method, resets fragment to its initial state.
	 */
	public void resetState() {
		// Cancels any search first, then clears the query and returns to the saved list before
		// writing the current order as priorities. updateLocationPriorities iterates
		// mArrayOfSavedLocations, so the loader must already have delivered a list.
		cancelCurrentSearchTask();
		mTextBox.setText("");
		setListViewState(LIST_VIEW_STATE_SAVED_LOCATIONS);
		updateLocationPriorities();
	}

	/**
	 * Reacts only in the search-results state. It reads the tapped result before any state change,
	 * while getItem still indexes mArrayOfSearchLocations.
	 */
	private android.widget.AdapterView.OnItemClickListener mOnSearchResultClickListener = new android.widget.AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			CrashlyticsHelper.log(Log.DEBUG, "peldalia",
					"[Location Fragment] - ITEM SELECTED: " + position);
			if (mCurrentListState == LIST_VIEW_STATE_SEARCH_NEW_LOCATIONS) {
				mTextBox.setText("");

				// The limit is checked against the saved count. For example, with 7 saved, 7 < 7
				// fails, so a toast is shown and the list returns to the saved locations without
				// prompting.
				if (mArrayOfSavedLocations.size() < MAX_NUM_LOCATIONS) {
					// Pop up prompt to add the location
					final WeatherLocation location = mAdapter
							.getItem(position);
					OptionPromptDialogFragment saveLocationPromptDialog = OptionPromptDialogFragment
							.newInstance(
									null,
									"Add " + location.getName()
											+ " to your saved locations?",
									getString(R.string.no),
									getString(R.string.yes));
					// Declining only logs; accepting starts the background insert, whose
					// completion switches the list back to saved locations.
					saveLocationPromptDialog
							.setListener(new OptionPromptDialogFragment.OptionPromptListener() {

								@Override
								public void onOptionPromptCancelClick(
										DialogFragment dialog) {
									
									Map<String, String> paramMap = new HashMap<String, String>();	
									paramMap.put("location", location.getName());
									paramMap.put("was geo-location result", resultsAreGeoLocationBased ? "true" : "false");
									FlurryAgent.logEvent("Location_Save_Cancelled", paramMap );
								}

								@Override
								public void onOptionPromptAcceptClick(
										DialogFragment dialog) {
									CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Saving a location.");
									// Add the location
									saveLocation(location);
									Map<String, String> paramMap = new HashMap<String, String>();	
									paramMap.put("location", location.getName());
									paramMap.put("was geo-location result", resultsAreGeoLocationBased ? "true" : "false");
									FlurryAgent.logEvent("Location_Saved", paramMap );
								}
							});
					saveLocationPromptDialog.show(getActivity()
							.getSupportFragmentManager(), "save_location");
				} else {

					setListViewState(LIST_VIEW_STATE_SAVED_LOCATIONS);
					FlurryAgent.logEvent("Location_Limit_Prompt");
					Toast.makeText(getActivity(), "Cannot save more than " + MAX_NUM_LOCATIONS + " locations."  , Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * The position indexes mArrayOfSavedLocations directly, which matches the rows because the
	 * adapter reads that same array in this state. The item listener receives the position, and
	 * the URI listener receives the row's database id.
	 */
	private android.widget.AdapterView.OnItemClickListener mSavedLocationOnClickListener = new android.widget.AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			CrashlyticsHelper.log(Log.DEBUG, "peldalia",
					"[Location Fragment] - ITEM SELECTED: " + position);
			closeKeyboard();
			if (mCurrentListState == LIST_VIEW_STATE_SAVED_LOCATIONS) {
				
				// Send location to detail view
				CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Saved location selected.");
				if (mLocationSearchChosenItemListener != null)
					mLocationSearchChosenItemListener
							.onSavedLocationSelected(position);
				
				if (mLocationSearchChosenURIListener != null) {
					mLocationSearchChosenURIListener.onSavedLocationURISelected(
							mArrayOfSavedLocations.get(position).getDbId());
				}
			}
			
		}
	};
	
	private View.OnClickListener mGeoLocateButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(mCurrentListState == LIST_VIEW_STATE_EDIT_SAVED_LOCATIONS || mCurrentListState == LIST_VIEW_STATE_SEARCHING)
				return;
			setListViewState(LIST_VIEW_STATE_SEARCHING);
			CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Geo-location search.");
			FlurryAgent.logEvent("Location_Search_Geolocation");
			resultsAreGeoLocationBased = true;
			mGeoSearchTask = searchGeoLocation();
			mGeoSearchTask.execute();
		}
	};
	
	private View.OnClickListener mCurrentLocationButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mLocationSearchChosenItemListener.onCurrentLocationSelected();
		}
	};

	/**
	 * Runs a search on the hardware Enter key or the IME Done action. A query that is empty after
	 * trimming returns false, leaving the event to the default handling.
	 */
	private TextView.OnEditorActionListener mSearchBoxEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					|| (actionId == EditorInfo.IME_ACTION_DONE)) {
				resultsAreGeoLocationBased = false;
				CharSequence charS = v.getText();
				String query = charS.toString();
				query = query.trim();
				if (!query.equals("")) {
					
					// Any earlier search is cancelled first, so at most one search task is tracked
					// at a time.
					cancelCurrentSearchTask();
					
					setListViewState(LIST_VIEW_STATE_SEARCHING);

					CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Location search: " + query);
					Map<String, String> paramMap = new HashMap<String, String>();	
					paramMap.put("query", query);
					FlurryAgent.logEvent("Location_Query", paramMap );
					// On failure the callback shows a prompt and returns to the saved list; on
					// success it stores the results and shows them. Either way it clears the task
					// reference.
					mLocationSearchTask = WundergroundAPI.queryAutoCompleteLocationsAsync(
							query,
							new WundergroundAPI.OnQueryLocationFinishedListener() {

								@Override
								public void onQueryLocationFinished(
										WundergroundAPI.LocationQueryResponse response) {

									if (!response.isSuccessful()) {
										OptionPromptDialogFragment promptDialog = OptionPromptDialogFragment
												.newInstance(
														null,
														"Failed to find any locations for query.",
														getString(R.string.ok), null);
										promptDialog.show(getActivity()
												.getSupportFragmentManager(),
												"save_location");
										setListViewState(LIST_VIEW_STATE_SAVED_LOCATIONS);
									} else {
										mArrayOfSearchLocations = response
												.getLocations();
										setListViewState(LIST_VIEW_STATE_SEARCH_NEW_LOCATIONS);
									}
									mLocationSearchTask = null;
								}
							});

					closeKeyboard();
					handled = true;
				}
			}
			
			
			return handled;
		}
	};

	private TextWatcher mSearchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Clears the query, hides the keyboard, cancels any running search and returns to the saved
	 * list.
	 */
	private View.OnClickListener mCancelSearchButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Search cancel button selected (x).");
			mTextBox.setText("");
			closeKeyboard();
			cancelCurrentSearchTask();
			setListViewState(LIST_VIEW_STATE_SAVED_LOCATIONS);
			
			
			FlurryAgent.logEvent("Location_Search_Clear_Selected");
		}
	};

	/**
	 * The analytics flag records "true" when leaving the saved list for edit mode. Leaving edit
	 * mode persists the dragged order before switching back. In the search states the button is
	 * invisible, and a click would only log.
	 */
	private View.OnClickListener mEditButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Map<String, String> paramMap = new HashMap<String, String>();	
			paramMap.put("edit enabled", mCurrentListState == LIST_VIEW_STATE_SAVED_LOCATIONS ? "true" : "false");
			FlurryAgent.logEvent("Locations_Edit_Toggle", paramMap );
			
			if (mCurrentListState == LIST_VIEW_STATE_EDIT_SAVED_LOCATIONS) {
				CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Done button selected.");
				updateLocationPriorities();
				setListViewState(LIST_VIEW_STATE_SAVED_LOCATIONS);

			} else if (mCurrentListState == LIST_VIEW_STATE_SAVED_LOCATIONS) {
				CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Edit button selected.");
				setListViewState(LIST_VIEW_STATE_EDIT_SAVED_LOCATIONS);
			}
		}
	};

	/**
	 * Uses the text box's window token, so it hides the keyboard for this fragment's window
	 * whichever view has focus.
	 */
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTextBox.getWindowToken(), 0);
	}

	/**
	 * Sets the list view state to use a different data source and a different
	 * row view to display.
	 * 
	 * @param viewState
	 *            The state of the list view.
	 */
	private void setListViewState(int viewState) {
		// Each case sets the visibility of the search bar, buttons, progress bar and list, plus
		// drag and click wiring. The state is stored before notifyDataSetChanged because the
		// adapter's getCount and getItem read mCurrentListState.
		CrashlyticsHelper.log(Log.DEBUG, "peldalia", "[LOCATION FRAGMENT] : State Change: " + viewState);
		switch (viewState) {
		case LIST_VIEW_STATE_SAVED_LOCATIONS:
			mTextBox.setEnabled(true);
			mCancelSearchButton.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mTopText.setText("YOUR SAVED LOCATIONS");
			mEditButton.setVisibility(View.VISIBLE);
			mEditButton.setText(R.string.locations_edit);
			mListView.setDragEnabled(false);
			mListView.setOnItemClickListener(mSavedLocationOnClickListener);

			break;

		case LIST_VIEW_STATE_SEARCH_NEW_LOCATIONS:
			mCancelSearchButton.setVisibility(View.VISIBLE);
			mTextBox.setEnabled(true);
			mProgressBar.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mTopText.setText("YOUR SEARCH RESULTS");
			mEditButton.setVisibility(View.INVISIBLE);
			mListView.setDragEnabled(false);
			mListView.setOnItemClickListener(mOnSearchResultClickListener);
			break;

		// Item clicks are removed and the text box disabled, so only drag-reorder and delete work
		// while editing.
		case LIST_VIEW_STATE_EDIT_SAVED_LOCATIONS:
			mCancelSearchButton.setVisibility(View.GONE);
			mEditButton.setVisibility(View.VISIBLE);
			mEditButton.setText(R.string.locations_edit_done);
			mProgressBar.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mTextBox.setEnabled(false);
			mListView.setDragEnabled(true);
			mListView.setOnItemClickListener(null);
			break;
		// Only visibility changes here; the list keeps whichever click listener the previous state
		// set, but it is hidden.
		case LIST_VIEW_STATE_SEARCHING:
			mCancelSearchButton.setVisibility(View.VISIBLE);
			mTextBox.setEnabled(true);
			mEditButton.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			break;
		}
		mCurrentListState = viewState;
		mAdapter.notifyDataSetChanged();
	}


	/**
	 * Builds the task without starting it; the caller stores it in mGeoSearchTask and executes it
	 * so cancelCurrentSearchTask can reach it.
	 */
	private AsyncTask<Void, Void, String> searchGeoLocation() {
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// A Looper is prepared on the worker thread if it has none, and quit on both
				// return paths below.
				if (Looper.myLooper() == null)
					Looper.prepare();
				
				if (mContext == null)
					mContext = getActivity();
				// A fresh helper is registered and installed as the active instance. Its listeners
				// are removed and the instance cleared before each return.
				mLocationHelper = new LocationUtils();
				mLocationHelper.registerLocationListeners(mContext);
				LocationUtils.setInstance(mLocationHelper);
				LocationUtils currentLocationHelper = LocationUtils
						.getActiveInstance();
				
				double latitude = 0;
				double longitude = 0;

				// Coordinates come from the active helper, or from the best last-known location
				// when none is active. A NullPointerException leaves the coordinates at 0, which
				// is then treated as failure.
				try {
					if (currentLocationHelper != null && mContext != null) {
						latitude = currentLocationHelper
								.getCurrentLocation(mContext, 5)
								.getLatitude();
						longitude = currentLocationHelper
								.getCurrentLocation(mContext, 5)
								.getLongitude();
					} else {
						if (mContext != null) {
							latitude = LocationUtils
									.getBestLastKnownLocation(mContext)
									.getLatitude();
							longitude = LocationUtils
									.getBestLastKnownLocation(mContext)
									.getLongitude();
						}
					}
				} catch (NullPointerException e) {
					// Missing coordinates are reported below
				}
				// A zero in either coordinate counts as failure, and the task returns an empty
				// string, which onPostExecute writes into the text box.
				if ((latitude == 0 || longitude == 0) && mContext != null) {
					Toast.makeText(mContext,
							"Could not receive GPS coordinates.",
							Toast.LENGTH_SHORT).show();
					mLocationHelper.removeLocationListeners();
					LocationUtils.setInstance(null);
					if(Looper.myLooper() != null)
						Looper.myLooper().quit();
					return "";
				}

				// We now have the geographic coordinates, so lets perform the
				// query
				if (latitude != 0 || longitude != 0) {
					// Runs synchronously on the worker thread. Only a successful response replaces
					// mArrayOfSearchLocations.
					WundergroundAPI.LocationQueryResponse response = WundergroundAPI.queryGeoLookupLocations(latitude, longitude);
					if (!response.isSuccessful()) {
						OptionPromptDialogFragment promptDialog = OptionPromptDialogFragment
								.newInstance(
										null,
										"Could not find your current location.",
										getString(R.string.ok), null);
						promptDialog.show(getActivity()
								.getSupportFragmentManager(),
								"failed_to_geo_locate");
					} else {
						mArrayOfSearchLocations = response.getLocations();

						CrashlyticsHelper.log(Log.DEBUG, "peldalia", "[LOCATION FRAGMENT] : SEARCH LOCATIONS: " + mArrayOfSearchLocations.size());
					}
				}
				mLocationHelper.removeLocationListeners();
				LocationUtils.setInstance(null);
				// The pattern gives four decimals and no forced integer digit. For example,
				// 40.12346 and -0.5 give "40.1235, -.5000".
				DecimalFormat df = new DecimalFormat("#.0000");
				
				if(Looper.myLooper() != null)
					Looper.myLooper().quit();
				return df.format(latitude) + ", " + df.format(longitude);
			}

			// Writes the coordinate text, or an empty string, into the search bar and shows the
			// search-results state, whatever the geo-lookup outcome was.
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				mTextBox.setText(result);
				setListViewState(LIST_VIEW_STATE_SEARCH_NEW_LOCATIONS);
				mGeoSearchTask = null;
			}
		};
		return asyncTask;
	}

	/**
	 * Deletes every row whose name column equals the location's name. The list is not changed
	 * here; it is rebuilt when the loader delivers a new cursor.
	 */
	private void deleteLocation(final WeatherLocation location) {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				ContentResolver cr = getActivity().getContentResolver();

				String where = "name = ?";
				String[] whereArgs = new String[] { location.getName() };
				cr.delete(WeatherProvider.Location.Locations.CONTENT_URI,
						where, whereArgs);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		};
		asyncTask.execute();
	}

	/**
	 * Inserts the location with priority equal to the current saved count, placing it last. For
	 * example, with 3 saved (priorities 0 to 2), the new row gets 3. Weather data starts empty,
	 * with pending status and a last-updated time of 0.
	 */
	private void saveLocation(final WeatherLocation location) {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				ContentResolver cr = getActivity().getContentResolver();
				ContentValues cv = new ContentValues();
				cv.put("country",
						location.getCountry());
				cv.put("name",
						location.getName());
				cv.put("weather_query",
						location.getQuery());
				cv.put("timezone",
						location.getTimezone());
				cv.put("timezone_location",
										location.getTimezoneLocation());
				cv.put("type",
						location.getType());
				cv.put("zmw",
						location.getZmw());
				cv.put("priority",
						mArrayOfSavedLocations == null ? 0 : mArrayOfSavedLocations.size());
				cv.put("weather_data_file", "");
				cv.put("weather_data_status_code", WeatherProvider.Location.Locations._STATUS_PENDING);
				cv.put("weather_data_last_updated", 0);
				cr.insert(WeatherProvider.Location.Locations.CONTENT_URI, cv);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// After the insert, returns to the saved list and sends the update service its
				// expired-only update action.
				setListViewState(LIST_VIEW_STATE_SAVED_LOCATIONS);
				
				WunderUpdateService.sendWakefulWork(getActivity(), 
						new Intent(getActivity(), WunderUpdateService.class).setAction("com.peldalia.weatherwise.weatherupdateservice.ACTION_UPDATE_EXPIRED_ONLY"));
				
			}
		};
		asyncTask.execute();
	}

	/**
	 * Stores the current order of the saved locations as their priorities in
	 * the database.
	 */
	private void updateLocationPriorities() {
		CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Updating location priorities");
		// Determine the new priorities
		for (int i = 0; i < mArrayOfSavedLocations.size(); ++i) {
			WeatherLocation l = mArrayOfSavedLocations.get(i);

			l.setPriority(i);
		}
		// Update database
		ContentResolver cr = getActivity().getContentResolver();
		for (int i = 0; i < mArrayOfSavedLocations.size(); ++i) {
			ContentValues cv = new ContentValues();
			cv.put("priority",
					mArrayOfSavedLocations.get(i).getPriority());
			String where = "name = ?";
			String[] whereArgs = new String[] { mArrayOfSavedLocations.get(i)
					.getName() };
			cr.update(
					WeatherProvider.Location.Locations.CONTENT_URI,
					cv,
					where,
					whereArgs);
		}

	}

	/** DragSortListView methods */
	DragSortListView.DropListener mListDropListener = new DragSortListView.DropListener() {

		// Reorders only the in-memory saved list; the order reaches the database when Done is
		// pressed or resetState runs. For example, [A,B,C] with drop(0,2) removes A, giving [B,C],
		// then inserts at 2, giving [B,C,A].
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				WeatherLocation item = mAdapter.getItem(from);
				mArrayOfSavedLocations.remove(item);
				mArrayOfSavedLocations.add(to, item);

				// Notify the adapter
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Refuses when only one row is shown. Otherwise it asks for confirmation, and the accept
	 * handler checks the count again. The array is never edited here, so notifyDataSetInvalidated
	 * makes the list rebuild its rows from the unchanged data.
	 */
	DragSortListView.RemoveListener mListViewRemoveListener = new DragSortListView.RemoveListener() {

		@Override
		public void remove(int which) {
			if(mAdapter.getCount() > 1){

				final WeatherLocation item = mAdapter.getItem(which);

				OptionPromptDialogFragment deleteLocationPrompt = OptionPromptDialogFragment
						.newInstance(null, getString(R.string.remove) + " "
								+ item.getName() + " "
								+ getString(R.string.from_saved_locations),
								getString(R.string.no), getString(R.string.yes));

				deleteLocationPrompt
				.setListener(new OptionPromptDialogFragment.OptionPromptListener() {

					@Override
					public void onOptionPromptCancelClick(DialogFragment dialog) {
						mAdapter.notifyDataSetInvalidated();
					}

					@Override
					public void onOptionPromptAcceptClick(DialogFragment dialog) {
						// Ensure that at least one location is present
						if(mAdapter.getCount() == 1){
							Toast.makeText(getActivity(), getResources().getString(R.string.must_have_one_location_message), Toast.LENGTH_SHORT).show();
						}else{
							CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Deleting a location.");
							Map<String, String> paramMap = new HashMap<String, String>();	
							paramMap.put("location", item.getName());
							FlurryAgent.logEvent("Location_Deleted", paramMap );
							deleteLocation(item);
						}

					}
				});
				deleteLocationPrompt.show(getActivity()
						.getSupportFragmentManager(), "delete_location");
				
			}else{
				FlurryAgent.logEvent("Attempted_Location_Delete_Below_Limit");
				Toast.makeText(getActivity(), getResources().getString(R.string.must_have_one_location_message), Toast.LENGTH_SHORT).show();
				mAdapter.notifyDataSetInvalidated();
			}
		}
	};

	/**
	 * The ArrayAdapter's own storage stays empty, and the resource id 0 is never used because
	 * getView inflates its own row layout.
	 */
	private class LocationAdapter extends ArrayAdapter<WeatherLocation> {

		public LocationAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			// Both saved states read the saved list; a null array, the searching state or any
			// other state gives 0.
			int numElements = 0;

			switch (mCurrentListState) {
			case LIST_VIEW_STATE_SAVED_LOCATIONS:
			case LIST_VIEW_STATE_EDIT_SAVED_LOCATIONS:
				numElements = mArrayOfSavedLocations == null ? 0
						: mArrayOfSavedLocations.size();
				break;

			case LIST_VIEW_STATE_SEARCH_NEW_LOCATIONS:
				numElements = mArrayOfSearchLocations == null ? 0
						: mArrayOfSearchLocations.size();
				break;
			}
			return numElements;
		}

		@Override
		public WeatherLocation getItem(int position) {
			WeatherLocation wLocation = null;

			switch (mCurrentListState) {
			case LIST_VIEW_STATE_SAVED_LOCATIONS:
			case LIST_VIEW_STATE_EDIT_SAVED_LOCATIONS:
				wLocation = mArrayOfSavedLocations == null ? null
						: mArrayOfSavedLocations.get(position);
				break;

			case LIST_VIEW_STATE_SEARCH_NEW_LOCATIONS:
				wLocation = mArrayOfSearchLocations == null ? null
						: mArrayOfSearchLocations.get(position);
				break;
			}

			return wLocation;
		}

		/**
		 * Recycles rows through a view holder stored in the tag. Edit mode shows the reorder and
		 * delete icons. Otherwise the reorder icon is GONE and the delete icon INVISIBLE, so the
		 * delete icon keeps its space.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LocationViewHolder viewHolder;

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.row_weather_locations, parent, false);
				viewHolder = new LocationViewHolder();
				viewHolder.locationName = (TextView) convertView
						.findViewById(R.id.row_weather_location_location_name);
				viewHolder.reorderIcon = (ImageView) convertView
						.findViewById(R.id.row_weather_location_reorder_button);
				viewHolder.deleteButton = (ImageView) convertView
						.findViewById(R.id.row_weather_location_delete_button);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (LocationViewHolder) convertView.getTag();
			}

			WeatherLocation wLocation = getItem(position);
			if (wLocation != null) { // Only set location name if wLocation is
										// not null.
				viewHolder.locationName.setText(wLocation.getName());

				if (mCurrentListState == LIST_VIEW_STATE_EDIT_SAVED_LOCATIONS) {
					// Display drag reorder icon
					viewHolder.reorderIcon.setVisibility(View.VISIBLE);
					viewHolder.deleteButton.setVisibility(View.VISIBLE);
				} else {
					viewHolder.reorderIcon.setVisibility(View.GONE);
					viewHolder.deleteButton.setVisibility(View.INVISIBLE);
				}
			} else {

				viewHolder.reorderIcon.setVisibility(View.GONE);
				viewHolder.deleteButton.setVisibility(View.INVISIBLE);
				viewHolder.locationName.setText("");
			}

			return convertView;
		}

		private class LocationViewHolder {
			TextView locationName;
			ImageView reorderIcon;
			ImageView deleteButton;
		}
	}

	/** Content Provider methods */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader mCursorLoader = new CursorLoader(getActivity(),
				WeatherProvider.Location.Locations.CONTENT_URI, null, null, null,
				null);

		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		ArrayList<WeatherLocation> arrayOfLocations = new ArrayList<WeatherLocation>();
		if (cursor.moveToFirst()) {
			do {
				// Add locations to list
				WeatherLocation l = WeatherLocation.CreateWeatherLocation(cursor);
				arrayOfLocations.add(l);
			} while (cursor.moveToNext());
		}

		// Sort list
		Collections.sort(arrayOfLocations, new Comparator<WeatherLocation>() {

			@Override
			public int compare(WeatherLocation lhs, WeatherLocation rhs) {
				// Ascending priority; for example, rows with priorities 2, 0, 1 come out as 0, 1,
				// 2. Collections.sort is stable, so ties keep cursor order.
				return (lhs.getPriority() < rhs.getPriority() ? -1 : (lhs
						.getPriority() == rhs.getPriority() ? 0 : 1));
			}
		});

		mArrayOfSavedLocations = arrayOfLocations;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter treats a null list as empty, so the rows clear on the next refresh.
		mArrayOfSavedLocations = null;
	}
}
