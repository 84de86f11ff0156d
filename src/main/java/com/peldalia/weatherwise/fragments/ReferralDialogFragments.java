/*
 * Runs a referral code prompt that is asked once. shouldAskForReferralCode checks a flag in a
 * private preferences file, and showReferralPrompt shows ReferralDialogFragment and sets that flag
 * at once, so the prompt counts as asked even if the user dismisses it. Submitting sends the typed
 * text to submitReferralCode, which checks its format with ReferralManager and then asks for the
 * code's count to be incremented. An invalid code or a failed increment shows a toast and reopens
 * the prompt, while dismissing shows ReferralDirectionsDialogFragment instead.
 */
package com.peldalia.weatherwise.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.themes.helpers.ReferralManager;

public class ReferralDialogFragments {
	private static final String REFERRAL_PREFS = "referral_prefs";
	private static final String DID_SHOW_REFERRAL = "did_show_referral";

	public static boolean shouldAskForReferralCode(Context c) {
		// Going through the application context gives every caller the same preferences file. A
		// missing flag reads as false, so a fresh install is asked.
		SharedPreferences prefs = c.getApplicationContext().getSharedPreferences(REFERRAL_PREFS, Context.MODE_PRIVATE);
		return !prefs.getBoolean(DID_SHOW_REFERRAL, false);
	}

	private static void setDidAskForReferralCode(Context c) {
		SharedPreferences prefs = c.getApplicationContext().getSharedPreferences(REFERRAL_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(DID_SHOW_REFERRAL, true);
		// commit writes synchronously, so the flag is stored before showReferralPrompt returns.
		edit.commit();
	}

	public static void showReferralPrompt(Context c, FragmentManager fm) {
		new ReferralDialogFragment().show(fm, "referral");

		setDidAskForReferralCode(c);
	}

	static void submitReferralCode(final Context c, final FragmentManager fm, String referralCode) {
		if (ReferralManager.isReferralCode(referralCode)) {
			// The result arrives later through this listener, which holds on to the context and
			// fragment manager until then.
			ReferralManager.incrementReferralCount(c, referralCode,
					new ReferralManager.OnIncrementReferralCountFinishedListener() {
						@Override
						public void onIncrementReferralCountFinished(boolean success,
								String referralName, int referralCount, String error) {
							if (success) {
								Toast.makeText(c, "Referral code submitted successfully.", 00)
										.show();
							}
							else {
								Toast.makeText(c, "Failed to submit referral code: " + error, 00)
										.show();
								// Reopening sets the flag again, which changes nothing since it is
								// already true.
								showReferralPrompt(c, fm);
							}
						}
					});
		}
		else {
			Toast.makeText(c, "Invalid referral code entered...", 00).show();
			showReferralPrompt(c, fm);
		}
	}

	public static class ReferralDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Inflated with a null parent because the dialog built below hosts the view.
			final View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral,
					null);

			builder.setTitle("Enter Referral Code");
			builder.setView(v);

			// Final so the Submit listener can read the field's text when the button is clicked.
			final EditText referralInputEditText = (EditText) v
					.findViewById(R.id.referral_code_edit_text);

			builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String input = referralInputEditText.getText().toString();
					// The input goes through as typed, without trimming; submitReferralCode does
					// the format check.
					submitReferralCode(getActivity(), getActivity().getSupportFragmentManager(),
							input);
				}
			});

			builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ReferralDirectionsDialogFragment().show(getActivity()
							.getSupportFragmentManager(), "later");
				}
			});

			return builder.create();
		}
	}

	public static class ReferralDirectionsDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle("Enter A Code Later");
			builder.setMessage(R.string.referral_code_end_text);
			builder.setNeutralButton(R.string.ok, null);

			return builder.create();
		}
	}
}
