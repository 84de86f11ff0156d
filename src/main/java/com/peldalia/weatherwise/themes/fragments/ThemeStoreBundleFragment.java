/*
 * Shows one theme bundle as a single list, or an owner's themes when no bundle is found: a header
 * with the offer and buy button, rows of theme thumbnails, an optional artist-website button and a
 * row of featured-bundle banners. onCreateView resolves the bundle, owner and product list from
 * the fragment arguments through the store singleton. The list adapter is attached only once the
 * fragment has a measured width, because the banner row is sized from it. The adapter builds the
 * header, website and banner views once and caches them in fields, while theme rows are recycled
 * through a view holder. onStart and onStop reload and release the products, the banners and this
 * fragment's registration as an observer of the bundle, whose state changes repaint the buy button
 * on the main thread.
 */
package com.peldalia.weatherwise.themes.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWInAppProduct;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.models.LWProductBundle;
import com.peldalia.weatherwise.iab.models.LWProductOwner;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.themes.ThemeStoreThemePreviewActivity;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.DeviceStateHelper;
import com.peldalia.weatherwise.utils.FlurryHelper;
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

public class ThemeStoreBundleFragment extends Fragment implements Observer
{
	/**
	 * Row types in list order: position 0 is the header, then the theme rows, then the website row
	 * second to last and the banners last; getItemViewType derives the type from position alone.
	 */
	private static final int ITEM_TYPE_OFFER_HEADER = 0;

	private static final int ITEM_TYPE_THEME_ROW = 1;

	private static final int ITEM_TYPE_ARTIST_WEBSITE = 2;

	private static final int ITEM_TYPE_BUNDLE_BANNERS = 3;

	/**
	 * Returned by getViewTypeCount; ListView needs every type above to be below this count, so a
	 * new row type means raising it.
	 */
	private static final int ITEM_TYPE_COUNT = 4;

	/**
	 * Holds the six image slots of one theme row; in the three-per-row layout only the first three
	 * are looked up and the rest stay null.
	 */
	private class ThemeRowViewHolder
	{
		NetworkImageView themeImage1 = null;

		NetworkImageView themeImage2 = null;

		NetworkImageView themeImage3 = null;

		NetworkImageView themeImage4 = null;

		NetworkImageView themeImage5 = null;

		NetworkImageView themeImage6 = null;
	}

	private class ThemeStoreBundleActivityListAdapter extends BaseAdapter
	{
		/**
		 * Set by getCount and again by getView: 6 in the wide layout, 3 otherwise.
		 */
		private int numThemesPerRow;

