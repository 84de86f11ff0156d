/*
 * Draws a row of eight condition icons, the current conditions followed by seven forecast days,
 * and shows the selected one at full opacity with the rest dimmed to half. refreshData pulls
 * weather from the WeatherDataSource the owner has set and fills in the icons. Taps on an icon's
 * wrapper notify the registered listener and then move the highlight. Selection values are the
 * FORECAST_ITEM constants 0 to 7, which also serve as icon indexes through getForcastIconView.
 * Alpha changes use NineOldAndroids ObjectAnimators with zero duration, so they apply at once.
 */
package com.peldalia.weatherwise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.interfaces.WeatherDataSource;
import com.peldalia.weatherwise.utils.WeatherDataUtils;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class ForecastDayConditionsView extends LinearLayout 
{
	/**
	 * Receives the tapped item as a FORECAST_ITEM constant and is called before the view moves its
	 * own highlight.
	 */
	public interface OnForecastDayListItemSelectedListener
	{
		public void onForecastDayListItemSelected(int forecastItem);
	}
	
	/**
	 * Values 0 to 7 equal the icon indexes: item 0 is the first icon and DAY_7 is the eighth.
	 */
	public static final int FORECAST_ITEM_CURRENT = 0;
	public static final int FORECAST_ITEM_DAY_1 = 1;
	public static final int FORECAST_ITEM_DAY_2 = 2;
	public static final int FORECAST_ITEM_DAY_3 = 3;
	public static final int FORECAST_ITEM_DAY_4 = 4;
	public static final int FORECAST_ITEM_DAY_5 = 5;
	public static final int FORECAST_ITEM_DAY_6 = 6;
	public static final int FORECAST_ITEM_DAY_7 = 7;
	
	// Number of 7 day icon images.
	private static final int NUM_OF_DAYS = 8;
		
	/**
	 * Icon views, reached by index 0 to 7 through getForcastIconView.
	 */
	private ImageView				mSevenDayIcon1;
	private ImageView				mSevenDayIcon2;
	private ImageView				mSevenDayIcon3;
	private ImageView				mSevenDayIcon4;
	private ImageView				mSevenDayIcon5;
	private ImageView				mSevenDayIcon6;
	private ImageView				mSevenDayIcon7;
	private ImageView				mSevenDayIcon8;
	
	/**
	 * Tap targets around each icon; the click listener tells them apart by comparing references.
	 */
	private RelativeLayout			mSevenDayIconWrapper1;
	private RelativeLayout			mSevenDayIconWrapper2;
	private RelativeLayout			mSevenDayIconWrapper3;
	private RelativeLayout			mSevenDayIconWrapper4;
	private RelativeLayout			mSevenDayIconWrapper5;
	private RelativeLayout			mSevenDayIconWrapper6;
	private RelativeLayout			mSevenDayIconWrapper7;
	private RelativeLayout			mSevenDayIconWrapper8;
	
	private WeatherDataSource		mWeatherDataSource		= null;
	private OnForecastDayListItemSelectedListener mListener = null; 
	
	/**
	 * Starts as the current-conditions item, matching the highlight that init applies.
	 */
	private int						mSelectedForecastItem	= FORECAST_ITEM_CURRENT;
	
	public ForecastDayConditionsView(Context context) 
	{
		super(context);
		
		init(context);
	}

	public ForecastDayConditionsView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		init(context);
	}
	
	public ForecastDayConditionsView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);

		init(context);
	}
	
	private void init(Context context)
	{
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true adds the layout's views directly into this
		// LinearLayout, so findViews, which must come after this call, can find them.
		mInflater.inflate(R.layout.merge_forecast_7day_condition_icons, this, true);
		
		// Set up the local layout.
		this.setOrientation(LinearLayout.VERTICAL);
		
		findViews();
		
		// All icons are dimmed before the current item is raised to full alpha, so the start-up
		// state matches setSelectedConditionItem(FORECAST_ITEM_CURRENT).
		dehighlightAllForecastItems();

		// Highlight the current day forecast item.
		highlightForecastItem(FORECAST_ITEM_CURRENT);
	}
	
	private void findViews()
	{
		mSevenDayIcon1 = (ImageView)findViewById(R.id.forecast_7day_condition_icon1);
		mSevenDayIcon2 = (ImageView)findViewById(R.id.forecast_7day_condition_icon2);
		mSevenDayIcon3 = (ImageView)findViewById(R.id.forecast_7day_condition_icon3);
		mSevenDayIcon4 = (ImageView)findViewById(R.id.forecast_7day_condition_icon4);
		mSevenDayIcon5 = (ImageView)findViewById(R.id.forecast_7day_condition_icon5);
		mSevenDayIcon6 = (ImageView)findViewById(R.id.forecast_7day_condition_icon6);
		mSevenDayIcon7 = (ImageView)findViewById(R.id.forecast_7day_condition_icon7);
		mSevenDayIcon8 = (ImageView)findViewById(R.id.forecast_7day_condition_icon8);
		
		mSevenDayIconWrapper1 = (RelativeLayout)findViewById(R.id.forecast_7day_condition_item1);
		mSevenDayIconWrapper2 = (RelativeLayout)findViewById(R.id.forecast_7day_condition_item2);
		mSevenDayIconWrapper3 = (RelativeLayout)findViewById(R.id.forecast_7day_condition_item3);
		mSevenDayIconWrapper4 = (RelativeLayout)findViewById(R.id.forecast_7day_condition_item4);
		mSevenDayIconWrapper5 = (RelativeLayout)findViewById(R.id.forecast_7day_condition_item5);
		mSevenDayIconWrapper6 = (RelativeLayout)findViewById(R.id.forecast_7day_condition_item6);
		mSevenDayIconWrapper7 = (RelativeLayout)findViewById(R.id.forecast_7day_condition_item7);
		mSevenDayIconWrapper8 = (RelativeLayout)findViewById(R.id.forecast_7day_condition_item8);
		
		mSevenDayIconWrapper1.setOnClickListener(mItemClickListener);
		mSevenDayIconWrapper2.setOnClickListener(mItemClickListener);
		mSevenDayIconWrapper3.setOnClickListener(mItemClickListener);
		mSevenDayIconWrapper4.setOnClickListener(mItemClickListener);
		mSevenDayIconWrapper5.setOnClickListener(mItemClickListener);
		mSevenDayIconWrapper6.setOnClickListener(mItemClickListener);
		mSevenDayIconWrapper7.setOnClickListener(mItemClickListener);
		mSevenDayIconWrapper8.setOnClickListener(mItemClickListener);
	}
	
	public void setWeatherDataSource(WeatherDataSource dataSource)
	{
		mWeatherDataSource = dataSource;
	}
	
	public void setOnForecastDayListItemSelectedListener(OnForecastDayListItemSelectedListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Dims every icon first, so only the newly selected icon ends up lit, even when the same id is
	 * passed twice.
	 */
	public void setSelectedConditionItem(int id)
	{
		// Dehighlight all.
		dehighlightAllForecastItems();
		
		// Update the current selected item.
		mSelectedForecastItem = id;
		
		switch(mSelectedForecastItem)
		{
			case FORECAST_ITEM_CURRENT:
			{
				highlightForecastItem(FORECAST_ITEM_CURRENT);
				break;
			}
			case FORECAST_ITEM_DAY_1:
			{
				highlightForecastItem(FORECAST_ITEM_DAY_1);
				break;
			}
			case FORECAST_ITEM_DAY_2:
			{
				highlightForecastItem(FORECAST_ITEM_DAY_2);
				break;
			}
			case FORECAST_ITEM_DAY_3:
			{
				highlightForecastItem(FORECAST_ITEM_DAY_3);
				break;
			}
			case FORECAST_ITEM_DAY_4:
			{
				highlightForecastItem(FORECAST_ITEM_DAY_4);
				break;
			}
			case FORECAST_ITEM_DAY_5:
			{
				highlightForecastItem(FORECAST_ITEM_DAY_5);
				break;
			}
			case FORECAST_ITEM_DAY_6:
			{
				highlightForecastItem(FORECAST_ITEM_DAY_6);
				break;
			}
			case FORECAST_ITEM_DAY_7:
			{
				highlightForecastItem(FORECAST_ITEM_DAY_7);
				break;
			}
			// Ids outside 0 to 7 store FORECAST_ITEM_CURRENT, but no icon is raised here, so every
			// icon stays dimmed.
			default:
			{
				mSelectedForecastItem = FORECAST_ITEM_CURRENT;
				break;
			}
		}
	}
	
	public int getSelectedConditionItem()
	{
		return mSelectedForecastItem;
	}
	
	/**
	 * Does nothing until a data source is set and it returns weather with a forecast list.
	 */
	public void refreshData()
	{
		if(mWeatherDataSource != null)
		{
			WeatherInfo weatherInfo = mWeatherDataSource.getWeatherInfo();
			if(weatherInfo != null && weatherInfo.getForecastDays() != null)
			{
				// Fills only as many icons as there are forecast entries, capped at eight; for
				// example, five entries fill icons 0 to 4 and leave icons 5 to 7 as they were.
				for(int i=0; i < Math.min(weatherInfo.getForecastDays().size(), ForecastDayConditionsView.NUM_OF_DAYS); i++)
				{
					ImageView iconView = getForcastIconView(i);
					
					// Icon 0 shows the current conditions in place of forecast entry 0, so that
					// entry is not drawn; each icon i from 1 up uses forecast entry i.
					if(i > 0)
					{
						WeatherInfo.ForecastDay forecast = weatherInfo.getForecastDays().get(i);
						iconView.setImageDrawable(getResources().getDrawable(WeatherDataUtils.getIconImageResourceForForecast(forecast)));
					}
					else
					{
						iconView.setImageDrawable(getResources().getDrawable(WeatherDataUtils.getIconImageResourceForCurrentCondition(weatherInfo)));
					}
				}
			}			
		}
	}

	/**
	 * Returns null for any index outside 0 to 7.
	 */
	private ImageView getForcastIconView(int index)
	{
		ImageView view = null;
		switch(index)
		{
			case 0:
			{
				view = mSevenDayIcon1;
				break;
			}
			case 1:
			{
				view = mSevenDayIcon2;
				break;
			}
			case 2:
			{
				view = mSevenDayIcon3;
				break;
			}
			case 3:
			{
				view = mSevenDayIcon4;
				break;
			}
			case 4:
			{
				view = mSevenDayIcon5;
				break;
			}
			case 5:
			{
				view = mSevenDayIcon6;
				break;
			}
			case 6:
			{
				view = mSevenDayIcon7;
				break;
			}
			case 7:
			{
				view = mSevenDayIcon8;
				break;
			}
		}
		return view;
	}
	
	private void dehighlightAllForecastItems()
	{
		// One zero-length animator per icon sets its alpha to 0.5, and the set starts all of them
		// together.
		ArrayList<Animator> alphaArray = new ArrayList<Animator>();
		
		for(int i=0;i<NUM_OF_DAYS;i++)
		{
			ImageView iconView = getForcastIconView(i);
			alphaArray.add(ObjectAnimator.ofFloat(iconView, "alpha", 0.5f).setDuration(0));
		}

		Animator[] tmpArray = new Animator[alphaArray.size()];
		Animator[] alphaAnimArray = alphaArray.toArray(tmpArray);
		
		AnimatorSet allAnim = new AnimatorSet();
		allAnim.playTogether(alphaAnimArray);
		allAnim.setDuration(0);
		
		allAnim.start();
	}
	
	private void highlightForecastItem(int index)
	{
		ImageView iconView = getForcastIconView(index);
		// Zero duration sets the icon's alpha to 1.0 at once.
		ObjectAnimator.ofFloat(iconView, "alpha", 1.0f).setDuration(0).start();
	}
	
	/**
	 * Wrapper k selects item k - 1; for example, the third wrapper selects FORECAST_ITEM_DAY_2.
	 * The listener is called without a null check, so one must be set before any tap. It runs
	 * before the highlight moves, so getSelectedConditionItem still returns the previous item
	 * while the listener runs.
	 */
	private View.OnClickListener mItemClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if(v == mSevenDayIconWrapper1)
			{
				mListener.onForecastDayListItemSelected(ForecastDayConditionsView.FORECAST_ITEM_CURRENT);
				setSelectedConditionItem(ForecastDayConditionsView.FORECAST_ITEM_CURRENT);
			}
			else if(v == mSevenDayIconWrapper2)
			{
				mListener.onForecastDayListItemSelected(ForecastDayConditionsView.FORECAST_ITEM_DAY_1);
				setSelectedConditionItem(ForecastDayConditionsView.FORECAST_ITEM_DAY_1);
			}
			else if(v == mSevenDayIconWrapper3)
			{
				mListener.onForecastDayListItemSelected(ForecastDayConditionsView.FORECAST_ITEM_DAY_2);
				setSelectedConditionItem(ForecastDayConditionsView.FORECAST_ITEM_DAY_2);
			}
			else if(v == mSevenDayIconWrapper4)
			{
				mListener.onForecastDayListItemSelected(ForecastDayConditionsView.FORECAST_ITEM_DAY_3);
				setSelectedConditionItem(ForecastDayConditionsView.FORECAST_ITEM_DAY_3);
			}
			else if(v == mSevenDayIconWrapper5)
			{
				mListener.onForecastDayListItemSelected(ForecastDayConditionsView.FORECAST_ITEM_DAY_4);
				setSelectedConditionItem(ForecastDayConditionsView.FORECAST_ITEM_DAY_4);
			}
			else if(v == mSevenDayIconWrapper6)
			{
				mListener.onForecastDayListItemSelected(ForecastDayConditionsView.FORECAST_ITEM_DAY_5);
				setSelectedConditionItem(ForecastDayConditionsView.FORECAST_ITEM_DAY_5);
			}
			else if(v == mSevenDayIconWrapper7)
			{
				mListener.onForecastDayListItemSelected(ForecastDayConditionsView.FORECAST_ITEM_DAY_6);
				setSelectedConditionItem(ForecastDayConditionsView.FORECAST_ITEM_DAY_6);
			}
			else if(v == mSevenDayIconWrapper8)
			{
				mListener.onForecastDayListItemSelected(ForecastDayConditionsView.FORECAST_ITEM_DAY_7);
				setSelectedConditionItem(ForecastDayConditionsView.FORECAST_ITEM_DAY_7);
			}
		}
	};
	
}
