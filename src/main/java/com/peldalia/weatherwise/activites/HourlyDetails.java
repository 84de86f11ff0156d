/*
 * Builds a list of expandable hourly forecast rows for roughly the next day, fed by the extras
 * that prepareIntent packs. onCreate keeps the still-relevant hours of the first hourly list,
 * overlays current conditions on the first kept hour, and tops up from the second list so the two
 * lists hold at most ten rows when the first has fewer. Each list sits under its own date header
 * in a MergeAdapter, and HourlyAdapter binds each row through a HourlyHolder. Clicking a row
 * toggles its detail panel, and the fields h and hh remember the one expanded row so that opening
 * another collapses it. The sunrise and sunset windows read in onCreate drive the day or night
 * choice for icons and color bars.
 */
package com.peldalia.weatherwise.activites;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.merge.MergeAdapter;
import com.peldalia.weatherwise.BaseListActivity;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.structures.Hourly;
import com.peldalia.weatherwise.structures.Weather;
import com.peldalia.weatherwise.utils.LocalTimeConverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Stack;

public class HourlyDetails extends BaseListActivity implements AdapterView.OnItemSelectedListener {
	
	// Used to determine how hot or cold a weather update is
	private static final int HOT = 80;
	/**
	 * Both thresholds are compared against the Fahrenheit temperature in setColorforTemp, even
	 * when Celsius display is on.
	 */
	private static final int COLD = 44;
	
	// Local storage for hourly objects
	ArrayList<Hourly> data1, data2;

	// Flags for unit display preferences
	boolean useKmph = false;
	/**
	 * Read once from shared preferences in onCreate, so a preference change shows only after the
	 * activity is recreated.
	 */
	boolean useC = false;
	
	/**
	 * Holds header1, the first hour list, header2 and the second hour list in that order. Click
	 * positions are resolved against this merged order.
	 */
	MergeAdapter adapter = null;
	
	/**
	 * Together with hh, tracks the single expanded row. Both are null when no row is open.
	 */
	Hourly h = null; // used for updating views when clicked
	HourlyHolder hh = null; // used for row clicked

	Typeface helveticaNeueThin;
	Typeface helveticaNeueBold;
	
	/**
	 * Built from millisecond extras that default to 0 when missing, and passed to
	 * Weather.isDayNightOrSunset for every row icon and color bar.
	 */
	Time sunriseStart, sunriseEnd, sunsetStart, sunsetEnd;
	
	/**
	 * Kept unrotated so each row rotates a fresh copy, and wind angles never stack on one another.
	 */
	Bitmap originalArrowBitmap; // kept so can be reference 
	/**
	 * Shared by all four columns of every row.
	 */
	private LinearLayout.LayoutParams colParams; // saved so can be used over and over again
	ListView list;
	
