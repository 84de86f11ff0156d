package com.peldalia.weatherwise.widgets;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A support-library Fragment that inflates a preference XML into a list and hands the root
 * PreferenceScreen to its activity, which must implement OnPreferenceAttachedListener.
 */
public class PreferenceListFragment extends Fragment
{
	private int mXmlId;
	private PreferenceManager mPreferenceManager;

	public interface OnPreferenceAttachedListener
	{
		public void onPreferenceAttached(PreferenceScreen root, int xmlId);
	}

	public PreferenceListFragment()
	{
	}

	public void setXMLID(int xmlId)
	{
		mXmlId = xmlId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(getActivity());
		mPreferenceManager = new PreferenceManager(getActivity(), 100);
		PreferenceScreen root = mPreferenceManager.inflateFromResource(getActivity(), mXmlId, null);

		// Listeners are set before the list binds, so clicks and view binds reach the activity
		((OnPreferenceAttachedListener) getActivity()).onPreferenceAttached(root, mXmlId);
		root.bind(list);
		return list;
	}
}
