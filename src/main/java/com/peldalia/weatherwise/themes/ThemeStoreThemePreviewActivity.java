/*
 * Shows the store page for a single theme, chosen by an int id passed in the starting intent, as
 * one ListView whose adapter stacks a top section (preview images, name, artist, description,
 * action button), a bundle offer header, rows of thumbnails of the bundle's products, an artist
 * website button and a featured bundle banner. onCreate looks the theme up in the store; onStart
 * resolves its owner and a for-sale bundle, loads that bundle's products, registers this activity
 * as an Observer of the theme and bundle, and refreshes both adapters; onStop undoes each of these
 * steps. Observer callbacks are posted to the main thread and relabel the theme and bundle buttons
 * through themeStateChanged and bundleStateChanged. The theme label follows the same decision tree
 * as the theme button's click handler, which purchases, downloads, updates or applies the theme.
 * The header, website and banner views are built once and cached in fields, so later getView calls
 * hand back the same instances.
 */
package com.peldalia.weatherwise.themes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.devsmart.android.ui.HorizontalListView;
import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.database.ThemeManager;
import com.peldalia.weatherwise.iab.models.LWInAppProduct.InAppProductState;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.models.LWProductBundle;
import com.peldalia.weatherwise.iab.models.LWProductOwner;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.DeviceStateHelper;
import com.peldalia.weatherwise.utils.Utils;
import com.peldalia.weatherwise.utils.ViewUtils;
import com.peldalia.weatherwise.views.FeaturedBundleAdHorizontalList;
import com.peldalia.weatherwise.views.FeaturedBundleAdPager;
import com.peldalia.weatherwise.volley.ImageCacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class ThemeStoreThemePreviewActivity extends BaseThemeStoreActivity implements Observer{
	
	/**
	 * Key of the int extra holding the product id; the thumbnail click listener uses it to open
	 * another instance of this activity for a different theme.
	 */
	public static final String EXTRA_THEME_ID = "extra_theme_id";
	
	private Context mContext = null;
	private LWStore mLWStore = null;
	/**
	 * The product being previewed; it stays null when no id was passed, and the activity then
	 * finishes.
	 */
	private LWProduct mTheme = null;
	private LWProductOwner mOwner = null;
	/**
	 * Bundle offered in the header, chosen in onStart: the first for-sale bundle of the owner,
	 * otherwise the first for-sale bundle containing the theme. The header and the thumbnail rows
	 * are shown only when it is set.
	 */
	private LWProductBundle mBundle = null;
	private LayoutInflater mLayoutInflater = null;
	
	private ListView mListView = null;	
	private ThemePreviewActivityListAdapter mActivityAdapter = null;
	/**
	 * Products shown in the thumbnail rows. onStart fills it from mBundle, getView can fill it
	 * lazily when it is still null, and onStop clears it.
	 */
	private ArrayList<LWProduct> mOtherProducts = null;
		
	/**
	 * Views of the top section, inflated once by getTopLayoutView and reused for every later
	 * request for list position 0.
	 */
	private RelativeLayout mTopLayout = null;
	private HorizontalListView mThemePreviewListView = null;
	private ThemePreviewHorizontalScrollViewAdapter mThemePreviewAdapter = null;
	private TextView mThemeBuyButton = null;
		
	/**
	 * Only one of these is created, by getBannersLayoutView, depending on mIsTablet; the other
	 * stays null, which is why every use is null-checked.
	 */
	private FeaturedBundleAdPager mBundlesPager = null;
	private FeaturedBundleAdHorizontalList mBundlesList = null;
	
	private LinearLayout mBundleLayout = null;
	private TextView mBundleBuyButton = null;
	private int mThemeId;
	private FrameLayout mArtistWebsiteButtonLayout = null;
	private FrameLayout mBundleBannersLayout = null;
	
	/**
	 * mIsTablet chooses the banner widget, while mIsDeviceTabletOrLandscape chooses between six
	 * and three thumbnails per row.
	 */
	private boolean mIsTablet;
	private boolean mIsDeviceTabletOrLandscape;
	
	private Random mRandom = null;
	/**
	 * Created in onCreate on the main thread, so Runnables posted from update run there.
	 */
	private Handler mMainHandler = null;
	
	/**
	 * View types of the list rows. Position 0 is the top layout and position 1 the offer header;
	 * the last two positions are the artist website and the banners, and every position in between
	 * is a theme row.
	 */
	private static final int ITEM_TYPE_TOP_LAYOUT = 0;
	private static final int ITEM_TYPE_OFFER_HEADER  = 1;
	private static final int ITEM_TYPE_THEME_ROW  = 2;
	private static final int ITEM_TYPE_ARTIST_WEBSITE  = 3;
	private static final int ITEM_TYPE_BUNDLE_BANNERS  = 4;

	
	/**
	 * Also serves as the smallest row count: one row of each type, including a single theme row.
	 */
	private static final int ITEM_TYPE_COUNT = 5;
		
	/**
	 * Each thumbnail's tag holds its product, or null for an empty slot. Clicking opens a new
	 * preview for that product; an empty slot, or the product already shown (compared by
	 * reference), does nothing.
	 */
	private View.OnClickListener mThemesOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LWProduct product = (LWProduct) v.getTag();
			
			if(product !=null && product != mTheme){
				CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme selected :"+product.getProductIdentifier());
				Intent themePreviewIntent = new Intent(getApplicationContext(), ThemeStoreThemePreviewActivity.class);
				themePreviewIntent.putExtra(ThemeStoreThemePreviewActivity.EXTRA_THEME_ID, product.getID());
				startActivity(themePreviewIntent);
			}
		}
	};

	
	/**
	 * Chooses the action for the theme button from the purchase state and the local theme
	 * database; themeStateChanged labels the button using the same branches.
	 */
	private View.OnClickListener mThemeBuyButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InAppProductState state = mTheme.getInAppProductState();
			String productIdentifier = mTheme.getProductIdentifier();
			Map<String, String> params;
			
			CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme Action Button selected. Theme: " + productIdentifier);
			
			// While a download, purchase or verification is in progress, clicks are ignored so
			// that a second request is not started.
			switch (state) {
			case InAppProductStateDownloading:
			case InAppProductStatePurchasing:
			case InAppProductStateVerifying:
				CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme action taken: do nothing. State: " + state);
				//Do Nothing
				break;

			default:
				// An installed theme whose version differs in either direction from the store
				// version is downloaded again. An installed theme at the same version is applied
				// unless it is already current; if it is current, nothing happens.
				if (ThemeManager.getInstance().isThemeInDB(productIdentifier)) {
					//Theme in database
					if(mTheme.getVersion() != ThemeManager.getInstance().getThemeVersionNumber(productIdentifier)) {
						//Update Theme
						CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme action taken: Update. State: " + state);
						params = new HashMap<String, String>();
						params.put("theme", mTheme.getProductIdentifier());
						FlurryAgent.logEvent("Theme_Preview_Update_Theme_Selected",
								params);
						mLWStore.downloadProduct(ThemeStoreThemePreviewActivity.this, getSupportFragmentManager(), mTheme);
					}
					else if (!ThemeManager.getInstance().getCurrentThemeProductIdentifier().equals(productIdentifier)){
						//Use Theme
						CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme action taken: Use theme. State: " + state);
						params = new HashMap<String, String>();
						params.put("theme", mTheme.getProductIdentifier());
						FlurryAgent.logEvent("Theme_Preview_Use_Theme_Selected",
								params);
						// The label is set straight away rather than waiting for an observer
						// callback, because applying a theme does not change the product's
						// purchase state.
						ThemeManager.getInstance().setCurrentTheme(ThemeStoreThemePreviewActivity.this,productIdentifier);
						mThemeBuyButton.setText(getString(R.string.current_theme));
					}
				}
				else {
					//Theme Not in Database
					
					//Check for an owning bundle
					boolean bundleWasPurchased = false;
					// A purchase of any bundle containing the theme counts as owning it. Every id
					// in getBundleIDs must resolve to a bundle, since the result is dereferenced
					// without a check.
					for(int i = 0; i < mTheme.getBundleIDs().length; i++) {
						LWProductBundle bundle = mLWStore.getBundle(mTheme.getBundleIDs()[i]);
						if(bundle.getInAppProductState() == InAppProductState.InAppProductStatePurchased) {
							bundleWasPurchased = true;
							break;
						}
					}
					// Owned through a bundle, so the theme is downloaded without a separate
					// purchase.
					if(bundleWasPurchased) {
						//Download it.
						CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme action taken: Download (bundle was purchased). State: " + state);
						mLWStore.downloadProduct(ThemeStoreThemePreviewActivity.this, getSupportFragmentManager(), mTheme);
					}
					else {
						//Theme not owned through a bundle
						switch (state) {
						// A paid theme starts the purchase flow, while a free one is downloaded
						// directly.
						case InAppProductStateNotPurchased:
							if(!mTheme.isFree()) {
								//Purchase.
								CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme action taken: Purchase. State: " + state);
								params = new HashMap<String, String>();
								params.put("theme", mTheme.getProductIdentifier());
								FlurryAgent.logEvent("Theme_Preview_Download_Theme_Selected",
										params);
								mLWStore.purchaseProduct(ThemeStoreThemePreviewActivity.this, getSupportFragmentManager(),mTheme);
							}
							else {
								//Download it.
								CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme action taken: Download (Free). State: " + state);
								params = new HashMap<String, String>();
								params.put("theme", mTheme.getProductIdentifier());
								FlurryAgent.logEvent("Theme_Preview_Purchase_Theme_Selected",
										params);
								mLWStore.downloadProduct(ThemeStoreThemePreviewActivity.this, getSupportFragmentManager(),mTheme);
							}
							break;
						// Bought on its own but not installed yet, so it is downloaded.
						case InAppProductStatePurchased:
							//Download it.
							CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme action taken: Download (purchased). State: " + state);
							mLWStore.downloadProduct(ThemeStoreThemePreviewActivity.this, getSupportFragmentManager(),mTheme);
							break;
						// Any other state leaves the theme untouched.
						default:
							break;
						}
					}
				}//End not in DB
				break;
			}	
		}			
	};
	
	/**
	 * Starts a bundle purchase only when the bundle is not yet purchased; any other state is
	 * logged and ignored. getBundleHeader attaches this listener only when the buy button is
	 * visible.
	 */
	private View.OnClickListener mBundleBuyButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			InAppProductState state = mBundle.getInAppProductState();
			Map<String, String> params;
			CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Bundle purchase button selected. Identifier: " + mBundle.getProductIdentifier());
			
			switch(state){

				case InAppProductStateNotPurchased:
					CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Bundle purchase started");
					params = new HashMap<String, String>();
					params.put("theme", mTheme.getProductIdentifier());
					params.put("bundle", mBundle.getProductIdentifier());
					FlurryAgent.logEvent("Theme_Preview_Purchase_Bundle_Selected",
							params);
					mLWStore.purchaseBundle(ThemeStoreThemePreviewActivity.this, mBundle);
							break;
				default:
					CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Bundle Purchase NOT started, may already be purchased...");
					break;
			
			}
		}
	};

	
	/**
	 * The device flags, store and inflater are set before the adapter is attached, because getView
	 * and getCount read them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mRandom = new Random();
		mMainHandler = new Handler();
		mLWStore = LWStore.getInstance();
		mLayoutInflater = getLayoutInflater();
		mIsTablet = DeviceStateHelper.isDeviceATablet(this);
		mIsDeviceTabletOrLandscape = DeviceStateHelper.isDeviceATablet(getApplicationContext()) && DeviceStateHelper.isDeviceLandscape(getApplicationContext());
		setContentView(R.layout.activity_theme_store_theme_preview);
		
		// -1 marks a missing extra. mTheme then stays null, which onStart logs; the list shows no
		// rows, and the activity finishes at the end of onCreate, as there is no theme to show.
		mThemeId = getIntent().getIntExtra(EXTRA_THEME_ID, -1);
		if( mThemeId != -1){
			mTheme = mLWStore.getProduct(mThemeId);
		}
		else {
			Log.e("peldalia", "ThemeStoreThemePreviewActivity.onCreate - Error: No theme id passed as an intent extra!");
		}
		
		mListView = (ListView) findViewById(R.id.activity_theme_store_theme_preview_list);
		// The preview adapter keeps its own reference to the theme; onStart sets it again because
		// onStop clears it.
		mThemePreviewAdapter = new ThemePreviewHorizontalScrollViewAdapter(mTheme);
		mActivityAdapter = new ThemePreviewActivityListAdapter();
		mListView.setAdapter(mActivityAdapter);
		
		// Add Scroll Listener to activate Auto scrolling in 
		// ad carousel when the end of the list is visible.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					//Do nothing.
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					//Auto scroll only while the last item is visible.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						if (mBundlesPager != null){
							mBundlesPager.setScrollAutomatic(true);
						}
					}
					else if (mBundlesPager != null){
						mBundlesPager.setScrollAutomatic(false);
					}
			}
		});
		
		// finish is called only after the views and adapter exist, so the rest of onCreate still
		// runs with a null theme.
		if(mTheme == null) {
			finish();
		}
	}//End Oncreate
	
	/**
	 * Owner bundles take precedence over bundles found through the theme itself; in each loop the
	 * first for-sale bundle wins.
	 */
	@Override
	protected void onStart() {
		super.onStart();	
		if(mTheme == null) {
			Log.e("peldalia", "ThemeStoreThemePreviewActivity.onCreate - Error: Theme is null!");
		}
		else {
			// Get the Owner for the Theme.
			if(mTheme.getOwnerID() != null) {
				mOwner = mLWStore.getOwner(mTheme.getOwnerID());
			}
			
			if(mOwner != null) {
				//Get any bundles for the owner.
				for(LWProductBundle bundle : mLWStore.getBundles(mOwner)) {
					if(bundle.isForSale()) {
						mBundle = bundle;
						break;
					}
				}
			}
			if(mBundle == null) {
				//Get Bundles for the theme if no bundles for the owner.
				for(LWProductBundle bundle : mLWStore.getBundles(mTheme)) {
					if(bundle.isForSale()) {
						mBundle = bundle;
						break;
					}
				}
			}
			
			if (mBundle != null) {
				// The store's product list is cast to ArrayList, so getProducts must return one.
				mOtherProducts = (ArrayList<LWProduct>) mLWStore.getProducts(mBundle);
			}			
			
			// Restores the theme that onStop removed from the preview adapter, so its images come
			// back on restart.
			mThemePreviewAdapter.setTheme(mTheme);
		}
		// Both adapters are refreshed so that the rows reflect the bundle and products resolved
		// above.
		mThemePreviewAdapter.notifyDataSetChanged();
		mActivityAdapter.notifyDataSetChanged();
		
		// Registration is paired with deleteObserver in onStop, so state updates arrive only while
		// the activity is started.
		if(mTheme != null ){
			mTheme.addObserver(this);
		}
		if(mBundle != null ){
			mBundle.addObserver(this);
		}
		
		// Get Featured Bundles.
		ArrayList<LWProductBundle> featuredBundles = new ArrayList<LWProductBundle>();
		// Only bundles that are both featured and for sale are shown. On the first start neither
		// banner widget exists yet, because getView creates it later with its own list. On a
		// restart this refills the widget that onStop emptied.
		LWProductBundle[] bundles = mLWStore.getBundles();
		for(int i = 0; i < bundles.length; i++) {
			if(bundles[i].isFeatured() && bundles[i].isForSale()) {
				featuredBundles.add(bundles[i]);
			}
		}
		if(featuredBundles != null) {
			if(mIsTablet) {
				if(mBundlesList != null) {
					mBundlesList.setBundles(getSupportFragmentManager(), featuredBundles);
				}
			}
			else {
				if(mBundlesPager != null) {
					mBundlesPager.setBundles(getSupportFragmentManager(), featuredBundles);
				}
			}
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("theme", (mTheme!=null?mTheme.getProductIdentifier():"no theme"));
		params.put("bundle included", (mBundle!=null?mBundle.getProductIdentifier():"no bundle"));
		
		// Logged as a timed event; onStop ends it under the same name.
		FlurryAgent.logEvent("Theme_Preview_Entered",
				params, true);
	
	}

	/**
	 * Reverses onStart: ends the timed event, empties the preview and product lists, unregisters
	 * both observers and clears the banner bundles.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.endTimedEvent("Theme_Preview_Entered");
		
		mThemePreviewAdapter.setTheme(null);
		mThemePreviewAdapter.notifyDataSetChanged();
		
		// After clearing, the list is empty rather than null, so getCount falls back to the
		// minimum five rows until onStart refills it.
		if (mOtherProducts != null){
			mOtherProducts.clear();
		}
		mActivityAdapter.notifyDataSetChanged();
		
		if(mTheme != null ){
			mTheme.deleteObserver(this);
		}
		if(mBundle != null ){
			mBundle.deleteObserver(this);
		}
		
		// Clean up Bundles.
		if(mIsDeviceTabletOrLandscape) {
			if(mBundlesList != null) {
				mBundlesList.setBundles(getSupportFragmentManager(), null);
			}
		}
		else {
			if(mBundlesPager != null) {
				mBundlesPager.setBundles(getSupportFragmentManager(), null);
			}
		}	
	}

	/**
	 * Auto scrolling of the phone pager stops while the activity is paused.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		
		if(mBundlesPager != null) {
			mBundlesPager.setScrollAutomatic(false);
		}	
	}
	
	/**
	 * Auto scrolling is turned back on whatever the list position; the scroll listener switches it
	 * off again on the next scroll that leaves the end.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		
		if(mBundlesPager != null) {
			mBundlesPager.setScrollAutomatic(true);
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();	
	}

	/**
	 * Every activity result is passed on to the store after the base class has handled it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mLWStore.handleActivityResult(requestCode,resultCode,data);
		
	}
	

	/**
	 * Hooks of the base store activity: a fixed title, with search and edit disabled on this
	 * screen.
	 */
	@Override
	public String actionBarTitle() {
		return getString(R.string.theme_preview);
	}

	@Override
	public boolean canSearch() {
		return false;
	}

	@Override
	public boolean canEdit() {
		return false;
	}
	
	/**
	 * Builds the top section once; each later call only refreshes the button label. It
	 * dereferences mTheme, which holds because getCount returns 0 rows when there is no theme.
	 * Owner and theme text are read only on the first build.
	 */
	private RelativeLayout getTopLayoutView(ViewGroup parent){
		
		if(mTopLayout == null) {
			
			mTopLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.theme_store_theme_preview_top_layout, parent, false);
			
			mThemePreviewListView = (HorizontalListView)mTopLayout.findViewById(R.id.theme_store_theme_preview_top_layout_image_list_view);
			TextView themeName = (TextView)mTopLayout.findViewById(R.id.theme_store_theme_preview_top_layout_theme_name_text_view);
			TextView artistName = (TextView)mTopLayout.findViewById(R.id.theme_store_theme_preview_top_layout_theme_artist_text_view);
			TextView description = (TextView)mTopLayout.findViewById(R.id.theme_store_theme_preview_top_layout_theme_description_text_view);

			mThemePreviewListView.setAdapter(mThemePreviewAdapter);
			mThemePreviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping a preview image opens the pager activity at that image's index. The
					// literal theme id key has the same value as EXTRA_THEME_ID.
					Intent themePreviewPagerIntent = new Intent(getApplicationContext(),ThemeStoreThemePreviewPagerActivity.class);
					themePreviewPagerIntent.putExtra("extra_image_index", position);
					themePreviewPagerIntent.putExtra("extra_theme_id", mThemeId);
					startActivity(themePreviewPagerIntent);
				}
			});

			themeName.setText(mTheme.getDisplayName());
			
			// The artist line is hidden when onStart found no owner.
			if(mOwner != null){
				artistName.setText(mOwner.getName());
			}
			else {
				artistName.setVisibility(View.GONE);
			}
			description.setText(mTheme.getDescription());
			
			// themeStateChanged writes to this button, so it relies on this method having built
			// the top layout first.
			mThemeBuyButton = (TextView)mTopLayout.findViewById(R.id.theme_store_theme_preview_top_layout_buy_button);
			mThemeBuyButton.setOnClickListener(mThemeBuyButtonClickListener);
		}
		
		// Runs on every call, so a reused top layout still shows the current state.
		themeStateChanged();
		return mTopLayout;
	}
	
	/**
	 * Builds the offer header once, with texts depending on which of bundle and owner are known.
	 * getView calls it only when mBundle is set, so from there only the first and third branches
	 * run.
	 */
	private LinearLayout getBundleHeader() {
		
		if(mBundleLayout == null) {
		
			mBundleLayout = new LinearLayout(this);
			mBundleLayout.setOrientation(LinearLayout.VERTICAL);
			mBundleLayout.setBackgroundResource(R.color.menuBackgroundDark);
			// Adds 10 dp of padding above and below the header content.
			mBundleLayout.setPadding(0, ViewUtils.dpToPx(10), 0, ViewUtils.dpToPx(10));
				
			mLayoutInflater.inflate(R.layout.merge_bundle_header, mBundleLayout,true);
			
			TextView nameTextView = (TextView)mBundleLayout.findViewById(R.id.merge_bundle_header_special_offer_header);
			TextView descriptionTextView = (TextView)mBundleLayout.findViewById(R.id.merge_bundle_header_special_offer_description);
			mBundleBuyButton = (TextView)mBundleLayout.findViewById(R.id.merge_bundle_header_special_offer_buy_button);
			
			String name = "";
			String desc = "";
			//setup header/ body.
			if(mBundle != null && mOwner != null){
				Log.e("peldalia", "Bundle and owner are not null.");
				name = mBundle.getName();
				desc = mBundle.getDescription();
				descriptionTextView.setVisibility (View.VISIBLE);
				mBundleBuyButton.setVisibility(View.VISIBLE);
		
			}
			else if(mOwner != null && mBundle == null){
				Log.e("peldalia", "Bundle is null and owner is not null.");
				name = getString(R.string.theme_store_artists_themes);
				descriptionTextView.setVisibility (View.GONE);
				mBundleBuyButton.setVisibility(View.GONE);
			}
			else if(mBundle != null && mOwner == null){
				Log.e("peldalia", "Bundle is not null and owner is null.");
				name = mBundle.getName();
				desc = mBundle.getDescription();
				descriptionTextView.setVisibility (View.VISIBLE);
				mBundleBuyButton.setVisibility(View.VISIBLE);
			}
			else {
				//TODO build some indication that we don't have anything to 
				//     display for the user.
				Log.e("peldalia", "ThemeStoreThemePreviewActivity.getBundleHeader - Error: No bundle or owner passed by intent! nothing to display!");
			}
			nameTextView.setText(name);
			descriptionTextView.setText(desc);
	
			// The click listener follows visibility, so a hidden buy button never receives the
			// bundle listener.
			if(mBundleBuyButton.getVisibility() == View.GONE) {
				mBundleBuyButton.setOnClickListener(null);
			}
			else {
				mBundleBuyButton.setOnClickListener(mBundleBuyButtonClickListener);
			}
		}
		
		// Refreshes the price or state label on every call, including when the cached header is
		// reused.
		bundleStateChanged();
		
		return mBundleLayout;
	}
	
	/**
	 * Built once and cached. The click handler checks the owner again before logging the event and
	 * opening the owner's website.
	 */
	private FrameLayout getArtistWebsiteButtonLayout() {
		if(mArtistWebsiteButtonLayout == null) {
			mArtistWebsiteButtonLayout = new FrameLayout(this);
			mLayoutInflater.inflate(R.layout.merge_theme_store_artist_website_button,mArtistWebsiteButtonLayout, true);
			mArtistWebsiteButtonLayout.setPadding(0, 0, 0, ViewUtils.dpToPx(10));
			mArtistWebsiteButtonLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mOwner != null) {
						CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Artist website clicked. ID: " + mOwner.getID());
						Map<String, String> params = new HashMap<String, String>();
						params.put("owner id", mOwner.getID() + "");
						params.put("theme", mTheme.getProductIdentifier());
						FlurryAgent.logEvent("Theme_Preview_Artists_Website_Selected",
								params);
						
						Utils.openURL(ThemeStoreThemePreviewActivity.this, mOwner.getWebsiteURL());
					}
				}
			});

		}
		
		return mArtistWebsiteButtonLayout;
	}
	
	/**
	 * Built once: a horizontal list on tablets, a pager on phones, loaded with the featured
	 * for-sale bundles. The widget is kept in a field so that the lifecycle and scroll code can
	 * reach it. For a 1200 px window, the pager is 1200 px wide and 1200 × BANNER_ADS_HEIGHT_RATIO
	 * px high. The tablet list's height is first divided by its size ratio; with a ratio of 2,
	 * that is 600 × BANNER_ADS_HEIGHT_RATIO px.
	 */
	private FrameLayout getBannersLayoutView() {
		if(mBundleBannersLayout == null) {
			mBundleBannersLayout = new FrameLayout(this);
			mBundleBannersLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			
			int width = Utils.getWindowDimensions(this).width;
			
			ArrayList<LWProductBundle> featuredBundles = new ArrayList<LWProductBundle>();
			LWProductBundle[] bundles = mLWStore.getBundles();
			for(int i = 0; i < bundles.length; i++) {
				if(bundles[i].isFeatured() && bundles[i].isForSale()) {
					featuredBundles.add(bundles[i]);
				}
			}

			
			if(mIsTablet) {
				FeaturedBundleAdHorizontalList bundleAdList = new FeaturedBundleAdHorizontalList(this, null);
				bundleAdList.flurry_location = this.getClass().getName();
				bundleAdList.setLayoutParams(new AbsListView.LayoutParams(width, (int) ((float)width/FeaturedBundleAdHorizontalList.getSizeRatio(getBaseContext())*Constants.BANNER_ADS_HEIGHT_RATIO)));
				bundleAdList.setBundles(getSupportFragmentManager(), featuredBundles);
				bundleAdList.setId(4096);
				
				mBundlesList = bundleAdList;									

				mBundleBannersLayout.addView(bundleAdList);
			}
			else {
				FeaturedBundleAdPager pager = new FeaturedBundleAdPager(this);
				pager.flurry_location = this.getClass().getName();
				pager.setLayoutParams(new FrameLayout.LayoutParams(width, (int) ((float)width*Constants.BANNER_ADS_HEIGHT_RATIO)));
				pager.setBundles(getSupportFragmentManager(), featuredBundles);
				pager.setId(4096);
				
				mBundlesPager = pager;									
				
				mBundleBannersLayout.addView(pager);
			}

		}
		return mBundleBannersLayout;
	}
	
	/**
	 * Unlike the header views, a new row is inflated on each call. It has three image slots, or
	 * six on tablets and in landscape, and all of them share the thumbnail click listener, which
	 * reads each slot's tag. The holder is stored as the row's tag so that recycled rows can find
	 * their slots.
	 */
	private LinearLayout getThemesRow(ViewGroup parent){

		ThemeRowViewHolder holder = new ThemeRowViewHolder();
		LinearLayout row = null;
		
		int resource = mIsDeviceTabletOrLandscape ? R.layout.theme_store_theme_preview_bundle_row_land : R.layout.theme_store_theme_preview_bundle_row; 
		
		row = (LinearLayout) mLayoutInflater.inflate(resource, parent, false);
		row.setBackgroundResource(R.color.menuBackgroundDark);
		
		holder.themeImage1 = (NetworkImageView)row.findViewById(R.id.theme_store_theme_preview_bundle_row_image1);
		holder.themeImage2 = (NetworkImageView)row.findViewById(R.id.theme_store_theme_preview_bundle_row_image2);
		holder.themeImage3 = (NetworkImageView)row.findViewById(R.id.theme_store_theme_preview_bundle_row_image3);
		
		if(mIsDeviceTabletOrLandscape){
			holder.themeImage4 = (NetworkImageView)row.findViewById(R.id.theme_store_theme_preview_bundle_row_image4);
			holder.themeImage5 = (NetworkImageView)row.findViewById(R.id.theme_store_theme_preview_bundle_row_image5);
			holder.themeImage6 = (NetworkImageView)row.findViewById(R.id.theme_store_theme_preview_bundle_row_image6);
		}
		holder.themeImage1.setOnClickListener(mThemesOnClickListener);
		holder.themeImage2.setOnClickListener(mThemesOnClickListener);
		holder.themeImage3.setOnClickListener(mThemesOnClickListener);
		
		if(mIsDeviceTabletOrLandscape) {
			holder.themeImage4.setOnClickListener(mThemesOnClickListener);
			holder.themeImage5.setOnClickListener(mThemesOnClickListener);
			holder.themeImage6.setOnClickListener(mThemesOnClickListener );
		}
		row.setTag(holder);
		
		return row;
	}
	
	/**
	 * Both label updates touch views, so they are posted to the main thread Handler. A bundle
	 * change also relabels the theme button, because that label depends on whether a bundle
	 * containing the theme was purchased.
	 */
	@Override
	public void update(Observable observable, Object data) {
		mMainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(observable == mTheme){
					themeStateChanged();
				}
				else if(observable == mBundle){
					bundleStateChanged();
					themeStateChanged();

				}
			}
		});
	}
	
	/**
	 * Sets the theme button label using the same branches as the click handler. It starts from the
	 * "Error" placeholder, which stays whenever no branch sets a text. For example, a paid,
	 * unpurchased theme whose SKU details have not loaded keeps "Error".
	 */
	private void themeStateChanged(){
		if(mTheme != null){
			mThemeBuyButton.setText("Error");
			String productIdentifier = mTheme.getProductIdentifier();
			InAppProductState state = mTheme.getInAppProductState();
			switch(state){
				case InAppProductStatePurchasing:
					mThemeBuyButton.setText(getString(R.string.purchasing));
					break;
				case InAppProductStateVerifying:
					mThemeBuyButton.setText(getString(R.string.verifying));
					break;
				case InAppProductStateDownloading:
					mThemeBuyButton.setText(getString(R.string.downloading));
					break;
				default:
					if (ThemeManager.getInstance().isThemeInDB(productIdentifier)) {
						//Theme in database
						if(mTheme.getVersion() != ThemeManager.getInstance().getThemeVersionNumber(productIdentifier)) {
							//Update Theme
							mThemeBuyButton.setText(getString(R.string.update));
						}
						else {
							if (ThemeManager.getInstance().getCurrentThemeProductIdentifier().equals(productIdentifier)){
								mThemeBuyButton.setText(getString(R.string.current_theme));
							}
							else {
								mThemeBuyButton.setText(getString(R.string.use_theme));
							}
						}
					}
					else {
						//See if a user has purchased a bundle that has the theme that we're looking at
						boolean bundleWasPurchased = false;
						// The same bundle ownership check as the click handler, with the same need
						// for every bundle id to resolve.
						for(int i = 0; i < mTheme.getBundleIDs().length; i++) {
							LWProductBundle bundle = mLWStore.getBundle(mTheme.getBundleIDs()[i]);
							if(bundle.getInAppProductState() == InAppProductState.InAppProductStatePurchased) {
								bundleWasPurchased = true;
								break;
							}
						}
						if(bundleWasPurchased) {
							mThemeBuyButton.setText(getString(R.string.download));
						}
						else {
							//Check for owning the individual theme
							switch(state){
							case InAppProductStateNotPurchased:
								if(mTheme.isFree()){
									mThemeBuyButton.setText(getString(R.string.free)+" "+getString(R.string.download));
								}
								else {
									//Set the price if we have one.
									if(mTheme.getSKUDetails() != null){
										mThemeBuyButton.setText(mTheme.getSKUDetails().getPrice());
									}
								}
								break;
							case InAppProductStatePurchased:
								mThemeBuyButton.setText(getString(R.string.download));
								break;
							default:
								break;
							}
						}
						
					}
			}
		}
	}
	
	/**
	 * Sets the bundle button label from the bundle state, starting from the "Error" placeholder,
	 * for example when the price is unknown. mBundleBuyButton must already exist, which
	 * getBundleHeader ensures when it runs before any update.
	 */
	private void bundleStateChanged(){
		if(mBundle != null){

			InAppProductState state = mBundle.getInAppProductState();
			mBundleBuyButton.setText("Error");
			
			switch(state){
			case InAppProductStateNotPurchased:
				if(mBundle.getSKUDetails() != null){
					mBundleBuyButton.setText(mBundle.getSKUDetails().getPrice());
				}
				break;
			case InAppProductStatePurchasing:
				mBundleBuyButton.setText(getString(R.string.purchasing));
				break;
			case InAppProductStatePurchased:
				mBundleBuyButton.setText(getString(R.string.purchased));
				break;
			case InAppProductStateVerifying:
				mBundleBuyButton.setText(getString(R.string.verifying));
				break;
			case InAppProductStateDownloading:
				// During a download the bundle button shows no text at all.
				mBundleBuyButton.setText("");
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Supplies the top section's horizontal list with the theme's image URLs, one item per URL.
	 * The count is 0 when there is no theme or no image array. isEnabled and areAllItemsEnabled
	 * report every item as disabled.
	 */
	private class ThemePreviewHorizontalScrollViewAdapter extends BaseAdapter {
		
		/**
		 * Separate from the activity's field of the same name; set to null in onStop so that the
		 * list empties.
		 */
		private LWProduct mTheme = null;
		
		public ThemePreviewHorizontalScrollViewAdapter(LWProduct theme){
			super();
			mTheme = theme;
		}
		public void setTheme(LWProduct theme){
			mTheme = theme;
		}
		@Override
		public int getCount() {
			return (mTheme != null && mTheme.getImages() != null) ? mTheme.getImages().length : 0;
		}
		@Override
		public Object getItem(int position) {
			return (mTheme != null && mTheme.getImages() != null) ? mTheme.getImages()[position] : null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses a convert view through its PreviewViewHolder tag and only swaps the image URL.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PreviewViewHolder holder = null;
			View view = convertView;
			if(view == null){
				view = mLayoutInflater.inflate(R.layout.theme_store_theme_preview_top_list_item,parent,false);
				holder = new PreviewViewHolder();
				holder.themeImage = (NetworkImageView)view.findViewById(R.id.theme_store_theme_preview_top_list_item_image_view);
				view.setTag(holder);
			}
			else {
				holder = (PreviewViewHolder)view.getTag();
			}
			String imageURL = (String) getItem(position);
			// Images load through the shared cache's loader, so a URL seen before can come from
			// the cache.
			holder.themeImage.setImageUrl(imageURL, ImageCacheManager.getInstance().getImageLoader());
			
			return view;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
	}
	

		
	/**
	 * Lays out the screen's main list. With 7 products on a phone, ceil(7 / 3) = 3 theme rows, so
	 * the count is 5 + 2 = 7 rows: 0 top, 1 header, 2–4 theme rows, 5 artist website, 6 banners.
	 * On a tablet, ceil(7 / 6) = 2 rows, so the count is 6.
	 */
	private class ThemePreviewActivityListAdapter extends BaseAdapter{

		/**
		 * Products per row; getCount and getView both set it from mIsDeviceTabletOrLandscape
		 * before use.
		 */
		private int mNumThemesPerRow;
		
		@Override
		public int getCount() {
			int count = 0;
			// Without a theme the activity is finishing, and there is no row to show.
			if(mTheme == null){
				return 0;
			}
			if(mOtherProducts != null && mOtherProducts.size() > 0){
				mNumThemesPerRow = (mIsDeviceTabletOrLandscape) ? 6 : 3;
				int numThemeBundleRows = (int)Math.ceil((double)(mOtherProducts.size())/mNumThemesPerRow);
				// One is subtracted because ITEM_TYPE_COUNT already includes one theme row.
				count  = (ITEM_TYPE_COUNT + (numThemeBundleRows > 0 ? numThemeBundleRows - 1 : 0));
			}
			else {
				count = ITEM_TYPE_COUNT;
			}
			return count;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Positions are matched against the current count. With 5 rows, position 2 is a theme row,
		 * 3 the artist website and 4 the banners.
		 */
		@Override
		public int getItemViewType (int position) {
			int type = position == 0 ? ITEM_TYPE_TOP_LAYOUT: 
						(position == 1 ? ITEM_TYPE_OFFER_HEADER : 
							(position < (getCount()-2) ? ITEM_TYPE_THEME_ROW : 
								(position == (getCount()-2)) ? ITEM_TYPE_ARTIST_WEBSITE : 
									ITEM_TYPE_BUNDLE_BANNERS));
			
			return type;
		}
		
		@Override
		public int getViewTypeCount() {
			return ITEM_TYPE_COUNT;
		}

		/**
		 * Builds views only when there is no convert view; the ListView recycles views within the
		 * same type. The top, header, website and banner types return their cached instances.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ThemeRowViewHolder themeRowViewHolder = null;
			View v = convertView;
			
			if(v == null){
				switch (type) {
					case ITEM_TYPE_THEME_ROW:
						if(mBundle == null) {
							// Without a bundle, an empty View fills the position so that the row
							// count and type positions stay fixed.
							v = new View(mContext);
						}
						else {
							v = getThemesRow(parent);
							themeRowViewHolder = (ThemeRowViewHolder) v.getTag();
						}
						break;
					case ITEM_TYPE_TOP_LAYOUT:
						v = getTopLayoutView(parent);
						break;
					case ITEM_TYPE_OFFER_HEADER:
						if(mBundle == null) {
							v = new View(mContext);
						}
						else {
							v = getBundleHeader();
						}
						break;
					case ITEM_TYPE_ARTIST_WEBSITE:
						// The website button appears only for an artist owner whose URL is present
						// and is not the text "null" in any letter case.
						if(	mOwner != null &&
							mOwner.isArtist() &&
							mOwner.getWebsiteURL() != null &&
							!mOwner.getWebsiteURL().equalsIgnoreCase("null")) {
							v = getArtistWebsiteButtonLayout();
						}
						else {
							v = new View(mContext);
						}
						break;
					case ITEM_TYPE_BUNDLE_BANNERS:
						v = getBannersLayoutView();
						break;
				}
			}
			else {
				// There was a convert view so we don't have to instantiate all of the sub views again. 
				// We only reset the theme view items themselves.
				switch(type){
				case ITEM_TYPE_THEME_ROW:
						// A recycled empty placeholder View has no holder tag, so the holder stays
						// null and nothing is filled in.
						themeRowViewHolder = (ThemeRowViewHolder) v.getTag();
						break;
				}
			}
			
			// If we have a theme row view update the ImageViews.
			if(themeRowViewHolder != null) {
				LWProduct theme1 = null;
				LWProduct theme2 = null;
				LWProduct theme3 = null;
				LWProduct theme4 = null;
				LWProduct theme5 = null;
				LWProduct theme6 = null;
				mNumThemesPerRow = (mIsDeviceTabletOrLandscape) ? 6 : 3;
				// The first product for this row; theme rows start at position 2. With 7 products
				// on a phone, position 4 gives index 6, so only slot 1 is filled and slots 2 and 3
				// are cleared.
				int themeIndex = (position - 2)*mNumThemesPerRow;
	
				// Fallback for when onStart did not load any products; the bundle's products take
				// precedence over the owner's.
				if(mOtherProducts == null){
					if(mBundle != null && mOwner != null){
						mOtherProducts = (ArrayList<LWProduct>) mLWStore.getProducts(mBundle);
						bundleStateChanged();
					}
					else if(mOwner != null && mBundle == null){
						mOtherProducts = (ArrayList<LWProduct>) mLWStore.getProducts(mOwner);
					}
					else if(mBundle != null && mOwner == null){
						mOtherProducts = (ArrayList<LWProduct>) mLWStore.getProducts(mBundle);
						bundleStateChanged();
					}
					else {
						//TODO build some indication that we don't have anything to 
						//     display for the user.
						Log.e("peldalia", "ThemeStoreBundleFragment.onCreateView() in Adapter - Error: No bundle or owner passed by intent! nothing to display!");

					}
				}

				// Slots are filled in order and the nested checks stop at the end of the list,
				// leaving the remaining slots null.
				if(mOtherProducts != null && themeIndex < mOtherProducts.size()){
					theme1 = mOtherProducts.get(themeIndex++);
					if(themeIndex < mOtherProducts.size()){
						theme2 = mOtherProducts.get(themeIndex++);
						if(themeIndex < mOtherProducts.size()){
							theme3 = mOtherProducts.get(themeIndex++);
						}
					}
				}
				
				// Slots 4 to 6 continue from wherever slot 3 left the index, so they stay null
				// once the products run out.
				if(mIsDeviceTabletOrLandscape && mOtherProducts != null){
					if(themeIndex < mOtherProducts.size()){
						theme4 = mOtherProducts.get(themeIndex++);
						if(themeIndex < mOtherProducts.size()){
							theme5 = mOtherProducts.get(themeIndex++);
							if(themeIndex < mOtherProducts.size()){
								theme6 = mOtherProducts.get(themeIndex++);
							}
						}
					}
				}
				
				// Slots with no product are cleared, since a recycled row may still hold an
				// earlier image and tag.
				if(theme1 != null ){

					themeRowViewHolder.themeImage1.setImageUrl(theme1.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
					themeRowViewHolder.themeImage1.setTag(theme1);
				} 
				else {
					themeRowViewHolder.themeImage1.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
					themeRowViewHolder.themeImage1.setTag(null);
				}
				if(theme2 != null ){
					themeRowViewHolder.themeImage2.setImageUrl(theme2.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
					themeRowViewHolder.themeImage2.setTag(theme2);
				} 
				else {
					themeRowViewHolder.themeImage2.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
					themeRowViewHolder.themeImage2.setTag(null);
				}
				if(theme3 != null ){
					themeRowViewHolder.themeImage3.setImageUrl(theme3.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
					themeRowViewHolder.themeImage3.setTag(theme3);

				} 
				else {
					themeRowViewHolder.themeImage3.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
					themeRowViewHolder.themeImage3.setTag(null);
				}
				
				if(mIsDeviceTabletOrLandscape) {
					if(theme4 != null ){
						themeRowViewHolder.themeImage4.setImageUrl(theme4.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
						themeRowViewHolder.themeImage4.setTag(theme4);
					} 
					else {
						themeRowViewHolder.themeImage4.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
						themeRowViewHolder.themeImage4.setTag(null);
					}
					if(theme5 != null ){
						themeRowViewHolder.themeImage5.setImageUrl(theme5.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
						themeRowViewHolder.themeImage5.setTag(theme5);
					} 
					else {
						themeRowViewHolder.themeImage5.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
						themeRowViewHolder.themeImage5.setTag(null);
					}
					if(theme6 != null ){
						themeRowViewHolder.themeImage6.setImageUrl(theme6.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
						themeRowViewHolder.themeImage6.setTag(theme6);
					} 
					else {
						themeRowViewHolder.themeImage6.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
						themeRowViewHolder.themeImage6.setTag(null);
					}
				}
			}
			
			return v;
		}


		
	}

	/**
	 * Image slots of one theme row; slots 4 to 6 are set only for the six-per-row layout and stay
	 * null otherwise.
	 */
	private class ThemeRowViewHolder {
		NetworkImageView themeImage1 = null;
		NetworkImageView themeImage2 = null;
		NetworkImageView themeImage3 = null;
		NetworkImageView themeImage4 = null;
		NetworkImageView themeImage5 = null;
		NetworkImageView themeImage6 = null;

	}
	
	/**
	 * Holds the image view of one preview item so that a recycled view skips findViewById.
	 */
	private class PreviewViewHolder {
		public NetworkImageView themeImage;
	}
		
}