	/**
	 * Parses the intent extras, filters and annotates the hourly data, then builds the two headers
	 * and two row adapters.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hourly_details);
		
		this.getSupportActionBar().setTitle("Next 24 Hours");
		
		// Set up layout parameters so can be reused
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Each column is two ninths of the screen width. For example, 1080 px gives w = 120, so
		// each column is 240 px and four columns take 960 px.
		int w = display.getWidth() / 9;
		colParams = new LinearLayout.LayoutParams(2 * w, (int) this.getResources().getDimension(R.dimen.hourly_row_height));

		// Get all the intents we packed
		Intent i = this.getIntent();
		list = this.getListView();

		// Pull out all the intent
		ArrayList<Weather> d = i.getParcelableArrayListExtra("weatherDays");

		// Split out the two arrays of Hourlies
		ArrayList<Hourly> hourlies1 = i.getParcelableArrayListExtra("hourlies");
		// These are the hourly stacks of the second and third entries of weatherDays, copied by
		// prepareIntent.
		ArrayList<Hourly> hourlies2 = i.getParcelableArrayListExtra("hourlies2");
		
		// Get an instance of the default bitmap we used to get a copy from
		originalArrowBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.wind_arrow);

		// The wind and temperature units come from preferences and default to mph and Fahrenheit.
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		useKmph = sharedPrefs.getBoolean(
				getString(R.string.pref_display_wind_kmph), false);
		useC = sharedPrefs.getBoolean(
				getString(R.string.pref_display_temp_c), false);
		
		// A missing extra gives 0, which Time treats as the epoch.
		sunriseStart = new Time();
		sunriseStart.set(i.getLongExtra("sunriseStart", 0));
		
		sunriseEnd = new Time();
		sunriseEnd.set(i.getLongExtra("sunriseEnd", 0));
		
		sunsetStart = new Time();
		sunsetStart.set(i.getLongExtra("sunsetStart", 0));
		
		sunsetEnd = new Time();
		sunsetEnd.set(i.getLongExtra("sunsetEnd", 0));
		
		// Get the curent time (in the correct time zone) and then get the hour value
		Time now = LocalTimeConverter.getTime(this);
		// The calendar is set to the local time so the headers show today's and tomorrow's day and
		// date.
		Calendar c = GregorianCalendar.getInstance();
		c.set(now.year, now.month, now.monthDay, now.hour, now.minute, now.second);
		int currentDayHour = now.hour;
		// Only the first hourly list is filtered against the current hour. The second list is used
		// from its start.
		int size = hourlies1.size();
		Hourly current;
		
		data1 = new ArrayList<Hourly>(size);
		boolean addedFirst = true;

		// At least three days are required, or get throws IndexOutOfBoundsException.
		Weather day1 = d.get(0);
		Weather day2 = d.get(1);
		Weather day3 = d.get(2);
		
		for (int j = 0; j < size; j++) {
			
			current = hourlies1.get(j);
			
			// An hour is kept until it is more than two hours old. At 15:00 an entry for 12 is
			// skipped (12 + 2 < 15), while an entry for 13 is kept.
			if(current.getTime() + 2 < currentDayHour)
				continue;  // hour has gone by
			
			// Only the first kept hour becomes the "Current" row. It takes conditions from day1,
			// sunrise from day2 and sunset from day3.
			if (addedFirst) {
				
				// We are the first element so lets fill out the rest
				// of the details we will need
				
				current.tempC = day1.currentC;
				current.tempF = day1.currentF;
				current.weatherCode = day1.weatherCode;
				current.weatherDesc = day1.weatherDesc;
				current.sunrise = day2.sunrise;
				current.sunset = day3.sunset;
				current.isCurrent = true;
				
				// A zero wind speed is shown as 1 mph. Integer.parseInt throws
				// NumberFormatException if the value is not a whole number.
				if(Integer.parseInt(day1.windspeedMiles) != 0){
					current.windspeedMiles = day1.windspeedMiles;
				}
				else{
					current.windspeedMiles = "1";
				}
				// The mph value is converted to km/h and truncated. For example, "12" gives 19.31,
				// which is stored as "19".
				current.windspeedKmph = Integer.toString((int) (Integer.parseInt(current.windspeedMiles) * 1.609344));
				
				
				current.winddirDegree = day1.windspeedDir;
				current.humidity = day1.humidity;
				current.precipMM = day1.precipitation;
				current.visibility = day1.visibility;
				
				addedFirst = false;
			}
			
			data1.add(current);
		}
		
		size = hourlies2.size();
		
		int j = 0;
		
		data2 = new ArrayList<Hourly>();
		
		// k counts the total rows so far, so the second list only fills up to ten. With six kept
		// hours it adds at most four, and with ten or more it adds none.
		for(int k = data1.size(); k < 10 && j < size; j++, k++){
			
			current = hourlies2.get(j);
			data2.add(current);
		}
		
		int maxPosition = data1.size() + data2.size() + 2;
		
		String high1, low1, high2, low2;
		
		// The high and low for header1 come from day2, and those for header2 come from day3, in
		// the chosen unit.
		if(useC){
			
			high1 = day2.tempMaxC;
			low1 = day2.tempMinC;
			
			high2 = day3.tempMaxC;
			low2 = day3.tempMinC;		
		}
		else{
			
			high1 = day2.tempMaxF;
			low1 = day2.tempMinF;
			
			high2 = day3.tempMaxF;
			low2 = day3.tempMinF;
		}
		
		// day1 and day3 are parsed here because their getHourlyHeaderBar results supply the two
		// header backgrounds below.
		day1.parseSunriseTime();
		day1.parseSunsetTime();
		
		// day3 receives the second hourly list before its sunrise and sunset are parsed.
		day3.setHourly(hourlies2);
		day3.parseSunriseTime();
		day3.parseSunsetTime();
		
		// The custom fonts are loaded only below API 14. Otherwise both stay null, and the null
		// checks in buildHeader and getView keep the default typeface.
		if(Build.VERSION.SDK_INT < 14){
			helveticaNeueThin = Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeueRoman.otf");
			helveticaNeueBold = Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeueBold.otf");  
		}

		// Set up the adapter and map header and Hourly rows to the ListView
		SimpleDateFormat format = new SimpleDateFormat("E");
		
		adapter = new MergeAdapter();
		
		// Format "E" gives the short weekday name, so the label reads something like "Mon 5".
		View header1 = buildHeader(format.format(c.getTime()), Integer.toString(c.get(Calendar.DATE)), high1, low1, day1.getHourlyHeaderBar());
		adapter.addView(header1);
		adapter.addAdapter(new HourlyAdapter(this,
				0, data1,
				this.getLayoutInflater()));
		
		// Moving the calendar forward one day dates header2 as tomorrow.
		c.add(Calendar.DATE, 1);
		View header2 = buildHeader(format.format(c.getTime()), Integer.toString(c.get(Calendar.DATE)), high2, low2, day3.getHourlyHeaderBar());
		adapter.addView(header2);
		adapter.addAdapter(new HourlyAdapter(this, 0, data2, this.getLayoutInflater()));

		this.list.setAdapter(adapter);
		this.list.setOnItemSelectedListener(this);
		
		final TextView text1 = (TextView) header1.findViewById(R.id.hourly_header_date_day);
		final TextView text2 = (TextView) header2.findViewById(R.id.hourly_header_date_day);
		// The code runs after layout, when widths are known, and widens the narrower day label to
		// match the wider one so both headers line up.
		text2.post(new Runnable(){

			@Override
			public void run() {
				
				int width1 = text1.getWidth();
				int width2 = text2.getWidth();
				
				if(width2 > width1)
					text1.setWidth(width2);
				else
					text2.setWidth(width1);
			}});
	}

	/**
	 * Inflates one date header, sets its background drawable, and fills in the "day date" label,
	 * the high and the low.
	 */
	private View buildHeader(String dayofWeek, String date, String high, String low, int resDrawable){
		
		View convertView = this.getLayoutInflater().inflate(R.layout.header_hourlies, null);
		convertView.findViewById(R.id.hourly_header_date).setBackgroundResource(resDrawable);
		
		
		
		TextView text = (TextView) convertView.findViewById(R.id.hourly_header_date_day);
		text.setText(new StringBuilder(dayofWeek).append(" ").append(date).toString());
		
		if(helveticaNeueBold != null){
			text.setTypeface(helveticaNeueBold);
		}
		
		text = (TextView) convertView.findViewById(R.id.hourly_header_high);
		text.setText(high);
		
		text = (TextView) convertView.findViewById(R.id.hourly_header_low);
		text.setText(low);
		
		return convertView;
	}
	/**
	 * Caches the subviews of one row. It is stored as the row view's tag, and onListItemClick
	 * reads it back from there.
	 */
	private static class HourlyHolder {
		LinearLayout deatiled_top;
		TextView time1;
		TextView time2;
		TextView temp;	
		TextView wind;
		ImageView icon;
		ImageView arrow;
		ImageView expandArrow;
		View color_bar;

