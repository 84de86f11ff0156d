/*
 * Shows a row of up to seven page dots plus a separate current-location dot, using values from a
 * data source the owner sets. init inflates the layout into this LinearLayout and keeps the seven
 * dot views in order. refresh reads the dot count, selected index and current-location flag from
 * the data source, then shows, hides and swaps images on those kept views. With no data source
 * set, refresh redraws from the last stored values, which start as zero dots and no current
 * location.
 */
package com.peldalia.weatherwise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.interfaces.HUDItem;
import com.peldalia.weatherwise.interfaces.PagerDotsDataSource;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;

public class PagerDotsView extends LinearLayout implements HUDItem {
	private static final int MAX_DOTS = 7;
	private PagerDotsDataSource mDataSource;
	private ImageView mCurrentLocationDot;
	private int mNumberOfDots;
	private int mSelectedDotIndex;
	private ArrayList<ImageView> mArrayOfDotViews;
	private boolean mHasSelectedCurrentLocation = false;
	
	public PagerDotsView(Context context) {
		super(context);
		init(context);
	}

	public PagerDotsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PagerDotsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
	    LayoutInflater li;
	    li = (LayoutInflater)context.getSystemService(inflater);
	        
	    // Passing attachToRoot as true puts the dots under this layout, which the findViewById
	    // lookups below depend on.
	    li.inflate(R.layout.merge_pager_dots, this, true);
	    
		mCurrentLocationDot = (ImageView) findViewById(R.id.current_location_dot);
		
	    // The list order is the on-screen order, because refresh compares each list index with the
	    // dot count and the selected index.
	    mArrayOfDotViews = new ArrayList<ImageView>();
	    mArrayOfDotViews.add( (ImageView) findViewById(R.id.pager_dot_1) );
	    mArrayOfDotViews.add( (ImageView) findViewById(R.id.pager_dot_2) );
	    mArrayOfDotViews.add( (ImageView) findViewById(R.id.pager_dot_3) );
	    mArrayOfDotViews.add( (ImageView) findViewById(R.id.pager_dot_4) );
	    mArrayOfDotViews.add( (ImageView) findViewById(R.id.pager_dot_5) );
	    mArrayOfDotViews.add( (ImageView) findViewById(R.id.pager_dot_6) );
	    mArrayOfDotViews.add( (ImageView) findViewById(R.id.pager_dot_7) );
	    
	    mNumberOfDots = 0;
	    mSelectedDotIndex = 0;
	}
	
	/**
	 * This does not redraw; call refresh afterwards to apply the new source's values.
	 */
	public void setDataSource(PagerDotsDataSource aDataSource) {
		mDataSource = aDataSource;
	}

	@Override
	public void refresh(boolean animated) {
		if( mDataSource != null ) {
			mNumberOfDots = mDataSource.getNumberOfDots();
			mSelectedDotIndex = mDataSource.getSelectedDotIndex();
			mHasSelectedCurrentLocation = mDataSource.hasSelectedCurrentLocation();
		}
		
		// When the current location is selected, only the current location dot is lit
		if( mHasSelectedCurrentLocation ) {
			for( int i = 0; i < mArrayOfDotViews.size(); i++) {
				ImageView currentDotImage = mArrayOfDotViews.get(i);
				// Dots at or past the count are set to GONE, so they take no space; a count above
				// seven still shows only the seven kept dots.
				if(i < mNumberOfDots) {
					currentDotImage.setVisibility(View.VISIBLE);
					if( i == mSelectedDotIndex ) {
						currentDotImage.setImageResource(R.drawable.hud_location_dot_off);
					} else {
						currentDotImage.setImageResource(R.drawable.hud_location_dot_off);
					}
				} else {
					currentDotImage.setVisibility(View.GONE);
				}
			}
			
			mCurrentLocationDot.setImageResource(R.drawable.hud_current_location_dot_on);
		} else {
			for( int i = 0; i < mArrayOfDotViews.size(); i++) {
				ImageView currentDotImage = mArrayOfDotViews.get(i);
				if(i < mNumberOfDots) {
					currentDotImage.setVisibility(View.VISIBLE);
					// Example: a count of 3 with selected index 1 lights dot 1, dims dots 0 and 2,
					// and hides dots 3 to 6. A selected index outside 0 to count-1 leaves every
					// visible dot off.
					if( i == mSelectedDotIndex ) {
						currentDotImage.setImageResource(R.drawable.hud_location_dot_on);
					} else {
						currentDotImage.setImageResource(R.drawable.hud_location_dot_off);
					}
				} else {
					currentDotImage.setVisibility(View.GONE);
				}
			}
			
			mCurrentLocationDot.setImageResource(R.drawable.hud_current_location_dot_off);
		}
	}

	@Override
	public Animator getRefreshAnimator() {
		return null;
	}
}
