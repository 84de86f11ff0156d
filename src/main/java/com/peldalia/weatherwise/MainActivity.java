/*
 * Runs the main weather screen: a native Cocos2d-x scene in a GL surface, a HUD overlaid on it,
 * and location search and detailed forecast fragments placed in a slide drawer or side panel
 * according to device type and orientation. Saved locations come from the weather content provider
 * through two cursor loaders. One lists location row IDs ordered by priority, and the other loads
 * the row at mIndexOfCurrentLocation, whose cached weather JSON LoadWeatherDataTask then parses
 * off the main thread. Each change of location or weather ends in refreshData, which picks the
 * scene for current conditions or the selected forecast day and tells the HUD, forecast views and
 * fragments to re-read data from this activity. The device's current location follows a separate
 * path through CurrentLocationHelper callbacks and marks itself by setting the location index to a
 * sentinel, while scene loads and screenshots are queued onto the GL thread.
 */
package com.peldalia.weatherwise;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.contentproviders.InternalImageProvider;
import com.peldalia.weatherwise.contentproviders.WeatherProvider;
import com.peldalia.weatherwise.database.ThemeManager;
import com.peldalia.weatherwise.database.WunderUpdateService;
import com.peldalia.weatherwise.fragments.BaseDetailedViewFragment;
import com.peldalia.weatherwise.fragments.LocationSearchFragment;
import com.peldalia.weatherwise.fragments.TabletLandscapeLocationAndDetailsFragment;
import com.peldalia.weatherwise.fragments.ToggleDetailedViewFragment;
import com.peldalia.weatherwise.fragments.TwoColumnDetailedViewFragment;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.interfaces.HUDListener;
import com.peldalia.weatherwise.interfaces.LocationSearchChosenItemListener;
import com.peldalia.weatherwise.interfaces.PagerDotsDataSource;
import com.peldalia.weatherwise.interfaces.SceneSwipeListener;
import com.peldalia.weatherwise.interfaces.WeatherDataSource;
import com.peldalia.weatherwise.slidedrawer.SlideDrawer;
import com.peldalia.weatherwise.slidedrawer.SlideDrawerListener;
import com.peldalia.weatherwise.themes.ThemeStoreMainMenuActivity;
import com.peldalia.weatherwise.themes.helpers.ChallengeManager;
import com.peldalia.weatherwise.utils.BitmapUtils;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.DeviceStateHelper;
import com.peldalia.weatherwise.utils.FlurryHelper;
import com.peldalia.weatherwise.utils.RatingUtils;
import com.peldalia.weatherwise.utils.ShareImageBuilder;
import com.peldalia.weatherwise.utils.ShareUtils;
import com.peldalia.weatherwise.utils.WeatherDataUtils;
import com.peldalia.weatherwise.views.BaseHUDView;
import com.peldalia.weatherwise.views.DrawerOpenHeaderHUDView;
import com.peldalia.weatherwise.views.ForecastDayConditionsView;
import com.peldalia.weatherwise.views.ForecastDayTimeView;
import com.peldalia.weatherwise.views.FullMenuHUDView;
import com.peldalia.weatherwise.views.WeatherwiseTextView;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.customviews.Cocos2dxCustomViewFragmentActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both listener and data source for its own views and fragments. Views and
 * fragments pull WeatherInfo, WeatherLocation and pager dot counts from it, and report HUD
 * buttons, swipes, drawer movement, forecast day picks and chosen locations back to it, so most
 * state changes funnel into changeLocation or refreshData.
 */
