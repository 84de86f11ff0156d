/*
 * Shows the store's artists (product owners) sorted by name without regard to case, each row with
 * a theme count, plus a footer that opens a web page in a browser. Tapping a row passes the
 * owner's ID to the host activity, which must implement OnArtistSelectedListener; onAttach
 * enforces this. On landscape tablets the tapped row stays highlighted. Its position is saved
 * across recreation, so the list order must be the same when the fragment is rebuilt.
 */
package com.peldalia.weatherwise.themes.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWProductBundle;
import com.peldalia.weatherwise.iab.models.LWProductOwner;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.DeviceStateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ThemeStoreAllArtistsFragment extends Fragment
{
	// Container Activity must implement this interface
	public interface OnArtistSelectedListener
	{
		public void onArtistSelected(int position);
	}

	private View mAllArtistsView;
	private ListView mArtistsListView;
	private ArrayList<LWProductOwner> mProductOwners;
	private ArtistAdapter mArtistsAdapter;
	
	private boolean mIsLandscapeTablet;
	
	private TextView mGetToolsTextView;
	private OnArtistSelectedListener mCallback;
	
	private LayoutInflater mLayoutInflater;
	/**
	 * -1 means nothing is selected; no row has a negative position, so no row gets highlighted.
	 */
	private int mSelectedIndex = -1;
	private static final String SELECTED_INDEX = "selected_index";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Recomputed on each view creation. Only when this is true does getView draw the selection
		// highlight.
		mIsLandscapeTablet = DeviceStateHelper.isDeviceATablet(getActivity()) && DeviceStateHelper.isDeviceLandscape(getActivity());
		mLayoutInflater = inflater;
		mAllArtistsView = inflater.inflate(R.layout.theme_store_all_artists, container, false);

		LWProductOwner[] owners = LWStore.getInstance().getOwners();
		// Arrays.asList gives a view backed by the store's array. Copying it into a new ArrayList
		// lets the sort reorder this list without writing into that array.
		mProductOwners = new ArrayList<LWProductOwner>(Arrays.asList(owners));
		Collections.sort(mProductOwners, new Comparator<LWProductOwner>()
		{
			@Override
			public int compare(LWProductOwner lhs, LWProductOwner rhs)
			{
				// With this comparison, for example, "alice" sorts before "Bob", which a
				// case-sensitive comparison would not do.
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		
		// The restored index is a position in the sorted list, so it points at the same artist
		// only if the store returns the same owners.
		if (savedInstanceState != null)
			mSelectedIndex = savedInstanceState.getInt(SELECTED_INDEX, -1);
		
		getViews();
		return mAllArtistsView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			// Failing fast here means mCallback can be used in onItemClick without a type check.
			mCallback = (OnArtistSelectedListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	
	private OnClickListener mGetToolsClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			CrashlyticsHelper.log(Log.DEBUG, "appdev", "Get Tools Clicked");
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://toolsite.example/access"));
			startActivity(browserIntent);
		}
	};

	public void getViews()
	{
		mArtistsListView = (ListView) mAllArtistsView.findViewById(R.id.theme_store_all_artists_list_view);
		
		// A ListView footer needs AbsListView.LayoutParams, so the inflated footer goes inside
		// this wrapper. Inflating with attachToRoot set to true returns the wrapper itself, and
		// findViewById then searches inside it.
		LinearLayout footerWrapper = new LinearLayout(getActivity());
		footerWrapper.setOrientation(LinearLayout.VERTICAL);
		footerWrapper.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		ViewGroup footer = (ViewGroup) mLayoutInflater.inflate(R.layout.theme_store_get_tools_view, footerWrapper, true);
		mGetToolsTextView = (TextView) footer.findViewById(R.id.theme_store_get_tools_text_view);

		mGetToolsTextView.setOnClickListener(mGetToolsClickListener);
		// The footer is added before setAdapter is called, because older platform versions reject
		// header or footer views added after an adapter is set.
		mArtistsListView.addFooterView(footerWrapper);

		mArtistsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The footer takes the position right after the last artist. With 5 artists,
				// positions 0 to 4 are rows and 5 is the footer, which fails this check, so only
				// the TextView's own listener reacts to it.
				if(position < mArtistsAdapter.getCount())
				{
					LWProductOwner owner = (LWProductOwner) mArtistsAdapter.getItem(position);
					mSelectedIndex = position;
					// This redraws all rows so the highlight moves from the old selected row to
					// the new one.
					mArtistsAdapter.notifyDataSetChanged();
					// The value passed is the owner's ID from the store, not the list position.
					mCallback.onArtistSelected(owner.getID());
				}
			}
		});
		mArtistsAdapter = new ArtistAdapter();
		mArtistsListView.setAdapter(mArtistsAdapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_INDEX, mSelectedIndex);
	}

	private class ArtistAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// An empty list shows only the footer instead of crashing before the owners are
			// loaded.
			return mProductOwners == null ? 0 : mProductOwners.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mProductOwners == null ? null : mProductOwners.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The list position doubles as the row ID, so IDs stay valid only until the list order
			// changes.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ArtistViewHolder holder;
			// A new row view is inflated only when there is none to recycle. Its subviews are
			// cached in the tag so that recycled rows skip findViewById.
			if (convertView == null)
			{
				holder = new ArtistViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.theme_store_all_artists_row_item, parent, false);

				holder.artistName = (TextView) convertView.findViewById(R.id.theme_store_all_artists_row_artist_name_text_view);
				holder.numOfThemes = (TextView) convertView.findViewById(R.id.theme_store_all_artists_row_number_of_themes_text_view);
				holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.theme_store_all_artists_row_layout);
				
				convertView.setTag(holder);
			} else
			{
				holder = (ArtistViewHolder) convertView.getTag();
			}

			LWProductOwner owner = (LWProductOwner) getItem(position);

			holder.artistName.setText(owner.getName());
			
			LWProductBundle artistBundle = null;
			// Scans the owner's bundle IDs for the first bundle whose owner ID matches this owner,
			// and uses its product count. For example, with bundles {7, 9}, where bundle 7 belongs
			// to someone else and bundle 9 belongs to this owner and holds 4 products, the row
			// shows "4 Themes". If no bundle matches, the owner's own product list is counted.
			if(owner.getBundleIDs() != null && owner.getBundleIDs().length > 0)
			{
				for(int bundleID : owner.getBundleIDs())
				{
					LWProductBundle bundle = LWStore.getInstance().getBundle(bundleID);
					if(bundle.getOwnerID().intValue() == owner.getID())
					{
						artistBundle = bundle;
						break;
					}
				}
			}
			
			if (artistBundle != null)
			{
				holder.numOfThemes.setText(artistBundle.getProductIDs().length + " Themes");
			} else
			{
				holder.numOfThemes.setText(owner.getProductIDs().length + " Themes");
			}
	
			// Both branches set the background, because a recycled row may still carry the gray
			// highlight from an earlier position.
			if(mIsLandscapeTablet && position == mSelectedIndex)
			{
				holder.rowLayout.setBackgroundColor(getResources().getColor(R.color.gray));
			}else
			{
				holder.rowLayout.setBackgroundColor(Color.TRANSPARENT);
			}

			return convertView;
		}
	}
	
	/**
	 * Caches one row's subviews in the row's tag so that rebinding needs no lookups.
	 */
	private class ArtistViewHolder
	{
		public TextView artistName;
		public TextView numOfThemes;
		public RelativeLayout rowLayout;
	}
}