		RelativeLayout deatiled;
		TextView percip;
		TextView humidity;
		TextView visibility;
		TextView rain;
		TextView rainDesc;
		
		LinearLayout col_0;
		LinearLayout col_1;
		LinearLayout col_2;
		LinearLayout col_3;
		
		ImageView exVisLine;
		TextView exVisibility;
		TextView exVisibilityTitle;
		
		TextView visibilityTitle;

		ImageView bottomGradient;
	}

	/**
	 * Binds Hourly items to rows. The same class serves both lists inside the MergeAdapter.
	 */
	public class HourlyAdapter extends ArrayAdapter<Hourly> {

		/**
		 * These two grays alternate as the row backgrounds.
		 */
		private static final int COLOR_GRAY1 = 0xFF181818;
		private static final int COLOR_GRAY2 = 0xFF111111;
		
		private LayoutInflater LayInf;

		public HourlyAdapter(Context context, int textViewResourceId,
				ArrayList<Hourly> items, LayoutInflater inf) {
			super(context, textViewResourceId, items);
			LayInf = inf;
		}
		
		/**
		 * Even positions get COLOR_GRAY1 and odd positions get COLOR_GRAY2.
		 */
		private int getBGColor(int pos){
			
			return (pos % 2 == 0) ? COLOR_GRAY1 : COLOR_GRAY2;
		}