public class MainActivity extends Cocos2dxCustomViewFragmentActivity implements SceneSwipeListener,
																				LocationSearchChosenItemListener,
																				SlideDrawerListener,
																				LoaderManager.LoaderCallbacks<Cursor>,
																				WeatherDataSource,
																				PagerDotsDataSource,
																				HUDListener,
																				ForecastDayConditionsView.OnForecastDayListItemSelectedListener,
																				CurrentLocationHelper.CurrentLocationInterface {

    /**
     * Set only when initLayout builds a non-landscape layout. It stays null in landscape and is
     * nulled again by clearViewReferences in onDestroy.
     */
    private SlideDrawer mDrawer = null;
    /**
     * The surface handed to initLayout. loadScene and shareWeather run native calls on its GL
     * thread through queueEvent rather than on the main thread.
     */
    private Cocos2dxGLSurfaceView mGLSurfaceView = null;

    /**
     * Concrete HUD type comes from the inflated layout. The seven-day sidebar and clock code cast
     * it to FullMenuHUDView. Its null check after onDestroy tells late callbacks that the views
     * are gone.
     */
    private BaseHUDView mHudView = null;

    /**
     * Forecast day list inside the seven-day sidebar. Index 0 means current conditions and 1 to 7
     * mean forecast days, as handled in onForecastDayListItemSelected.
     */
    private ForecastDayConditionsView mForecastConditionsView = null;
    private ForecastDayTimeView mForecastTimesView = null;
    /**
     * Container that slides in as the seven-day sidebar. It is found and hidden only in
     * non-landscape layouts and moved by toggleSevenDaySideBar.
     */
    private LinearLayout mForecastDaysContainer = null;

    /**
     * Header shown in place of the HUD while a drawer is open. initLayout leaves it null on tablet
     * landscape.
     */
    private DrawerOpenHeaderHUDView mDrawerOpenHeaderView = null;

    /**
     * Each onCreate builds these anew in loadFragments. Phones set the search fragment and a
     * ToggleDetailedViewFragment, tablets in portrait set search and a
     * TwoColumnDetailedViewFragment, and tablets in landscape set search and the combined
     * landscape fragment.
     */
    private LocationSearchFragment mLocationSearchFragment = null;
    private BaseDetailedViewFragment mDetailedViewFragment = null;
    private TabletLandscapeLocationAndDetailsFragment mTabletLandscapeLocationAndDetailsFragment = null;
    /**
     * Tags under which fragments are added. findAndRemoveFragments uses them to find retained
     * copies left by an earlier instance of the activity.
     */
    private static final String LOCATION_FRAGMENT_TAG = "location_fragment_tag";
    private static final String DETAILED_FRAGMENT_TAG = "detailed_fragment_tag";
    private static final String TABLET_LOCATION_DETAILED_FRAGMENT_TAG = "tablet_location_detailed_fragment_tag";
    /**
     * Fragment shown by onDrawerBeganOpening and hidden again in onDrawerClose. It is null while
     * no drawer is open.
     */
    private Fragment mCurrentlyOpenFragment = null;

    private ThemeManager mThemeManager = null;

    /**
     * Latest background read of cached weather. It is cancelled before a new read starts and in
     * onDestroy, so a cancelled read never delivers its result through onPostExecute.
     */
    private LoadWeatherDataTask mLoadWeatherTask = null;
    /**
     * Exists only while a current-location request is running. Both completion callbacks null it
     * again.
     */
    private CurrentLocationHelper mCurrentLocationHelper = null;

    /**
     * Condition last sent to the native scene. It lets identical scenes be skipped, and lets
     * resumeSceneRefresh reload the same condition after a theme change.
     */
    private WeatherDataUtils.WeatherCondition mCurrentlyDisplayedSceneConditions;

    //This is the current index of the displayed data. -1 == Current Conditions
    private int mCurrentForecastIndex = -1;
    /**
     * Loader IDs that onCreateLoader, onLoadFinished and onLoaderReset switch on. The locations
     * list uses 1 and the selected single location uses 2.
     */
    private static final int LOADER_LOCATIONS_ID = 1;
    private static final int LOADER_SINGLE_LOCATION_ID = 2;
    /**
     * Database _id of every saved location, in priority order, so an index into this array is a
     * position in that order. It is null before the first load, when no locations exist, and after
     * the list loader resets.
     */
    private int[] mArrayOfLocationIDs = null;
    //Holds th eindex for the current location within mArrayOfLocationIDs
    private int mIndexOfCurrentLocation = 0;
    /**
     * What the views read through getWeatherInfo and getWeatherLocation. Either one may be null
     * when no location, no weather, or an unreadable cache is present.
     */
    private WeatherInfo mCurrentWeatherInfo = null;
    private WeatherLocation mCurrentLocation = null;
    /**
     * Set just before a swipe-driven location change so that the next refreshData animates the
     * HUD. That refresh may run later, after the loader and the background read finish.
     * refreshData clears the flag after one use.
     */
    private boolean mShouldAnimateHudDuringRefresh = false;
    /**
     * Sentinel index meaning the device's current location rather than a saved one. Being
     * negative, it never equals a valid array index. changeLocation, hasSelectedCurrentLocation
     * and the swipe handling compare against it, and getSelectedDotIndex returns it unchanged
     * while it is selected.
     */
    private int mSimulatedIndexOfCurrentLocation = -99;

    //Loaders and Loader Manager elements
    private LoaderManager mLoaderManager = null;
    /**
     * Kept so that onResume can tell whether a loader was reset and must be restarted, and so that
     * destroyLoaders knows which IDs this instance created.
     */
    private Loader<Cursor> mLocationsLoader = null;
    private Loader<Cursor> mSingleLocationLoader = null;

    //Intent Extras
    public static final String OPENING_APP_EXTRA = "opening_app_extra";

    /**
     * Theme the scene was last loaded with. resumeSceneRefresh compares it with the theme
     * manager's current theme to spot a theme picked in the store.
     */
    private String mCurrentThemeIdentifier = null;
    /**
     * Device flags are read once in onCreate and used throughout layout and fragment choices. A
     * rotation recreates the activity, so they never change within one instance.
     */
    boolean mIsTablet = false;
    boolean mIsPhone = false;
    boolean mIsLandscape = false;
    /**
     * Set when a HUD button opens a drawer, so the analytics event in onDrawerBeganOpening can
     * tell a button open from a drag. That event clears them again.
     */
    boolean mLocationButtonSelected = false;
    boolean mForecastButtonSelected = false;

    /**
     * Guards toggleSevenDaySideBar's direction. It also stops showLocationChangeView from showing
     * its card over the open sidebar.
     */
    private boolean mSevenDaySidebarIsOpen = false;

    static {
        // Loads the native library before any scene or screenshot native method can be called from
        // this class.
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Determine the device state before calling super.onCreate.
        boolean isTablet = DeviceStateHelper.isDeviceATablet(this);
        // Device type and orientation are fixed for this instance. A rotation recreates the
        // activity and both values are read again here.
        boolean isLandscape = DeviceStateHelper.isDeviceLandscape(this);
        mIsTablet = isTablet;
        mIsLandscape = isLandscape;
        if(mIsTablet) {
            // Only tablets clear the requested orientation here, which leaves the choice of
            // orientation to the system.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // The flags are set before this call because the layout built by the base activity through
        // initLayout reads mIsTablet and mIsLandscape.
        super.onCreate(savedInstanceState);

        mThemeManager = ThemeManager.getInstance();
        mCurrentThemeIdentifier = mThemeManager.getCurrentThemeProductIdentifier();

        // When the launching intent carries OPENING_APP_EXTRA as true, the rating check runs. The
        // extra is then set to false in the activity's own intent, so a recreation that reuses
        // this intent skips the check.
        if(getIntent().getBooleanExtra(OPENING_APP_EXTRA, false)){
            RatingUtils.checkAppRated(this, getSupportFragmentManager());
            getIntent().putExtra(OPENING_APP_EXTRA, false);
        }

        //Update the weather data in the background.
        Intent updateServiceIntent = new Intent(this, WunderUpdateService.class);
        // A wakeful start asks the update service to refresh only locations whose weather data has
        // expired.
        updateServiceIntent.setAction("com.peldalia.weatherwise.weatherupdateservice.ACTION_UPDATE_EXPIRED_ONLY");
        WunderUpdateService.sendWakefulWork(this, updateServiceIntent);

        // Retained fragments from an earlier instance are removed before new ones are created and
        // added. Each tag then maps to one fragment that matches the current device layout.
        findAndRemoveFragments();
        loadFragments();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session plus a timed scene event tagged with the current theme. onStop ends
        // both.
        FlurryHelper.startActivitySession(this);

        //Log the exit from the theme store and the entry into the weather scene.
        FlurryHelper.logThemeStoreExited(LWStore.getInstance().finishedLaunching() && !LWStore.getInstance().failedToLaunch());

        Map<String, String> params = new HashMap<String, String>();
        params.put("theme", ThemeManager.getInstance().getCurrentThemeProductIdentifier());
        FlurryAgent.logEvent("WeatherScene_Entered", params, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Track the current session for any possible challenges.
        ChallengeManager.trackSession(this);

        //Restart or init the location loader. This is used for getting the stored locations AND the currently
        //selected single location.
        mLoaderManager = getSupportLoaderManager();
        // initLoader hands back an existing loader with the same ID and its last result.
        // restartLoader is needed once the kept loader reports that it was reset.
        if(mLocationsLoader != null && mLocationsLoader.isReset()) {
            mLoaderManager.restartLoader(LOADER_LOCATIONS_ID, null, this);
        } else {
            mLoaderManager.initLoader(LOADER_LOCATIONS_ID, null, this);
        }

        //If this was destroyed at some point after recreating the activity none of the values
        //will be retained so restart it.
        if(mSingleLocationLoader != null && mSingleLocationLoader.isReset()) {
            mLoaderManager.restartLoader(LOADER_SINGLE_LOCATION_ID, null, this);
        }

        // After a return from the theme store, the scene may need reloading with the newly chosen
        // theme.
        resumeSceneRefresh();
        mHudView.refresh(false);
        // Starts the once-a-second clock tick. onPause removes it, so the clock views are not
        // updated while the activity is paused.
        h.postDelayed(updateTime, TIME_UPADTE_DELAY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        h.removeCallbacks(updateTime);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics session and the timed scene event begun in onStart. The search and
        // forecast exit events are logged even if neither was opened.
        FlurryHelper.endActivitySession(this);
        FlurryAgent.endTimedEvent("WeatherScene_Entered");

        //Log the close of the location search view. It is ok to call this whether or not it was openeds.
        FlurryHelper.logLocationSearchExited();
        FlurryHelper.logForecastDrawerClosed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the view fields lets late callbacks, such as the current-location callbacks
        // checking mHudView, detect that the views are gone.
        clearViewReferences();
        // Native textures are released when the activity is destroyed. A new instance loads its
        // scene again through loadScene.
        Cocos2dxJNIInterface.nativeRemoveAllTextures();
        // A read still running would otherwise deliver weather into this destroyed activity
        // through onPostExecute.
        if(mLoadWeatherTask != null && !mLoadWeatherTask.isCancelled()){
            mLoadWeatherTask.cancel(true);
        }

        destroyLoaders();

        //Unbind Drawables and free up there reference so the garbage collector
        //can do it's job.
        View rootView = mIsTablet && mIsLandscape ? findViewById(R.id.main_activity_landscape_root)
                                                    : findViewById(R.id.main_activity_slide_drawer);
        // Tablet landscape uses its own root view, and every other layout uses the slide drawer as
        // the root. The whole tree below the chosen root is unbound.
        BitmapUtils.unbindDrawables(rootView);
    }

    @Override
    public boolean useCustomLayout(){
        // Tells the base activity that this class supplies its own layout through initLayout.
        return true;
    }

    /**
     * Initializes the game layout and returns the main view.
     * @param cocosView
     * @return View of the main activity layout.
     */
    @Override
    public View initLayout(Cocos2dxGLSurfaceView cocosView){
        // The native surface is placed into the inflated layout here. Every view field and data
        // source link is set up before the root view is returned.
        mGLSurfaceView = cocosView;
        LayoutInflater inflater = getLayoutInflater();

        View v = inflater.inflate(R.layout.activity_main_layout, null);
        // Landscape layouts, phone or tablet, have no drawer, and the scene goes into a holder
        // view. Portrait layouts put the scene and the top overlay in the drawer's top container
        // and the detail frame in its bottom content.
        if(!mIsLandscape) {
            mDrawer = (SlideDrawer) v.findViewById(R.id.main_activity_slide_drawer);

            RelativeLayout topLayout = (RelativeLayout) inflater.inflate(R.layout.drawer_top_layout, null);
            FrameLayout topView = mDrawer.getTopContainer();

            //Add Cocos2dx view first.
            mGLSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Order matters. The GL view is added first, so the overlay layout added next draws
            // above the scene.
            topView.addView(mGLSurfaceView);
            topView.addView(topLayout);

            // The drawer may open both from the top, for location search, and from the bottom, for
            // forecasts. onDrawerBeganOpening shows the matching fragment for each side.
            mDrawer.setOpenPermissions(SlideDrawer.DrawerOpenPermissions.Top, SlideDrawer.DrawerOpenPermissions.Bottom);
            mDrawer.setDebugLoggingEnabled(false);

            FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.drawer_bottom_layout, null);
            mDrawer.setBottomContent(fl);
            mDrawer.setSlideDrawerListener(this);
            // Anchor width is read from an integer resource, described by its name as dp, and
            // passed to the drawer as is.
            mDrawer.setAnchorWidth(this.getResources().getInteger(R.integer.drawer_anchor_size_dp));

            mForecastDaysContainer = (LinearLayout) v.findViewById(R.id.main_activity_7_day_list_container);
            // The sidebar starts hidden. toggleSevenDaySideBar makes it visible only while it is
            // sliding in or open.
            mForecastDaysContainer.setVisibility(View.GONE);
        } else {
            //Add the Cocos view. Not using a drawer so it should be the only thing here.
            RelativeLayout sceneHolder = (RelativeLayout) v.findViewById(R.id.main_activity_cocos_holder);
            mGLSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Index 0 puts the scene beneath the holder's other children, so any overlay views in
            // the holder stay on top.
            sceneHolder.addView(mGLSurfaceView, 0);
        }

        mHudView = (BaseHUDView) v.findViewById(R.id.main_activity_hud);
        mForecastTimesView = (ForecastDayTimeView) v.findViewById(R.id.main_activity_7_day_time_options);
        mForecastConditionsView = (ForecastDayConditionsView) v.findViewById(R.id.main_activity_7_day_condition_options);
        //Tablet landscape doesn't use a drawer so set the correct background color.
        mForecastConditionsView.setBackgroundResource(mIsTablet && mIsLandscape ? R.color.menuBackgroundDark : R.color.transparentBlack );

        // Views pull their data from this activity through the data source interfaces rather than
        // holding copies. refreshData only has to tell them to re-read.
        mHudView.setHUDListener(this);
        mHudView.setWeatherDataSource(this);

        mForecastConditionsView.setOnForecastDayListItemSelectedListener(this);
        mForecastConditionsView.setWeatherDataSource(this);
        mForecastTimesView.setWeatherDataSource(this);
        mHudView.setPagerDotsDataSource(this);

        // The header exists in every layout except tablet landscape, phone landscape included.
        if(!mIsTablet || !mIsLandscape) {
            mDrawerOpenHeaderView = (DrawerOpenHeaderHUDView) v.findViewById(R.id.main_activity_drawer_open_header_view);
            mDrawerOpenHeaderView.setWeatherDataSource(this);
            mDrawerOpenHeaderView.setPagerDotsDataSource(this);
        }
        return v;
    }

    /**
     * Only the view fields are cleared. Fragments and data fields keep their values until the
     * instance is collected.
     */
    private void clearViewReferences(){
        mDrawer = null;
        mHudView = null;
        mForecastConditionsView = null;
        mForecastTimesView = null;
        mForecastDaysContainer = null;
        mDrawerOpenHeaderView = null;
        mGLSurfaceView = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        boolean isDispatched = true;
        // Only the release of the back key is intercepted and reported as handled. The press and
        // every other key go to the default dispatch.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {
            back();
        } else {
            isDispatched = super.dispatchKeyEvent(ev);
        }
        return isDispatched;
    }

    /**
     * With a drawer open, back only closes it. Otherwise the store and theme manager are shut down
     * and the native side is asked to exit the app.
     */
    public void back() {
        if (mDrawer != null && mDrawer.drawerIsOpen()) {
            mDrawer.closeDrawer();
        } else {
            if(LWStore.getInstance() != null) {
                LWStore.getInstance().shutdownStore();
            }
            if(ThemeManager.getInstance() != null) {
                ThemeManager.getInstance().shutdown();
            }
            Cocos2dxJNIInterface.nativeExitApp();
        }
    }

    /**
     * Looks for the location search, detailed view, and tablet landscape fragments
     * and removes them.
     */
    private void findAndRemoveFragments(){
        // Retained fragments survive activity recreation and would sit beside the new ones under
        // the same tags. One transaction removes every one that is found, and none is begun when
        // none exist.
        FragmentManager fm = getSupportFragmentManager();
        Fragment locationsFragment = fm.findFragmentByTag(LOCATION_FRAGMENT_TAG);
        Fragment detailedViewFragment = fm.findFragmentByTag(DETAILED_FRAGMENT_TAG);
        Fragment tabletLandscapeLocationDetailsFragment = fm.findFragmentByTag(TABLET_LOCATION_DETAILED_FRAGMENT_TAG);

        if(locationsFragment != null || detailedViewFragment != null || tabletLandscapeLocationDetailsFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if(locationsFragment != null) {
                CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "findAndRemoveFragments - Removing Location Fragment");
                ft.remove(locationsFragment);
            }

            if(detailedViewFragment != null) {
                CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "findAndRemoveFragments - Removing Detailed Fragment");
                ft.remove(detailedViewFragment);
            }

            if(tabletLandscapeLocationDetailsFragment != null) {
                CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "findAndRemoveFragments - Removing Tablet Fragment");
                ft.remove(tabletLandscapeLocationDetailsFragment);
            }
            ft.commit();
        }
    }

    /**
     * Loads the correct location search and detailed view fragments based off the device.
     *
     */
    private void loadFragments(){
        // Tablet landscape adds only the combined location and details fragment. Phones and
        // portrait tablets add search and detail fragments to the shared details frame.
        CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "LOADING FRAGMENTS! IS TABLET: " + mIsTablet + " IS LANDSCAPE: " + mIsLandscape);
        if(!mIsTablet) {
            createFragmentsPhone();
            addFragmentsPhone();
        } else {
            createFragmentsTablet();
            if(mIsLandscape) {
                addFragmentsTabletLandscape();
            } else {
                addFragmentsTabletPortrait();
            }
        }
    }

    /**
     * Creates all the fragments for a Phone. Because this is created as a device change
     * we do not want the instances of the fragments to move so the setRetainInstance(true)
     * method is explicitly called.
     */
    private void createFragmentsPhone(){
        //Create the normal fragments
        mLocationSearchFragment = new LocationSearchFragment();
        // Retained instance, so the fragment survives recreation. That is why onCreate removes it
        // by tag before making a new one.
        mLocationSearchFragment.setLocationSearchChosenItemListener(this);
        mLocationSearchFragment.setRetainInstance(true);

        mDetailedViewFragment = new ToggleDetailedViewFragment();
        // The data source and swipe listener are set as public fields. The detailed view reads
        // weather from this activity and sends scene swipes back through swipeLeft and swipeRight.
        mDetailedViewFragment.weatherDataSource = this;
        mDetailedViewFragment.setRetainInstance(true);
        mDetailedViewFragment.sceneSwipeListener = this;
    }

    /**
     * Creates all the fragmetns for a tablet. Uses either the landscape or portrait fragments
     * depending on the state of the device. Like the phone fragments the TabletLandscapeLocationAndDetailsFragment
     * or TwoColumnDetailedViewFragment are set to retain their value.
     */
    private void createFragmentsTablet(){
        //First all the Location Search Fragment
        mLocationSearchFragment = new LocationSearchFragment();
        // Tablets create the search fragment in either orientation, but only the portrait path
        // adds it to the fragment manager.
        mLocationSearchFragment.setLocationSearchChosenItemListener(this);
        mLocationSearchFragment.setRetainInstance(true);

        //Then create the proper detailed view fragment
        if(mIsLandscape) {
            mTabletLandscapeLocationAndDetailsFragment = new TabletLandscapeLocationAndDetailsFragment();
            mTabletLandscapeLocationAndDetailsFragment.setWeatherDataSource(this);
            mTabletLandscapeLocationAndDetailsFragment.setLocationSearchChosenItemListener(this);
            mTabletLandscapeLocationAndDetailsFragment.setRetainInstance(true);
        } else {
            mDetailedViewFragment = new TwoColumnDetailedViewFragment();
            mDetailedViewFragment.weatherDataSource = this;
            mDetailedViewFragment.setRetainInstance(true);
            mDetailedViewFragment.sceneSwipeListener = this;
        }
    }

    /**
     * Add the fragments to the SupportFragmentManager. This is done for the
     * Phone only.
     */
    private void addFragmentsPhone(){
        // Both fragments share the details frame and start hidden. onDrawerBeganOpening shows the
        // one for the side being opened, and onDrawerClose hides it again. Each add is committed
        // on its own, and commits are applied asynchronously on the main thread.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.main_activity_details_frame, mLocationSearchFragment, LOCATION_FRAGMENT_TAG);
        ft.hide(mLocationSearchFragment);
        ft.commit();

        ft = fm.beginTransaction();
        ft.add(R.id.main_activity_details_frame, mDetailedViewFragment, DETAILED_FRAGMENT_TAG);
        ft.hide(mDetailedViewFragment);
        ft.commit();
    }

    /**
     * Add the fragments to the SupportFragmentManager. This is done for the
     * Tablet in Portrait only.
     */
    private void addFragmentsTabletPortrait(){
        // Same steps as the phone version, but mDetailedViewFragment here holds the two-column
        // tablet fragment made in createFragmentsTablet.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.main_activity_details_frame, mLocationSearchFragment, LOCATION_FRAGMENT_TAG);
        ft.hide(mLocationSearchFragment);
        ft.commit();

        ft = fm.beginTransaction();
        ft.add(R.id.main_activity_details_frame, mDetailedViewFragment, DETAILED_FRAGMENT_TAG);
        ft.hide(mDetailedViewFragment);
        ft.commit();
    }

    /**
     * Add the fragments to the SupportFragmentManager. This is done for the
     * Tablet in Landscape only.
     */
    private void addFragmentsTabletLandscape(){
        // Added without hiding, since tablet landscape shows location and details side by side
        // with no drawer.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.main_activity_details_frame, mTabletLandscapeLocationAndDetailsFragment, TABLET_LOCATION_DETAILED_FRAGMENT_TAG);
        ft.commit();
    }

    /**
     * The single-location loader reads its target when created, so only restartLoader picks up a
     * changed mIndexOfCurrentLocation.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if(id == LOADER_LOCATIONS_ID) {
            // Loads every saved location sorted by the priority column. onLoadFinished reads only
            // the _id column from it.
            mLocationsLoader = new CursorLoader(getBaseContext(),
                    WeatherProvider.Location.Locations.CONTENT_URI,
                    null,
                    null,
                    null,
                    "priority");
            loader = mLocationsLoader;
        } else if (id == LOADER_SINGLE_LOCATION_ID) {
            // The row ID is taken at the current index when the loader is created. For example,
            // IDs {12, 7, 30} with index 1 give the locations content URI with 7 appended. The
            // index must therefore be valid and not the sentinel when this loader is created.
            long rowID = mArrayOfLocationIDs[mIndexOfCurrentLocation];
            Uri singleUri = ContentUris.withAppendedId(WeatherProvider.Location.Locations.CONTENT_URI, rowID);
            mSingleLocationLoader = new CursorLoader(getBaseContext(),
                    singleUri,
                    null,
                    null,
                    null,
                    null);
            loader = mSingleLocationLoader;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The list result rebuilds the ID array and reselects a location. The single-row result
        // decides, from the row's weather status, whether cached weather can be read.
        if(loader.getId() == LOADER_LOCATIONS_ID) {
            if(data.moveToFirst()) {
                int i = 0;
                mArrayOfLocationIDs = new int[data.getCount()];
                do{
                    int idColumnIndex = data.getColumnIndex("_id");
                    int id = data.getInt(idColumnIndex);
                    mArrayOfLocationIDs[i] = id;
                    i++;
                }while(data.moveToNext());

                // Reselects the remembered index after every list change. changeLocation falls
                // back to 0 when the list has shrunk below it, and starts a new current-location
                // lookup when the sentinel is selected.
                changeLocation(mIndexOfCurrentLocation);
            } else {
                // With no saved locations, all location state is cleared and the views are
                // refreshed to show no data.
                mArrayOfLocationIDs = null;
                mCurrentLocation = null;
                mCurrentWeatherInfo = null;
                mIndexOfCurrentLocation = 0;
                refreshData();
            }
        } else if (loader.getId() == LOADER_SINGLE_LOCATION_ID) {
            if(data.moveToFirst()) {
                // Location fields are read from the cursor row. Its name and zmw are attached to
                // crash reports before the status is examined.
                mCurrentLocation = WeatherLocation.CreateWeatherLocation(data);
                int statusCode = mCurrentLocation.getWeatherDataStatusCode();
                CrashlyticsHelper.setUserWeatherLocationName(mCurrentLocation.getName());
                CrashlyticsHelper.setUserWeatherLocationZMW(mCurrentLocation.getZmw());
                switch (statusCode){
                    // Unavailable and pending both clear the weather and refresh with only the
                    // location. A status other than the three listed leaves the previous weather
                    // in place.
                    case WeatherProvider.Location.Locations._STATUS_UNAVAILABLE:
                        mCurrentWeatherInfo = null;
                        refreshData();
                        break;
                    case WeatherProvider.Location.Locations._STATUS_PENDING:
                        mCurrentWeatherInfo = null;
                        refreshData();
                        break;
                    case WeatherProvider.Location.Locations._STATUS_OK:
                        //Read the cached weather data for this location in the background.
                        if(mLoadWeatherTask != null && !mLoadWeatherTask.isCancelled()){
                            // The earlier read is cancelled so that its result cannot arrive after
                            // this one and show weather for a different location.
                            mLoadWeatherTask.cancel(true);
                        }
                        mLoadWeatherTask = (LoadWeatherDataTask) new LoadWeatherDataTask(mCurrentLocation).execute();
                        break;
                }
            } else {
                // The selected row no longer exists, for example after it was deleted, so location
                // and weather are cleared.
                mCurrentLocation = null;
                mCurrentWeatherInfo = null;
                refreshData();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops references taken from a cursor that the loader is about to release.
        if(loader.getId() == LOADER_LOCATIONS_ID) {
            mArrayOfLocationIDs = null;
        } else if(loader.getId() == LOADER_SINGLE_LOCATION_ID) {
            mCurrentLocation = null;
            mCurrentWeatherInfo = null;
        }
    }

    /**
     * Resets all the fields and destroys the loader.
     */
    private void destroyLoaders() {
        // Only loaders this instance created, tracked by the non-null fields, are destroyed.
        // Nulling the fields stops a later onResume from seeing them as reset.
        if(mLocationsLoader != null){
            mLoaderManager.destroyLoader(LOADER_LOCATIONS_ID);
            mLocationsLoader = null;
        }
        if(mSingleLocationLoader != null) {
            mLoaderManager.destroyLoader(LOADER_SINGLE_LOCATION_ID);
            mSingleLocationLoader = null;
        }
    }

    @Override
    public void onDrawerBeganOpening(SlideDrawer.DrawerOpenPermissions permissionType) {
        CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "onDrawerBeganOpening called");
        synchronized(this) {
            // Top opens location search, and bottom opens the forecast details. The fragment is
            // shown as soon as the drawer starts moving, so its content slides in with the drawer.
            if(permissionType == SlideDrawer.DrawerOpenPermissions.Top){
                CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "onDrawerFinishedOpening Permission TOP");
                FlurryHelper.logLocationSearchEntered(this, mLocationButtonSelected);
                mLocationButtonSelected = false;
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.show(mLocationSearchFragment);
                ft.commit();
                mCurrentlyOpenFragment = mLocationSearchFragment;
            } else if (permissionType == SlideDrawer.DrawerOpenPermissions.Bottom){
                CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "onDrawerFinishedOpening Permission BOTTOM");
                // The analytics event records whether the drawer was opened by the forecasts
                // button and whether any weather alerts are present.
                FlurryHelper.logForecastDrawerOpened(mForecastButtonSelected, mCurrentWeatherInfo != null && mCurrentWeatherInfo.getAlerts().size() > 0);
                mForecastButtonSelected = false;
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.show(mDetailedViewFragment);
                ft.commit();
                mCurrentlyOpenFragment = mDetailedViewFragment;
            }
        }
    }

    @Override
	public void onDrawerFinishedOpening(SlideDrawer.DrawerOpenPermissions p) {
        CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "onDrawerFinishedOpening called");
        // The HUD is hidden once the drawer is fully open, and the header takes its place.
        mHudView.showHUD(false);
        if(mDrawerOpenHeaderView != null) {
            // Location search slides the top layer down and the forecasts drawer slides it up:
            // the header shows in the strip of it that each drawer leaves.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDrawerOpenHeaderView.getLayoutParams();
            // addRule with 0 removes the bottom alignment, which undoes an earlier bottom-drawer
            // opening when search opens next.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, p == SlideDrawer.DrawerOpenPermissions.Bottom ? RelativeLayout.TRUE : 0);
            mDrawerOpenHeaderView.setLayoutParams(params);
            mDrawerOpenHeaderView.refresh(false);
            mDrawerOpenHeaderView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDrawerClose() {
        CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "onDrawerClose called");
        //Log the close of the location search view. It is ok to call this whether or not it was openeds.
        FlurryHelper.logLocationSearchExited();
        FlurryHelper.logForecastDrawerClosed();
        if(mCurrentlyOpenFragment != null) {
            // Search state is reset before hiding, so the search opens fresh next time.
            if (mCurrentlyOpenFragment == mLocationSearchFragment){
                mLocationSearchFragment.resetState();
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(mCurrentlyOpenFragment);
            ft.commit();
        }
        mCurrentlyOpenFragment = null;
        // Reverses onDrawerFinishedOpening: the HUD returns and the drawer header goes away.
        mHudView.showHUD(true);
        if(mDrawerOpenHeaderView != null) {
            mDrawerOpenHeaderView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onHUDButtonClicked(int buttonId) {
        switch(buttonId) {
            case BaseHUDView.HUD_BUTTON_SHARE:
                CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "Share Button Selected");
                shareWeather();
                break;
            case FullMenuHUDView.HUD_BUTTON_LOCATION_SEARCH:
                CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "Location Search Button Selected");
                mLocationButtonSelected = true;
                // The HUD buttons open the drawer in code. The selected flags let
                // onDrawerBeganOpening log that a button, not a drag, opened it.
                mDrawer.openDrawer(SlideDrawer.DrawerOpenPermissions.Top);
                break;
            case FullMenuHUDView.HUD_BUTTON_FORECASTS:
                CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "Forecasts Button Selected");
                mForecastButtonSelected = true;
                mDrawer.openDrawer(SlideDrawer.DrawerOpenPermissions.Bottom);
                break;
            case FullMenuHUDView.HUD_BUTTON_SEVEN_DAY:
                CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "7-Day Button Selected");
                // Tablet landscape skips the sidebar. The button only opens it; onHUDAreaSelected
                // closes it when the HUD area is tapped.
                if(!(mIsTablet && mIsLandscape) && !mSevenDaySidebarIsOpen) {
                    toggleSevenDaySideBar();
                }
                break;
            case BaseHUDView.HUD_BUTTON_THEMES:
                CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "Themes Button Selected");
                Intent i = new Intent(this, ThemeStoreMainMenuActivity.class);
                startActivity(i);
                break;
        }
    }

    @Override
    public void onHUDSwipeDetected(int direction) {
        // Swipes are ignored until the location list has loaded.
        if(mArrayOfLocationIDs != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("current index", "" + mIndexOfCurrentLocation);
            switch(direction){
                // 5 is the code that swipeLeft passes and is logged as left. It steps forward: the
                // sentinel goes to index 0, and past the last saved location it wraps to the
                // current location. With three saved locations: 0, 1, 2, current, 0.
                case 5:
                    CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "Swipe left detected.");
                    if(hasSelectedCurrentLocation()) {
                        mShouldAnimateHudDuringRefresh = true;
                        changeLocation(0);
                    } else {
                        if(mIndexOfCurrentLocation != (getNumberOfLocations() - 1)) {
                            params.put("next index", "" + (mIndexOfCurrentLocation + 1));
                            params.put("direction", "left");
                            mShouldAnimateHudDuringRefresh = true;
                            changeLocation(mIndexOfCurrentLocation + 1);
                        } else {
                            //Loop through when we go over the edge.
                            mShouldAnimateHudDuringRefresh = true;
                            // Wraps onto the sentinel, which makes changeLocation start a
                            // current-location lookup instead of loading a saved row.
                            changeLocation(mSimulatedIndexOfCurrentLocation);
                        }
                    }
                    break;
                // 4 comes from swipeRight and steps backward: the sentinel goes to the last saved
                // index, and index 0 wraps to the current location. With three saved locations:
                // current, 2, 1, 0, current.
                case 4:
                    CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "Swipe right detected.");
                    if(hasSelectedCurrentLocation()) {
                        mShouldAnimateHudDuringRefresh = true;
                        changeLocation(getNumberOfLocations() - 1);
                    } else {
                        if(mIndexOfCurrentLocation != 0) {
                            params.put("next index", "" + (mIndexOfCurrentLocation - 1));
                            params.put("direction", "right");
                            mShouldAnimateHudDuringRefresh = true;
                            changeLocation(mIndexOfCurrentLocation - 1);
                        } else {
                            //Loop through when we go over the edge
                            changeLocation(mSimulatedIndexOfCurrentLocation);

                        }
                    }
                    break;
            }

            //Track the swipes
            params.put("number of locations", "" + mArrayOfLocationIDs.length);
            // Logged for every swipe. The next index and direction are added only for ordinary
            // steps, not for moves to or from the current location.
            FlurryAgent.logEvent("Change_Location_Swipe", params);

        }
    }

    @Override
    public void onHUDAreaSelected() {
        // A tap on the HUD area only closes the sidebar, never opens it, and does nothing on
        // tablet landscape.
        if(!(mIsTablet && mIsLandscape)){
            if(mSevenDaySidebarIsOpen) {
                toggleSevenDaySideBar();
            }
        }
    }

    @Override
    public void swipeLeft() {
        // Scene swipes from the detailed fragment take the same path as HUD swipes, including the
        // wrap-around.
        onHUDSwipeDetected(5);
    }

    @Override
    public void swipeRight() {
        onHUDSwipeDetected(4);
    }

    @Override
    public boolean canSwipeLeft() {
        // These depend only on the saved index. While the sentinel is selected, both return true,
        // since it is neither 0 nor the last index. With no locations, the last index is -1, so
        // left returns true and right returns false.
        return mIndexOfCurrentLocation != (getNumberOfLocations() - 1);
    }

    @Override
    public boolean canSwipeRight() {
        return mIndexOfCurrentLocation != 0;
    }

    @Override
    public void onForecastDayListItemSelected(int index) {
        CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "Forecast day button selected. Index: " + index);
        boolean isCurrent = false;
        int forecastIndex = -1;
        int pagerActiveIndex = 1;
        // Item 0 restores current conditions. Items 1 to 7 map to the same forecastIndex and pager
        // index, so item 3 selects getForecastDays().get(3) and time option 3.
        switch (index) {
            case 0:
                mForecastTimesView.setSelectedTime(0);
                isCurrent = true;
                //Reset the hud
                mHudView.displayCurrentConditions();
                mCurrentForecastIndex = -1;
                // Returning to current conditions reloads the current scene only if it differs
                // from the forecast scene shown.
                setSceneToCurrentCondition(mCurrentWeatherInfo);

                break;
            case 1:
                forecastIndex = 1;
                pagerActiveIndex = 1;
                break;
            case 2:
                forecastIndex = 2;
                pagerActiveIndex = 2;
                break;
            case 3:
                forecastIndex = 3;
                pagerActiveIndex = 3;
                break;
            case 4:
                forecastIndex = 4;
                pagerActiveIndex = 4;
                break;
            case 5:
                forecastIndex = 5;
                pagerActiveIndex = 5;
                break;
            case 6:
                forecastIndex = 6;
                pagerActiveIndex = 6;
                break;
            case 7:
                forecastIndex = 7;
                pagerActiveIndex = 7;
                break;
        }

        if(!isCurrent) {
            mForecastTimesView.setSelectedTime(pagerActiveIndex);
            mHudView.displayForecast(forecastIndex);
            // Recorded so that refreshData, shareWeather and the HUD keep showing this day after
            // later data reloads.
            mCurrentForecastIndex = forecastIndex;
            WeatherInfo.ForecastDay info = mCurrentWeatherInfo.getForecastDays().get(forecastIndex);
            setSceneToForecastCondition(info);
            // The condition is derived again for analytics only. setSceneToForecastCondition has
            // already derived it for the scene.
            WeatherDataUtils.WeatherCondition forecastCondition = WeatherDataUtils.getForecastWeatherCondition(info);
            Map<String, String> params = new HashMap<String, String>();
            params.put("index", "" + index);
            params.put("weather condition", WeatherDataUtils.conditionString(forecastCondition.conditionCode));
            params.put("weather severity", WeatherDataUtils.severityString(forecastCondition.severityCode));
            params.put("weather time", WeatherDataUtils.timeString(forecastCondition.timeCode));
            FlurryAgent.logEvent("ForecastDay_Selected", params);
        }
    }

    public int getNumberOfLocations(){
        // Counts saved locations only. The current-location entry reached by swiping is not
        // included.
        return mArrayOfLocationIDs == null ? 0 : mArrayOfLocationIDs.length;
    }

    @Override
    public WeatherInfo getWeatherInfo() {
        return mCurrentWeatherInfo;
    }

    @Override
    public WeatherLocation getWeatherLocation() {
        return mCurrentLocation;
    }

    @Override
    public int getNumberOfDots() {
        return mArrayOfLocationIDs != null ? mArrayOfLocationIDs.length : 0;
    }

    @Override
    public int getSelectedDotIndex() {
        // Returns the sentinel, not a real position, while the current location is shown.
        return mIndexOfCurrentLocation;
    }

    @Override
    public boolean hasSelectedCurrentLocation(){
        // True only while the sentinel is the selected index. onCurrentLocationSelected does not
        // set the sentinel, so it leaves this false.
        return mSimulatedIndexOfCurrentLocation == mIndexOfCurrentLocation;
    }

    /**
     * Given an index this method will attemtp to change the currently selected location
     * to the new index.
     * @param index
     */
    private void changeLocation(int index){
        // Three cases. The sentinel starts a current-location lookup, an in-range index loads that
        // saved location, and anything else falls back to index 0. For example, with two locations
        // changeLocation(5) loads index 0. The sentinel is stored before the lookup finishes, so
        // dots and swipes treat it as selected at once.
        if(index == mSimulatedIndexOfCurrentLocation){
            mIndexOfCurrentLocation = mSimulatedIndexOfCurrentLocation;
            changeToCurrentLocation();
        } else if(index >= 0 && index < getNumberOfLocations()) {
            mIndexOfCurrentLocation = index;
            loadLocation(mIndexOfCurrentLocation);
        } else {
            mIndexOfCurrentLocation = 0;
            loadLocation(mIndexOfCurrentLocation);
        }

    }

    /**
     * Attempting to show the user's current location. Have to start that process by first requesting
     * the location.
     */
    private void changeToCurrentLocation() {
        // A helper is created for each request and kept only while that request runs. Its results
        // come back through the didStart, didFinish and didFail callbacks below.
        if(mCurrentLocationHelper == null) {
            // The helper gets this activity as its callback target.
            mCurrentLocationHelper = new CurrentLocationHelper(getContext(), this);
        }
        mCurrentLocationHelper.requestCurrentLocation();
    }

    /**
     * Swipes and the drawer stay disabled until didFinish or didFail re-enables them, so no second
     * location change can start mid-request.
     */
    @Override
    public void didStartGettingCLWeather(){
        //Prevent another swipe since we are waiting to finish getting the weather data.
        mHudView.refresh(true);
        mHudView.showActivityIndicator();
        mHudView.setHUDSwipesEnabled(false);
        if(mDrawer != null){
            mDrawer.setDrawerLocked(true);
        }
    }

    @Override
    public void didFinishGettingCLWeather(WeatherInfo weatherInfo, WeatherLocation weatherLocation){
        // The helper fetches only once, so the next request makes a new one.
        mCurrentLocationHelper = null;
        // Results that arrive after onDestroy cleared the views are dropped.
        if(mHudView == null) {
            return;
        }
        mHudView.hideActivityIndicator();
        // Location and weather come straight from the helper rather than from the loaders, so no
        // loader is restarted for the current location.
        mCurrentWeatherInfo = weatherInfo;
        mCurrentLocation = weatherLocation;

        mForecastConditionsView.refreshData();

        showLocationChangeView();
        setSceneToCurrentCondition(mCurrentWeatherInfo);
        refreshData();
        mHudView.refresh(true);
        // Re-enables what didStartGettingCLWeather disabled.
        mHudView.setHUDSwipesEnabled(true);
        if(mDrawer != null){
            mDrawer.setDrawerLocked(false);
        }
    }

    @Override
    public void didFailGettingCLWeather(){
        // On failure the app returns to the first saved location, since the index is still the
        // sentinel.
        // The helper fetches only once, so the next request makes a new one.
        mCurrentLocationHelper = null;
        if(mHudView == null) {
            return;
        }
        // With saved locations, index 0 is loaded. Without any, the index is set to 0 so that the
        // sentinel no longer counts as selected.
        if(getNumberOfLocations() > 0) {
            changeLocation(0);
        } else {
            mIndexOfCurrentLocation = 0;
        }
        mHudView.setHUDSwipesEnabled(true);
        if(mDrawer != null){
            mDrawer.setDrawerLocked(false);
        }
        Toast.makeText(getBaseContext(), "Failed to add get current location", Toast.LENGTH_SHORT).show();
    }

    /**
     * Given an index of the mArrayOfLocationIDs we fetch that database ID and
     * then start a loader to get the information about that location. This returns
     * back to the onLoadFinished method.
     * @param indexToLoad
     */
    private void loadLocation(int indexToLoad){
        // The single-location loader is restarted only when the target row differs from the loaded
        // one, compared by database ID, so choosing the location already shown does nothing.
        // onCreateLoader reads the new index itself.
        int locationIDToBeLoaded = mArrayOfLocationIDs[indexToLoad];
        boolean shouldRefreshLocationLoader = false;
        if(mCurrentLocation == null) {
            shouldRefreshLocationLoader = true;
        } else if(mCurrentLocation.getDbId() != locationIDToBeLoaded) {
            shouldRefreshLocationLoader = true;
        }

        if(shouldRefreshLocationLoader) {
            if(mSingleLocationLoader != null){
                // restartLoader builds a new loader that reads the updated index. initLoader is
                // used the first time, when no loader exists yet.
                mLoaderManager.restartLoader(LOADER_SINGLE_LOCATION_ID, null, this);
            } else {
                mLoaderManager.initLoader(LOADER_SINGLE_LOCATION_ID, null, this);
            }
        }
    }

    /**
     * A null info leaves the scene as it is. The scene reloads only when the derived condition
     * differs from the one displayed, and the field is updated right after the load is queued.
     */
    private void setSceneToCurrentCondition(WeatherInfo info){
        if(info != null) {
            WeatherDataUtils.WeatherCondition newCondition = WeatherDataUtils.getCurrentWeatherCondition(info);
            if (!WeatherDataUtils.areConditionsEqual(mCurrentlyDisplayedSceneConditions, newCondition)) {
                loadScene(newCondition);
                mCurrentlyDisplayedSceneConditions = newCondition;
            }
        }
    }

    /**
     * Same rule as for current conditions, applied to one forecast day.
     */
    private void setSceneToForecastCondition(WeatherInfo.ForecastDay day){
        if(day != null) {
            WeatherDataUtils.WeatherCondition newCondition = WeatherDataUtils.getForecastWeatherCondition(day);
            if (!WeatherDataUtils.areConditionsEqual(mCurrentlyDisplayedSceneConditions, newCondition)) {
                loadScene(newCondition);
                mCurrentlyDisplayedSceneConditions = newCondition;
            }
        }
    }

    /** Refresh the data from the weather info object. This method assumes that mCurrentWeatherInfo
     *  has been set correctly and defaulted to the display of current weather conditions. mCurrentForecastIndex
     *  will default to -1 so that this will be the behavior.
     */
    private void refreshData(){
        // An exception from any step ends the refresh there and is discarded, so the views after
        // that step keep their previous content and the animation flag stays set.
        try {
            // A selected forecast day survives a data reload, and its scene is taken from the new
            // data at the same index.
            if (mCurrentForecastIndex != -1) {
                //Just refresh the data for the given forecast
                WeatherInfo.ForecastDay newForecast = mCurrentWeatherInfo.getForecastDays().get(mCurrentForecastIndex);
                setSceneToForecastCondition(newForecast);
            } else {
                setSceneToCurrentCondition(mCurrentWeatherInfo);
            }

            if(mForecastConditionsView != null) {
                mForecastConditionsView.refreshData();
            }

            if(mForecastTimesView != null) {
                mForecastTimesView.refreshData();
            }

            if(mHudView != null) {
                mHudView.refresh(mShouldAnimateHudDuringRefresh);
            }

            // Cleared after one use, so only the refresh that follows a swipe animates the HUD.
            mShouldAnimateHudDuringRefresh = false;

            if(mDrawerOpenHeaderView != null) {
                mDrawerOpenHeaderView.refresh(false);
            }

            showLocationChangeView();
            refreshFragmentData();
        } catch(Exception e) {

        }
    }

    /**
     * Show the location change view. This is the "Denver, CO" card that shows up when
     * swiping between different locations
     */
    private void showLocationChangeView() {
        // The card appears only over the plain scene. It is skipped while the sidebar or a drawer
        // is open, and in layouts without a drawer, where mDrawer is null.
        if(!mSevenDaySidebarIsOpen && mDrawer != null && !mDrawer.drawerIsOpen()) {
            LayoutInflater inflater = getLayoutInflater();
            View toastView = inflater.inflate(R.layout.location_change_view_toast, null);
            WeatherwiseTextView locationTextView = (WeatherwiseTextView) toastView.findViewById(R.id.location_toast_text_view);
            // Only the text before the first comma, if any, is shown. For example, "Denver, CO"
            // becomes "Denver".
            int commaIndex = mCurrentLocation.getName().indexOf(",");
            // subSequence returns a CharSequence, which setText accepts the same as the full
            // String.
            locationTextView.setText(commaIndex < 0 ? mCurrentLocation.getName() : mCurrentLocation.getName().subSequence(0, commaIndex));
            ImageView conditionImageView = (ImageView) toastView.findViewById(R.id.location_toast_image_view);
            // The icon follows the current conditions, even if a forecast day is selected.
            conditionImageView.setImageDrawable(getResources().getDrawable(WeatherDataUtils.getIconImageResourceForCurrentCondition(mCurrentWeatherInfo)));

            Toast locationToast = new Toast(getApplicationContext());
            locationToast.setView(toastView);
            // FILL_HORIZONTAL stretches the card across the screen width, centred vertically with
            // no offset.
            locationToast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            locationToast.setDuration(Toast.LENGTH_SHORT);
            locationToast.show();
        }
    }

    private void refreshFragmentData(){
        // Which fields are set depends on device and orientation, so each is checked before
        // refreshing.
        if(mDetailedViewFragment != null){
            mDetailedViewFragment.refreshData();
        }

        if(mTabletLandscapeLocationAndDetailsFragment != null) {
            mTabletLandscapeLocationAndDetailsFragment.refreshData();
        }
    }

    @Override
    public void onSavedLocationSelected(int position) {
        // position is used as an index into mArrayOfLocationIDs. The drawer is then closed so the
        // newly loaded location shows on the scene.
        changeLocation(position);
        if(mDrawer != null){
            mDrawer.closeDrawer();
        }
    }

    @Override
    public void onCurrentLocationSelected() {
        // Goes straight to the lookup without setting the sentinel index, and the drawer is left
        // open.
        changeToCurrentLocation();
    }

    /**********************************************************************************
     *                   Begin Work for "Share This" Button
     **********************************************************************************/

    /**
     * Share the weather data. The share message and image returned will correctly reflect
     * the data currently being displayed in the app.
     */
    private void shareWeather(){
        //First create and get the correct share text
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Whether current conditions or a forecast day is shared follows mCurrentForecastIndex,
        // where -1 means current conditions. The message, the analytics and the image all use that
        // same choice.
        final boolean useMetric = prefs.getBoolean("settings_units", Constants.METRIC_DEFAULT);
        final boolean isCurrentConditions = mCurrentForecastIndex == -1;
        final String shareMessage;
        if(isCurrentConditions){
            shareMessage = ShareUtils.getCurrentWeatherShareMessage(mCurrentLocation, mCurrentWeatherInfo, useMetric, getApplicationContext());
        } else {
            shareMessage = ShareUtils.getForecastWeatherShareMessage(mCurrentLocation, mCurrentWeatherInfo, mCurrentForecastIndex, useMetric, getApplicationContext());
        }

        //Track the sharing
        WeatherDataUtils.WeatherCondition condition;
        if(isCurrentConditions){
            condition = WeatherDataUtils.getCurrentWeatherCondition(mCurrentWeatherInfo);
        } else {
            WeatherInfo.ForecastDay forecastDay = mCurrentWeatherInfo.getForecastDays().get(mCurrentForecastIndex);
            condition = WeatherDataUtils.getForecastWeatherCondition(forecastDay);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("forecast index", "" + mCurrentForecastIndex);
        params.put("weather condition", WeatherDataUtils.conditionString(condition.conditionCode));
        params.put("weather severity", WeatherDataUtils.severityString(condition.severityCode));
        params.put("weather time", WeatherDataUtils.timeString(condition.timeCode));
        FlurryAgent.logEvent("ShareForecast_Started", params);

        //Creating a handler in the outer thread so that both the renderer thread and the ui thread
        //can communicate with eachother.
        final Handler handler = new Handler();
        // The screenshot is taken on the GL thread, which owns the rendering context. The result
        // is posted back through a handler created on the main thread, so the image building and
        // sharing below run there.
        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The native side renders the scene into a file with this name and reports whether
                // it succeeded. ShareImageBuilder opens the same name.
                final boolean screenshotSaved = Cocos2dxJNIInterface.nativeSaveScreenshot("share.png");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!screenshotSaved) {
                            Toast.makeText(getBaseContext(), "Failed to save scene screenshot", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Location and weather are read when this runnable runs on the main
                        // thread, not when the message was built.
                        ShareImageBuilder builder = new ShareImageBuilder(MainActivity.this, "share.png", mCurrentLocation, mCurrentWeatherInfo, useMetric);
                        //Update the overlay bitmap and use those values for overlay
                        if(isCurrentConditions){
                            // The builder draws the overlay from the same current or forecast data
                            // as the share message.
                            builder.useCurrentConditions();
                        } else {
                            builder.useForecastConditions(mCurrentForecastIndex);
                        }

                        //Save the final image
                        boolean overlayImageSaved = builder.addOverlayAndSave();
                        // Sharing starts only if the overlaid image was saved. The share intent
                        // then points at the image URI given by the internal image provider.
                        if(overlayImageSaved) {
                            ShareUtils.shareImageAndText(getBaseContext(), shareMessage, InternalImageProvider.getShareImageURI(), getApplicationContext().getString(R.string.share_weather));
                        } else {
                            Toast.makeText(getBaseContext(), "Failed to add overlay to share image", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
	}

    /**********************************************************************************
     *                   END Work for "Share This" Button
     **********************************************************************************/

    /**********************************************************************************
     *                   Begin Work for 7 Day side-bar
     **********************************************************************************/

    private void toggleSevenDaySideBar() {
        // The opening event records time in the app. Closing is not logged here.
        CrashlyticsHelper.log(Log.DEBUG, "weatherwise", "Toggle 7Day side-bar");
        if(!mSevenDaySidebarIsOpen){
            Map<String, String> params = new HashMap<String, String>();
            params.put("time in app","" + FlurryHelper.getTimeInApp());
            FlurryAgent.logEvent("ForecastSidebar_Opened", params);
        }

        // Opening slides the container to translationX 0, and closing moves it by its own width.
        // For a container 300 px wide, the target is 0 when opening and 300 when closing.
        mSevenDaySidebarIsOpen = !mSevenDaySidebarIsOpen;
        final boolean isOpen = mSevenDaySidebarIsOpen;
        float translationX = mForecastDaysContainer.getWidth();
        if(isOpen) {
            translationX = 0;
        }
        // The drawer stays locked while the sidebar is open, so a drag cannot open a drawer over
        // it.
        mDrawer.setDrawerLocked(isOpen);

        final FullMenuHUDView hud = (FullMenuHUDView)mHudView;
        AnimatorSet set = new AnimatorSet();
        Animator additional = ObjectAnimator.ofFloat(mForecastDaysContainer, "translationX", translationX);
        // The HUD's bottom options and location icon fade out while the sidebar opens and back in
        // while it closes.
        Animator bottomFader = hud.getBottomOptionsFadeAnimator(!isOpen);
        Animator iconFader = hud.getLocationIconFadeAnimator(!isOpen ? true : false);

        set.playTogether(additional, bottomFader, iconFader);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // On opening, the container must be visible before it slides in. The first
                // condition and time items are preselected, and the HUD clock is hidden.
                if(isOpen) {
                    hud.showCurrentTime(false);
                    mForecastDaysContainer.setVisibility(View.VISIBLE);
                    mForecastConditionsView.setSelectedConditionItem(0);
                    mForecastTimesView.setSelectedTime(0);
                } else {
                    hud.showCurrentTime(true);
                    //Go back to using the current time and the "current" conditions by simulating a button click
                    //if a forecast day is selected.
                    if(mForecastConditionsView.getSelectedConditionItem() != 0) {
                        // Simulating a click on item 0 brings the HUD, the scene and
                        // mCurrentForecastIndex back to current conditions.
                        onForecastDayListItemSelected(0);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The container is hidden only after it has slid out, so it stays visible during
                // the closing animation.
                if(!isOpen){
                    mForecastConditionsView.setSelectedConditionItem(0);
                    mForecastTimesView.setSelectedTime(0);
                    mForecastDaysContainer.setVisibility(View.GONE);
                }
                mForecastDaysContainer.clearAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }

    /**********************************************************************************
     *                   END Work for 7 Day side-bar
     **********************************************************************************/

    /**********************************************************************************
     *                   Begin Work for keeping Time Accurate
     **********************************************************************************/

    private final int TIME_UPADTE_DELAY = 1000;
    /**
     * Updates both clock views, then posts itself again after 1000 ms. The loop continues until
     * onPause removes it.
     */
    private Runnable updateTime = new Runnable() {
        @Override
        public void run() {
            if(mHudView != null && mHudView instanceof FullMenuHUDView){
                ((FullMenuHUDView)mHudView).setCurrentTime();
            }
            if(mForecastTimesView != null){
                mForecastTimesView.setCurrentTime();
            }
            h.postDelayed(updateTime, TIME_UPADTE_DELAY);
        }
    };

    /**
     * Created with the activity on the main thread, so updateTime and the delayed scene reload run
     * there.
     */
    Handler h = new Handler();
    /**********************************************************************************
     *                   End Work for keeping Time Accurate
     **********************************************************************************/

    /**********************************************************************************
     *                   Begin Work for Loading Weather Scene
     **********************************************************************************/

    private void resumeSceneRefresh(){
        //If we are going to the theme store and selecting a new theme and then coming back to the main activity
        //the GL Context is gone and we have some more work to do.
        if(!mCurrentThemeIdentifier.equals(mThemeManager.getCurrentThemeProductIdentifier())
                && mCurrentlyDisplayedSceneConditions != null) {
            //We have to wait a bit to do this!
            h.postDelayed(new Runnable() {
                // Runs only when the theme identifier changed while the activity was away and a
                // scene had already been shown.
                @Override
                public void run() {
                    // Reloads the last condition with the new theme's files. loadScene then
                    // records the new identifier, so one theme change triggers one reload.
                    loadScene(mCurrentlyDisplayedSceneConditions);
                }
            }, 1000);
       }
    }

    /**
     * Load the weather scene.
     * @param condition Weather condition of current or forecast data.
     */
    private void loadScene(final WeatherDataUtils.WeatherCondition condition) {
        // The native load runs on the GL thread. The condition codes and windy flag are passed
        // through unchanged, and the theme file path is read when the event runs.
        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJNIInterface.nativeLoadScene(condition.conditionCode, condition.timeCode, condition.severityCode, condition.windy, mThemeManager.getCurrentThemeFilePath());
            }
        });
        // Recorded on the calling thread right after queuing. This is the value resumeSceneRefresh
        // compares against.
        mCurrentThemeIdentifier = mThemeManager.getCurrentThemeProductIdentifier();
    }
    /**********************************************************************************
     *                   End Work for Loading Weather Scene
     **********************************************************************************/

    /************************************************************************
     *                  Begin LoadWeatherDataTask
     ***********************************************************************/

    private class LoadWeatherDataTask extends AsyncTask<Void, Void, WeatherInfo> {
        /**
         * Holds the location the read was started for, so later changes to mCurrentLocation do not
         * change which file is read.
         */
        private WeatherLocation asyncLocation = null;

        LoadWeatherDataTask(WeatherLocation location){
            super();
            asyncLocation = location;
        }

        @Override
        protected WeatherInfo doInBackground(Void... params) {
            // Returns null when the cached file is missing or is not a plain file, or when its
            // JSON fails to parse.
            WeatherInfo info = null;
            File cacheDirectory = getCacheDir();
            // The weather file path stored on the location is resolved relative to the app's cache
            // directory.
            File weatherDataFile = new File(cacheDirectory, asyncLocation.getWeatherDataFilePath());
            if(weatherDataFile != null && weatherDataFile.exists() && weatherDataFile.isFile()) {
                try {
                    InputStream in = new BufferedInputStream(new FileInputStream(weatherDataFile));
                    // The stream is closed inside getStringFromInputStream, because closing the
                    // reader closes the stream under it.
                    String stringFromFile = getStringFromInputStream(in);
                    JSONObject json = new JSONObject(stringFromFile);
                    info = WeatherInfo.CreateWeatherInfo(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return info;
        }

        @Override
        protected void onPostExecute(WeatherInfo weatherInfo) {
            super.onPostExecute(weatherInfo);
            // Runs on the main thread. A null result clears the displayed weather before the views
            // refresh.
            mCurrentWeatherInfo = weatherInfo;
            refreshData();
        }

        /**
         * Joins lines without their line breaks, which the JSON parser does not need. An
         * IOException stops reading and returns the text read so far, and the reader is closed in
         * either case.
         */
        private String getStringFromInputStream(InputStream is) {
            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                br = new BufferedReader(new InputStreamReader(is));
                while((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e){
                e.printStackTrace();
            } finally {
                if(br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return sb.toString();
        }
    }
}

/************************************************************************
 *                  End LoadWeatherDataTask
 ***********************************************************************/
