/*
 * Runs the theme store home screen, which stays on a loading panel until the LWStore singleton has
 * launched and then shows featured bundles, featured artists that have a bundle for sale, and up
 * to eight of the newest paid themes. Store readiness is checked in onStart and also arrives
 * through a local broadcast. Both paths go through setThemeStoreLoaded and then displayStoreData,
 * which rebuilds the two lists the adapters read. onStop empties those lists and onStart refills
 * them. Taps on buttons and rows start other store activities, passing IDs as intent extras.
 */
package com.peldalia.weatherwise.themes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.devsmart.android.ui.HorizontalListView;
import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.models.LWProductBundle;
import com.peldalia.weatherwise.iab.models.LWProductOwner;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.themes.fragments.ThemeStoreLoadFailDialogFragment;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.DeviceStateHelper;
import com.peldalia.weatherwise.utils.FlurryHelper;
import com.peldalia.weatherwise.utils.Utils;
import com.peldalia.weatherwise.views.FeaturedBundleAdHorizontalList;
import com.peldalia.weatherwise.views.FeaturedBundleAdPager;
import com.peldalia.weatherwise.volley.ImageCacheManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThemeStoreMainMenuActivity extends BaseThemeStoreActivity {

	/**
	 * Upper bound on the recently added row; fewer rows appear when the store has fewer paid
	 * products for sale.
	 */
	private static final int MAX_NUMBER_OF_RECENT_THEMES = 8;
	
	private TextView mYourThemesButton;
	private TextView mFreeThemesButton;
	private LinearLayout mArtistsOffersHeaderLayout;
	private HorizontalListView mArtistsOffersListView;
	private LinearLayout mRecentlyAddedWrapperLayout;
	private LinearLayout mRecentlyAddedHeaderLayout;
	private HorizontalListView mRecentlyAddedThemesListView;
	private TextView mGetToolsTextView;
	private LinearLayout mLoadingLayout;
	private TextView mLoadingTextView;
	private ProgressBar mLoadingIndicator;
	private LayoutInflater mLayoutInflater;
	
	/**
	 * Decides which featured view is used: the horizontal list on tablets, the pager on other
	 * devices.
	 */
	private boolean mIsTablet;
	/**
	 * Chooses the landscape artist row layout, which is the only one with a separate price view.
	 */
	private boolean mIsLandscapeTablet;
	private LocalBroadcastManager mBroadcastManager = null;
	private StoreLaunchReceiver mStoreLaunchReceiver = null;
	/**
	 * True between onStart and onStop; the receiver reads it to decide whether a dialog may be
	 * shown.
	 */
	private boolean mIsStarted = false;
	
	private FeaturedBundleAdPager mFeaturedBundlesPager;
	private FeaturedBundleAdHorizontalList mFeaturedBundlesList;
	private ArtistOffersAdapter mArtistsOffersAdapter;
	private RecentlyAddedAdapter mRecentlyAddedAdapter;
	/**
	 * Null until the first displayStoreData call; both adapters report zero rows while a list is
	 * null or after onStop clears it.
	 */
	private ArrayList<LWProductOwner> mFeaturedArtists;
	private ArrayList<LWProduct> mProducts;
	private LWStore mLWStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before getViews, because every findViewById there looks in this layout.
		setContentView(R.layout.theme_store_main_menu);
		
		mLayoutInflater = getLayoutInflater();
		
		mIsTablet = DeviceStateHelper.isDeviceATablet(this);
		mIsLandscapeTablet = DeviceStateHelper.isDeviceATablet(getApplicationContext()) && 
				DeviceStateHelper.isDeviceLandscape(getApplicationContext());
		
		mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		mStoreLaunchReceiver = new StoreLaunchReceiver();
		// The receiver stays registered for the whole created lifetime, so a launch result that
		// arrives while the activity is stopped still updates the views; onDestroy removes it.
		mBroadcastManager.registerReceiver(mStoreLaunchReceiver, 
				new IntentFilter("lwstore_launch_finished_action"));
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// getViews must run first because setClickListeners and the setAdapter calls dereference
		// the view fields it assigns.
		getViews();
		setClickListeners();
		// The adapters read the activity's lists directly, so later changes only need
		// notifyDataSetChanged, not new adapters.
		mArtistsOffersAdapter = new ArtistOffersAdapter();
		mRecentlyAddedAdapter = new RecentlyAddedAdapter();
		mArtistsOffersListView.setAdapter(mArtistsOffersAdapter);
		mRecentlyAddedThemesListView.setAdapter(mRecentlyAddedAdapter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mIsStarted = true;
		
		// A timed event; onStop ends it, so it measures time spent on this screen.
		FlurryAgent.logEvent("Theme_Store_Home_Entered", true);
		
		mLWStore = LWStore.getInstance();
		// Logs true only when the store has finished launching and has not failed.
		FlurryHelper.logThemeStoreEntered(mLWStore.finishedLaunching() && !mLWStore.failedToLaunch());
		
		// Failure is checked first, so a store that reports both finished and failed is shown as
		// failed. If neither flag is set, the screen waits for StoreLaunchReceiver.
		if(mLWStore.failedToLaunch()){
			
			// setThemeStoreLoaded(false) resets the text and shows the indicator, so the failure
			// text and hidden indicator must be set after it or they would be overwritten.
			setThemeStoreLoaded(false);
			mLoadingTextView.setText(getString(R.string.theme_store_loading_failed));
			mLoadingIndicator.setVisibility(View.GONE);
			loadingFailedPrompt();
			
		}else if(mLWStore.finishedLaunching()){

			setThemeStoreLoaded(true);
			displayStoreData();
			
		}else{
			
			setThemeStoreLoaded(false);
		}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		mIsStarted = false;
		
		FlurryAgent.endTimedEvent("Theme_Store_Home_Entered");
		
		// Clearing drops both rows to zero items; displayStoreData builds fresh lists the next
		// time the store is found finished.
		if(mFeaturedArtists != null){
			
			mFeaturedArtists.clear();
		}
		
		if(mProducts != null){
			
			mProducts.clear();
		}
		
		mArtistsOffersAdapter.notifyDataSetChanged();
		mRecentlyAddedAdapter.notifyDataSetChanged();
		
		// Only the featured view used on this device kind was given bundles, so only that one is
		// reset to null.
		if(mIsTablet){
			
			mFeaturedBundlesList.setBundles(getSupportFragmentManager(), null);
		}else{
		
			mFeaturedBundlesPager.setBundles(getSupportFragmentManager(), null);
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		// Applied on every device, although the pager is hidden on tablets.
		mFeaturedBundlesPager.setScrollAutomatic(false);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Restarts the automatic scrolling that onPause stopped.
		mFeaturedBundlesPager.setScrollAutomatic(true);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// Pairs with the registration in onCreate; the field is then dropped.
		mBroadcastManager.unregisterReceiver(mStoreLaunchReceiver);
		mStoreLaunchReceiver = null;
	}
	
	private void getViews(){
		
		// Both featured views take the full window width and derive their heights from it.
		final int width = Utils.getWindowDimensions(this).width;
		
		mYourThemesButton = (TextView)findViewById(R.id.theme_store_main_menu_your_themes_text_view);
		mFreeThemesButton = (TextView)findViewById(R.id.theme_store_main_menu_free_themes_text_view);
		
		mFeaturedBundlesPager = (FeaturedBundleAdPager)findViewById(R.id.theme_store_main_menu_featured_bundles_pager);
		// Height is width times BANNER_ADS_HEIGHT_RATIO, truncated to an int; with a width of
		// 1080, that is 1080 times the ratio.
		mFeaturedBundlesPager.setLayoutParams(new LinearLayout.LayoutParams(
				width, (int)(width * Constants.BANNER_ADS_HEIGHT_RATIO)));
		
		mFeaturedBundlesList = (FeaturedBundleAdHorizontalList)findViewById(R.id.theme_store_main_menu_featured_bundles_list_view);
		// The width is first divided by the list's size ratio. For example, a width of 1200 and a
		// size ratio of 3 give the pager formula applied to 400.
		mFeaturedBundlesList.setLayoutParams(new LinearLayout.LayoutParams(
				width, (int)(((float)width / FeaturedBundleAdHorizontalList.getSizeRatio(this)) * Constants.BANNER_ADS_HEIGHT_RATIO)));
		mArtistsOffersHeaderLayout = (LinearLayout)findViewById(R.id.theme_store_main_menu_artist_special_offers_header_layout);
		mArtistsOffersListView = (HorizontalListView)findViewById(R.id.theme_store_main_menu_artists_special_offers_list_view);
		
		mRecentlyAddedWrapperLayout = (LinearLayout)findViewById(R.id.theme_store_main_menu_recently_added_wrapper_layout);
		mRecentlyAddedHeaderLayout = (LinearLayout)findViewById(R.id.theme_store_main_menu_recently_added_header_layout);
		mRecentlyAddedThemesListView = (HorizontalListView)findViewById(R.id.theme_store_main_menu_recently_added_list_view);
		
		mLoadingLayout = (LinearLayout)findViewById(R.id.theme_store_main_menu_loading_layout);
		mLoadingTextView = (TextView)findViewById(R.id.theme_store_main_menu_loading_text_view);
		mLoadingIndicator = (ProgressBar)findViewById(R.id.theme_store_main_menu_loading_indicator);
		
		mGetToolsTextView = (TextView)findViewById(R.id.theme_store_get_tools_text_view);
	}
	
	/**
	 * Switches between the content sections and the loading panel. When loaded, only the featured
	 * view for this device kind is made visible.
	 */
	private void setThemeStoreLoaded(boolean loaded){

		if(loaded){
		
			if(mIsTablet){
				
				mFeaturedBundlesPager.setVisibility(View.GONE);
				mFeaturedBundlesList.setVisibility(View.VISIBLE);
			}else{
				
				mFeaturedBundlesPager.setVisibility(View.VISIBLE);
				mFeaturedBundlesList.setVisibility(View.GONE);
			}
			mArtistsOffersHeaderLayout.setVisibility(View.VISIBLE);
			mArtistsOffersListView.setVisibility(View.VISIBLE);
			mRecentlyAddedWrapperLayout.setVisibility(View.VISIBLE);
			
			mLoadingLayout.setVisibility(View.GONE);
			
		}else{
			
			mFeaturedBundlesPager.setVisibility(View.GONE);
			mFeaturedBundlesList.setVisibility(View.GONE);
			mArtistsOffersHeaderLayout.setVisibility(View.GONE);
			mArtistsOffersListView.setVisibility(View.GONE);
			mRecentlyAddedWrapperLayout.setVisibility(View.GONE);
			
			mLoadingLayout.setVisibility(View.VISIBLE);
			mLoadingIndicator.setVisibility(View.VISIBLE);
			// Resets the text because the failure paths replace it with the failure string.
			mLoadingTextView.setText(getString(R.string.theme_store_loading));
		}
	}
	
	private void setClickListeners(){
		
		mYourThemesButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				CrashlyticsHelper.log(Log.DEBUG, "themestore", "Your themes button selected.");
				
				Intent startIntent = new Intent(getApplicationContext(), ThemeStoreYourThemesActivity.class);
				startActivity(startIntent);
			}
			
		});
		
		mFreeThemesButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				CrashlyticsHelper.log(Log.DEBUG, "themestore", "Your themes button selected.");
				
				Intent startIntent = new Intent(getApplicationContext(), ThemeStoreFreeThemesActivity.class);
				startActivity(startIntent);
				
			}
			
		});
		
		mArtistsOffersHeaderLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				CrashlyticsHelper.log(Log.DEBUG, "themestore", "All artists selected.");
				
				Intent startIntent = new Intent(getApplicationContext(), ThemeStoreAllArtistsActivity.class);
				startActivity(startIntent);
			}
			
		});
		
		mRecentlyAddedHeaderLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				CrashlyticsHelper.log(Log.DEBUG, "themestore", "All recently added selected.");
				
				Intent startIntent = new Intent(getApplicationContext(), ThemeStoreThemeSearchActivity.class);
				startActivity(startIntent);
			}
			
		});
		
		// The position indexes mFeaturedArtists through the adapter.
		mArtistsOffersListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				LWProductOwner owner = (LWProductOwner)mArtistsOffersAdapter.getItem(position);
				// This opens the owner's first bundle for sale, which displayStoreData makes sure
				// the owner has.
				LWProductBundle bundle = null;
				// Uses the same first-for-sale rule as ArtistOffersAdapter.getView, so the logged
				// bundle is the one whose image the row shows.
				for(LWProductBundle candidate : mLWStore.getBundles(owner)){
					if(candidate.isForSale()){
						bundle = candidate;
						break;
					}
				}
				CrashlyticsHelper.log(Log.DEBUG, "themestore", "Artist offer selected."
						+ " OwnerID: " + owner.getID());
				FlurryHelper.logBundleSelected(bundle.getProductIdentifier(), 
						ThemeStoreMainMenuActivity.this.getClass().getName());
				
				Intent startIntent = new Intent(getApplicationContext(), ThemeStoreBundleActivity.class);
				// The bundle screen receives the owner's ID, not the bundle's; from_artist_list is
				// false for this entry point.
				startIntent.putExtra("extra_theme_owner", owner.getID());
				startIntent.putExtra("from_artist_list", false);
				startActivity(startIntent);
			}
			
		});
		
		mRecentlyAddedThemesListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				LWProduct product = (LWProduct)mRecentlyAddedAdapter.getItem(position);
				CrashlyticsHelper.log(Log.DEBUG, "themestore", "Recently added theme selected."
						+ " ID: " + product.getProductIdentifier());
				FlurryHelper.logThemeSelected(product.getProductIdentifier(),
						ThemeStoreMainMenuActivity.this.getClass().getName());
				
				Intent startIntent = new Intent(getApplicationContext(), ThemeStoreThemePreviewActivity.class);
				// The preview gets getID(), while the logs use getProductIdentifier(); these are
				// separate identifiers on LWProduct.
				startIntent.putExtra("extra_theme_id", product.getID());
				startActivity(startIntent);
			}
			
		});
		
		mGetToolsTextView.setOnClickListener(mGetToolsClickListener);
	}
	
	/**
	 * A field initializer runs during construction, before onCreate, so this listener is already
	 * set when setClickListeners attaches it.
	 */
	private View.OnClickListener mGetToolsClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			
			CrashlyticsHelper.log(Log.DEBUG, "themestore", "Get tools clicked!");
			FlurryAgent.logEvent("Artist_Recruitment_Link_Selected");
			
			// ACTION_VIEW with a web URI hands the link to whatever app on the device handles it.
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://tools.example/access"));
		    startActivity(browserIntent);
		}
		
	};
	
	/**
	 * Both lists are rebuilt from scratch on each call, so running it from onStart and again from
	 * the receiver does not duplicate rows.
	 */
	private void displayStoreData(){
		
		ArrayList<LWProductBundle> featuredBundles = mLWStore.getFeaturedBundles();
		
		// Featured artists with at least one bundle for sale
		mFeaturedArtists = new ArrayList<LWProductOwner>();
		LWProductOwner[] owners = mLWStore.getOwners();
		for(int i = 0; i < owners.length; i++){
			// An owner must be both featured and an artist. The break after the first bundle for
			// sale adds each owner at most once; owners with no bundle for sale are skipped.
			if(owners[i].isFeatured() && owners[i].isArtist()){
				List<LWProductBundle> bundles = mLWStore.getBundles(owners[i]);
				for(LWProductBundle bundle : bundles){
					if(bundle.isForSale()){
						mFeaturedArtists.add(owners[i]);
						break;
					}
				}
			}
		}
		
		// Newest paid themes that are for sale
		LWProduct[] products = mLWStore.getProducts();
		// Orders products newest first, per the comparator's name, so the loop below keeps the
		// most recent ones.
		Arrays.sort(products, new LWProduct.ProductCreatedDescComparator());
		mProducts = new ArrayList<LWProduct>();
		// The limit is min(8, products.length). For example, with 20 products sorted newest first
		// where the 2nd and 5th are free, the loop keeps the 1st, 3rd, 4th and 6th through 9th,
		// then stops once count reaches 8. With 5 products, the array ends before the limit
		// matters.
		for(int i = 0, count = 0; i < products.length && count < Math.min(MAX_NUMBER_OF_RECENT_THEMES, products.length); i++){
			if(products[i].isForSale() && !products[i].isFree()){
				mProducts.add(products[i]);
				count++;
			}
		}
		
		// The lists were replaced above, so the views must be told to re-read counts and items.
		mArtistsOffersAdapter.notifyDataSetChanged();
		mRecentlyAddedAdapter.notifyDataSetChanged();
		if(mIsTablet){
			
			mFeaturedBundlesList.setBundles(getSupportFragmentManager(), featuredBundles);
		}else{
	
			mFeaturedBundlesPager.setBundles(getSupportFragmentManager(), featuredBundles);
		}
	}
	
	private void loadingFailedPrompt(){
		
		ThemeStoreLoadFailDialogFragment dialog = new ThemeStoreLoadFailDialogFragment();
		// The tag identifies the dialog within the fragment manager.
		dialog.show(getSupportFragmentManager(), "theme_store_load_failed"); 
	}
	
	private class StoreLaunchReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A missing extra is read as false and treated as a failed launch.
			final boolean success = intent.getBooleanExtra("lwstore_broadcast_extra_success", false);
			
			if(success){
				
				// Same sequence as onStart's finished branch: reveal the content first, then fill
				// it.
				setThemeStoreLoaded(true);
				displayStoreData();
				
			}else{

				setThemeStoreLoaded(false);
				// Must follow setThemeStoreLoaded(false), which would otherwise reset this text
				// and show the indicator again.
				mLoadingTextView.setText(getString(R.string.theme_store_loading_failed));
				mLoadingIndicator.setVisibility(View.GONE);
				// While stopped, onStart shows the prompt when the activity comes back.
				if(mIsStarted){
					loadingFailedPrompt();
				}
			}
		}
		
	}
	
	@Override
	public String actionBarTitle() {
		return getString(R.string.theme_store_title);
	}

	@Override
	public boolean canSearch() {
		// Enables search on this screen; editing is disabled below.
		return true;
	}

	@Override
	public boolean canEdit() {
		return false;
	}
	
	/**
	 * Rows come from mFeaturedArtists; item IDs are just positions.
	 */
	private class ArtistOffersAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mFeaturedArtists == null ? 0 : mFeaturedArtists.size();
		}

		@Override
		public Object getItem(int position) {
			return mFeaturedArtists == null ? null : mFeaturedArtists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			ArtistsOfferViewHolder holder;
			
			// Views are inflated only when none is recycled, and the holder caches the lookups.
			// priceText is assigned only in the landscape layout, so it stays null in the other
			// one.
			if(view == null){
				
				holder = new ArtistsOfferViewHolder();
				
				if(mIsLandscapeTablet) {
					view = mLayoutInflater.inflate(R.layout.theme_store_main_menu_artist_offer_row_item_landscape, null);
					holder.priceText = (TextView)view.findViewById(R.id.theme_store_main_menu_artist_offer_price);
				} else {
					view = mLayoutInflater.inflate(R.layout.theme_store_main_menu_artist_offer_row_item, null);
				}
				holder.themeText = (TextView)view.findViewById(R.id.theme_store_main_menu_artist_offer_text);
				holder.themeImage = (NetworkImageView)view.findViewById(R.id.theme_store_main_menu_artist_offer_image);
				view.setTag(holder);
			
			}else{
				
				holder = (ArtistsOfferViewHolder)view.getTag();
			}
				
			final LWProductOwner artist = (LWProductOwner)getItem(position);
			// Finds the artist's first bundle for sale, the same one the item click opens.
			List<LWProductBundle> bundles = mLWStore.getBundles(artist);
			LWProductBundle bundle = null;
			// A list with no bundle for sale leaves bundle null, and the row is then blanked so a
			// recycled view doesn't keep the previous artist's image and text.
			for(LWProductBundle candidate : bundles){
				if(candidate.isForSale()){
					bundle = candidate;
					break;
				}
			}
			
			if(bundle != null){
				
				holder.themeImage.setImageUrl(bundle.getFeaturedImageURL(), 
						ImageCacheManager.getInstance().getImageLoader());
				if(mIsLandscapeTablet) {
					// The count is the number of product IDs. A bundle with 6 IDs shows "6 themes"
					// here with the price in its own view; otherwise it shows "6 themes for "
					// followed by the price.
					holder.themeText.setText(bundle.getProductIDs().length + " themes");
					holder.priceText.setText(bundle.getSKUDetails().getPrice());
				} else {
					holder.themeText.setText(bundle.getProductIDs().length + " themes for " 
							+ bundle.getSKUDetails().getPrice());
				}
			}else{
				
				holder.themeImage.setImageResource(0);
				holder.themeText.setText("");
			}
			
			return view;
		}	
	}
	
	/**
	 * Caches a row's views in the row's tag; priceText is null unless the landscape layout was
	 * used.
	 */
	private class ArtistsOfferViewHolder{
		
		public TextView themeText;
		public TextView priceText;
		public NetworkImageView themeImage;
	}
	
	/**
	 * Rows come from mProducts in newest-first order; item IDs are just positions.
	 */
	private class RecentlyAddedAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mProducts == null ? 0 : mProducts.size();
		}

		@Override
		public Object getItem(int position) {
			return mProducts == null ? null : mProducts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			RecentlyAddedViewHolder holder;
			
			if(view == null){
				
				// Inflating against the parent without attaching keeps the row layout's own layout
				// parameters.
				view = mLayoutInflater.inflate(R.layout.theme_store_main_menu_recently_added_row_item, parent, false);
				holder = new RecentlyAddedViewHolder();
				holder.themeImage = (NetworkImageView)view.findViewById(R.id.theme_store_main_menu_recently_added_image);
				view.setTag(holder);
			}else{
			
				holder = (RecentlyAddedViewHolder)view.getTag();
			}
			
			final LWProduct product = (LWProduct)getItem(position);
			String url = product.getFeaturedThumbnailURL();
			
			// Clears a recycled cell's old thumbnail so it is not shown while the new URL loads.
			holder.themeImage.setImageBitmap(null);				
			holder.themeImage.setImageUrl(url, ImageCacheManager.getInstance().getImageLoader());				
			
			return view;
		}	
	}
	
	/**
	 * Caches the only view a recently added row updates.
	 */
	private class RecentlyAddedViewHolder{
		
		public NetworkImageView themeImage;
	}
	
}
