/*
 * A weather heads-up display: it inflates a layout of current-condition and forecast fields, fills
 * them from a WeatherDataSource, and reports taps and horizontal swipes to a HUDListener as the
 * integer codes below. A call to refresh chooses which data mode is shown, hides the data frame
 * when there is no weather info, and sets the spinner and failure panel from the location's status
 * code. displayCurrentConditions and displayForecast switch modes with a fade-out, swap, fade-in
 * sequence. The listener and the data source must both be set before any touch or refresh, because
 * every handler and refresh dereferences them without a check.
 */
package com.peldalia.weatherwise.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.contentproviders.WeatherProvider;
import com.peldalia.weatherwise.database.WunderUpdateService;
import com.peldalia.weatherwise.interfaces.HUDItem;
import com.peldalia.weatherwise.interfaces.HUDListener;
import com.peldalia.weatherwise.interfaces.OnHorizontalSwipeTouchListener;
import com.peldalia.weatherwise.interfaces.PagerDotsDataSource;
import com.peldalia.weatherwise.interfaces.WeatherDataSource;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class BaseHUDView extends RelativeLayout implements HUDItem{


	/**
	 * Receives every button, area and swipe event; it is never null-checked, so it must be set
	 * before the view can be touched.
	 */
	protected HUDListener mHUDListener;
	/**
	 * Codes passed to the HUDListener; the button codes go to onHUDButtonClicked and the swipe
	 * codes go to onHUDSwipeDetected.
	 */
	public static final int HUD_BUTTON_THEMES = 1;
	public static final int HUD_BUTTON_SHARE = 2;
	public static final int HUD_AREA_SELECTED = 3;
	public static final int HUD_SWIPE_RIGHT = 4;
	public static final int HUD_SWIPE_LEFT = 5;
	/**
	 * Created in setViewOnTouchListeners; setHUDSwipesEnabled toggles its isEnabled flag, so that
	 * setup must have run first.
	 */
	private OnHorizontalSwipeTouchListener mListener;
	private PagerDotsView mPagerDotsView;

	private ProgressBar mActivityIndicator;
	private RelativeLayout mWeatherDataFrameLayout;
	private LinearLayout mCurrentConditionDataLayout, mForecastDataLayout;
	private TextView mCurrentTempTextView, mCurrentHighTempTextView, mCurrentLowTempTextView;
	private TextView mForecastHighTextView, mForecastLowTextView;
	private TextView mConditionTextView, mThemesTextView;
	private ImageButton mShareButton;
	private LinearLayout mFailLayout;
	private TextView mFailCancel, mFailRetry;

	/**
	 * mIsDisplayingCurrentConditions selects which fields refresh fills; it flips only when a mode
	 * switch's fade-out ends, not when the switch is requested.
	 */
	private boolean mShouldShowActivityIndicator = false, mIsDisplayingCurrentConditions = true;
	/**
	 * Forecast day last chosen through displayForecast, kept so a later refresh in forecast mode
	 * fills in the same day.
	 */
	private int mForecastDaySelectedIndex = 0;
	protected SharedPreferences mSharedPreferences;

	//Setter for the HUDListener
	public void setHUDListener(HUDListener hudListener) {
		mHUDListener = hudListener;
	}

	public void setHUDSwipesEnabled(boolean hudSwipesEnabled) {
		mListener.isEnabled = hudSwipesEnabled;
	}

	public BaseHUDView(Context context) {
		super(context);
		init(context);
	}

	public BaseHUDView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BaseHUDView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);

	}

	/**
	 * Shared by all three constructors. Preferences are loaded before inflation, and views are
	 * found before listeners are attached, because the listeners are set on the views that
	 * findViews stores.
	 */
	protected void init(Context context) {
		LayoutInflater inflater;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		mIsDisplayingCurrentConditions = true;

		inflateHudView(context, inflater);
		setViewOnTouchListeners(context);
	}

	/**
	 * Helper function for determining the layout to inflate to setup the subviews.
	 * @return the layout id
	 */
	protected int getLayout() {
		// Subclasses may override this; their layout needs the same ids, because findViews casts
		// each lookup to its widget type and later code uses most of them without null checks.
		return R.layout.view_base_hud;
	}
	

	protected void inflateHudView(Context context, LayoutInflater inflater) {
		// attachToRoot is true, so the layout's children are added to this view and v is this view
		// itself.
		View v = inflater.inflate(getLayout(), this, true);
		findViews(v);
	}

	protected void findViews(View v) {
		mActivityIndicator = (ProgressBar) v.findViewById(R.id.hud_activity_indicator);
		mWeatherDataFrameLayout = (RelativeLayout) v.findViewById(R.id.hud_weather_data_frame_layout);
		mCurrentConditionDataLayout = (LinearLayout) v.findViewById(R.id.hud_current_condition_data_layout);
		mCurrentTempTextView = (TextView) v.findViewById(R.id.hud_current_temp);
		mCurrentHighTempTextView = (TextView) v.findViewById(R.id.hud_high_temp);
		mCurrentLowTempTextView = (TextView) v.findViewById(R.id.hud_low_temp);
		mForecastDataLayout = (LinearLayout) v.findViewById(R.id.hud_forecast_data_layout);
		mForecastHighTextView = (TextView) v.findViewById(R.id.hud_forecast_high_temp);
		mForecastLowTextView = (TextView) v.findViewById(R.id.hud_forecast_low_temp);
		mConditionTextView = (TextView) v.findViewById(R.id.hud_condition);
		mShareButton = (ImageButton) v.findViewById(R.id.hud_share_button);
		mThemesTextView = (TextView) v.findViewById(R.id.hud_themes_text);
		mFailLayout = (LinearLayout) v.findViewById(R.id.hud_fail_layout);
		mFailCancel = (TextView) v.findViewById(R.id.hud_fail_cancel_text_view);
		mFailRetry = (TextView) v.findViewById(R.id.hud_fail_retry_text_view);
		// The pager dots are the one lookup that refresh checks for null, so a layout may leave
		// them out for refresh.
		mPagerDotsView = (PagerDotsView) v.findViewById(R.id.base_hud_pager_dots_view);
	}

	protected void setViewOnTouchListeners(final Context context) {
		mThemesTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mHUDListener.onHUDButtonClicked(HUD_BUTTON_THEMES);
			}
		});
		mShareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mHUDListener.onHUDButtonClicked(HUD_BUTTON_SHARE);
			}
		});
		// A tap anywhere else on the HUD counts as an area selection.
		this.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mHUDListener.onHUDAreaSelected();
			}
		});
		mFailCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel only hides the failure panel; it starts nothing.
				mFailLayout.setVisibility(View.GONE);
			}
		});
		mFailRetry.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mFailLayout.setVisibility(View.GONE);
				// Retry hides the panel and starts the update service with its expired-only update
				// action; the spinner is not shown here, and the next refresh sets it from the
				// location's status.
				WunderUpdateService.sendWakefulWork(context, new Intent(context, WunderUpdateService.class).setAction("com.peldalia.weatherwise.weatherupdateservice.ACTION_UPDATE_EXPIRED_ONLY"));
				
			}
		});

		// Right and left swipes map to the codes 4 and 5; the same listener also sees the touches
		// that end up as the area click.
		mListener = new OnHorizontalSwipeTouchListener(getContext(), false) {
			public void onSwipeRight() {
				mHUDListener.onHUDSwipeDetected(HUD_SWIPE_RIGHT);
			}
			public void onSwipeLeft() {
				mHUDListener.onHUDSwipeDetected(HUD_SWIPE_LEFT);

			}
		};
		this.setOnTouchListener(mListener);
	}

	protected WeatherDataSource mWeatherDataSource;
	public void setWeatherDataSource(WeatherDataSource dataSource) {
		mWeatherDataSource = dataSource;
	}

	/**
	 * Pager dots are refreshed first. With animation, the text fields are filled at the midpoint
	 * of the refresh animator; without it, they are filled at once for the current mode.
	 * Visibility and status handling run right after either path, so with animation the frame's
	 * visibility changes before the fade-out has finished.
	 */
	public void refresh(boolean withAnimation) {

		WeatherLocation location = mWeatherDataSource.getWeatherLocation();
		WeatherInfo weatherInfo = mWeatherDataSource.getWeatherInfo();

		//Refresh the pager dots
		if(mPagerDotsView != null) {
			mPagerDotsView.refresh(withAnimation);
			mPagerDotsView.setVisibility(View.VISIBLE);
		}

		if(withAnimation) {
			Animator refreshAnimator = getRefreshAnimator();
			refreshAnimator.start();
		} else {
			if(mIsDisplayingCurrentConditions) {
				setCurrentConditionViews();
			} else {
				setForecastDataViews(mForecastDaySelectedIndex);
			}
		}

		//Set visibilities of views based on current data states
		if(weatherInfo == null) {
			mWeatherDataFrameLayout.setVisibility(View.INVISIBLE);
			mShareButton.setVisibility(View.INVISIBLE);
		} else {
			mWeatherDataFrameLayout.setVisibility(View.VISIBLE);
			mShareButton.setVisibility(View.VISIBLE);
		}

		//Set activity indicator and fail visibilities
		if(location != null) {
			// In this branch only the flag is changed; checkActivityIndicator is called only in
			// the non-geolocated branch, so the spinner's visibility is left as it was.
			if(location.isGeoLocated) {
				mShouldShowActivityIndicator = false;
				mFailLayout.setVisibility(View.GONE);
			} else {
				int statusCode = location.getWeatherDataStatusCode();
				switch(statusCode) {
				case WeatherProvider.Location.Locations._STATUS_UNAVAILABLE:
					mShouldShowActivityIndicator = false; 
					mFailLayout.setVisibility(View.VISIBLE);
					break;
				case WeatherProvider.Location.Locations._STATUS_PENDING:
					mShouldShowActivityIndicator = true; 
					mFailLayout.setVisibility(View.GONE);
					break;
				case WeatherProvider.Location.Locations._STATUS_OK:
					mShouldShowActivityIndicator = false; 
					mFailLayout.setVisibility(View.GONE);
					break;
				// An unknown status leaves the flag and failure panel as they were, and
				// checkActivityIndicator then applies the previous flag.
				default: 
					break;
				}
				checkActivityIndicator();
			}
		}
	}
	
	/**
	 * The units preference picks metric or imperial getters. The current temperature is cast to
	 * int, so 21.7 shows as "21". The high and low come from forecast day 0. Every string is built
	 * before any setText, so a NullPointerException anywhere in the chain leaves all four fields
	 * unchanged and only shows a toast. With no weather info, all four fields are cleared to empty
	 * strings.
	 */
	private void setCurrentConditionViews() {
		WeatherInfo weatherInfo = mWeatherDataSource.getWeatherInfo();
		try {
			String currentTemp = "";
			String currentHigh = "";
			String currentLow = "";
			String currentConditionText = "";
			if(weatherInfo != null) {
				boolean isMetric = mSharedPreferences.getBoolean("settings_units", Constants.METRIC_DEFAULT);
				currentTemp = "" + (int)(isMetric ? weatherInfo.getCurrentConditions().getTempMetric() : weatherInfo.getCurrentConditions().getTemp());
				currentHigh = (isMetric ? weatherInfo.getForecastDays().get(0).getTempHighMetric() : weatherInfo.getForecastDays().get(0).getTempHigh());
				currentLow = (isMetric ? weatherInfo.getForecastDays().get(0).getTempLowMetric() : weatherInfo.getForecastDays().get(0).getTempLow());
				currentConditionText = weatherInfo.getCurrentConditions().getWeather();
			}
			mConditionTextView.setText(currentConditionText);
			mCurrentTempTextView.setText(currentTemp);
			mCurrentHighTempTextView.setText(currentHigh);
			mCurrentLowTempTextView.setText(currentLow);
		} catch (NullPointerException e) {
			Toast.makeText(getContext(), "Could not set current condition.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Forecast strings are used as returned, with no rounding. With no weather info, or with a
	 * null forecast list or day entry, the high, low and condition fields are cleared to empty
	 * strings.
	 */
	private void setForecastDataViews(int whichDay) {
		WeatherInfo weatherInfo = mWeatherDataSource.getWeatherInfo();
		String forecastHigh = "";
		String forecastLow = "";
		String currentConditionText = "";
		boolean isMetric = mSharedPreferences.getBoolean("settings_units", Constants.METRIC_DEFAULT);
		if(weatherInfo != null && weatherInfo.getForecastDays() != null && weatherInfo.getForecastDays().get(whichDay) != null) {
			forecastHigh = (isMetric ? weatherInfo.getForecastDays().get(whichDay).getTempHighMetric() : weatherInfo.getForecastDays().get(whichDay).getTempHigh());
			forecastLow = (isMetric ? weatherInfo.getForecastDays().get(whichDay).getTempLowMetric() : weatherInfo.getForecastDays().get(whichDay).getTempLow());
			currentConditionText = weatherInfo.getForecastDays().get(whichDay).getConditions();
		}
		mForecastHighTextView.setText(forecastHigh);
		mForecastLowTextView.setText(forecastLow);
		mConditionTextView.setText(currentConditionText);
	}

	/**
	 * Applies the flag set by the status switch in refresh; the public show and hide methods below
	 * bypass the flag.
	 */
	private void checkActivityIndicator() {
		if(mShouldShowActivityIndicator) {
			mActivityIndicator.setVisibility(View.VISIBLE);
		} else {
			mActivityIndicator.setVisibility(View.GONE);
		}
	}

	public void showActivityIndicator() {
		mActivityIndicator.setVisibility(View.VISIBLE);
	}

	public void hideActivityIndicator() {
		mActivityIndicator.setVisibility(View.GONE);
	}
	
	
	/**
	 * Fades all four groups to alpha 0, including the forecast layout. At the end of the fade-out
	 * it swaps which layout is visible and fills the fields while nothing can be seen, then fades
	 * the current-condition layout, condition text and share button back to 1. play().after()
	 * chains the two sets, so the whole switch lasts twice FADE_ANIMATION_DURATION.
	 */
	public void displayCurrentConditions() {
		ObjectAnimator currentConditionFadeOut = ObjectAnimator.ofFloat(mCurrentConditionDataLayout , "alpha", 0);
		ObjectAnimator currentTextFadeOut = ObjectAnimator.ofFloat(mConditionTextView , "alpha", 0);
		ObjectAnimator shareButtonFadeOut = ObjectAnimator.ofFloat(mShareButton, "alpha", 0);
		ObjectAnimator forecastDataFadeOut = ObjectAnimator.ofFloat(mForecastDataLayout , "alpha", 0);
		
		AnimatorSet fadeOutAnimatorSet = new AnimatorSet();
		fadeOutAnimatorSet.playTogether(currentConditionFadeOut, currentTextFadeOut, shareButtonFadeOut, forecastDataFadeOut);
		fadeOutAnimatorSet.addListener(new AnimatorListener() {
			public void onAnimationStart(Animator animation) { }
			public void onAnimationRepeat(Animator animation) {}
			public void onAnimationEnd(Animator animation) {
				mForecastDataLayout.clearAnimation();
				mConditionTextView.clearAnimation();
				mShareButton.clearAnimation();
				mForecastDataLayout.clearAnimation();

				// The mode flag changes only here, so a refresh during the fade-out still fills
				// the old mode's fields.
				mIsDisplayingCurrentConditions = true;
				mForecastDataLayout.setVisibility(View.GONE);
				mCurrentConditionDataLayout.setVisibility(View.VISIBLE);
				setCurrentConditionViews();
			}
			public void onAnimationCancel(Animator animation) {}
		});
		
		ObjectAnimator currentConditionFadeIn = ObjectAnimator.ofFloat(mCurrentConditionDataLayout , "alpha", 1);
		ObjectAnimator currentTextFadeIn = ObjectAnimator.ofFloat(mConditionTextView , "alpha", 1);
		ObjectAnimator shareButtonFadeIn = ObjectAnimator.ofFloat(mShareButton, "alpha", 1);
		AnimatorSet fadeInAnimatorSet = new AnimatorSet();
		fadeInAnimatorSet.playTogether(currentConditionFadeIn, currentTextFadeIn, shareButtonFadeIn);
		fadeInAnimatorSet.addListener(new AnimatorListener() {
			public void onAnimationStart(Animator animation) { }
			public void onAnimationRepeat(Animator animation) {}
			public void onAnimationEnd(Animator animation) {
				mCurrentConditionDataLayout.clearAnimation();
				mConditionTextView.clearAnimation();
				mShareButton.clearAnimation();
			}
			public void onAnimationCancel(Animator animation) {}
		});
		
		fadeOutAnimatorSet.setDuration(Constants.FADE_ANIMATION_DURATION);
		fadeInAnimatorSet.setDuration(Constants.FADE_ANIMATION_DURATION);
		
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(fadeInAnimatorSet).after(fadeOutAnimatorSet);
		animatorSet.start();
	}
	
	/**
	 * Mirrors displayCurrentConditions, except that the selected index is stored at once while the
	 * mode flag changes only when the fade-out ends; the forecast layout is the one faded back in.
	 */
	public void displayForecast(final int whichDay) {
		mForecastDaySelectedIndex = whichDay;
		ObjectAnimator currentConditionFadeOut = ObjectAnimator.ofFloat(mCurrentConditionDataLayout , "alpha", 0);
		ObjectAnimator currentTextFadeOut = ObjectAnimator.ofFloat(mConditionTextView , "alpha", 0);
		ObjectAnimator shareButtonFadeOut = ObjectAnimator.ofFloat(mShareButton, "alpha", 0);
		ObjectAnimator forecastDataFadeOut = ObjectAnimator.ofFloat(mForecastDataLayout , "alpha", 0);
		
		AnimatorSet fadeOutAnimatorSet = new AnimatorSet();
		fadeOutAnimatorSet.playTogether(currentConditionFadeOut, currentTextFadeOut, shareButtonFadeOut, forecastDataFadeOut);
		fadeOutAnimatorSet.addListener(new AnimatorListener() {
			public void onAnimationStart(Animator animation) { }
			public void onAnimationRepeat(Animator animation) {}
			public void onAnimationEnd(Animator animation) {
				mForecastDataLayout.clearAnimation();
				mConditionTextView.clearAnimation();
				mShareButton.clearAnimation();
				mForecastDataLayout.clearAnimation();
				
				
				mIsDisplayingCurrentConditions = false;
				mForecastDataLayout.setVisibility(View.VISIBLE);
				mCurrentConditionDataLayout.setVisibility(View.GONE);
				setForecastDataViews(whichDay);
			}
			public void onAnimationCancel(Animator animation) {}
		});
		
		ObjectAnimator forecastDataFadeIn = ObjectAnimator.ofFloat(mForecastDataLayout , "alpha", 1);
		ObjectAnimator forecastTextFadeIn = ObjectAnimator.ofFloat(mConditionTextView , "alpha", 1);
		ObjectAnimator shareButtonFadeIn = ObjectAnimator.ofFloat(mShareButton, "alpha", 1);
		AnimatorSet fadeInAnimatorSet = new AnimatorSet();
		fadeInAnimatorSet.playTogether(forecastDataFadeIn, forecastTextFadeIn, shareButtonFadeIn);
		fadeInAnimatorSet.addListener(new AnimatorListener() {
			public void onAnimationStart(Animator animation) { }
			public void onAnimationRepeat(Animator animation) {}
			public void onAnimationEnd(Animator animation) {
				mForecastDataLayout.clearAnimation();
				mConditionTextView.clearAnimation();
				mShareButton.clearAnimation();
			}
			public void onAnimationCancel(Animator animation) {}
		});
		
		fadeOutAnimatorSet.setDuration(Constants.FADE_ANIMATION_DURATION);
		fadeInAnimatorSet.setDuration(Constants.FADE_ANIMATION_DURATION);
		
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(fadeInAnimatorSet).after(fadeOutAnimatorSet);
		animatorSet.start();
	}
	
	/**
	 * Built but not started; refresh starts it. It fades the whole data frame, condition text and
	 * share button out, refills the fields for the current mode, then fades them back in, each
	 * half lasting FADE_ANIMATION_DURATION.
	 */
	public Animator getRefreshAnimator() {
		
		//Setup fade out animation
		AnimatorSet refreshFadeOutSet = new AnimatorSet();
		ObjectAnimator weatherLayoutFadeOut = ObjectAnimator.ofFloat(mWeatherDataFrameLayout , "alpha", 0);
		ObjectAnimator conditionTextFadeOut = ObjectAnimator.ofFloat(mConditionTextView, "alpha", 0);
		ObjectAnimator shareButtonFadeOut = ObjectAnimator.ofFloat(mShareButton, "alpha", 0);
		refreshFadeOutSet.playTogether(weatherLayoutFadeOut, conditionTextFadeOut, shareButtonFadeOut);
		refreshFadeOutSet.addListener(new AnimatorListener() {
			public void onAnimationStart(Animator animation) { }
			public void onAnimationRepeat(Animator animation) {}
			public void onAnimationEnd(Animator animation) {
				// Refilling at the end of the fade-out means new values are never seen half-faded.
				if(mIsDisplayingCurrentConditions) {
					setCurrentConditionViews();
				} else {
					setForecastDataViews(mForecastDaySelectedIndex);
				}
			}
			public void onAnimationCancel(Animator animation) {}
		});
		
		//Setup fade in animation
		AnimatorSet refreshFadeInSet = new AnimatorSet();
		ObjectAnimator weatherLayoutFadeIn = ObjectAnimator.ofFloat(mWeatherDataFrameLayout , "alpha", 1);
		ObjectAnimator conditionTextFadeIn = ObjectAnimator.ofFloat(mConditionTextView, "alpha", 1);
		ObjectAnimator shareButtonFadeIn = ObjectAnimator.ofFloat(mShareButton, "alpha", 1);
		refreshFadeInSet.playTogether(weatherLayoutFadeIn, conditionTextFadeIn, shareButtonFadeIn);
		refreshFadeInSet.addListener(new AnimatorListener() {
			public void onAnimationStart(Animator animation) { }
			public void onAnimationRepeat(Animator animation) {}
			public void onAnimationEnd(Animator animation) {
				mWeatherDataFrameLayout.clearAnimation();
				mConditionTextView.clearAnimation();
				mShareButton.clearAnimation();
			}
			public void onAnimationCancel(Animator animation) {}
		});
		refreshFadeOutSet.setDuration(Constants.FADE_ANIMATION_DURATION);
		refreshFadeInSet.setDuration(Constants.FADE_ANIMATION_DURATION);
		
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(refreshFadeInSet).after(refreshFadeOutSet);
		
		return animatorSet;
	}
	
	/**
	 * Toggles only the current-condition layout, condition text and share button; the forecast
	 * layout and data frame keep their visibility. View animations are cleared before the
	 * visibility is set.
	 */
	public void showHUD(boolean showHUD) {
		mCurrentConditionDataLayout.clearAnimation();
		mConditionTextView.clearAnimation();
		mShareButton.clearAnimation();
		if(!showHUD) {
			mCurrentConditionDataLayout.setVisibility(View.INVISIBLE);
			mConditionTextView.setVisibility(View.INVISIBLE);
			mShareButton.setVisibility(View.INVISIBLE);
		} else {
			mCurrentConditionDataLayout.setVisibility(View.VISIBLE);
			mConditionTextView.setVisibility(View.VISIBLE);
			mShareButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The pager dots are not null-checked here, unlike in refresh.
	 */
	public void setPagerDotsDataSource(PagerDotsDataSource dataSource) {
		mPagerDotsView.setDataSource(dataSource);
	}
	
}
