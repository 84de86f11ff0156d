/*
 * Fills a home-screen widget's remote views from a stack of Weather days: current temperature and
 * icon, high and low, location name, up to ten colored hourly bars, and large-widget artwork from
 * a chosen theme. build reads index 0 for current conditions and indexes 1 and 2 for hourly
 * forecasts. It merges the current readings into the first hourly slot and maps each slot's
 * condition code through getColorForBar. It also wires clicks: previous/next broadcasts to the
 * given widget class when there are several locations, and an activity launch on the widget image.
 */
package com.peldalia.weatherwise.homescreenwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.activites.HourlyDetails;
import com.peldalia.weatherwise.contentproviders.BaseImageProvider;
import com.peldalia.weatherwise.picker;
import com.peldalia.weatherwise.structures.Hourly;
import com.peldalia.weatherwise.structures.WWTheme;
import com.peldalia.weatherwise.structures.Weather;
import com.peldalia.weatherwise.utils.LocalTimeConverter;

import java.util.ArrayList;
import java.util.Stack;

public class RemoteWeatherView extends RemoteViews {

  public RemoteWeatherView(String packageName, int layout_id) {
    super(packageName, layout_id);
  }

  /**
   * Needs at least three entries in weatherForecast and a non-empty hourly list at index 1, or the
   * get calls throw; currentIndex rides along in every click intent.
   */
  public void build(Context ctx, Stack<Weather> weatherForecast, boolean isLargeWidget, String location_name, Class<?> widget_class, int currentIndex, int location_count) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    boolean useLocTime = sharedPrefs.getBoolean(ctx.getString(R.string.pref_use_local_time),true);

    Weather current = weatherForecast.get(0);
    Weather day0 = weatherForecast.get(0);
    Weather day1 = weatherForecast.get(1);
    Weather day2 = weatherForecast.get(2);

    //set up the dates and times for local time comparisons
    day0.setStartAndEndTimes();
    // The sunrise and sunset windows set on day0 and day1 here are read later by
    // isDayNightOrSunset when coloring the bars.
    day1.setStartAndEndTimes();
    Hourly firstHourly = day1.getHourly().get(0);
    LocalTimeConverter.setDatesAndTimes(day1.date, firstHourly.time, firstHourly.utcDate, firstHourly.utcTime, day0.obsTime, day0.localObsTime);

    if (isLargeWidget) {
      // The theme name is lowercased before building the WWTheme, and the image is picked from the
      // current conditions using the local-time preference.
      String mPackage = sharedPrefs.getString(ctx.getString(R.string.pref_use_theme), "com.peldalia.weatherwise").toLowerCase();
      String imageName = BaseImageProvider.getWidgetImageName(current.getCurrentConditions(useLocTime));
      WWTheme theme = new WWTheme(mPackage);
      Uri uri = theme.getUri(ctx, imageName);
      setImageViewUri(R.id.widget_image, uri);
    }

    boolean useC = sharedPrefs.getBoolean(ctx.getString(R.string.pref_display_temp_c), false);
    // High and low come from index 1, not from the current-conditions entry at index 0.
    Weather tempsWeather = weatherForecast.get(1);
    String currentT = useC ? current.currentC : current.currentF;
    String highT = useC ? tempsWeather.tempMaxC : tempsWeather.tempMaxF;
    String lowT = useC ? tempsWeather.tempMinC : tempsWeather.tempMinF;


    int icon = current.getDIPIcon();

    setImageViewResource(R.id.widget_icon, icon);
    setTextViewText(R.id.widget_temp, currentT + "°");
    setTextViewText(R.id.widget_high, highT + "°");
    setTextViewText(R.id.widget_low, lowT + "°");
    setTextViewText(R.id.widget_loc_name, location_name);

    // print out hourly forecast in color boxes
    Stack<Hourly> tdata = day1.getHourly();
    Stack<Hourly> tdata2 = day2.getHourly();
    int size = tdata.size();
    ArrayList<Hourly> data = new ArrayList<Hourly>(size);

    // first copy over forecast field from tday
    boolean first = true;
    Time locTime = LocalTimeConverter.getTime(ctx);
    int currHour = locTime.hour;
    // Keeps each day1 slot whose hour is at most two before the current local hour: with currHour
    // 14, a slot at 12 is kept (12 + 2 >= 14) and one at 11 is dropped. The first kept slot is
    // overwritten in place with day0's current readings and flagged isCurrent, so the Hourly
    // objects inside day1 change too.
    for (int i = 0; i < size; i++) {
      Hourly h = tdata.get(i);
      if ((h.getTime() + 2) >= currHour) { //include hours up to two before the current hour
        if (first) {
          h.tempC = day0.currentC;
          h.tempF = day0.currentF;
          h.weatherCode = day0.weatherCode;
          h.weatherDesc = day0.weatherDesc;
          h.sunrise = day1.sunrise;
          h.sunset = day2.sunset;
          h.isCurrent = true;
          first = false;
        }
        data.add(h);
      }
    }
    // then copy over forecast field from tmorr
    size = tdata2.size();
    int count = data.size();
    int q = 0;
    // Tops the list up from day2 until it holds ten slots or day2 runs out; 4 kept slots take the
    // first 6 from day2, while 10 or more add nothing.
    while ((count < 10) && (q < size)) {
      Hourly h = tdata2.get(q);
      q++;
      count++;
      data.add(h);
    }