		/**
		 * Reuses convertView when one is given. Otherwise it inflates and caches a new row, then
		 * fills it for the item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			HourlyHolder holder = null;
			
			// Subview lookups run only for newly inflated rows. Recycled rows take their holder
			// from the tag instead.
			if (convertView == null) {

				convertView = LayInf.inflate(R.layout.row_hourlies, null);

				holder = new HourlyHolder();

				holder.deatiled_top = (LinearLayout) convertView.findViewById(R.id.linear_detailed_row_top);
				holder.expandArrow = (ImageView) convertView.findViewById(R.id.image_arrow_indicator);
				holder.color_bar = (View) convertView.findViewById(R.id.color_bar);
				holder.deatiled = (RelativeLayout) convertView.findViewById(R.id.linear_hourly_detailed);
				holder.percip = (TextView) convertView.findViewById(R.id.text_detailed_percip_data);
				holder.humidity = (TextView) convertView.findViewById(R.id.text_detailed_humidity_data);
				holder.visibility = (TextView) convertView.findViewById(R.id.text_detailed_visibility_data);
				holder.rain = (TextView) convertView.findViewById(R.id.text_detailed_percent_rain_data);
				holder.rainDesc = (TextView) convertView.findViewById(R.id.text_detailed_percent_rain_title);
				holder.visibilityTitle = (TextView) convertView.findViewById(R.id.text_detailed_visibility_title);
				holder.exVisibilityTitle = (TextView) convertView.findViewById(R.id.text_detailed_extra_visibility_title);
				holder.exVisibility = (TextView) convertView.findViewById(R.id.text_detailed_extra_visibility_data);
				holder.exVisLine = (ImageView) convertView.findViewById(R.id.divider_extra_visibility);
				holder.time1 = (TextView) convertView.findViewById(R.id.text_hourly_time1);
				holder.time2 = (TextView) convertView.findViewById(R.id.text_hourly_time2);
				holder.temp = (TextView) convertView.findViewById(R.id.text_hourly_temp);
				holder.wind = (TextView) convertView.findViewById(R.id.text_hourly_wind);
				holder.icon = (ImageView) convertView.findViewById(R.id.text_hourly_icon);
				holder.arrow = (ImageView) convertView.findViewById(R.id.text_hourly_arrow);
				
				holder.col_0 = (LinearLayout) convertView.findViewById(R.id.hourly_col0);
				holder.col_1 = (LinearLayout) convertView.findViewById(R.id.hourly_col1);
				holder.col_2 = (LinearLayout) convertView.findViewById(R.id.hourly_col2);
				holder.col_3 = (LinearLayout) convertView.findViewById(R.id.hourly_col3);
				holder.bottomGradient = (ImageView) convertView.findViewById(R.id.hourly_bottom_gradient);
				
				if(helveticaNeueThin != null){
					TextView mainTitle = (TextView) convertView.findViewById(R.id.text_detailed_title);
					mainTitle.setTypeface(helveticaNeueThin);
				}

				convertView.setTag(holder);
				
			}

			if (holder == null)
				holder = (HourlyHolder) convertView.getTag();

			Hourly current = getItem(position);
			
			// hideDetails below sets the item's visible flag to false and hides the panel, so
			// every bind leaves the row collapsed.
			holder.deatiled.setVisibility(current.visible ? View.VISIBLE : View.GONE);
			
			// The gray must be stored in the tag before hideDetails runs, because hideDetails
			// casts this tag to Integer to restore the background.
			holder.deatiled_top.setTag(getBGColor(position));

			hideDetails(holder, current, false);
			
			// The current row reuses the visibility and rain fields to show sunrise and sunset. It
			// moves visibility into the extra field, which is shown only here.
			if(current.isCurrent){
				
				holder.exVisibility.setVisibility(View.VISIBLE);
				holder.exVisibilityTitle.setVisibility(View.VISIBLE);
				holder.exVisLine.setVisibility(View.VISIBLE);
				
				holder.visibilityTitle.setText("Sunrise");
				holder.rainDesc.setText("Sunset");
				holder.time1.setText("Current");
				holder.time2.setText("");
			}
			else{
				
				holder.exVisibility.setVisibility(View.GONE);
				holder.exVisibilityTitle.setVisibility(View.GONE);
				holder.exVisLine.setVisibility(View.GONE);
				holder.visibilityTitle.setText("Visibility");
				holder.rainDesc.setText("Chance of Rain");
				
				// time1 and time2 replace HHiaa (10am) 0000000iii
				//                          (6:45pm) 000000hhaaa
				
				int t = current.getTime();
				
				// The system time format is applied to the row hour with ":00" stripped. For
				// example, "10:00 AM" becomes "10 AM", while in 24-hour form "14:00" becomes "14".
				GregorianCalendar c = new GregorianCalendar();
				c.set(Calendar.HOUR_OF_DAY, t);
				c.clear(Calendar.MINUTE);
				DateFormat cc = android.text.format.DateFormat.getTimeFormat(getContext());
				String value = cc.format(c.getTime()).replace(":00", "");
				
				// When an AM or PM marker is present, time1 gets the number and time2 gets the
				// marker. In 24-hour mode time1 is empty and time2 gets the hour.
				boolean h24 = true;
				
				boolean AM = value.contains("AM");
				boolean PM = value.contains("PM");
				
				if(AM || PM){
					
					h24 = false;
					value = value.replace("AM", "");
					value = value.replace("PM", "");
				}

				holder.time1.setText(h24 ? "" : value);
				holder.time2.setText(h24 ? value : (AM ? "AM" : "PM"));
			}
			
			// The Time is set to today's date at the row hour with zero minutes and seconds, so
			// the row is classed against the sunrise and sunset windows.
			Time now = new Time();
			
			now.setToNow();
			now.set(0, 0, current.getTime(), now.monthDay, now.month, now.year);
			holder.icon.setImageResource(Weather.getDPIIcon(Weather.getConditions(current.getWeatherCode()),
					Weather.isDayNightOrSunset(now, sunriseStart, sunriseEnd, sunsetStart, sunsetEnd), 1));

			if(useC)
				holder.temp.setText(new StringBuilder().append(current.tempC).append("\u00b0").toString());
			else
				holder.temp.setText(new StringBuilder().append(current.tempF).append("\u00b0").toString());
			
			if(useKmph)
				holder.wind.setText(new StringBuilder().append(current.windspeedKmph).append(" Kmph").toString());
			else
				holder.wind.setText(new StringBuilder().append(current.windspeedMiles).append(" mph").toString());				
			
			// The translation is set first, and then the rotation is applied about the bitmap
			// center by the wind degree.
			Matrix mat = new Matrix();
			mat.reset();

			// Integer.parseInt throws NumberFormatException if the degree value is not a whole
			// number.
			int deg = Integer.parseInt(current.winddirDegree);
			
			int w = originalArrowBitmap.getWidth(); 
			int h = originalArrowBitmap.getHeight();
	        	        
			// Reset and rotate
	        mat.setTranslate(w / 2, h / 2);
	        mat.preRotate(deg, w / 2, h / 2);
			
			// Each bind creates a new rotated bitmap from the unrotated source.
			Bitmap nBit = Bitmap.createBitmap(originalArrowBitmap, 0, 0, w, h, mat, true);
			holder.arrow.setImageBitmap(nBit);
			
			// For the current row, visibility goes into the extra field, because the visibility
			// and rain fields hold the sunrise and sunset times.
			if(current.isCurrent){
				holder.percip.setText(new StringBuilder().append(current.precipMM).append(" mm").toString());
				holder.humidity.setText(new StringBuilder().append(current.humidity).append("%").toString());

				if(useKmph){
					// Miles are converted to km and truncated. For example, 6 miles gives 9.66,
					// which is shown as 9 km.
					int vis = (int) (Integer.parseInt(current.visibility) * 1.609344);
					holder.exVisibility.setText(new StringBuilder().append(Integer.toString(vis)).append(" km").toString());
				}	
				else
					holder.exVisibility.setText(new StringBuilder().append(current.visibility).append(" miles").toString());				
				
				DateFormat cc = android.text.format.DateFormat.getTimeFormat(getContext());
				// The sunrise and sunset strings are parsed as text like "6:45 AM" and reformatted
				// in the device time format. If parsing fails, the raw strings are shown as
				// received.
				DateFormat sunFormat = new SimpleDateFormat("K:mm a");
				Date riseD, setD; 
				
				try {
					riseD = sunFormat.parse(current.sunrise);
					setD = sunFormat.parse(current.sunset);
					
					holder.visibility.setText(cc.format(riseD));
					holder.rain.setText(cc.format(setD));
				} catch (ParseException e) {
					holder.visibility.setText(current.sunrise);
					holder.rain.setText(current.sunset);
				}
								
			} else{
				
				// Non-current rows show visibility in the main visibility field, in miles or in
				// truncated km.
				holder.percip.setText(new StringBuilder().append(current.precipMM).append(" mm").toString());
				holder.humidity.setText(new StringBuilder().append(current.humidity).append("%").toString());
				
				if(useKmph){
					int vis = (int) (Integer.parseInt(current.visibility) * 1.609344);
					holder.visibility.setText(new StringBuilder().append(Integer.toString(vis)).append(" km").toString());
				}	
				else
					holder.visibility.setText(new StringBuilder().append(current.visibility).append(" miles").toString());								
			}
			
			// Condition codes 6, 15 and 16 relabel the rain field as chance of snow. The current
			// row is left alone because its rain field shows sunset.
			switch(Weather.getConditions(current.getWeatherCode())){
			case 6:
			case 15:
			case 16:

				if(!current.isCurrent){
					holder.rainDesc.setText("Chance of Snow");
					holder.rain.setText(new StringBuilder().append(current.chanceSnow).append("%").toString());
				}
				break;
			default:

				if(!current.isCurrent){
						holder.rainDesc.setText("Chance of Rain");
					holder.rain.setText(new StringBuilder().append(current.chanceRain).append("%").toString());
				}
			}
			
			// The color bar is set without animation, based on the hour's condition and its day or
			// night state.
			updateView(holder.color_bar, current, false);

			// All four columns share colParams, giving equal widths of two ninths of the screen.
			holder.col_0.setLayoutParams(colParams);
			holder.col_1.setLayoutParams(colParams);
			holder.col_2.setLayoutParams(colParams);
			holder.col_3.setLayoutParams(colParams);
			
			return convertView;
		}		
	}
	
	/**
	 * Expands a row: it marks the item visible, shows the panel, flips the arrow up, fades the top
	 * to the condition color and turns the temperature white.
	 */
	private void showDetails(HourlyHolder holder, Hourly h, boolean animate){

		h.visible = true;
		holder.deatiled.setVisibility(View.VISIBLE);
		
		holder.expandArrow.setImageResource(R.drawable.arrow_icon_up);
		updateView(holder.deatiled_top, h, animate);
		holder.temp.setTextColor(0xffffffff);
	}

