/*
 * A prompt whose texts are stored as fragment arguments by newInstance, so they survive the
 * fragment being recreated. The listener is a plain field, so a recreated fragment has none until
 * setListener is called again. The cancel button is always added. The title and the accept button
 * appear only when their text is non-null.
 */
package com.peldalia.weatherwise.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A prompt with a message and one or two buttons: cancel, and accept when its text is given. The
 * listener, if set, hears which button was pressed.
 */
public class OptionPromptDialogFragment extends DialogFragment {

	public interface OptionPromptListener {
		void onOptionPromptCancelClick(DialogFragment dialog);

		void onOptionPromptAcceptClick(DialogFragment dialog);
	}

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_CANCEL = "cancel";
	private static final String ARG_ACCEPT = "accept";

	private OptionPromptListener mListener;

	/**
	 * Use this instead of the constructor so the texts go into the arguments bundle; a null title
	 * or null accept text leaves that part out of the dialog.
	 */
	public static OptionPromptDialogFragment newInstance(String title, String message, String cancelText, String acceptText) {
		OptionPromptDialogFragment fragment = new OptionPromptDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_CANCEL, cancelText);
		args.putString(ARG_ACCEPT, acceptText);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(OptionPromptListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(args.getString(ARG_MESSAGE))
				.setNegativeButton(args.getString(ARG_CANCEL), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no listener set, the click still reaches AlertDialog's own
						// handling, but no one is told which button was pressed.
						if (mListener != null) {
							mListener.onOptionPromptCancelClick(OptionPromptDialogFragment.this);
						}
					}
				});
		if (args.getString(ARG_TITLE) != null) {
			builder.setTitle(args.getString(ARG_TITLE));
		}
		// Without accept text the dialog has a single button, and onOptionPromptAcceptClick can
		// never be called.
		if (args.getString(ARG_ACCEPT) != null) {
			builder.setPositiveButton(args.getString(ARG_ACCEPT), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.onOptionPromptAcceptClick(OptionPromptDialogFragment.this);
					}
				}
			});
		}
		return builder.create();
	}
}
