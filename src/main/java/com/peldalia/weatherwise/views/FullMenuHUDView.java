/*
 * Drives the full-menu heads-up overlay: a location search button, the location name and its local
 * time, a bottom bar with forecasts and seven-day buttons, an alert icon and pager dots. Taps on
 * the three buttons are forwarded to the inherited listener as the ids 6, 7 and 8. refresh updates
 * the alert icon and button state at once, but it sets the location and time text only when not
 * animating. In the animated case the text changes inside the fade built by getRefreshAnimator,
 * between fading out and fading back in. showHUD and the two fade-animator getters switch or fade
 * parts of the overlay, with the boolean choosing the direction.
 */
package com.peldalia.weatherwise.views;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.interfaces.HUDItem;
import com.peldalia.weatherwise.interfaces.PagerDotsDataSource;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class FullMenuHUDView extends BaseHUDView implements HUDItem {
	/**
	 * Button ids passed to onHUDButtonClicked; the listener tells taps apart only by these values.
	 */
	public static final int HUD_BUTTON_LOCATION_SEARCH = 6;
	public static final int HUD_BUTTON_FORECASTS = 7;
	public static final int HUD_BUTTON_SEVEN_DAY = 8;

	// UI
	private Context mContext;
	/**
	 * Container for the forecasts and seven-day buttons, faded as one by
	 * getBottomOptionsFadeAnimator.
	 */
	private RelativeLayout mBottomOptionsLayout;
	private ImageView mLocationSearchButton;
	private TextView mCurrentLocationTextView;
	private TextView mCurrentTimeTextView;
	private TextView mForecastsTextView;
	private TextView mSevenDayTextView;
	private ImageView mAlertIcon;
	private PagerDotsView mPagerDotsView;

	// Data
	private PagerDotsDataSource mPagerDotsDataSource;
	/**
	 * True when the current weather info has at least one alert; recomputed on every
	 * updateAlertIcon call.
	 */
	private boolean mAlertIconShouldDisplay = false;
	/**
	 * Second gate on the alert icon: it is shown only while both this and mAlertIconShouldDisplay
	 * are true.
	 */
	private boolean mAlertIconCanDisplay = true;
	/**
	 * Records the direction of the last showHUD call: true after it hid the views, false after it
	 * showed them.
	 */
	private boolean mIsHidingHUD = false;

	public FullMenuHUDView(Context context) {
		super(context);
	}

	public FullMenuHUDView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FullMenuHUDView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		// Kept for the device 24-hour fallback in setCurrentTime.
		mContext = context;
	}

	@Override
	protected int getLayout() {
		// Layout resource for this HUD, supplied to the base class through this override.
		return R.layout.view_full_menu_hud;
	}

	@Override
	protected void findViews(View view) {
		// Base views are looked up first, then this HUD's own; each cast must match the element
		// type in view_full_menu_hud.
		super.findViews(view);
		mLocationSearchButton = (ImageView) view
				.findViewById(R.id.hud_location_search);
		mCurrentLocationTextView = (TextView) view
				.findViewById(R.id.hud_current_location);
		mCurrentTimeTextView = (TextView) view.findViewById(R.id.hud_current_time);
		mBottomOptionsLayout = (RelativeLayout) view
				.findViewById(R.id.hud_bottom_layout);
		mForecastsTextView = (TextView) view
				.findViewById(R.id.hud_forecasts_text);
		mAlertIcon = (ImageView) view.findViewById(R.id.hud_alert_icon);
		mSevenDayTextView = (TextView) view
				.findViewById(R.id.hud_seven_day_text);
		mPagerDotsView = (PagerDotsView) view
				.findViewById(R.id.hud_pager_dots_view);
	}

	@Override
	protected void setViewOnTouchListeners(Context context) {
		super.setViewOnTouchListeners(context);

		// Each click reports only its button id, so mHUDListener must be set by the time a tap
		// arrives.
		mLocationSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHUDListener.onHUDButtonClicked(HUD_BUTTON_LOCATION_SEARCH);
			}
		});

		mForecastsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHUDListener.onHUDButtonClicked(HUD_BUTTON_FORECASTS);
			}
		});

		mSevenDayTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHUDListener.onHUDButtonClicked(HUD_BUTTON_SEVEN_DAY);
			}
		});
	}

	@Override
	public void refresh(boolean animate) {
		super.refresh(animate);

		// mWeatherDataSource is used without a null check, so a data source must be in place
		// before refresh.
		WeatherInfo weatherInfo = mWeatherDataSource.getWeatherInfo();

		// With animate true the text is left alone here; it changes when the animator from
		// getRefreshAnimator reaches the end of its fade-out.
		if (!animate) {
			// Set texts directly, without the fade animation
			setLocationViews();
			setCurrentTime();
		}

		// Show the alert icon if there are alerts
		updateAlertIcon();

		// The seven-day button takes taps only while weather info is loaded; because
		// setOnClickListener turns clickable on, this later call is what switches it off.
		if (weatherInfo == null) {
			mSevenDayTextView.setClickable(false);
		} else {
			mSevenDayTextView.setClickable(true);
		}

		// Pager Dots refresh
		mPagerDotsView.refresh(animate);
		// The dots are made visible on every refresh, even after showHUD(false) made them
		// invisible.
		mPagerDotsView.setVisibility(View.VISIBLE);
	}

	@Override
	public Animator getRefreshAnimator() {
		// The base and location/time animators start together, so the whole refresh lasts as long
		// as the longer of the two.
		Animator superAnimator = super.getRefreshAnimator();
		Animator currentAnimator = refreshDataAnimator();

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(superAnimator, currentAnimator);
		return animatorSet;
	}

	private void setLocationViews() {
		WeatherLocation weatherLocation = mWeatherDataSource
				.getWeatherLocation();

		String locationName = "";
		// No location gives an empty name rather than leaving the previous one in place.
		if (weatherLocation != null) {
			locationName = weatherLocation.getShortName();
		}
		mCurrentLocationTextView.setText(locationName);
	}

	private void updateAlertIcon() {
		WeatherInfo weatherInfo = mWeatherDataSource.getWeatherInfo();

		// Reset first so the icon disappears once alerts clear; a null or empty alert list counts
		// as none.
		mAlertIconShouldDisplay = false;
		if (weatherInfo != null && weatherInfo.getAlerts() != null
				&& weatherInfo.getAlerts().size() > 0) {
			mAlertIconShouldDisplay = true;
		}

		// Set visibility based on if alert can/should be displayed
		if (mAlertIconShouldDisplay && mAlertIconCanDisplay) {
			mAlertIcon.setVisibility(View.VISIBLE);
		} else {
			mAlertIcon.setVisibility(View.GONE);
		}
	}
	
	public void setCurrentTime() {
		WeatherLocation weatherLocation = mWeatherDataSource
				.getWeatherLocation();
		
		// "Current" time
		String currentTime = "";
		if (weatherLocation != null) {
			// mSharedPreferences comes from the base class; an explicit "settings_time" value wins
			// over the device setting.
			boolean is24HourTime = mSharedPreferences.getBoolean(
					"settings_time",
					DateFormat.is24HourFormat(mContext));
			currentTime = weatherLocation.getCurrentTimeString(is24HourTime,
					false);
		}
		mCurrentTimeTextView.setText(currentTime);
	}
	
	public void showCurrentTime(boolean show) {
		// INVISIBLE rather than GONE, so hiding the time does not shift the surrounding layout.
		if (show) {
			mCurrentTimeTextView.setVisibility(View.VISIBLE);
		} else {
			mCurrentTimeTextView.setVisibility(View.INVISIBLE);
		}		
	}

	public Animator getBottomOptionsFadeAnimator(boolean animate) {
		// The flag picks the target alpha: true fades in to 1 and false fades out to 0, starting
		// from whatever alpha the view has now. No duration is set, so the animator's default
		// applies.
		float opacity = 0.0f;
		if (animate) {
			opacity = 1.0f;
		}
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(ObjectAnimator.ofFloat(mBottomOptionsLayout, "alpha",
				opacity));
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {

			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}
		});
		return animatorSet;
	}

	public Animator getLocationIconFadeAnimator(boolean animate) {
		// The same fade as the bottom options, applied to the location search button alone.
		float opacity = 0.0f;
		if (animate) {
			opacity = 1.0f;
		}
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(ObjectAnimator.ofFloat(mLocationSearchButton,
				"alpha", opacity));
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {

			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}
		});
		return animatorSet;
	}

	// Fades the location and time out, updates their text, then fades them back in
	private Animator refreshDataAnimator() {
		AnimatorSet animatorSetFadeOut = new AnimatorSet();
		animatorSetFadeOut.playTogether(
				ObjectAnimator.ofFloat(mCurrentLocationTextView, "alpha", 0.0f),
				ObjectAnimator.ofFloat(mCurrentTimeTextView, "alpha", 0.0f));

		// Text is swapped only when the fade-out ends, while both labels sit at alpha 0, so the
		// change itself is not seen.
		animatorSetFadeOut.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Change text
				setLocationViews();
				
				// Change text
				setCurrentTime();
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}
		});

		AnimatorSet animatorSetFadeIn = new AnimatorSet();
		animatorSetFadeIn.playTogether(
				ObjectAnimator.ofFloat(mCurrentLocationTextView, "alpha", 1.0f),
				ObjectAnimator.ofFloat(mCurrentTimeTextView, "alpha", 1.0f));

		animatorSetFadeIn.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Clears any leftover view animation on the labels once they are fully visible
				// again.
				mCurrentLocationTextView.clearAnimation();
				mCurrentTimeTextView.clearAnimation();
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}
		});

		// Each half gets the full fade duration, so the whole swap takes twice
		// Constants.FADE_ANIMATION_DURATION.
		animatorSetFadeOut.setDuration(Constants.FADE_ANIMATION_DURATION);
		animatorSetFadeIn.setDuration(Constants.FADE_ANIMATION_DURATION);

		AnimatorSet animatorSet = new AnimatorSet();
		// The fade-in is chained after the fade-out; the set is returned unstarted, so the caller
		// decides when it runs.
		animatorSet.play(animatorSetFadeIn).after(animatorSetFadeOut);

		return animatorSet;
	}

	@Override
	public void showHUD(boolean animate) {
		super.showHUD(animate);

		// Clear animations
		mLocationSearchButton.clearAnimation();
		mCurrentLocationTextView.clearAnimation();
		mCurrentTimeTextView.clearAnimation();
		mBottomOptionsLayout.clearAnimation();
		mPagerDotsView.clearAnimation();

		// The flag decides visibility, not animation: false sets all five views INVISIBLE and true
		// sets them VISIBLE, with no fade in either case.
		if (!animate) {
			mLocationSearchButton.setVisibility(View.INVISIBLE);
			mCurrentLocationTextView.setVisibility(View.INVISIBLE);
			mCurrentTimeTextView.setVisibility(View.INVISIBLE);
			mBottomOptionsLayout.setVisibility(View.INVISIBLE);
			mPagerDotsView.setVisibility(View.INVISIBLE);
			mIsHidingHUD = true;
		} else {
			mLocationSearchButton.setVisibility(View.VISIBLE);
			mCurrentLocationTextView.setVisibility(View.VISIBLE);
			mCurrentTimeTextView.setVisibility(View.VISIBLE);
			mBottomOptionsLayout.setVisibility(View.VISIBLE);
			mPagerDotsView.setVisibility(View.VISIBLE);
			mIsHidingHUD = false;
		}
	}

	@Override
	public void setPagerDotsDataSource(PagerDotsDataSource dataSource) {
		// Handed straight to the dots view, whose refresh is triggered from refresh above.
		mPagerDotsView.setDataSource(dataSource);
	}

}