	/**
	 * Collapses a row and restores the gray stored in deatiled_top's tag. getView calls it without
	 * animation, and a click on another row calls it with animation.
	 */
	private void hideDetails(HourlyHolder holder, Hourly h, boolean animate){

		h.visible = false;
		holder.deatiled.setVisibility(View.GONE);
		
		holder.expandArrow.setImageResource(R.drawable.arrow_icon_down);
		
		// The temperature color is restored from the Fahrenheit thresholds, since showDetails had
		// set it to white.
		setColorforTemp(holder.temp, h);
		
		int intColor = (Integer)holder.deatiled_top.getTag();
		
		// The animated path cross-fades from a transparent ColorDrawable to the stored gray over
		// 300 ms.
		if(animate){
			
	    	Drawable[] colors = {
	    			new ColorDrawable(),
	    			new ColorDrawable(intColor)
	    	};
	    	
	    	TransitionDrawable trans = new TransitionDrawable(colors);
	    	trans.setCrossFadeEnabled(true);
	    	trans.startTransition(300);
	    	holder.deatiled_top.setBackgroundDrawable(trans);
		}
		else{
			holder.deatiled_top.setBackgroundColor(intColor);
		}
	}
	
	/**
	 * Toggles the clicked row. Opening a row collapses the row previously recorded in h and hh, so
	 * at most one row is expanded.
	 */
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {

		// The holder comes from the row view's tag, which getView set.
		HourlyHolder holder = (HourlyHolder) v.getTag();
		
		// The position is looked up in the MergeAdapter, which counts the header views as well.
		Hourly current = (Hourly) adapter.getItem(position);
		
		current.visible = !current.visible;
		
		// The panel reference is final so the fade-out listener can hide it after the animation
		// ends.
		final View beingAnimated = holder.deatiled;
		
		Animation.AnimationListener listener = new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {

				beingAnimated.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationStart(Animation arg0) {}};
		
		// The previous row is collapsed first, and then the new row's state is recorded so the
		// next click can collapse it.
		if(current.visible){
	    	
	    	if(hh != null && h != null){
	    		
	    		h.visible = false;
	    		hideDetails(hh, h, true);
	    	}

			Animation anim = AnimationUtils.loadAnimation(this, R.anim.row_fade_in);
			holder.deatiled.startAnimation(anim);		

			showDetails(holder, current, true);
			
			h = current;
			hh = holder;
		}
		else{
			
			// Collapsing does not call hideDetails, because that sets the panel to GONE at once
			// and would cut off the fade-out. The listener hides the panel when the animation
			// ends.
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.row_fade_out);
			holder.deatiled.startAnimation(anim);
			anim.setAnimationListener(listener);
			
				// remove color
				holder.expandArrow.setImageResource(R.drawable.arrow_icon_down);
				
				// The background fades back to the gray that getView stored in the tag.
				int intColor = (Integer)holder.deatiled_top.getTag();

		    	Drawable[] colors = {
		    			new ColorDrawable(),
		    			new ColorDrawable(intColor)
		    	};
		    	
		    	TransitionDrawable trans = new TransitionDrawable(colors);
		    	trans.setCrossFadeEnabled(true);
		    	trans.startTransition(300);
		    	holder.deatiled_top.setBackgroundDrawable(trans);
				
				setColorforTemp(holder.temp, (Hourly) adapter.getItem(position));

				// No row is expanded now, so the next expansion has no previous row to collapse.
				h = null;
				hh = null;
		}
	}
	
