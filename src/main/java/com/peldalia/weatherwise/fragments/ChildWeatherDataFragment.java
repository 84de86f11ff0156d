package com.peldalia.weatherwise.fragments;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base for pages that can be swiped. It does nothing on refresh unless a subclass overrides
 * refreshData.
 */
public class ChildWeatherDataFragment extends BaseWeatherDataFragment {
	/** The gesture detector for swiping */
	private GestureDetector mGestureDetector;

	@Override
	public void refreshData() {
		// Do nothing.
	}

	/** Set the gesture detector. Detector is only attached when views are created. */
	public void setSwipeGestureDetector(GestureDetector gestureDetector) {
		mGestureDetector = gestureDetector;
	}

	/** Attach the gesture detector to the view. */
	protected void addSwipeGesture(View v) {
		// The detector must be set before onCreateView; a detector set later is never attached to
		// the view.
		if (mGestureDetector != null) {
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Always forward events to the view itself, even if the
					// GestureDetector lets the event pass through.
					v.onTouchEvent(event);
					// Returning the detector's result marks the event as consumed only when a
					// gesture was recognised.
					return mGestureDetector.onTouchEvent(event);
				}
			});
		}
	}
}
