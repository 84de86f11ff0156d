/*
 * Shows featured product bundles as a horizontally scrolling strip of banner images, each sized
 * from the window width and opening the bundle's store screen when tapped. setBundles builds the
 * inner BaseAdapter on its first call and afterwards only swaps the adapter's list and notifies
 * it. The click listener reads items back through that same adapter, so a tap resolves against the
 * list most recently passed in. Each row's image is fetched by URL through the shared Volley image
 * loader.
 */
package com.peldalia.weatherwise.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.devsmart.android.ui.HorizontalListView;
import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWProductBundle;
import com.peldalia.weatherwise.themes.ThemeStoreBundleActivity;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.DeviceStateHelper;
import com.peldalia.weatherwise.utils.FlurryHelper;
import com.peldalia.weatherwise.utils.Utils;
import com.peldalia.weatherwise.utils.ViewUtils;
import com.peldalia.weatherwise.volley.ImageCacheManager;

import java.util.ArrayList;

public class FeaturedBundleAdHorizontalList extends HorizontalListView 
{
	/**
	 * Analytics location sent with each selection event; it is read when the tap happens, so
	 * setting it after setBundles still takes effect.
	 */
	public String flurry_location;
	
	/**
	 * These are divisors of the window width, not multipliers: a portrait banner is the window
	 * width / 1.2 and a landscape banner is the width / 1.9.
	 */
	public static final float		BUNDLE_SIZE_RATIO_PORTRAIT = 1.2f;
	public static final float		BUNDLE_SIZE_RATIO_LANDSCAPE = 1.9f;
	
	private LayoutInflater			mLayoutInflater;
	
	private FeaturedBundlesListAdapter mAdapter;
	
	public FeaturedBundleAdHorizontalList(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		// The context must be an Activity, or this cast throws ClassCastException when the view is
		// inflated.
		mLayoutInflater = ((Activity)context).getLayoutInflater();

		setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) 
			{
				// Taps that arrive before any bundles have been set are ignored.
				if(mAdapter != null)
				{
					LWProductBundle bundle = (LWProductBundle)mAdapter.getItem(position);
					
					// Log the selection.
					CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Bundle Ad selected: " + bundle.getProductIdentifier());
					FlurryHelper.logBundleAdBannerSelected(bundle.getProductIdentifier(), flurry_location);

					Intent bundleActivityIntent = new Intent(getContext(), ThemeStoreBundleActivity.class);
					
					// The store screen receives the bundle's numeric ID, not its product
					// identifier.
					bundleActivityIntent.putExtra("extra_theme_bundle", bundle.getID());
					getContext().startActivity(bundleActivityIntent);
				}
			}
		});
	}
	
	public void setBundles(FragmentManager fragmentManager, ArrayList<LWProductBundle> bundles)
	{
		if(mAdapter == null)
		{
			mAdapter = new FeaturedBundlesListAdapter(bundles);
			this.setAdapter(mAdapter);
		}
		else
		{
			mAdapter.setBundles(bundles);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private class FeaturedBundlesListAdapter extends BaseAdapter
	{
		private ArrayList<LWProductBundle> mBundles;

		public FeaturedBundlesListAdapter(ArrayList<LWProductBundle> bundles)
		{
			mBundles = bundles;
		}
		
		public void setBundles(ArrayList<LWProductBundle> bundles)
		{
			mBundles = bundles;
		}
		
		@Override
		public int getCount() 
		{
			// A null list counts as empty, so getView and getItem are never asked for a row in
			// that case.
			return mBundles == null ? 0 : mBundles.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return mBundles == null ? null : mBundles.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return (long)position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			BundlesListViewHolder viewHolder;

			LWProductBundle bundle = (LWProductBundle)getItem(position);
			
			// Size and padding are set only when a row is first inflated, so recycled rows keep
			// the size computed for the orientation at that time.
			if (convertView == null)
			{
				convertView = mLayoutInflater.inflate(R.layout.theme_store_main_menu_bundle_row_item, parent, false);
				
				viewHolder = new BundlesListViewHolder();
				viewHolder.bundleImage = (NetworkImageView)convertView.findViewById(R.id.theme_store_main_menu_bundle_image);
				
				// Set the correct size.
				double windowWidth = Utils.getWindowDimensions(getContext()).width;
				
				// Size the image relative to the window width.
				int imageWidth = (int)(windowWidth/getSizeRatio(getContext()));
				// Example: a 1080 px wide portrait window gives 1080 / 1.2 = 900 px width, and the
				// height is 900 times BANNER_ADS_HEIGHT_RATIO, truncated to an int.
				int imageHeight = (int)(imageWidth*Constants.BANNER_ADS_HEIGHT_RATIO);
				
				viewHolder.bundleImage.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
				
				// Add padding around the bundle image.
				int bundleItemPadding = ViewUtils.dpToPx(6);
				viewHolder.bundleImage.setPadding(bundleItemPadding, bundleItemPadding, bundleItemPadding, bundleItemPadding);
				
				// Store the view holder with the view.
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (BundlesListViewHolder)convertView.getTag();
			}
		
			// Get the background image of this bundle.
			String url = bundle.getBackgroundImageURL();
			
			// Clearing the bitmap first stops a recycled row from showing the previous bundle's
			// image while the new URL loads.
			viewHolder.bundleImage.setImageBitmap(null);
			viewHolder.bundleImage.setImageUrl(url, ImageCacheManager.getInstance().getImageLoader());
			
			return convertView;
		}
	}
	
	/**
	 * Checked against the device orientation on every call, so sizes computed later follow a
	 * rotation.
	 */
	public static double getSizeRatio(Context context)
	{
		return DeviceStateHelper.isDeviceLandscape(context) ? BUNDLE_SIZE_RATIO_LANDSCAPE : BUNDLE_SIZE_RATIO_PORTRAIT;
	}
	
	private class BundlesListViewHolder
	{
		public NetworkImageView bundleImage;
	}
}
