package com.peldalia.weatherwise.themes.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.peldalia.weatherwise.R;

/**
 * Tells the user that the theme store failed to load.
 */
public class ThemeStoreLoadFailDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.theme_store_title)
				.setMessage(R.string.theme_store_loading_failed)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
