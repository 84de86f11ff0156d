/*
 * Shows one theme preview image fetched over the network through the shared image loader. The URL
 * must be set with setImageURL before the view is created, and it is kept in the saved-state
 * bundle so that a recreated fragment can load the same image.
 */
package com.peldalia.weatherwise.themes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.volley.ImageCacheManager;

public class ThemePreviewPageFragment extends Fragment
{
	private String mURL;
	/**
	 * The bundle key that stores mURL between onSaveInstanceState and the next onCreateView.
	 */
	private final String URL_KEY = "url_key";
	private NetworkImageView mImage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_theme_preview_image, container, false);
		
		// A fragment the system recreates is a new instance whose mURL was never set, so the URL
		// has to come back from the bundle before the image is requested.
		if (savedInstanceState != null)
			mURL = savedInstanceState.getString(URL_KEY);
		
		mImage = (NetworkImageView) rootView.findViewById(R.id.theme_store_theme_preview_pager_image);
		
		// The image is loaded through the app-wide ImageLoader, so previews share one cache
		// instead of each fragment fetching on its own.
		mImage.setImageUrl(mURL, ImageCacheManager.getInstance().getImageLoader());
		return rootView;
	}
	
	public void setImageURL(String URL)
	{
		mURL = URL;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString(URL_KEY, mURL);
		super.onSaveInstanceState(outState);
	}
}