		@Override
		public int getCount()
		{
			int count = 0;
			// Header, website button and banner row, plus one placeholder theme row used while no
			// products are loaded; with products the placeholder gives way to the real theme rows,
			// hence nonThemeRows - 1 below.
			int nonThemeRows = 4;

			if (mBundledProducts != null && mBundledProducts.size() > 0)
			{
				if (mIsDeviceTabletOrLandscape && !mFromList)
				{
					numThemesPerRow = 6;
				}
				else
				{
					numThemesPerRow = 3;
				}
				// Example: 7 products at 3 per row give ceil(7/3) = 3 rows and a count of 6, with
				// the header at 0, themes at 1 to 3, website at 4 and banners at 5.
				double themeRows = Math.ceil(mBundledProducts.size() / (double) numThemesPerRow);
				count = (int) themeRows + (nonThemeRows - 1);
			}
			else
			{
				// return the number of non-theme elements for now.
				count = nonThemeRows;
			}
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public int getItemViewType(int position)
		{
			if (position == 0)
				return ITEM_TYPE_OFFER_HEADER;

			// With no products the count is 4, so position 1 is a single theme row; its getView
			// call is what loads the products lazily.
			if (position < getCount() - 2)
				return ITEM_TYPE_THEME_ROW;

			if (position == getCount() - 2)
				return ITEM_TYPE_ARTIST_WEBSITE;

			return ITEM_TYPE_BUNDLE_BANNERS;
		}

		@Override
		public int getViewTypeCount()
		{
			return ITEM_TYPE_COUNT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			ThemeRowViewHolder themeRowHolder = null;
			int itemType = getItemViewType(position);

			// A new view is built only when ListView has nothing to recycle; since four view types
			// are declared, any convertView passed in already has this position's type.
			if (convertView == null)
			{
				switch (itemType)
				{
					case ITEM_TYPE_OFFER_HEADER:
						// With neither a bundle nor an owner the header is an empty placeholder
						// view.
						if (mBundle == null && mOwner == null)
						{
							view = new View(getActivity());
						}
						else
						{
							// getBundleHeader, getArtistWebsiteButtonLayout and
							// getBannersLayoutView hand back the same cached instance on every
							// call.
							view = getBundleHeader();
						}
						break;
					case ITEM_TYPE_THEME_ROW:
						view = getThemesRow(parent);
						// The holder was attached as the row's tag by getThemesRow.
						themeRowHolder = (ThemeRowViewHolder) view.getTag();
						break;
					case ITEM_TYPE_ARTIST_WEBSITE:
						if (mOwner != null && mOwner.isArtist() && mOwner.getWebsiteURL() != null)
						{
							view = getArtistWebsiteButtonLayout();
						}
						else
						{
							view = new View(getActivity());
							// Without a website the row becomes a 15 dp spacer.
							view.setLayoutParams(new ListView.LayoutParams(1, ViewUtils.dpToPx(15)));
						}
						break;
					case ITEM_TYPE_BUNDLE_BANNERS:
						view = getBannersLayoutView();
						break;
				}
			}
			else
			{
				// Only theme rows need rebinding; the other types are single cached views whose
				// content does not depend on position.
				switch (itemType)
				{
					case ITEM_TYPE_THEME_ROW:
						themeRowHolder = (ThemeRowViewHolder) convertView.getTag();
						break;
				}
				view = convertView;
			}

			// fill in the theme images, if this is a theme row.
			if (themeRowHolder != null)
			{
				// Set again here because getCount assigns it only when the product list is
				// non-empty.
				if (mIsDeviceTabletOrLandscape && !mFromList)
				{
					numThemesPerRow = 6;
				}
				else
				{
					numThemesPerRow = 3;
				}

				// Position 1 is the first theme row, so row p starts at product (p - 1) *
				// numThemesPerRow; with 3 per row, position 3 starts at index 6.
				int productIndex = (position - 1/* header */) * numThemesPerRow;
				LWProduct theme1 = null;
				LWProduct theme2 = null;
				LWProduct theme3 = null;
				LWProduct theme4 = null;
				LWProduct theme5 = null;
				LWProduct theme6 = null;

				// Loads the products when the list is missing, choosing the bundle over the owner;
				// the bundle cases also refresh the buy button label.
				if (mBundledProducts == null)
				{
					if (mBundle != null && mOwner != null)
					{
						mBundledProducts = (ArrayList<LWProduct>) mLWStore.getProducts(mBundle);
						bundleStateChanged();
					}
					else if (mOwner != null && mBundle == null)
					{
						mBundledProducts = (ArrayList<LWProduct>) mLWStore.getProducts(mOwner);
					}
					else if (mBundle != null && mOwner == null)
					{
						mBundledProducts = (ArrayList<LWProduct>) mLWStore.getProducts(mBundle);
						bundleStateChanged();
					}
					else
					{
						Log.e("peldalia", "ThemeStoreBundleFragment.onCreateView() in Adapter - Error: No bundle or owner passed by intent! nothing to display!");
					}

				}

				// Fills slots in order until the list runs out; with 7 products and 3 per row,
				// position 3 gets only product 6 and slots 2 and 3 stay null.
				if (mBundledProducts != null && productIndex < mBundledProducts.size())
				{
					theme1 = mBundledProducts.get(productIndex++);
					if (productIndex < mBundledProducts.size())
					{
						theme2 = mBundledProducts.get(productIndex++);
						if (productIndex < mBundledProducts.size())
						{
							theme3 = mBundledProducts.get(productIndex++);
						}
					}
				}

				// Slots 4 to 6 continue from the index left by the first three and exist only in
				// the wide layout.
				if (mIsDeviceTabletOrLandscape && !mFromList)
				{
					if (mBundledProducts != null && productIndex < mBundledProducts.size())
					{
						theme4 = mBundledProducts.get(productIndex++);
						if (productIndex < mBundledProducts.size())
						{
							theme5 = mBundledProducts.get(productIndex++);
							if (productIndex < mBundledProducts.size())
							{
								theme6 = mBundledProducts.get(productIndex);
							}
						}
					}
				}

				// Slots past the end of the product list are cleared, since a recycled row may
				// still hold an earlier image and tag.
				if (theme1 != null)
				{
					themeRowHolder.themeImage1.setImageUrl(theme1.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
					themeRowHolder.themeImage1.setTag(theme1);
				}
				else
				{
					themeRowHolder.themeImage1.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
					themeRowHolder.themeImage1.setTag(null);
				}
				if (theme2 != null)
				{
					themeRowHolder.themeImage2.setImageUrl(theme2.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
					themeRowHolder.themeImage2.setTag(theme2);
				}
				else
				{
					themeRowHolder.themeImage2.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
					themeRowHolder.themeImage2.setTag(null);
				}
				if (theme3 != null)
				{
					themeRowHolder.themeImage3.setImageUrl(theme3.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
					themeRowHolder.themeImage3.setTag(theme3);
				}
				else
				{
					themeRowHolder.themeImage3.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
					themeRowHolder.themeImage3.setTag(null);
				}
				// themeImage4 to 6 are null in the narrow layout, so they are touched only under
				// the same condition that looked them up in getThemesRow.
				if (mIsDeviceTabletOrLandscape && !mFromList)
				{
					if (theme4 != null)
					{
						themeRowHolder.themeImage4.setImageUrl(theme4.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
						themeRowHolder.themeImage4.setTag(theme4);
					}
					else
					{
						themeRowHolder.themeImage4.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
						themeRowHolder.themeImage4.setTag(null);
					}
					if (theme5 != null)
					{
						themeRowHolder.themeImage5.setImageUrl(theme5.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
						themeRowHolder.themeImage5.setTag(theme5);
					}
					else
					{
						themeRowHolder.themeImage5.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
						themeRowHolder.themeImage5.setTag(null);
					}
					if (theme6 != null)
					{
						themeRowHolder.themeImage6.setImageUrl(theme6.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());
						themeRowHolder.themeImage6.setTag(theme6);
					}
					else
					{
						themeRowHolder.themeImage6.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
						themeRowHolder.themeImage6.setTag(null);
					}
				}
			}
			return view;
		}
	};

	/**
	 * Store singleton, fetched in onCreateView; every lookup of bundles, owners and products goes
	 * through it.
	 */
	private LWStore mLWStore = null;

	/**
	 * True only when the device is a tablet and also in landscape; together with mFromList it
	 * picks the six-per-row layout.
	 */
	private boolean mIsDeviceTabletOrLandscape;

	/**
	 * From the from_artist_list argument; when true the three-per-row layout and the portrait
	 * banner ratio are used.
	 */
	private boolean mFromList;

	private boolean mIsTablet;

	/**
	 * Measured width of the fragment view, set by the global layout listener before the adapter
	 * exists, and used to size the banner row.
	 */
	private int mFragmentWidth;

	private ListView mListView = null;

	private ThemeStoreBundleActivityListAdapter mActivityAdapter = null;

	private View mBundleView;

	private LinearLayout mOfferLayout = null;

	/**
	 * Buy button inside the header; bundleStateChanged writes its label, so it expects the header
	 * to have been built.
	 */
	private TextView mOfferBuyButton = null;

	private FrameLayout mArtistWebsiteButtonLayout = null;

	/**
	 * Only one of this and mBundlesList is set, chosen by mIsTablet, once the banner row has been
	 * built; until then both are null and the lifecycle methods skip them.
	 */
	private FeaturedBundleAdPager mBundlesPager = null;

	private FeaturedBundleAdHorizontalList mBundlesList = null;

	private FrameLayout mBundleBannersLayout = null;

	private LWProductBundle mBundle = null;

	private LWProductOwner mOwner = null;

	/**
	 * Products shown in the theme rows, shared by the adapter and the lifecycle methods; onStop
	 * empties it and onStart loads it again.
	 */
	private ArrayList<LWProduct> mBundledProducts = null;

	private LayoutInflater mLayoutInflater = null;

	/**
	 * Created in onCreateView, so its posts run on the thread that created the view.
	 */
	private Handler mMainHandler = null;

	private View.OnClickListener mThemesOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Each thumbnail's tag holds the product bound to it by getView; empty slots have a
			// null tag and the click is ignored.
			LWProduct product = (LWProduct) view.getTag();
			if (product != null)
			{
				try
				{
					// mBundle is null when the fragment was opened for an owner with no bundles.
					CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme " + product.getProductIdentifier() + " selected in bundle " + (mBundle != null ? mBundle.getProductIdentifier() : null));
					FlurryHelper.logThemeSelected(product.getProductIdentifier(), ThemeStoreBundleFragment.this.getClass().getName());
					// The preview screen receives only the product ID, under extra_theme_id.
					final Intent intent = new Intent(getActivity(), ThemeStoreThemePreviewActivity.class);
					intent.putExtra("extra_theme_id", product.getID());
					startActivity(intent);
				}
				catch (NullPointerException error)
				{
				}
				catch (Exception error)
				{
				}
			}
		}
	};

	private View.OnClickListener mOfferBuyButtonOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View bundleBuyButton)
		{
			// This listener is attached only while the button is visible, which happens only when
			// a bundle was found, so mBundle is set here.
			LWInAppProduct.InAppProductState state = mBundle.getInAppProductState();
			CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Bundle purchase button selected. Identifier: " + mBundle.getProductIdentifier());
			// A purchase starts only from the not-purchased state; taps while purchasing,
			// verifying or after purchase are only logged.
			switch (state)
			{
				case InAppProductStateNotPurchased:
					CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Bundle purchase started");
					Map<String, String> paramsBundleBuySelected = new HashMap<String, String>();
					paramsBundleBuySelected.put("bundle", mBundle.getProductIdentifier());
					FlurryAgent.logEvent("Bundle_Preview_Purchase_Selected", paramsBundleBuySelected);
					mLWStore.purchaseBundle(getActivity(), mBundle);
					break;

				default:
					CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Bundle Purchase NOT started, may already be purchased...");
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mLWStore = LWStore.getInstance();
		// -1 marks an argument that was not passed; a bundle ID takes precedence over an owner ID.
		int bundleID = getArguments().getInt("extra_theme_bundle", -1);
		int ownerID = getArguments().getInt("extra_theme_owner", -1);
		if (bundleID != -1)
		{
			mBundle = mLWStore.getBundle(bundleID);
			if (mBundle != null && mBundle.getOwnerID() != null)
			{
				mOwner = mLWStore.getOwner(mBundle.getOwnerID());
			}
		}
		else if (ownerID != -1)
		{
			mOwner = mLWStore.getOwner(ownerID);
			// For an owner the first of its bundles for sale is taken, if it has any; otherwise
			// only the owner is shown.
			ArrayList<LWProductBundle> bundles = (ArrayList<LWProductBundle>) mLWStore.getBundles(mOwner);
			for (LWProductBundle bundle : bundles)
			{
				if (bundle.isForSale())
				{
					mBundle = bundle;
					break;
				}
			}
		}

		if (mBundle != null)
		{
			// Only the bundle case loads products here; an owner without a for-sale bundle gets
			// its products in onStart or lazily in getView.
			mBundledProducts = (ArrayList<LWProduct>) mLWStore.getProducts(mBundle);
		}
		mFromList = getArguments().getBoolean("from_artist_list", false);

		mBundleView = inflater.inflate(R.layout.theme_store_bundle_layout, container, false);
		mMainHandler = new Handler();
		mLayoutInflater = inflater;
		mIsTablet = DeviceStateHelper.isDeviceATablet(getActivity());
		// Requires both tablet and landscape, so a landscape phone keeps the three-per-row layout.
		mIsDeviceTabletOrLandscape = DeviceStateHelper.isDeviceATablet(getActivity()) && DeviceStateHelper.isDeviceLandscape(getActivity());

		mListView = (ListView) mBundleView.findViewById(R.id.theme_store_bundle_list_view);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// The sum equals totalItemCount only when the last row, the banner row, is on
				// screen, so the pager auto-scrolls only while it can be seen.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount)
				{
					if (mBundlesPager != null)
						mBundlesPager.setScrollAutomatic(true);
				}
				else
				{
					if (mBundlesPager != null)
						mBundlesPager.setScrollAutomatic(false);
				}
			}
		});

		return mBundleView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (getView() != null)
		{
			if (getView().getViewTreeObserver().isAlive())
			{
				// The adapter waits for a layout pass, since the banner row takes its width from
				// mFragmentWidth; the listener removes itself after the first pass that reports a
				// positive width.
				getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout()
					{
						mFragmentWidth = getView().getWidth();
						// make sure the layout got the width dimension before initializing
						if (mFragmentWidth > 0)
						{
							Log.i("peldalia", "BundleFragment: fragment width is: " + mFragmentWidth);
							mActivityAdapter = new ThemeStoreBundleActivityListAdapter();
							mListView.setAdapter(mActivityAdapter);
							// removeOnGlobalLayoutListener exists from API 16; older versions only
							// offer the earlier name.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							{
								getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							else
							{
								getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		int bundleID = getArguments().getInt("extra_theme_bundle", -1);
		int ownerID = getArguments().getInt("extra_theme_owner", -1);

		CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Bundles Activity: On Start - BUNDLE ID: " + bundleID + " OWNER ID: " + ownerID);

		// The bundle is resolved again only when none is held, using the same argument precedence
		// as onCreateView.
		if (mBundle == null)
		{
			if (bundleID != -1)
			{
				mBundle = mLWStore.getBundle(bundleID);
				if (mBundle != null && mBundle.getOwnerID() != null)
				{
					mOwner = mLWStore.getOwner(mBundle.getOwnerID());
				}
			}
			else if (ownerID != -1)
			{
				mOwner = mLWStore.getOwner(ownerID);
				ArrayList<LWProductBundle> bundles = (ArrayList<LWProductBundle>) mLWStore.getBundles(mOwner);
				for (LWProductBundle bundle : bundles)
				{
					if (bundle.isForSale())
					{
						mBundle = bundle;
						break;
					}
				}
			}
		}

		// Loads the products again because onStop cleared them; with no bundle the owner's own
		// products are shown.
		if (mBundle != null)
		{
			mBundledProducts = (ArrayList<LWProduct>) mLWStore.getProducts(mBundle);
		}
		else if (mOwner != null)
		{
			mBundledProducts = (ArrayList<LWProduct>) mLWStore.getProducts(mOwner);
		}

		if (mActivityAdapter != null)
			mActivityAdapter.notifyDataSetChanged();

		// Paired with deleteObserver in onStop, so state changes arrive only while the fragment is
		// started.
		if (mBundle != null)
			mBundle.addObserver(this);

		// Featured bundles that are for sale are handed to the banner view when it already exists;
		// on first build getBannersLayoutView gathers the same list itself.
		ArrayList<LWProductBundle> bundles = new ArrayList<LWProductBundle>();
		for (LWProductBundle bundle : mLWStore.getBundles())
		{
			if (bundle.isFeatured() && bundle.isForSale())
			{
				bundles.add(bundle);
			}
		}

		if (bundles != null)
		{
			if (mIsTablet)
			{
				if (mBundlesList != null)
					mBundlesList.setBundles(getActivity().getSupportFragmentManager(), bundles);
			}
			else
			{
				if (mBundlesPager != null)
					mBundlesPager.setBundles(getActivity().getSupportFragmentManager(), bundles);
			}
		}

		// Starts a timed analytics event; onStop ends the event of the same name, picked by the
		// same bundle-over-owner order.
		if (mBundle != null)
		{
			Map<String, String> paramsBundlePreviewEnter = new HashMap<String, String>();
			paramsBundlePreviewEnter.put("bundle", mBundle.getProductIdentifier());
			FlurryAgent.logEvent("Bundle_Preview_Entered", paramsBundlePreviewEnter, true);
		}
		else if (mOwner != null)
		{
			Map<String, String> paramsBundlePreviewEnter = new HashMap<String, String>();
			paramsBundlePreviewEnter.put("artist", "" + mOwner.getID());
			FlurryAgent.logEvent("Artist_Preview_Entered", paramsBundlePreviewEnter, true);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Auto-scrolling stops while paused and resumes in onResume.
		if (mBundlesPager != null)
			mBundlesPager.setScrollAutomatic(false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mBundlesPager != null)
			mBundlesPager.setScrollAutomatic(true);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (mBundle != null)
		{
			FlurryAgent.endTimedEvent("Bundle_Preview_Entered");
		}
		else if (mOwner != null)
		{
			FlurryAgent.endTimedEvent("Artist_Preview_Entered");
		}
		Log.i("peldalia", "Bundle activity: On Stop");
		// Emptying the shared list and notifying drops the theme rows until onStart reloads them,
		// leaving the count at the four-row placeholder.
		if (mBundledProducts != null)
			mBundledProducts.clear();
		if (mActivityAdapter != null)
			mActivityAdapter.notifyDataSetChanged();

		if (mBundle != null)
			mBundle.deleteObserver(this);

		// Passing null releases the banners from whichever banner view was built.
		if (mIsTablet)
		{
			if (mBundlesList != null)
				mBundlesList.setBundles(getActivity().getSupportFragmentManager(), null);
		}
		else
		{
			if (mBundlesPager != null)
				mBundlesPager.setBundles(getActivity().getSupportFragmentManager(), null);
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result reaching this fragment is forwarded to the store.
		mLWStore.handleActivityResult(requestCode, resultCode, data);
	}

	private LinearLayout getBundleHeader()
	{
		// Built once and cached; later calls only refresh the buy button through
		// bundleStateChanged.
		if (mOfferLayout == null)
		{
			mOfferLayout = new LinearLayout(getActivity());
			mOfferLayout.setOrientation(LinearLayout.VERTICAL);
			mOfferLayout.setBackgroundResource(R.color.menuBackgroundDark);
			mOfferLayout.setPadding(0, ViewUtils.dpToPx(10), 0, ViewUtils.dpToPx(10));
			mLayoutInflater.inflate(R.layout.merge_bundle_header, mOfferLayout, true);

			TextView nameTextView = (TextView) mOfferLayout.findViewById(R.id.merge_bundle_header_special_offer_header);
			TextView descriptionTextView = (TextView) mOfferLayout.findViewById(R.id.merge_bundle_header_special_offer_description);
			mOfferBuyButton = (TextView) mOfferLayout.findViewById(R.id.merge_bundle_header_special_offer_buy_button);

			String name = "";
			String desc = "";
			// A bundle, with or without an owner, shows its name, description and buy button; an
			// owner alone shows a fixed title with no description or button.
			if (mBundle != null && mOwner != null)
			{
				name = mBundle.getName();
				desc = mBundle.getDescription();
				descriptionTextView.setVisibility(View.VISIBLE);
				mOfferBuyButton.setVisibility(View.VISIBLE);
			}
			else if (mOwner != null && mBundle == null)
			{
				name = getString(R.string.theme_store_artists_themes);
				descriptionTextView.setVisibility(View.GONE);
				mOfferBuyButton.setVisibility(View.GONE);
				
			}
			else if (mBundle != null && mOwner == null)
			{
				name = mBundle.getName();
				desc = mBundle.getDescription();
				descriptionTextView.setVisibility(View.VISIBLE);
				mOfferBuyButton.setVisibility(View.VISIBLE);
				
			}
			else
			{
				Log.e("peldalia", "ThemeStoreBundleFragment.getBundleHeader - Error: No bundle or owner passed by intent! nothing to display!");
			}

			// configure for the state of this bundle
			nameTextView.setText(name);
			descriptionTextView.setText(desc);
			// The buy listener is attached only when the button is visible, which lets that
			// listener rely on mBundle.
			if(mOfferBuyButton.getVisibility() == View.GONE)
				mOfferBuyButton.setOnClickListener(null);
			else
				mOfferBuyButton.setOnClickListener(mOfferBuyButtonOnClickListener);
		}
		// Runs on every call, cached or not, so the label follows the current purchase state; with
		// no bundle it does nothing.
		bundleStateChanged();

		return mOfferLayout;
	}

	private FrameLayout getArtistWebsiteButtonLayout()
	{
		if (mArtistWebsiteButtonLayout == null)
		{
			mArtistWebsiteButtonLayout = new FrameLayout(getActivity());
			mLayoutInflater.inflate(R.layout.merge_theme_store_artist_website_button, mArtistWebsiteButtonLayout, true);
			mArtistWebsiteButtonLayout.setPadding(0, 0, 0, ViewUtils.dpToPx(10));
			// Opens the owner's website; getView builds this row only for an owner that is an
			// artist with a non-null website URL.
			mArtistWebsiteButtonLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (mOwner != null)
					{
						CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Artist website clicked. ID: " + mOwner.getID());
						Map<String, String> paramsBundlePreviewArtistsWebsiteSelected = new HashMap<String, String>();
						paramsBundlePreviewArtistsWebsiteSelected.put("owner id", "" + mOwner.getID());
						FlurryAgent.logEvent("Bundle_Preview_Artists_Website_Selected", paramsBundlePreviewArtistsWebsiteSelected);
						Utils.openURL(getActivity(), mOwner.getWebsiteURL());
					}
				}
			});
		}

		return mArtistWebsiteButtonLayout;
	}

	private FrameLayout getBannersLayoutView()
	{
		if (mBundleBannersLayout == null)
		{
			mBundleBannersLayout = new FrameLayout(getActivity());
			mBundleBannersLayout.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));

			// Positive here, because the adapter, and so this row, exists only after the layout
			// listener saw a positive width.
			int width = mFragmentWidth;
			ArrayList<LWProductBundle> bundles = new ArrayList<LWProductBundle>();
			for (LWProductBundle bundle : mLWStore.getBundles())
			{
				if (bundle.isFeatured() && bundle.isForSale())
				{
					bundles.add(bundle);
				}
			}

			if (mIsTablet)
			{
				FeaturedBundleAdHorizontalList adGallery = new FeaturedBundleAdHorizontalList(getActivity(), null);
				adGallery.flurry_location = getClass().getName();
				double bannerRatio = mFromList ? FeaturedBundleAdHorizontalList.BUNDLE_SIZE_RATIO_PORTRAIT : FeaturedBundleAdHorizontalList.getSizeRatio(getActivity());
				// Height is the width divided by the banner ratio, scaled by
				// BANNER_ADS_HEIGHT_RATIO; a width of 800 and a ratio of 2.0 give 400 times that
				// constant.
				adGallery.setLayoutParams(new ListView.LayoutParams(width, (int) ((float) width / bannerRatio * Constants.BANNER_ADS_HEIGHT_RATIO)));
				adGallery.setBundles(getActivity().getSupportFragmentManager(), bundles);
				adGallery.setId(4096);
				// Kept in a field so onStart and onStop can reach it.
				mBundlesList = adGallery;
				mBundleBannersLayout.addView(adGallery);
			}
			else
			{
				FeaturedBundleAdPager adPager = new FeaturedBundleAdPager(getActivity());
				adPager.flurry_location = getClass().getName();
				// On phones the pager height is the width scaled by BANNER_ADS_HEIGHT_RATIO alone.
				adPager.setLayoutParams(new FrameLayout.LayoutParams(width, (int) (width * Constants.BANNER_ADS_HEIGHT_RATIO)));
				adPager.setBundles(getActivity().getSupportFragmentManager(), bundles);
				adPager.setId(4096);
				// Kept in a field so onStart, onStop, onPause, onResume and the scroll listener
				// can reach it.
				mBundlesPager = adPager;
				mBundleBannersLayout.addView(adPager);
			}

		}
		return mBundleBannersLayout;
	}

	private LinearLayout getThemesRow(ViewGroup parent)
	{
		ThemeRowViewHolder holder = new ThemeRowViewHolder();
		int layoutId = R.layout.theme_store_bundle_row;
		// The wide layout holds six thumbnails; this choice must match the one in getView, which
		// decides how many slots it fills.
		if (mIsDeviceTabletOrLandscape && !mFromList)
		{
			layoutId = R.layout.theme_store_bundle_row_land;
		}

		LinearLayout row = (LinearLayout) mLayoutInflater.inflate(layoutId, parent, false);
		row.setBackgroundResource(R.color.menuBackgroundDark);
		holder.themeImage1 = (NetworkImageView) row.findViewById(R.id.theme_store_bundle_row_image1);
		holder.themeImage2 = (NetworkImageView) row.findViewById(R.id.theme_store_bundle_row_image2);
		holder.themeImage3 = (NetworkImageView) row.findViewById(R.id.theme_store_bundle_row_image3);
		if (mIsDeviceTabletOrLandscape && !mFromList)
		{
			holder.themeImage4 = (NetworkImageView) row.findViewById(R.id.theme_store_bundle_row_image4);
			holder.themeImage5 = (NetworkImageView) row.findViewById(R.id.theme_store_bundle_row_image5);
			holder.themeImage6 = (NetworkImageView) row.findViewById(R.id.theme_store_bundle_row_image6);
		}

		holder.themeImage1.setOnClickListener(mThemesOnClickListener);
		holder.themeImage2.setOnClickListener(mThemesOnClickListener);
		holder.themeImage3.setOnClickListener(mThemesOnClickListener);

		if (mIsDeviceTabletOrLandscape && !mFromList)
		{
			holder.themeImage4.setOnClickListener(mThemesOnClickListener);
			holder.themeImage5.setOnClickListener(mThemesOnClickListener);
			holder.themeImage6.setOnClickListener(mThemesOnClickListener);
		}
		// getView reads this holder back from the tag when the row is recycled.
		row.setTag(holder);
		return row;
	}

	@Override
	public void update(final Observable observable, Object data)
	{
		// Observer callbacks run on whatever thread notified them, so the repaint is posted to
		// mMainHandler; the check skips notices from any bundle other than the current one.
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (observable == mBundle)
					bundleStateChanged();
			}
		});
	}

	@SuppressWarnings("incomplete-switch")
	private void bundleStateChanged()
	{
		if (mBundle != null)
		{
			LWInAppProduct.InAppProductState state = mBundle.getInAppProductState();
			// Error is the default label, kept when no case matches or when a not-purchased bundle
			// has no SKU details yet.
			mOfferBuyButton.setText("Error");
			switch (state)
			{
				case InAppProductStateNotPurchased:
					if (mBundle.getSKUDetails() != null)
						mOfferBuyButton.setText(mBundle.getSKUDetails().getPrice());
					break;
				case InAppProductStatePurchasing:
					mOfferBuyButton.setText(getString(R.string.purchasing));
					break;
				case InAppProductStatePurchased:
					mOfferBuyButton.setText(getString(R.string.purchased));
					break;
				case InAppProductStateVerifying:
					mOfferBuyButton.setText(getString(R.string.verifying));
					break;
				case InAppProductStateDownloading:
					// While downloading the label is left blank.
					mOfferBuyButton.setText("");
					break;
			}
		}
	}
}
