package com.peldalia.weatherwise.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.utils.ShareUtils;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;

/**
 * DialogFragment that presents the alert details to the user, with the option
 * to either share or dismiss. 
 */
public class WeatherAlertDialogFragment extends DialogFragment {

	private static final String ARG_WEATHER_ALERT = "weather_alert";

	private WeatherInfo.Alert mWeatherAlert = null;
	
	/**
	 * Factory method that creates a WeatherAlertDialogFragment that
	 * will present a specific weather alert to the user.
	 * 
	 * @param weatherAlert The weather alert that will be presented.
	 * 
	 * @return the fragment for presenting the weather alert.
	 */
	public static WeatherAlertDialogFragment newInstance(WeatherInfo.Alert weatherAlert) {
		// Failing fast here matters because onCreateDialog reads mWeatherAlert without checking
		// for null.
		if (weatherAlert == null) {
			throw new IllegalArgumentException("weatherAlert cannot be null");
		}
		
		WeatherAlertDialogFragment fragment = new WeatherAlertDialogFragment();
		fragment.setWeatherAlert(weatherAlert);
		return fragment;
	}
	
	/**
	 * The alert is also kept in the arguments Bundle, so a fragment the system re-creates shows
	 * it again.
	 */
	void setWeatherAlert(WeatherInfo.Alert weatherAlert) {
		mWeatherAlert = weatherAlert;
		Bundle args = new Bundle();
		args.putSerializable(ARG_WEATHER_ALERT, weatherAlert);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mWeatherAlert = (WeatherInfo.Alert) getArguments().getSerializable(ARG_WEATHER_ALERT);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View alertLayout = inflater.inflate(R.layout.weather_alert_dialog, null);
		
		TextView title = (TextView)alertLayout.findViewById(R.id.weather_alert_dialog_title_text);
		TextView content = (TextView)alertLayout.findViewById(R.id.weather_alert_dialog_content_text);
		title.setText(mWeatherAlert.getDescription());
		content.setText(mWeatherAlert.getMessage());
		
		builder.setView(alertLayout)
		// Add action buttons
		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   FlurryAgent.logEvent("Weather_Alert_Dismissed");
			   }
		})
		.setPositiveButton(R.string.weather_alert_share, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FlurryAgent.logEvent("Weather_Alert_Share_Started");
				// Shares the alert message only, not its description, using the application
				// context.
				ShareUtils.sharePlainText(getActivity().getApplicationContext(), "Weather Alert", mWeatherAlert.getMessage(), getString(R.string.share_alert));
			}
		});      
		return builder.create();
	}
}
