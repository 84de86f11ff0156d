/*
 * Fills the weather notification RemoteViews layout in one of two modes. The location-and-info
 * setView shows the icon, the rounded temperature, the place, the condition, the first forecast
 * day's high and low, and a 12-hour local time. It also keeps both objects for the getters and
 * isWeatherDataValid. The title-and-message setView shows a placeholder icon and an N/A
 * temperature, and hides the high and low.
 */
package com.peldalia.weatherwise.notifications;

import android.view.View;
import android.widget.RemoteViews;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.utils.WeatherDataUtils;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

import java.util.Calendar;
import java.util.TimeZone;

public class NotificationRemoteView extends RemoteViews {

    private WeatherLocation weatherLocation;
    private WeatherInfo weatherInfo;

    public NotificationRemoteView(String packageName, int layoutId) {
        super(packageName, layoutId);
    }

    /**
     * Requires a non-empty forecast list, since day 0 is read directly.
     */
    public void setView(WeatherLocation wLocation, WeatherInfo wInfo) {
        weatherLocation = wLocation;
        weatherInfo = wInfo;

        int imageViewID  = WeatherDataUtils.getIconImageResourceForCurrentCondition(wInfo);
        this.setImageViewResource(R.id.notification_weather_icon, imageViewID);
        // Rounds to whole degrees, so 71.6 shows as 72.
        this.setTextViewText(R.id.notification_temp, String.valueOf(Math.round(wInfo.getCurrentConditions().getTemp())));
        this.setTextViewText(R.id.notification_location_name, wLocation.getName());
        this.setTextViewText(R.id.notification_weather_condition, wInfo.getCurrentConditions().getWeather());
        this.setTextViewText(R.id.notification_high_temp, "H: " + wInfo.getForecastDays().get(0).getTempHigh());
        this.setTextViewText(R.id.notification_low_temp, "L: " + wInfo.getForecastDays().get(0).getTempLow());

        // Undoes the INVISIBLE state set by the title-and-message setView.
        this.setViewVisibility(R.id.notification_high_temp, View.VISIBLE);
        this.setViewVisibility(R.id.notification_low_temp, View.VISIBLE);

        // Read in the location's own time zone, so the stamp shows the local time there.
        Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone(wLocation.getTimezoneLocation()));
        String AM_PM;
        if (currentTime.get(Calendar.AM_PM) == Calendar.AM) {
            AM_PM = "AM";
        } else {
            AM_PM = "PM";
        }
        // Calendar.HOUR runs from 0 to 11, so noon and midnight both arrive as 0.
        int hour = currentTime.get(Calendar.HOUR);
        if (hour == 0) {
            // Hour will show in 12-hour format, no 0:00 A.M. or 0:00 P.M.
            hour = 12;
        }
        String timeToBeDisplayed = hour + ":";
        int minutes = currentTime.get(Calendar.MINUTE);
        // Pads single-digit minutes, so hour 3, minute 5 and PM give 3:05 PM.
        if (minutes < 10) {
            timeToBeDisplayed = timeToBeDisplayed + "0";
        }
        timeToBeDisplayed = timeToBeDisplayed + minutes + " " + AM_PM;
        this.setTextViewText(R.id.notification_last_updated, timeToBeDisplayed);
    }

    /**
     * Leaves the stored location and info untouched, so a view set only this way makes
     * isWeatherDataValid return false.
     */
    public void setView(String title, String message) {
        this.setImageViewResource(R.id.notification_weather_icon, R.drawable.weather_icon_clear_day);
        this.setTextViewText(R.id.notification_temp, "N/A°");
        this.setTextViewText(R.id.notification_location_name, title);
        this.setTextViewText(R.id.notification_weather_condition, message);

        this.setViewVisibility(R.id.notification_high_temp, View.INVISIBLE);
        this.setViewVisibility(R.id.notification_low_temp, View.INVISIBLE);
    }

    /**
     * True only for a non-empty weather text; an exception, such as one from null stored info, is
     * logged and gives false.
     */
    public boolean isWeatherDataValid() {
        try{
            if(weatherInfo.getCurrentConditions().getWeather() != null &&
                    !"".equals(weatherInfo.getCurrentConditions().getWeather())){
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }

    public WeatherLocation getWeatherLocation() {
        return weatherLocation;
    }

    public WeatherInfo getWeatherInfo() {
        return weatherInfo;
    }
}
