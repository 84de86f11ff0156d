/*
 * Shows featured bundles as a paged banner carousel that advances on its own every five seconds,
 * bouncing back and forth between the first and last page. A Handler re-posts the animatePager
 * runnable after each step, and attach, detach, touch and setScrollAutomatic each remove or
 * re-post it to start or stop the cycle. Each page is a BundleAdListFragment that carries only the
 * bundle ID in its arguments, looks the bundle up in LWStore on creation, loads its image on start
 * and opens the bundle's store screen when tapped.
 */
package com.peldalia.weatherwise.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWProductBundle;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.themes.ThemeStoreBundleActivity;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.FlurryHelper;
import com.peldalia.weatherwise.volley.ImageCacheManager;

import java.util.ArrayList;

public class FeaturedBundleAdPager extends ViewPager 
{
	
	/**
	 * Copied into each page fragment when the adapter creates it, so pages built before this is
	 * set carry the earlier value.
	 */
	public String flurry_location;
	
    public FeaturedBundleAdPager(Context context) 
    {
        super(context);
        init();
    }

    public FeaturedBundleAdPager(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init();
    }
	
	/**
	 * Milliseconds between automatic page changes, and the wait after a touch is released.
	 */
	private static final int ANIM_DELAY = 5000;
	
	private FeaturedBundlesPagerAdapter mAdapter = null;
	
	private Handler handler;
	/**
	 * Direction of the automatic scroll; flipped when the pager reaches either end.
	 */
	private boolean reverse = false;
	/**
	 * Kept so that reattaching to a window restarts the timer only while automatic scrolling is
	 * on.
	 */
	private boolean autoScroll = true;
	
	private void init()
	{
	    // A Handler made with no Looper argument posts to the thread constructing the view, so
	    // page changes run there.
	    handler = new Handler();
	    
	    handler.postDelayed(animatePager, ANIM_DELAY);
	}
	
	private Runnable animatePager = new Runnable()
	{
	   @Override
	    public void run() 
	   {
	        // Example with three pages moving forward: on page 2, page + 1 reaches the count, so
	        // reverse turns on and the pager goes to page 1; later on page 0, page - 1 is
	        // negative, so reverse turns off and it goes to page 1 again.
	        int page = getCurrentItem();
	        
	        if(reverse)
	        {
	        	if(page - 1 < 0)
	        	{
	        		reverse = false;
	        	}
	        }
	        else if(mAdapter != null && page + 1 >= mAdapter.getCount())
	        {
	        	reverse = true;
	        }
	        
	        int increment = reverse ? -1 : 1;
	        setCurrentItem(page + increment, true);
	        // Re-posting at the end of each step keeps the cycle going until a removeCallbacks
	        // call stops it.
	        handler.postDelayed(animatePager, ANIM_DELAY);
	    }
	};
	
