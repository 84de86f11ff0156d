package com.peldalia.weatherwise.interfaces;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal flings as onSwipeLeft/onSwipeRight while isEnabled is
 * set. Unless it consumes all touches, other touches (taps) pass on to the view. Its gesture
 * detector can also be handed to a view's own touch handling.
 */
public class OnHorizontalSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	public boolean isEnabled = true;

	private final boolean mConsumeTouches;
	private final GestureDetector mGestureDetector;

	public OnHorizontalSwipeTouchListener(Context context, boolean consumeTouches) {
		mConsumeTouches = consumeTouches;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return mConsumeTouches;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || !isEnabled) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
					if (dx > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
					return true;
				}
				return false;
			}
		});
	}

	public GestureDetector getGestureDetector() {
		return mGestureDetector;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean swiped = mGestureDetector.onTouchEvent(event);
		return swiped || mConsumeTouches;
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}
}