	/**
	 * Colors by Fahrenheit. For example, 85 becomes orange, 44 becomes light blue and 60 stays
	 * white. Integer.parseInt throws NumberFormatException on non-numeric text.
	 */
	public static void setColorforTemp(TextView v, Hourly current){
				
		int t = Integer.parseInt(current.tempF);
		
		if(t >= HOT)
			v.setTextColor(0xfffe8a02);
		else if(t <= COLD)
			v.setTextColor(0xff0cc6f5);
		else
		    v.setTextColor(0xffffffff);
	}

	/**
	 * Colors a view by the hour's weather. The condition code is adjusted for the day or night
	 * state of that hour today and then mapped through getColorForBar.
	 */
	public void updateView(View v, Hourly current, boolean animate){
		
		Time nTime = new Time();
		nTime.setToNow();
		
		nTime.set(0, 0, current.getTime(), nTime.monthDay, nTime.month, nTime.year);
		
		int isDayOrNight = Weather.isDayNightOrSunset(nTime, sunriseStart, sunriseEnd, sunsetStart, sunsetEnd);	
		int weather = Weather.getConditions(current.getWeatherCode());
		int condition = Weather.modifyForTime(weather, isDayOrNight);
		
		// When animate is true, the color fades in from transparent over 300 ms. Otherwise it is
		// set directly.
		int newColor = getColorForBar(this, condition);

		if(animate){
			Drawable[] colors = {
					new ColorDrawable(),
					new ColorDrawable(newColor)
			};

			TransitionDrawable trans = new TransitionDrawable(colors);
			trans.setCrossFadeEnabled(true);
			trans.startTransition(300);

			v.setBackgroundDrawable(trans);
		}
		else{
			v.setBackgroundColor(newColor);
		}		
	}	
   