	public void setBundles(FragmentManager fragmentManager, ArrayList<LWProductBundle> bundles)
	{
		if(mAdapter == null)
		{
			mAdapter = new FeaturedBundlesPagerAdapter(fragmentManager, bundles);
			this.setAdapter(mAdapter);
		}
		else
		{
			mAdapter.setBundles(bundles);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void setScrollAutomatic(boolean scrollAutomatically)
	{
		// Removing first keeps repeated calls from stacking several timers.
		handler.removeCallbacks(animatePager);
		autoScroll = scrollAutomatically;
		
		if(scrollAutomatically)
		{
			handler.postDelayed(animatePager, ANIM_DELAY);	
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Clears the callback posted from the constructor or an earlier attach before posting a
		// fresh one.
		handler.removeCallbacks(animatePager);
		if(autoScroll)
		{
			handler.postDelayed(animatePager, ANIM_DELAY);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Stops the runnable from paging a view that is no longer in a window.
		handler.removeCallbacks(animatePager);
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) 
	{
		// Every touch also goes through onTouchEvent here, so the timer pauses on press and
		// restarts on release even when a child view, such as the banner image with its click
		// listener, takes the touch.
		onTouchEvent(event);
	    return super.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    if (event.getAction() == MotionEvent.ACTION_DOWN) 
	    {
	        handler.removeCallbacks(animatePager);
	    }
	    else if (event.getAction() == MotionEvent.ACTION_UP) 
	    {
	        handler.postDelayed(animatePager, ANIM_DELAY);
	    }
	    
	    return super.onTouchEvent(event);
	}
	
	public class FeaturedBundlesPagerAdapter extends FragmentStatePagerAdapter
	{
		private ArrayList<LWProductBundle> mBundles = null;
		
		public FeaturedBundlesPagerAdapter(FragmentManager fm, ArrayList<LWProductBundle> bundles) 
		{
			super(fm);
			mBundles = bundles;
		}

		@Override
		public int getCount() 
		{
			return mBundles == null ? 0 : mBundles.size();
		}

		@Override
		public Fragment getItem(int position) 
		{
			// The analytics location is set on the fragment as a field, not as an argument.
			BundleAdListFragment frag = BundleAdListFragment.newInstance(mBundles.get(position));
			frag.flurry_location = flurry_location;

			return frag;
		}
		
		public void setBundles(ArrayList<LWProductBundle> bundles)
		{
			mBundles = bundles;
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			// A banner keeps its page while its bundle is still there; otherwise it is made again.
			int bundleID = ((Fragment) object).getArguments().getInt(BundleAdListFragment.FRAG_ARGS_BUNDLE_ID, -1);
			// The returned index follows a bundle that moved: a bundle shown on page 2 that is now
			// first in the new list returns 0. A fragment without the ID argument reads -1.
			for(int i = 0; mBundles != null && i < mBundles.size(); i++)
			{
				if(mBundles.get(i).getID() == bundleID)
				{
					return i;
				}
			}
			return POSITION_NONE;
		}
	}
	
	/**
	 * A fragment containing a simple view.
	 */
	public static class BundleAdListFragment extends Fragment 
	{
		public static final String FRAG_ARGS_BUNDLE_ID = "frag_args_bundle_id";
		
		public String flurry_location;
		
		LWProductBundle mBundle = null;
		   
		/**
		 * Only the ID goes into the arguments; the bundle object itself is fetched again from
		 * LWStore in onCreate.
		 */
		static BundleAdListFragment newInstance(LWProductBundle bundle) 
	    {
			BundleAdListFragment adFragment = new BundleAdListFragment();

	        // Supply bundle ID input as an argument.
	        Bundle args = new Bundle();
	        args.putInt(FRAG_ARGS_BUNDLE_ID, bundle.getID());
	        adFragment.setArguments(args);

	        return adFragment;
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);

	        Bundle args = getArguments();
	        if (args != null) 
	        {
	        	// -1 means no ID was supplied, and mBundle is then left null.
	        	int bundle = args.getInt(FRAG_ARGS_BUNDLE_ID, -1);
	        	if(bundle != -1)
	        	{
	        		mBundle = LWStore.getInstance().getBundle(bundle);
	        	}
        	}
	    }

	    private NetworkImageView mImage = null;
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	    {
	        View v = inflater.inflate(R.layout.theme_store_featured_bundle_ad, container, false);

	        mImage = (NetworkImageView)v.findViewById(R.id.theme_store_featured_bundle_image);
	        mImage.setOnClickListener(new OnClickListener() 
    		{
				@Override
				public void onClick(View arg0) 
				{
					// Log the selection.
					CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Bundle Ad selected: " + mBundle.getProductIdentifier());
					FlurryHelper.logBundleAdBannerSelected(mBundle.getProductIdentifier(), flurry_location);
					
					// The intent is built from the application context, while the fragment's
					// startActivity launches it through the hosting activity.
					Intent bundleActivityIntent = new Intent(getActivity().getApplicationContext(), ThemeStoreBundleActivity.class);
					
					bundleActivityIntent.putExtra("extra_theme_bundle", mBundle.getID());
					
					startActivity(bundleActivityIntent);
				}
			});
	        
	        return v;
	    }

	    @Override
	    public void onStart() 
	    {
	    	super.onStart();
	    
	        // Runs on every start, so the image URL is set again each time the fragment is
	        // started.
	        mImage.setImageUrl(mBundle.getBackgroundImageURL(), ImageCacheManager.getInstance().getImageLoader());
	    }
	}
}
