/*
 * RemoteViews that fills a widget layout from a location and parsed weather: location name,
 * current-condition icon, current temperature and today's high and low, in units chosen by the
 * "settings_units" preference. The large layout adds icons for the next three forecast days drawn
 * at half opacity, and the medium layout draws a RainSnowChanceView off-screen into a bitmap for
 * the first hourly precipitation chance. Large needs at least four forecast days and medium at
 * least one hourly entry, since both index the lists directly.
 */
package com.peldalia.weatherwise.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.widget.RemoteViews;

import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.utils.WeatherDataUtils;
import com.peldalia.weatherwise.views.RainSnowChanceView;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

@SuppressLint("ViewConstructor")
public class BaseWidgetRemoteView extends RemoteViews
{
	private GestureDetector mGestureScanner;
	
	public BaseWidgetRemoteView(String packageName, int layoutId)
	{
		super(packageName, layoutId);
	}

	public void setView(WeatherLocation location, WeatherInfo weather, Context context)
	{
		//GET UNITS!!!
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to Constants.METRIC_DEFAULT when the user has not chosen units.
		boolean useMetric = sharedPreferences.getBoolean("settings_units",
				Constants.METRIC_DEFAULT);
				
		setTextViewText(R.id.widget_location_name, location.getName());
		
		this.setImageViewResource(R.id.widget_weather_icon, WeatherDataUtils.getIconImageResourceForCurrentCondition(weather));
	
		WeatherInfo.CurrentConditions currentConditions = weather.getCurrentConditions();
		WeatherInfo.ForecastDay todaysForecast = weather.getForecastDays().get(0);
				
		// Current temperature is rounded to a whole number, so 21.6 shows as "22"; high and low
		// are shown as the strings they already are.
		setTextViewText(R.id.widget_current_temperature, String.valueOf(Math.round((useMetric) ? currentConditions.getTempMetric() : currentConditions.getTemp())));
		setTextViewText(R.id.widget_high_temp_text, (useMetric) ? todaysForecast.getTempHighMetric() : todaysForecast.getTempHigh());
		setTextViewText(R.id.widget_low_temp_text, (useMetric) ? todaysForecast.getTempLowMetric() : todaysForecast.getTempLow());
		
		//Extra stuff for large!
		if(this.getLayoutId() == R.layout.widget_large)
		{		
			Paint transparentPaint = new Paint();
			// 128 of 255 draws the forecast icons at about half opacity.
			transparentPaint.setAlpha(128);
			
			// Index 0 is today, already shown above, so days 1 to 3 fill the three forecast slots.
			for(int dayCount = 1; dayCount < 4; dayCount++)
			{
				WeatherInfo.ForecastDay forecast = weather.getForecastDays().get(dayCount);
				
				Bitmap originalIcon = BitmapFactory.decodeResource(context.getResources(), WeatherDataUtils.getIconImageResourceForForecast(forecast));
				
				//Used to add transparency
				int widthOfIcon = originalIcon.getWidth();
				int heightOfIcon = originalIcon.getHeight();
				// The half-alpha copy is baked into a new bitmap because RemoteViews can only be
				// handed a finished bitmap, not a paint.
				Bitmap transparentIcon = Bitmap.createBitmap(widthOfIcon, heightOfIcon, Bitmap.Config.ARGB_8888);
				Canvas transparentIconCanvas = new Canvas(transparentIcon);
				transparentIconCanvas.drawBitmap(originalIcon, 0, 0, transparentPaint);
				
				switch(dayCount)
				{
					case 1:
						// Day one gets only an icon; unlike days two and three, no day text is set
						// for it.
						setImageViewBitmap(R.id.widget_day_one_icon, transparentIcon);										
						break;
						
					case 2:
						setImageViewBitmap(R.id.widget_day_two_icon, transparentIcon);
						setTextViewText(R.id.widget_day_two_text, forecast.getDayString());
						break;
						
					case 3:
						setImageViewBitmap(R.id.widget_day_three_icon, transparentIcon);
						setTextViewText(R.id.widget_day_three_text, forecast.getDayString());
						break;
				}
	        }
		}
		//Extra stuff for medium!
		else if(this.getLayoutId() == R.layout.widget_medium) 
		{
			//Calculate the width and height of the rain chance view..
			Bitmap rainDrop = BitmapFactory.decodeResource(context.getResources(), R.drawable.chance_of_rain_icon_view);
			
			int width = rainDrop.getWidth();
			int height = rainDrop.getHeight();
			
			RainSnowChanceView rainView = new RainSnowChanceView(context, null);
						
			rainView.measure(width, height);
			rainView.layout(0, 0, width, height);
			
			// Stays 0 when the hourly value is not an integer, while the text at the end still
			// shows the raw string followed by "%".
			int precipitationChance = 0;
			try
			{
				precipitationChance = Integer.parseInt(weather.getForecastHourly().get(0).getPrecipitationChance());
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
			}

			rainView.setPrecipitationChance(precipitationChance);

			//Create a rain drop with this, finally!
			Bitmap rainDropBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The custom view is drawn into a bitmap because RemoteViews cannot host the view
			// itself.
			rainView.draw(new Canvas(rainDropBitmap));
			setImageViewBitmap(R.id.widget_rain_drop_chance_icon, rainDropBitmap);
			
			setTextViewText(R.id.widget_rain_drop_chance_text, weather.getForecastHourly().get(0).getPrecipitationChance() + "%");
		}
	}
}