	/**
	 * The home button finishes the activity, and the result of the superclass call is returned
	 * unchanged.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean r = super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; goto parent activity.
	        	finish();
	            break;
        }
		
		return r;
	}
	
	/**
	 * Maps each listed condition code to one of five color resources. Code 1 gives purple, and any
	 * unlisted code gives orange.
	 */
	public static int getColorForBar(Context ctx, int condition){
		
		Resources res = ctx.getResources(); 
		int newColor;
		
		switch(condition){
		case 1:
			newColor = res.getColor(R.color.purple);
			break;
		case 3:
		case 4:
		case 9:
		case 16:
		case 19:
		case 20:
		case 21:
			newColor = res.getColor(R.color.green);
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
			newColor = res.getColor(R.color.blue);
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
		case 31:
			newColor = res.getColor(R.color.gray);
			break;
		default:
			newColor = res.getColor(R.color.orange);
		}

		return newColor;		
	}
	
	/**
	 * The selection callbacks are registered in onCreate but do nothing.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	/**
	 * Packs everything onCreate reads. The stack must hold at least three days, or get throws.
	 */
	public static Intent prepareIntent(Context ctx, Stack<Weather> weather){
		
		Intent i = new Intent(ctx, HourlyDetails.class);
		
		Weather day1 = weather.get(0);
		Weather day2 = weather.get(1);
		Weather day3 = weather.get(2);
		
		ArrayList<Weather> weatherDays = new ArrayList<Weather>();
		weatherDays.add(day1);
		weatherDays.add(day2);
		weatherDays.add(day3);		
		
		// The three days go under "weatherDays", then the hourly stacks of the second and third
		// days go under "hourlies" and "hourlies2".
		i.putParcelableArrayListExtra("weatherDays", weatherDays);
		
		Stack<Hourly> hourlies1 = day2.getHourly();
		Stack<Hourly> hourlies2 = day3.getHourly();
		
		// Each stack is copied into an ArrayList, the type putParcelableArrayListExtra takes.
		ArrayList<Hourly> h1 = new ArrayList<Hourly>();
		h1.addAll(hourlies1);
		i.putParcelableArrayListExtra("hourlies", h1);
		
		ArrayList<Hourly> h2 = new ArrayList<Hourly>();
		h2.addAll(hourlies2);
		i.putParcelableArrayListExtra("hourlies2", h2);
		
		// setStartAndEndTimes runs on the second day before its sunrise and sunset start and end
		// fields are read below.
		Weather w2 = weather.get(1);
		w2.setStartAndEndTimes();
		
		// Each time is sent as epoch millis, and onCreate turns it back into a Time.
		i.putExtra("sunsetStart", w2.sunsetStartTime.toMillis(false));
		i.putExtra("sunsetEnd", w2.sunsetEndTime.toMillis(false));
		i.putExtra("sunriseStart", w2.sunriseStartTime.toMillis(false));
		i.putExtra("sunriseEnd", w2.sunriseEndTime.toMillis(false));
		
		return i;		
	}
}
