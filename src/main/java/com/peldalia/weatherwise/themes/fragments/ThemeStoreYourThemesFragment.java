/*
 * Lists the user's themes. These are the installed ones, plus store products and themes earned
 * from promotions once the store has finished launching. Two adapters hold the data: a main list,
 * and a delete-state list built from it that holds only deletable themes. The editing flag decides
 * which one the list shows. onStart either waits for the store-launch local broadcast or adds the
 * free-themes header at once, then reloads. A tap deletes a theme (after confirmation) while
 * editing, otherwise downloads it or makes it the current theme.
 */
package com.peldalia.weatherwise.themes.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.database.ThemeManager;
import com.peldalia.weatherwise.fragments.OptionPromptDialogFragment;
import com.peldalia.weatherwise.fragments.OptionPromptDialogFragment.OptionPromptListener;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.themes.ThemeStoreFreeThemesActivity;
import com.peldalia.weatherwise.themes.adapters.YourThemesAdapter;
import com.peldalia.weatherwise.themes.adapters.YourThemesAdapter.DeleteStateYourThemesAdapter;
import com.peldalia.weatherwise.themes.adapters.YourThemesAdapter.OnThemeSelectedListener;
import com.peldalia.weatherwise.themes.helpers.ChallengeManager;
import com.peldalia.weatherwise.themes.helpers.PromotionManager;
import com.peldalia.weatherwise.themes.models.ThemeWrapper;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeStoreYourThemesFragment extends ListFragment implements OnThemeSelectedListener
{
	/**
	 * Set in onActivityCreated, which runs before onStart, so it is ready for registering and
	 * unregistering the receiver in onStart and onStop.
	 */
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Lives only in this field and is not put in the saved-state bundle. It survives stop and
	 * start, but not recreation.
	 */
	private boolean mEditing = false;
	
	private YourThemesAdapter mThemesAdapter;
	private DeleteStateYourThemesAdapter mDeleteStateThemesAdapter;

	/**
	 * Non-null only while the fragment waits for the store to finish launching. onStop clears it.
	 */
	private StoreLaunchReceiver mStoreLaunchReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());

		// A transparent selector with no dividers leaves the row layouts to draw all the visual
		// separation.
		getListView().setSelector(android.R.color.transparent);
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// If the store failed to launch, no receiver is registered and no header is added.
		// loadThemes below then falls back to installed themes only.
		if (!LWStore.getInstance().failedToLaunch())
		{
			if (!LWStore.getInstance().finishedLaunching())
			{
				// The store is still launching, so the header and store themes are deferred until
				// StoreLaunchReceiver hears the broadcast.
				mStoreLaunchReceiver = new StoreLaunchReceiver();
				mBroadcastManager.registerReceiver(mStoreLaunchReceiver, new IntentFilter("lwstore_launch_finished_action"));
			}else if(LWStore.getInstance().finishedLaunching())
			{
				inflateHeader();
			}
		}
		// The list reloads on every start, so themes installed or deleted while the fragment was
		// stopped show up.
		loadThemes();

		// Sets the list to the adapter that matches the current editing state on every start.
		if (mEditing)
		{
			refreshDeleteStateThemes();
			setListAdapter(getDeleteStateThemesAdapter());
		}else
		{
			setListAdapter(getThemesAdapter());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		mBroadcastManager.unregisterReceiver(mStoreLaunchReceiver);
		mStoreLaunchReceiver = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The adapter's data is emptied and the field dropped, so the next getThemesAdapter call
		// builds a new adapter.
		getThemesAdapter().clear();

		mThemesAdapter = null;
	}
	
	public void inflateHeader()
	{
		// This guard keeps a second header from being added when onStart runs again, or when the
		// broadcast arrives after the header already exists.
		if(getListView().getHeaderViewsCount() <= 0)
		{
			
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.row_theme_manager_free_themes_button, null);

			TextView countTextView = (TextView) v.findViewById(R.id.theme_store_manager_free_themes_button_number);
			countTextView.setText("" + ChallengeManager.getInstance().getChallenges().size());
			
			RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.theme_store_manager_free_themes_button);
			layout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CrashlyticsHelper.log(Log.DEBUG, "appdev", "Free themes button selected.");
					
					Intent freeThemesIntent = new Intent(getActivity(), ThemeStoreFreeThemesActivity.class);
					getActivity().startActivity(freeThemesIntent);
				}
			});
			// The adapter is detached and then reattached around addHeaderView, because older
			// platform versions throw if a header is added while an adapter is set. Reattaching
			// also lets the ListView wrap the adapter so the header appears.
			android.widget.ListAdapter adapter = getListAdapter();
			setListAdapter(null);
			getListView().addHeaderView(v);
			setListAdapter(adapter);
		}
	}
	
	private void refreshData()
	{
		loadThemes();
	}

	private class StoreLaunchReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing extra counts as failure, which leaves the installed-only list in place.
			boolean success = intent.getBooleanExtra("lwstore_broadcast_extra_success", false);
			
			if (success)
			{
				// The header is added first, then the list is reloaded, now that finishedLaunching
				// lets store products in.
				inflateHeader();
				refreshData();
			}
		}
	}

	private void loadThemes()
	{
		if (LWStore.getInstance().finishedLaunching())
		{
			CrashlyticsHelper.log(Log.DEBUG, "appdev", "Loading Installed and Store Themes!");
			loadInstalledAndDownloadableStoreThemes();
		} else
		{
			CrashlyticsHelper.log(Log.DEBUG, "appdev", "Loading ONLY Installed!");
			loadOnlyInstalledThemes();
		}
		
		// The delete-state list is derived from the main list, so it has to be rebuilt after every
		// reload or it would show stale themes.
		refreshDeleteStateThemes();
	}
	
	private void loadInstalledAndDownloadableStoreThemes()
	{
		ArrayList<String> productIdentifiers = ThemeManager.getInstance().getInstalledThemeProductIdentifiers();
		
		LWProduct[] products = LWStore.getInstance().getProducts();
		String[] promotions = PromotionManager.getThemesEarnedFromPromotion(getActivity().getApplicationContext());
		
		for(int i = 0; i < promotions.length; i++)
		{
			// Earned promotion IDs carry a "promotion_" marker. The stripped ID is checked against
			// installed themes, and only a theme not yet installed is added, still carrying its
			// marker. For example, "promotion_x" is added only when "x" is not installed, which
			// keeps an installed theme from appearing twice.
			String promotion = promotions[i].replace("promotion_", "");
			
			if(!productIdentifiers.contains(promotion))
				productIdentifiers.add(promotions[i]);
		}
		
		String[] identifiers = productIdentifiers.toArray(new String[productIdentifiers.size()]);
		
		ThemeWrapper[] wrappers = ThemeWrapper.createThemeWrappers(identifiers, products);
		
		getThemesAdapter().clear();
		for(ThemeWrapper wrapper : wrappers)
		{
			// Only wrappers that pass includeInYourThemes are shown, so store products that don't
			// belong in this list are filtered out.
			if (wrapper.includeInYourThemes(getActivity()))
				getThemesAdapter().add(wrapper);
		}
	}
	
	/**
	 * Builds an array of a's runtime component type, copies a to the start and b right after it.
	 * Lengths 2 and 3 give 5 elements, with b starting at index 2.
	 */
	public <T> T[] concatenate (T[] a, T[] b) {
	    int aLen = a.length;
	    int bLen = b.length;

	    @SuppressWarnings("unchecked")
	    T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen+bLen);
	    System.arraycopy(a, 0, c, 0, aLen);
	    System.arraycopy(b, 0, c, aLen, bLen);

	    return c;
	}

	private void loadOnlyInstalledThemes()
	{
		ArrayList<String> productIdentifiers = ThemeManager.getInstance().getInstalledThemeProductIdentifiers();
		String[] identifiers = productIdentifiers.toArray(new String[productIdentifiers.size()]);
		
		// Without store data, the wrappers are built from identifiers alone, and all of them are
		// added with no includeInYourThemes filter.
		ThemeWrapper[] wrappers = ThemeWrapper.createThemeWrappers(identifiers);
		
		List<ThemeWrapper> wrapperList = Arrays.asList(wrappers);
		
		getThemesAdapter().clear();
		getThemesAdapter().addAll(wrapperList);
	}
	
	private YourThemesAdapter getThemesAdapter()
	{
		// Created on demand because onDestroy nulls the field and loadThemes may run before any
		// adapter exists. This fragment receives the row selections.
		if (mThemesAdapter == null)
		{
			mThemesAdapter = new YourThemesAdapter(getActivity(), new ArrayList<ThemeWrapper>());
			mThemesAdapter.setOnThemeSelectedListener(this);
		}
			
		return mThemesAdapter;
	}
	
	private void refreshDeleteStateThemes()
	{
		ArrayList<ThemeWrapper> themes = getThemesAdapter().getThemes();
		ArrayList<ThemeWrapper> deletableThemes = new ArrayList<ThemeWrapper>();
		
		for(ThemeWrapper wrapper : themes)
		{
			// Only wrappers that report canBeDeleted go into the editing list.
			if(wrapper.canBeDeleted())
				deletableThemes.add(wrapper);
		}
		
		getDeleteStateThemesAdapter().clear();
		getDeleteStateThemesAdapter().addAll(deletableThemes);
	}
	
	private DeleteStateYourThemesAdapter getDeleteStateThemesAdapter()
	{
		if (mDeleteStateThemesAdapter == null)
		{
			// Created on demand like the main adapter, and wired to this fragment so taps in
			// editing mode reach onThemeSelected.
			mDeleteStateThemesAdapter = new DeleteStateYourThemesAdapter(getActivity(), new ArrayList<ThemeWrapper>());
			mDeleteStateThemesAdapter.setOnThemeSelectedListener(this);
		}
			
		return mDeleteStateThemesAdapter;
	}

	@Override
	public void onThemeSelected(ThemeWrapper themeWrapper)
	{
		CrashlyticsHelper.log(Log.DEBUG, "appdev", "Theme selected: " + themeWrapper.getProductIdentifier());
		Map<String, String> params = new HashMap<String, String>();
		params.put("theme", themeWrapper.getProductIdentifier());
		
		if(mEditing)
		{
			// In editing mode, tapping the current theme does nothing.
			if(!themeWrapper.isCurrentTheme()) // can not delete current theme
			{
				CrashlyticsHelper.log(Log.DEBUG, "appdev", "Delete prompt");
				promptToDeleteUserTheme(themeWrapper);
			}
		}else if(themeWrapper.isDownloadable(getActivity()))
		{
			CrashlyticsHelper.log(Log.DEBUG, "appdev", "Start download");
			if(themeWrapper.updateAvailable())
				FlurryAgent.logEvent("Your_Themes_Theme_Update", params);
			else
				FlurryAgent.logEvent("Your_Themes_Theme_Download", params);
			LWStore.getInstance().downloadProduct(getActivity(), getActivity().getSupportFragmentManager(), themeWrapper.getLWProduct());
		} else if(themeWrapper.isThemeInstalled() && !themeWrapper.isCurrentTheme()){
			
			CrashlyticsHelper.log(Log.DEBUG, "appdev", "Use theme");
			FlurryAgent.logEvent("Your_Themes_Theme_Use", params);
			ThemeManager.getInstance().setCurrentTheme(getActivity(), themeWrapper.getProductIdentifier());
			// The rows are redrawn after the current theme changes so they show the new choice.
			getThemesAdapter().notifyDataSetChanged();
		}
	}
	
	public void toggleEditing()
	{
		CrashlyticsHelper.log(Log.DEBUG, "appdev", "Edit toggle");
		Map<String, String> params = new HashMap<String, String>();
		params.put("editing enabled", mEditing ? "false" : "true");
		FlurryAgent.logEvent("Your_Themes_Edit_Toggle");
		setEditing(!mEditing);
	}
	
	public void setEditing(boolean edit)
	{
		// When the mode is unchanged, nothing happens, so the adapter isn't swapped needlessly.
		if(mEditing != edit)
		{
			mEditing = edit;
			CrashlyticsHelper.log(Log.DEBUG, "appdev", "Editting set to: " + (mEditing ? "True" : "False"));
			if(mEditing)
			{
				// The deletable list is rebuilt before it is shown, so it matches the main list's
				// current contents.
				refreshDeleteStateThemes();
				setListAdapter(getDeleteStateThemesAdapter());
			}else
			{
				setListAdapter(getThemesAdapter());
			}
		}
	}
	
	private void promptToDeleteUserTheme(final ThemeWrapper wrapper)
	{
		final Map<String, String> params = new HashMap<String, String>();
		params.put("theme", wrapper.getProductIdentifier());
		FlurryAgent.logEvent("Your_Themes_Theme_Delete_Prompt", params);
		
		String promptTitle = "Delete Theme";
		String message = "Are you sure you want to delete this theme?";
		
		OptionPromptDialogFragment fragment = OptionPromptDialogFragment.newInstance(promptTitle, message, "No", "Yes");
		// Only the accept callback deletes. The cancel callback just logs.
		fragment.setListener(new OptionPromptListener()
		{
			@Override
			public void onOptionPromptCancelClick(DialogFragment dialog)
			{
				FlurryAgent.logEvent("Your_Themes_Theme_Delete_Cancelled", params);
				CrashlyticsHelper.log(Log.DEBUG, "appdev", "User did NOT delete the theme.");
			}
			
			@Override
			public void onOptionPromptAcceptClick(DialogFragment dialog)
			{
				FlurryAgent.logEvent("Your_Themes_Theme_Deleted", params);
				deleteUserTheme(wrapper);
				CrashlyticsHelper.log(Log.DEBUG, "appdev", "User DELETED the theme. ID: " + wrapper.getProductIdentifier());
			}
		});
		
		fragment.show(getActivity().getSupportFragmentManager(), "theme_delete");
	}
	
	private void deleteUserTheme(ThemeWrapper wrapper)
	{
		// After the theme is deleted, the main list is rebuilt from installed and store data, and
		// then the deletable list is rebuilt from it. The order matters, because the second list
		// is derived from the first.
		ThemeManager.getInstance().deleteTheme(wrapper.getProductIdentifier());

		loadInstalledAndDownloadableStoreThemes();
		refreshDeleteStateThemes();
		
		getDeleteStateThemesAdapter().notifyDataSetChanged();
	}
}
