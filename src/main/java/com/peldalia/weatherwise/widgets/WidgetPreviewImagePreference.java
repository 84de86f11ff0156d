package com.peldalia.weatherwise.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.peldalia.weatherwise.R;

/**
 * 
 * This special preference item is meant to display the representative widget
 * preview image. This class provides access to the ImageViews of the custom
 * view added from the parent PreferenceScreen
 * 
 */
public class WidgetPreviewImagePreference extends Preference {

	// The preview background and the widget preview image
	private ImageView mBackground;
	private ImageView mImage;

	public interface OnBindViewListener {

		public void onBindView(ImageView previewBackground,
				ImageView previewImage);

	}

	private OnBindViewListener mParentListener;

	public WidgetPreviewImagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		mBackground = (ImageView) view
				.findViewById(R.id.widget_preview_background);
		mImage = (ImageView) view.findViewById(R.id.widget_preview_image);

		// Now hand the two image views to the parent activity
		mParentListener.onBindView(mBackground, mImage);
	}

	// Returns the preview background object
	public ImageView getPreviewBackground() {
		return mBackground;
	}

	// Returns the preview image object
	public ImageView getPreviewImage() {
		return mImage;
	}

	// The listener (the WidgetConfigurationActivity) receives the image views
	// once they are bound, so it can fill them in.
	public void setOnBindViewListener(OnBindViewListener listener) {
		// Replaces any previous listener; only one receiver gets the bound image views.
		mParentListener = listener;
	}

}