    final int[] colorViews = {
        R.id.widget_color_bar_0, R.id.widget_color_bar_1, R.id.widget_color_bar_2,
        R.id.widget_color_bar_3, R.id.widget_color_bar_4, R.id.widget_color_bar_5,
        R.id.widget_color_bar_6, R.id.widget_color_bar_7, R.id.widget_color_bar_8,
        R.id.widget_color_bar_9
    };

    Time now = new Time();
    now.setToNow();
    int isSunRiseSet;
    size = data.size();
    // Only the first ten slots get a bar; with fewer slots the remaining bar views are left unset.
    for (int i = 0; i < 10 && i < size; i++) {
      int id = colorViews[i];
      Hourly h = data.get(i);
      int cond = Weather.getConditions(h.getWeatherCode());

      // Reuses now with seconds and minutes zeroed and the slot's hour, keeping the date from
      // setToNow, then classifies that hour with day1's sunrise window and day0's sunset window
      // before modifyForTime adjusts the condition.
      now.set(0, 0, h.getTime(), now.monthDay, now.month, now.year);
      isSunRiseSet = Weather.isDayNightOrSunset(now, day1.sunriseStartTime, day1.sunriseEndTime, day0.sunsetStartTime, day0.sunsetEndTime);

      setImageViewResource(id, RemoteWeatherView.getColorForBar(Weather.modifyForTime(cond, isSunRiseSet)));
    }

    // Arrows are shown and clickable only for more than one location; otherwise both arrow icons
    // are hidden.
    if (location_count > 1) {
      Intent leftIntent = new Intent(ctx, widget_class);
      leftIntent.setAction("com.peldalia.weatherwise.action.widget.previous");
      leftIntent.putExtra("currentIndex", currentIndex);
      Intent rightIntent = new Intent(ctx, widget_class);
      rightIntent.setAction("com.peldalia.weatherwise.action.widget.next");
      rightIntent.putExtra("currentIndex", currentIndex);

      // Both broadcasts share request code 0 but differ in action, so they remain separate
      // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the currentIndex extra on each rebuild.
      PendingIntent pendingIntentLeft = PendingIntent.getBroadcast(ctx, 0, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      setOnClickPendingIntent(R.id.widget_button_left, pendingIntentLeft);
      setViewVisibility(R.id.widget_icon_left, View.VISIBLE);
      PendingIntent pendingIntentRight = PendingIntent.getBroadcast(ctx, 0, rightIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      setOnClickPendingIntent(R.id.widget_button_right, pendingIntentRight);
      setViewVisibility(R.id.widget_icon_right, View.VISIBLE);
    } else {
      setViewVisibility(R.id.widget_icon_right, View.INVISIBLE);
      setViewVisibility(R.id.widget_icon_left, View.INVISIBLE);
    }

    // pending intent
    Intent i;
    String viewOption = sharedPrefs.getString(ctx.getString(R.string.pref_widget_view_to_open), "widget_open_hourly");
    // Any other preference value opens the picker activity instead.
    if (viewOption.equals("widget_open_hourly")) {
      i = HourlyDetails.prepareIntent(ctx, weatherForecast);

    } else {
      i = new Intent(ctx, picker.class);
    }
    i.setAction(Intent.ACTION_VIEW);
    i.putExtra("currentIndex", currentIndex);
    // FLAG_ACTIVITY_NEW_TASK is needed because the launch comes from outside an activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pi = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    setOnClickPendingIntent(R.id.widget_image, pi);

  }

  /**
   * Maps a time-adjusted condition code to one of five bar drawables; codes not listed, such as 0,
   * 2 and 30, stay orange.
   */
  public static int getColorForBar(int id) {
    int color = R.drawable.orange;

    switch (id) {
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 17:
      case 18:
      case 31:
        color = R.drawable.gray;
        break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
        color = R.drawable.blue;
        break;
      case 1:
        color = R.drawable.purple;
        break;
      case 3:
      case 4:
      case 9:
      case 16:
      case 19:
      case 20:
      case 21:
        color = R.drawable.green;
        break;
      default:
        break;
    }

    return color;
  }

}
