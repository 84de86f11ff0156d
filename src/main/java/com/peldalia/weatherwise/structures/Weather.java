/*
 * Holds a weather record built from SAX events and turns its numeric weather code into a condition
 * category, a display code adjusted for time of day, and icon and bar drawables. push, pop and
 * addData append element text into string fields and collect Hourly entries on a stack; closing
 * the sunrise and sunset elements parses those times. A lookup runs getWeatherCode (cached, and
 * taken from the highest-priority hourly code when hourly entries exist), then getConditions
 * (which also sets weatherDesc and percipRate), then modifyForTime, which uses isDayNightOrSunset
 * and 30-minute windows around sunrise and sunset. Static overloads repeat these mappings for
 * callers that already have a condition and a day state. Instances also pass through Parcelable,
 * which carries the scalar fields but not the hourly entries.
 */
package com.peldalia.weatherwise.structures;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;
import android.util.Log;

import peltevo.shared.stackable.Stackable;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.utils.LocalTimeConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.xml.sax.Attributes;

public class Weather implements Stackable, Parcelable {
	
	/**
	 * _SUNSET and _SUNRISE, with DAY and NIGHT below, are the four states isDayNightOrSunset
	 * returns and sModTime switches on.
	 */
	final public static int _SUNSET = 2;
	final public static int _SUNRISE = 3;
	
	final public static int DAY = 0;
	final public static int NIGHT = 1;
	
	/**
	 * Display codes returned by modifyForTime and tested by isDaytime and switchOnColors. Their
	 * values overlap the other groups (CLEAR_SUNRISE and _SUNSET are both 2, LIGHT_RAIN_DAY and
	 * CONDITION_CLEAR are both 9), so which kind of code an int holds must be known from where it
	 * was produced.
	 */
	final public static int FOG_DAY = 17;
	final public static int FOG_NIGHT = 18;
	final public static int CLEAR_SUNRISE = 2;
	final public static int PARTLY_CLOUDY_SUNRISE = 12;
	final public static int CLOUDY_SUNRISE = 15;
	
	final public static int CLEAR_DAY = 0;
	final public static int CLEAR_NIGHT = 1;
	final public static int PARTLY_CLOUDY_DAY = 10;
	final public static int PARTLY_CLOUDY_NIGHT = 11;
	final public static int CLOUDY_DAY = 13;
	final public static int CLOUDY_NIGHT = 14;
	final public static int SNOW_DAY = 5;
	final public static int SNOW_NIGHT = 6;
	final public static int ICE_DAY = 7;
	final public static int ICE_NIGHT = 8;
	final public static int RAIN_DAY = 3;
	final public static int RAIN_NIGHT = 4;
	final public static int LIGHT_RAIN_DAY = 9;
	final public static int LIGHT_RAIN_NIGHT = 19;
	final public static int HEAVY_RAIN_DAY = 20;
	final public static int HEAVY_RAIN_NIGHT = 21;
	final public static int LIGHT_SNOW_DAY = 22;
	final public static int LIGHT_SNOW_NIGHT = 23;
	final public static int HEAVY_SNOW_DAY = 24;
	final public static int HEAVY_SNOW_NIGHT = 25;
	final public static int LIGHT_ICE_DAY = 26;
	final public static int LIGHT_ICE_NIGHT = 28;
	final public static int HEAVY_ICE_DAY = 27;
	final public static int HEAVY_ICE_NIGHT = 29;
	final public static int RAIN_LIGHTNING = 16;
	final public static int LIGHTNING_NORAIN = 31;
	/**
	 * hasWind compares the highest wind speed against this with a strict greater-than, so a speed
	 * of exactly 9 does not count.
	 */
	final public static int WINDSPEED_TO_ANIMATE = 9;
	
	/**
	 * Precipitation strength set by getConditions; the icon methods check PERCIP_HEAVY for snow
	 * and rain, and getDPIIcon also checks PERCIP_LIGHT for rain.
	 */
	final public static int PERCIP_LIGHT = 0;
	final public static int PERCIP_NORMAL = 1;
	final public static int PERCIP_HEAVY = 2;
	
	/**
	 * Condition categories produced by getConditions from raw weather codes; several raw codes
	 * collapse into one category, e.g. 119 and 122 both give CONDITION_CLOUDY.
	 */
	public static final int CONDITION_CLEAR = 9;
	public static final int CONDITION_PARTLY_CLOUDY = 13;
	public static final int CONDITION_CLOUDY = 8;
	public static final int CONDITION_RAIN = 7;
	public static final int CONDITION_SNOW = 6;
	public static final int CONDITION_ICE_MIX = 11;
	public static final int CONDITION_LIGHT_RAIN = 12;
	public static final int CONDITION_HEAVY_RAIN = 17;
	public static final int CONDITION_LIGHT_ICE = 18;
	public static final int CONDITION_LIGHT_SNOW = 15;
	public static final int CONDITION_HEAVY_SNOW = 16;
	public static final int CONDITION_HEAVY_ICE = 19;
	public static final int CONDITION_LIGHTNING = 10;
	public static final int CONDITION_LIGHTNING_NORAIN = 20;
	public static final int CONDITION_HAZE_FOG = 14;
	
	/**
	 * Has the same value as the -1 that marks weatherCodeParsed as not yet computed.
	 */
	public final static int INVALID_CODE = -1;
	
	/**
	 * Pattern for sunrise and sunset text: K is the hour 0 to 11 and a is the AM/PM marker, so
	 * "06:45 PM" parses to hour of day 18, minute 45.
	 */
	final private static String inputFormatString = "K:mm a";
	
	/**
	 * Element names compared against qName in push, pop and addData; each one selects the field
	 * that the element's text is appended to.
	 */
	private static final String _weatherDesc = "k";
	
	private static final String _windspeedMiles = "b";
	private static final String _winddirDegree = "q";
	
	private static final String _obsTime = "o";
	private static final String _localObsTime = "lo";
	private static final String _visibility = "v";
	private static final String _precipMM = "u";
	private static final String _humidity = "x";
	
	private static final String _moonset = "ms";
	private static final String _moonrise = "mr";
	private static final String _sunset = "ss";
	private static final String _sunrise = "sr";
	private static final String _mintempC = "nC";
	private static final String _maxtempC = "mC";
	private static final String _mintempF = "nF";
	private static final String _maxtempF = "mF";
	/** Temperature in Farenheit */
	private static final String _temp_F = "i";
	/** Temperature in Celsius */
	private static final String _temp_C = "e";
	private static final String _weatherCode = "j";
	private static final String _date = "d";
	/**
	 * An element with this name opens an Hourly entry that receives the nested events until the
	 * block is closed.
	 */
	private static final String _hourly = "h";
	
	public String windspeedDir;
	
	public String localObsTime;
	public String obsTime;
	public String precipitation;
	public String visibility;
	public String humidity;

	/**
	 * Constructs a new Weather object with default values
	 * @param _currentWeather true if these are the current weather attributes
	 */
	public Weather(boolean _currentWeather)
	{
		this.stack = new Stack<String>();
		this.hourlyValues = new Stack<Hourly>();
		
		weatherCodeParsed = -1; // invalidated

		currentWeather = _currentWeather;
		
		// Every text field starts empty because addData appends with +=; starting from null would
		// make the collected text begin with "null".
		this.currentC = "";
		this.currentF = "";
		this.weatherDesc = "";
		this.windspeedMiles = "";
		this.tempMinC = "";
		this.tempMaxC = "";
		this.tempMinF = "";
		this.tempMaxF = "";
		this.date = "";
		this.weatherCode = "";
		this.moonset = "";
		this.moonrise = "";
		this.sunset = "";
		this.sunrise = "";
		this.localObsTime = "";
		this.obsTime = "";
		this.precipitation = "";
		this.windspeedDir = "";
		this.visibility = "";
		this.humidity = "";
	
		// sane initial values
		this.mHour = 12;
		// 1 is PERCIP_NORMAL, which stays in use until getConditions meets a code that sets a
		// rate.
		percipRate = 1;
	}
	
	/*
	 * Gets the priority of the given weather code. When several hourly
	 * codes are combined, the one with the highest priority wins.
	 */
	public static int getWeatherCodePriority(int codeID) {
		// Codes not listed stay at 0, which ranks above mist, fog and freezing fog (all negative)
		// but below every other listed code.
		int priority = 0;

		switch (codeID) {
		case 113: // clear
			priority = 1;
			break;
		case 116: // partly cloudy
			priority = 2;
			break;
		case 119: // cloudy
			priority = 3;
			break;
		case 122: // overcast
			priority = 4;
			break;
		case 143: // mist
			priority = -3;
			break;
		case 176:
			priority = 19;
			break;
		case 179:
			priority = 38;
			break;
		case 182:
			priority = 28;
			break;
		case 185:
			priority = 12;
			break;
		case 200: // thunder
			priority = 5;
			break;
		case 227:
			priority = 43;
			break;
		case 230: // blizzard
			priority = 48;
			break;
		case 248: // fog
			priority = -2;
			break;
		case 260: // freezing fog
			priority = -1;
			break;
		case 263:
			priority = 10;
			break;
		case 266:
			priority = 11;
			break;
		case 281:
			priority = 13;
			break;
		case 284:
			priority = 9;
			break;
		case 293:
			priority = 14;
			break;
		case 296:
			priority = 16;
			break;
		case 299:
			priority = 20;
			break;
		case 302:
			priority = 21;
			break;
		case 305:
			priority = 22;
			break;
		case 308:
			priority = 23;
			break;
		case 311:
			priority = 17;
			break;
		case 314:
			priority = 25;
			break;
		case 317:
			priority = 29;
			break;
		case 320:
			priority = 33;
			break;
		case 323:
			priority = 36;
			break;
		case 326:
			priority = 37;
			break;
		case 329:
			priority = 41;
			break;
		case 332:
			priority = 42;
			break;
		case 335:
			priority = 44;
			break;
		case 338:
			priority = 45;
			break;
		case 350:
			priority = 32;
			break;
		case 353:
			priority = 15;
			break;
		case 356:
			priority = 24;
			break;
		case 359:
			priority = 27;
			break;
		case 362:
			priority = 30;
			break;
		case 365:
			priority = 34;
			break;
		case 368:
			priority = 39;
			break;
		case 371:
			priority = 46;
			break;
		case 374:
			priority = 31;
			break;
		case 377:
			priority = 35;
			break;
		case 386:
			priority = 18;
			break;
		case 389:
			priority = 26;
			break;
		case 392:
			priority = 40;
			break;
		case 395:
			priority = 47;
			break;
		default:
			break;
		}

		return priority;
	}

	/*
	 * Gets the weather code, caching the parsed result. When hourly values
	 * are present, the hourly code with the highest priority is used.
	 */
	private int getWeatherCode() {
		// unknown code, treated as clear
		int code = 9;
		// A NumberFormatException from parsing weatherCode leaves code at 9 and weatherCodeParsed
		// at -1, so the next call tries to parse again.
		try {
			// The first successful lookup is cached here; setHourly does not reset
			// weatherCodeParsed, so hourly entries must be in place before the first lookup to
			// take part.
			if (weatherCodeParsed != -1) {
				code = weatherCodeParsed;
			} else { // parse correctly
				if (hourlyValues != null && 0 < hourlyValues.size()) {
					// This starts at the first hourly code, so a later hourly code replaces it
					// only when its priority is higher. A day whose codes are all mist or fog
					// keeps the highest of those.
					int highestCode = hourlyValues.get(0).getWeatherCode();
					int currentCode = -1;
					for (int i = 0, len = hourlyValues.size(); i < len; i++) {
						currentCode = hourlyValues.get(i).getWeatherCode();
						// Strict less-than keeps the earlier code on ties. Example: hours coded
						// 116 (priority 2), 296 (16) and 113 (1) resolve to 296.
						if (getWeatherCodePriority(highestCode) < getWeatherCodePriority(currentCode)) {
							highestCode = currentCode;
						}
					}
					weatherCodeParsed = highestCode;
				} else {
					// Without hourly entries the record's own code text is parsed; text that is
					// not an integer throws and is caught below.
					weatherCodeParsed = Integer.parseInt(weatherCode);
				}
				code = weatherCodeParsed;
			}
		} catch (NumberFormatException e) {
		}
		return code;
	}
	
	public int getIcon()
	{
		// getConditions runs before percipRate is read as the next argument, since Java evaluates
		// arguments left to right, so the rate set for this code is the one passed.
		return getIcon(getConditions(), percipRate,
				isDayNightOrSunset());
	}
	
	public int getIcon(boolean isLocalTime)
	{
		// The flag is stored in useLocTime and stays in effect for later calls that take no flag,
		// such as getIcon() and getDescBar.
		useLocTime = isLocalTime;
		return getIcon();
	}
	
	public int getColorBar(boolean isLocalTime)
	{
		// Sets useLocTime as getIcon(boolean) does before asking for the category and the day
		// state.
		useLocTime = isLocalTime;
		return getColorBar(getConditions(), isDayNightOrSunset());
	}
	
	
	public int getDIPIcon()
	{
		// The condition is computed first so getConditions has updated percipRate before it is
		// passed on.
		int condition = getConditions();
		int dayOrNight = isDayNightOrSunset();
		return getDPIIcon(condition, dayOrNight, percipRate);
	}
	
	public static int getDPIIcon(int condition, int dayOrNight,
			int percipRate) {
		// Starts from ideath_rain, which CONDITION_HEAVY_RAIN and heavy CONDITION_RAIN keep. Only
		// NIGHT picks night drawables; the sunrise and sunset states get the day ones.
		// Unrecognised categories fall to the clear drawables.
		int id = R.drawable.ideath_rain;
		switch (condition) {
		case CONDITION_SNOW:
			id = percipRate == PERCIP_HEAVY ? R.drawable.ideath_snow : R.drawable.isnow;
			break;
		case CONDITION_RAIN:
			if (percipRate != PERCIP_HEAVY)
			{
				id = percipRate == PERCIP_LIGHT ? R.drawable.ilightrain : R.drawable.irain;
			}
			break;
		case CONDITION_CLOUDY:
		case CONDITION_LIGHTNING_NORAIN:
			id = R.drawable.icloudy;
			break;
		case CONDITION_LIGHTNING:
			id = R.drawable.irain_thunder;
			break;
		case CONDITION_ICE_MIX:
			id = R.drawable.iice;
			break;
		case CONDITION_LIGHT_RAIN:
			id = R.drawable.ilightrain;
			break;
		case CONDITION_PARTLY_CLOUDY:
			id = dayOrNight == NIGHT ? R.drawable.iclear_night_pclouds
					: R.drawable.ipartly_cloudy;
			break;
		case CONDITION_HAZE_FOG:
			id = R.drawable.ihaze_fog;
			break;
		case CONDITION_LIGHT_SNOW:
			id = R.drawable.isnow;
			break;
		case CONDITION_HEAVY_SNOW:
			id = R.drawable.ideath_snow;
			break;
		case CONDITION_HEAVY_RAIN:
			break;
		case CONDITION_LIGHT_ICE:
			id = R.drawable.ice;
			break;
		case CONDITION_HEAVY_ICE:
			id = R.drawable.ideath_snow;
			break;
		default:
			id = dayOrNight == NIGHT ? R.drawable.iclear_night : R.drawable.iclear;
			break;
		}
		return id;
	}
	
	
	
	public int getDescBar()
	{		
		// Uses useLocTime as last set by another call; a new object starts with false.
		return switchOnColors(R.drawable.orange_bar_sunny, R.drawable.purple_bar_clearnight,
					R.drawable.green_bar_rain, R.drawable.blue_bar_snow, R.drawable.gray_bar_clouds);
	}
	public int getHourlyHeaderBar()
	{		
		return switchOnColors(R.drawable.line_orange, R.drawable.line_purple,
					R.drawable.line_green, R.drawable.line_blue, R.drawable.line_gray);
	}

	public int switchOnColors(	
			int orange,
			int purple,
			int green,
			int blue,
			int gray){
		// Switches on the time-adjusted display code from getCurrentConditions, not on a
		// CONDITION_* value. Codes not listed, such as CLEAR_SUNRISE (2), keep the orange
		// argument. Example: CLOUDY_NIGHT (14) gives gray and SNOW_NIGHT (6) gives blue.
		int id = orange;
		int conds = getCurrentConditions(useLocTime);
		switch(conds){
			case 0:
				id = orange; break;
			case 1:
				id = purple; break;
			case 3:
			case 4:
				id = green; break;
			case 5:
			case 6:
			case 7:
			case 8:
				id = blue; break;
			case 9:
			case 16:
			case 19:
				id = green; break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				id = gray; break;
			case 17:
			case 18:
				id = gray; break;
			case 20:
			case 21:	
				id = green; break;
			case 22:
			case 23:
			case 24:
			case 25:
				id = blue; break;
			case 26:
			case 28:
			case 27:
			case 29:
				id = blue; break;
			case 31:
				id = gray; break;			
		}
		return id;
	}
		
	
	private int getConditions()
	{
		// Besides returning the category, this overwrites weatherDesc with a fixed label and, for
		// precipitation codes, percipRate. Codes without precipitation leave percipRate as an
		// earlier call or the constructor set it.
		int code = getWeatherCode();
		switch(code){
		case 113:
			weatherDesc = "Clear";
			return CONDITION_CLEAR;
		case 116:
			weatherDesc = "Partly Cloudy";
			return CONDITION_PARTLY_CLOUDY;
		case 119:
			weatherDesc = "Cloudy";
			return CONDITION_CLOUDY;
		case 122:
			weatherDesc = "Overcast";
			return CONDITION_CLOUDY;
		case 143:
			weatherDesc = "Mist";
			return CONDITION_HAZE_FOG;
		case 176:
			weatherDesc = "Rain";
			percipRate = PERCIP_NORMAL;
			return CONDITION_RAIN;
		case 179:
			weatherDesc = "Snow";
			percipRate = PERCIP_NORMAL;
			return CONDITION_SNOW;
		case 182:
			weatherDesc = "Sleet";
			percipRate = PERCIP_NORMAL;
			return CONDITION_ICE_MIX;
		case 185:
			weatherDesc = "Light Freezing Rain";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_ICE;
		case 200:
			weatherDesc = "Thunder";
			return CONDITION_LIGHTNING_NORAIN;
		case 227:
			weatherDesc = "Snow";
			percipRate = PERCIP_NORMAL;
			return CONDITION_SNOW;
		case 230:
			weatherDesc = "Blizzard";
			percipRate = PERCIP_HEAVY;
			return CONDITION_HEAVY_SNOW;
		case 248:
			weatherDesc = "Heavy Fog";
			return CONDITION_HAZE_FOG;
		case 260:
			weatherDesc = "Freezing Fog";
			return CONDITION_HAZE_FOG;
		case 263:
			weatherDesc = "Light Rain";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_RAIN;
		case 266:
			weatherDesc = "Light Rain";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_RAIN;
		case 281:
			weatherDesc = "Light Freezing Rain";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_ICE;
		case 284:
			weatherDesc = "Heavy Freezing Drizzle";
			percipRate = PERCIP_NORMAL;
			return CONDITION_HEAVY_ICE;
		case 293:
			weatherDesc = "Light Rain";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_RAIN;
		case 296:
			weatherDesc = "Light Rain";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_RAIN;
		case 299:
			weatherDesc = "Moderate Rain";
			percipRate = PERCIP_NORMAL;
			return CONDITION_RAIN;
		case 302:
			weatherDesc = "Moderate Rain";
			percipRate = PERCIP_NORMAL;
			return CONDITION_RAIN;
		case 305:
			weatherDesc = "Heavy Rain";
			percipRate = PERCIP_HEAVY;
			return CONDITION_HEAVY_RAIN;
		case 308:
			weatherDesc = "Heavy Rain";
			percipRate = PERCIP_HEAVY;
			return CONDITION_HEAVY_RAIN;
		case 311:
			weatherDesc = "Light Freezing Rain";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_RAIN;
		case 314:
			weatherDesc = "Freezing Rain";
			percipRate = PERCIP_HEAVY;
			return CONDITION_RAIN;
		case 317:
			weatherDesc = "Light Sleet";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_ICE;
		case 320:
			weatherDesc = "Heavy Sleet";
			percipRate = PERCIP_HEAVY;
			return CONDITION_HEAVY_ICE;
		case 323:
			weatherDesc = "Light Snow";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_SNOW;
		case 326:
			weatherDesc = "Light Snow";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_SNOW;
		case 329:
			weatherDesc = "Light Snow";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_SNOW;
		case 332:
			weatherDesc = "Moderate Snow";
			percipRate = PERCIP_NORMAL;
			return CONDITION_SNOW;
		case 335:
			weatherDesc = "Heavy Snow";
			percipRate = PERCIP_HEAVY;
			return CONDITION_HEAVY_SNOW;
		case 338:
			weatherDesc = "Heavy Snow";
			percipRate = PERCIP_HEAVY;
			return CONDITION_HEAVY_SNOW;
		case 350:
			weatherDesc = "Sleet";
			percipRate = PERCIP_NORMAL;
			return CONDITION_ICE_MIX;
		case 353:
			weatherDesc = "Light Rain";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_RAIN;
		case 356:
			weatherDesc = "Heavy Rain";
			percipRate = PERCIP_HEAVY;
			return CONDITION_HEAVY_RAIN;
		case 359:
			weatherDesc = "Torrential Rain";
			percipRate = PERCIP_HEAVY;
			return CONDITION_RAIN;
		case 362:
			weatherDesc = "Light Sleet";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_ICE;
		case 365:
			weatherDesc = "Sleet";
			percipRate = PERCIP_HEAVY;
			return CONDITION_ICE_MIX;
		case 368:
			weatherDesc = "Light Snow";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_SNOW;
		case 371:
			weatherDesc = "Snow";
			percipRate = PERCIP_HEAVY;
			return CONDITION_SNOW;
		case 374:
			weatherDesc = "Light Sleet";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_ICE;
		case 377:
			weatherDesc = "Sleet";
			percipRate = PERCIP_HEAVY;
			return CONDITION_ICE_MIX;
		case 386:
			weatherDesc = "Rain";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_RAIN;
		case 389:
			weatherDesc = "Rain with Thunder";
			return CONDITION_LIGHTNING;
		case 392:
			weatherDesc = "Light Snow";
			percipRate = PERCIP_LIGHT;
			return CONDITION_LIGHT_SNOW;
		case 395:
			weatherDesc = "Snow"; 
			percipRate = PERCIP_HEAVY;
			return CONDITION_SNOW;
		default:
			// Also reached for the fallback value 9 from getWeatherCode.
			weatherDesc = "Clear";
			return CONDITION_CLEAR;
		}
		
	}
	
	
	public int getCurrentConditions(boolean isLocalTime)
	{
		useLocTime = isLocalTime;
		// The result is a display code such as CLOUDY_DAY, produced by modifyForTime from the
		// category.
		int condition = getConditions();
		return modifyForTime(condition);	
	}
	
	/**
	 * Sets the sunrise and sunset windows around today's sunrise and sunset
	 */
	public void setStartAndEndTimes()
	{
		// Both window pairs are rebuilt on each call from sunriseTime and sunsetTime, which must
		// already be parsed; they stay null until parseSunriseTime and parseSunsetTime have run.
		currentTime.setToNow();		
		//--------------------------------------------
		//		START SUNSET
		//--------------------------------------------
		sunsetTime.set(0, sunsetTime.minute, sunsetTime.hour, currentTime.monthDay, currentTime.month, currentTime.year);
		sunriseTime.set(0, sunriseTime.minute, sunriseTime.hour, currentTime.monthDay, currentTime.month, currentTime.year);
		// check to see if 30 minutes before sunset is less than zero, 
		// in which case we wrap around the minute mark with 60 and 
		// go back one hour.
		if (sunsetTime.minute - sunsetOffset < 0)	
		{
			// Example: sunset 18:10 gives 10 - 30 = -20, so the start becomes minute 60 - 20 = 40
			// of hour 17, that is 17:40.
			sunsetStartTime = new Time(sunsetTime);
			sunsetStartTime.set(0, 
					60 - Math.abs(sunsetTime.minute - sunsetOffset), 
					sunsetTime.hour - 1, 
					currentTime.monthDay, 
					currentTime.month, 
					currentTime.year);
		}
		else
		{
			sunsetStartTime = new Time(sunsetTime);
			sunsetStartTime.set(0, sunsetTime.minute - sunsetOffset, 
					sunsetTime.hour, 
					currentTime.monthDay, 
					currentTime.month, 
					currentTime.year);
		}
		// check to see if the end time of the sunset is greater than 60
		// minutes (1 hour)
		if (sunsetTime.minute + sunsetOffset > 59)
		{
			sunsetEndTime = new Time(sunsetTime);
			sunsetEndTime.set(0, 
					sunsetTime.minute + sunsetOffset - 59, 
					sunsetTime.hour + 1, 
					currentTime.monthDay, 
					currentTime.month, 
					currentTime.year);
		}
		
		else
		{
			sunsetEndTime = new Time(sunsetTime);
			sunsetEndTime.set(0, 
					sunsetTime.minute + sunsetOffset, 
					sunsetTime.hour, 
					currentTime.monthDay, 
					currentTime.month, 
					currentTime.year);
		}
		//--------------------------------------------
		//		END SUNSET
		//--------------------------------------------
			
					
		//--------------------------------------------
		//		START SUNRISE
		//--------------------------------------------
		if (sunriseTime.minute - sunsetOffset < 0)	
			{
					// Sunrise uses the same sunsetOffset as the sunset window.
					sunriseStartTime = new Time(sunriseTime);
					sunriseStartTime.set(0, 
							60 - Math.abs(sunriseTime.minute - sunsetOffset), 
							sunriseTime.hour - 1, 
							currentTime.monthDay, 
							currentTime.month, 
							currentTime.year);
				}
		else
				{
					sunriseStartTime = new Time(sunriseTime);
					sunriseStartTime.set(0, 
							sunriseTime.minute - sunsetOffset, 
							sunriseTime.hour, 
							currentTime.monthDay, 
							currentTime.month, 
							currentTime.year);
				}
		// check to see if the end time of the sunrise is greater than 60
		// minutes (1 hour)
		if (sunriseTime.minute + sunsetOffset > 59)
		{
					sunriseEndTime = new Time(sunriseTime);
					sunriseEndTime.set(0,
							sunriseTime.minute + sunsetOffset - 59, 
							sunriseTime.hour + 1, 
							currentTime.monthDay, 
							currentTime.month, 
							currentTime.year);
				}	
		else
				{   
					sunriseEndTime = new Time(sunriseTime);
					sunriseEndTime.set(0,
							sunriseTime.minute + sunsetOffset, 
							sunriseTime.hour, 
							currentTime.monthDay, 
							currentTime.month, 
							currentTime.year);
				}
		//--------------------------------------------
		//		END SUNRISE
		//--------------------------------------------
	}
	
	public int isDayNightOrSunset()
	{
		// Recomputes the windows, then classifies the current time taken from LocalTimeConverter
		// according to useLocTime. Returns one of DAY, NIGHT, _SUNSET or _SUNRISE.
		setStartAndEndTimes();
		int result = isDayNightOrSunset(LocalTimeConverter.getTime(useLocTime),
				sunriseStartTime, sunriseEndTime, sunsetStartTime, sunsetEndTime);
				

		return result;
	}
	
	private int modTime(int def, int day, int night)
	{
		// def is the display code for either twilight window; day and night cover the rest.
		setStartAndEndTimes();
		currentTime.setToNow();
		
		return sModTime(def, day, night, isDayNightOrSunset());
	}
	
	private int modTime(int day, int night)
	{
		// For conditions without a twilight display code: through the three-argument sModTime the
		// sunset window maps to night and the sunrise window to day.
		setStartAndEndTimes();
		currentTime.setToNow();
		
		return sModTime(day, night, isDayNightOrSunset());
	}
	
	public int modifyForTime(int condition)
	{
		// Maps a CONDITION_* category to a display code for the current time of day. Lightning
		// categories ignore the time, and unrecognised categories take the clear codes. Example:
		// CONDITION_CLOUDY at 17:45 inside a 17:30 to 18:30 sunset window gives CLOUDY_SUNRISE
		// (15).
		int res = condition;
		switch (condition) {
		case CONDITION_PARTLY_CLOUDY:
			res = modTime(PARTLY_CLOUDY_SUNRISE, PARTLY_CLOUDY_DAY, PARTLY_CLOUDY_NIGHT);
			break;
		case CONDITION_CLOUDY:
			res = modTime(CLOUDY_SUNRISE, CLOUDY_DAY, CLOUDY_NIGHT);
			break;
		case CONDITION_ICE_MIX:
			res = modTime(ICE_DAY, ICE_NIGHT);
			break;

		case CONDITION_RAIN:
			res = modTime(RAIN_DAY, RAIN_NIGHT);
			break;
		case CONDITION_SNOW:
			res = modTime(SNOW_DAY, SNOW_NIGHT);
			break;
		
		case CONDITION_HEAVY_ICE:
			res = modTime(HEAVY_ICE_DAY, HEAVY_ICE_NIGHT);
			break;			
		
		case CONDITION_HEAVY_SNOW:
			res = modTime(HEAVY_SNOW_DAY, HEAVY_SNOW_NIGHT);
			break;
			
		case CONDITION_HEAVY_RAIN:
			 res = modTime(HEAVY_RAIN_DAY, HEAVY_RAIN_NIGHT);		
			break;	
			
		case CONDITION_HAZE_FOG:
			res = modTime(FOG_DAY, FOG_NIGHT);
			break;
			
		case CONDITION_LIGHT_RAIN:
			res = modTime(LIGHT_RAIN_DAY, LIGHT_RAIN_NIGHT);
			break;
			
		case CONDITION_LIGHT_ICE:
			res = modTime(LIGHT_ICE_DAY, LIGHT_ICE_NIGHT);		
			break;
				
		case CONDITION_LIGHT_SNOW:
			res = modTime(LIGHT_SNOW_DAY, LIGHT_SNOW_NIGHT);
			break;

		case CONDITION_LIGHTNING:
			res = RAIN_LIGHTNING;
			break;
			
		case CONDITION_LIGHTNING_NORAIN:
			res = LIGHTNING_NORAIN;
			break;
			
		default:
			res = modTime(CLEAR_SUNRISE, CLEAR_DAY, CLEAR_NIGHT);
			break;
		}
		return res;
	}
	
	public Stack<Hourly> getHourly() {
		// Returns the field itself, so changes the caller makes affect hasWind and, before the
		// first lookup, getWeatherCode.
		return hourlyValues;
	}

	public void setHourly(List<Hourly> _hourly) {
		// Replaces the entries in place and keeps the same stack object; _hourly must be non-null
		// because addAll is called on it directly.
		if (hourlyValues == null)
			hourlyValues = new Stack<Hourly>();
		else
			hourlyValues.clear();
		hourlyValues.addAll(_hourly);
	}
	
	
	public void setHour(int value)
	{
		mHour = value;
	}
	public String toString()
	{
		// Debug text of the main fields followed by one line per hourly entry; the loop needs
		// hourlyValues to be non-null, which is not the case in a copy built from a Parcel.
		StringBuilder b = new StringBuilder();
		b.append("date: ").append(date).append(", ");
		b.append("current: ").append(currentF).append(", ");
		b.append("tempMaxF: ").append(tempMaxF).append(", ");
		b.append("tempMinF: ").append(tempMinF).append(", ");
		b.append("windspeedMiles: ").append(windspeedMiles).append(", ");
		b.append("weatherDesc: ").append(weatherDesc).append(", ");
		b.append("weatherCode: ").append(weatherCode).append(", ");
		b.append("sunrise: ").append(sunrise).append(", ");
		b.append("sunset: ").append(sunset).append(", ");
		b.append("moonrise: ").append(moonrise).append(", ");
		b.append("moonset: ").append(moonset).append("\n");
		for (Stackable h : hourlyValues)
			b.append(h.toString()).append("\n");
		return b.toString();
	}
	
	public static int modifyForTime(int condition,
			int isDayNightSunset) {
		// Same mapping as the instance modifyForTime, but the caller supplies the day state, so no
		// Time objects or fields are touched.
		int res = condition;
		switch (condition) {
		case CONDITION_PARTLY_CLOUDY:
			res = sModTime(PARTLY_CLOUDY_SUNRISE, PARTLY_CLOUDY_DAY, PARTLY_CLOUDY_NIGHT,
					isDayNightSunset);
			break;
		case CONDITION_CLOUDY:
			res = sModTime(CLOUDY_SUNRISE, CLOUDY_DAY, CLOUDY_NIGHT,
					isDayNightSunset);
			break;
		case CONDITION_ICE_MIX:
			res = sModTime(ICE_DAY, ICE_NIGHT, isDayNightSunset);
			break;

		case CONDITION_RAIN:
			res = sModTime(RAIN_DAY, RAIN_NIGHT, isDayNightSunset);
			break;
		case CONDITION_SNOW:
			res = sModTime(SNOW_DAY, SNOW_NIGHT, isDayNightSunset);
			break;
		
		case CONDITION_HEAVY_ICE:
			res = sModTime(HEAVY_ICE_DAY, HEAVY_ICE_NIGHT,
					isDayNightSunset);
			break;			
		
		case CONDITION_HEAVY_SNOW:
			res = sModTime(HEAVY_SNOW_DAY, HEAVY_SNOW_NIGHT,
					isDayNightSunset);
			break;
			
		case CONDITION_HEAVY_RAIN:
			 res = sModTime(HEAVY_RAIN_DAY, HEAVY_RAIN_NIGHT,
					 isDayNightSunset);	
			break;
			
		case CONDITION_HAZE_FOG:
			res = sModTime(FOG_DAY, FOG_NIGHT,
					isDayNightSunset);
			break;
			
		case CONDITION_LIGHT_RAIN:
			res = sModTime(LIGHT_RAIN_DAY, LIGHT_RAIN_NIGHT,
					isDayNightSunset);
			break;
			
		case CONDITION_LIGHT_ICE:
			res = sModTime(LIGHT_ICE_DAY, LIGHT_ICE_NIGHT,
					isDayNightSunset);
			break;
				
		case CONDITION_LIGHT_SNOW:
			res = sModTime(LIGHT_SNOW_DAY, LIGHT_SNOW_NIGHT,
					isDayNightSunset);
			break;

		case CONDITION_LIGHTNING:
			res = RAIN_LIGHTNING;
			break;
			
		case CONDITION_LIGHTNING_NORAIN:
			res = LIGHTNING_NORAIN;
			break;
			
		default:
			res = sModTime(CLEAR_SUNRISE, CLEAR_DAY, CLEAR_NIGHT,
					isDayNightSunset);
			break;
		}
		return res;
	}
	
	public static int isDayNightOrSunset(Time current, Time sunriseStart,
			Time sunriseEnd, Time sunsetStart, Time sunsetEnd) {
		// Overwrites the date of current with today's while keeping its hour and minute, so the
		// passed object is changed. after and before are strict, so a time equal to a window edge
		// is outside that window.
		int result = DAY;
		Time currentTime = new Time();
		currentTime.setToNow();
		current.set(0, current.minute, current.hour, currentTime.monthDay, currentTime.month, currentTime.year);

		// The sunset window is tested first, so if the two windows overlap the time counts as
		// _SUNSET.
		if (current.after(sunsetStart) && current.before(sunsetEnd)) {
			result = _SUNSET;
		} else if (current.after(sunriseStart)
				&& current.before(sunriseEnd)) {
			result = _SUNRISE;
		} else {
			if(sunriseEnd.before(sunsetStart)){ // Goes Day -> Night -> Day
				// Example: windows 06:00 to 07:00 and 17:30 to 18:30; 22:00 is after sunsetEnd, so
				// NIGHT, while 12:00 matches neither test and stays DAY.
				if(current.after(sunsetEnd) || 	current.before(sunriseStart)){
					result = NIGHT;
				}
			}else{ // Goes Day -> night
				// Reached when sunriseEnd is not before sunsetStart; times from sunsetStart to
				// sunriseEnd that fall in neither window give NIGHT.
				if(current.before(sunsetStart) || current.after(sunriseEnd)){
					result = DAY;
				}else{
					result = NIGHT;
				}
			}
		}
		return result;
	}

	public static int sModTime(int def, int day, int night,
			int isDayNightOrSunset) {
		// def covers both twilight states; any other state value is logged and treated as day.
		// Example: the partly cloudy codes with _SUNSET give PARTLY_CLOUDY_SUNRISE (12).
		int res = def;
		switch (isDayNightOrSunset) {
		case NIGHT:
			res = night;
			break;
		case DAY:
			res = day;
			break;
		case _SUNSET:
			res = def;
			break;
		case _SUNRISE:
			res = def;
			break;
		default:
			Log.e("peldalia","modtTime(sunrise day, night) - default for switch, shouldn't get here");
			res = day;
			break;
		}	
		return res;
	}

	public static int sModTime(int day, int night, int isDayNightOrSunset) {
		// Two-state version: _SUNSET counts as night and _SUNRISE as day; an unknown state is
		// logged and keeps day.
		int res = day;
		switch (isDayNightOrSunset) {
		case NIGHT:
			res = night;
			break;
		case DAY:
			res = day;
			break;
		case _SUNSET:
			res = night;
			break;
		case _SUNRISE:
			res = day;
			break;
		default:
			Log.e("peldalia","modtTime(day, night) - default for switch, shouldn't get here");
			break;
		}
		return res;
	}

	public static int getIcon(int condition, int percipRate,
			int dayOrNightSunset) {
		// Same structure as getDPIIcon with the full-size drawables; here rain that is not heavy
		// gives rain with no separate light drawable, and heavy rain keeps death_rain.
		int icon = R.drawable.death_rain;
		switch (condition) {
		case CONDITION_SNOW:
			icon = percipRate == PERCIP_HEAVY ? R.drawable.death_snow : R.drawable.snow;
			break;
		case CONDITION_RAIN:
			if (percipRate != PERCIP_HEAVY)
			{
				icon = R.drawable.rain;
			}
			break;
		case CONDITION_CLOUDY:
		case CONDITION_LIGHTNING_NORAIN:
			icon = R.drawable.cloudy;
			break;
		case CONDITION_LIGHTNING:
			icon = R.drawable.rain_thunder;
			break;
		case CONDITION_ICE_MIX:
			icon = R.drawable.ice;
			break;
		case CONDITION_LIGHT_RAIN:
			icon = R.drawable.lightrain;
			break;
		case CONDITION_PARTLY_CLOUDY:
			icon = dayOrNightSunset == NIGHT ? R.drawable.clear_night_pclouds
					: R.drawable.partly_cloudy;
			break;
		case CONDITION_HAZE_FOG:
			icon = R.drawable.haze_fog;
			break;
		case CONDITION_LIGHT_SNOW:
			icon = R.drawable.snow;
			break;
		case CONDITION_HEAVY_SNOW:
			icon = R.drawable.death_snow;
			break;
		case CONDITION_HEAVY_RAIN:
			break;
		case CONDITION_LIGHT_ICE:
			icon = R.drawable.ice;
			break;
		case CONDITION_HEAVY_ICE:
			icon = R.drawable.death_snow;
			break;
		default:
			icon = dayOrNightSunset == NIGHT ? R.drawable.clear_night
					: R.drawable.clear;
			break;
		}
		return icon;
	}


	public static int getColorBar(int condition, int dayOrNightSunset) {
		// Chooses a bar by category alone; only clear or unrecognised categories look at the day
		// state, and they give purple only for NIGHT.
		int color;
		switch (condition) {
		case CONDITION_LIGHT_RAIN:
		case CONDITION_RAIN:
		case CONDITION_LIGHTNING:
		case CONDITION_HEAVY_RAIN:
			color = R.drawable.line_green;
			break;
		case CONDITION_CLOUDY:
		case CONDITION_PARTLY_CLOUDY:
		case CONDITION_LIGHTNING_NORAIN:
		case CONDITION_HAZE_FOG:
			color = R.drawable.line_gray;
			break;

		case CONDITION_SNOW:
		case CONDITION_ICE_MIX:
		case CONDITION_HEAVY_ICE:
		case CONDITION_HEAVY_SNOW:
		case CONDITION_LIGHT_ICE:
		case CONDITION_LIGHT_SNOW:
			color = R.drawable.line_blue;
			break;
		default:
			color = dayOrNightSunset == NIGHT 
					? R.drawable.line_purple
					: R.drawable.line_orange;
			break;
		}
		return color;
	}
	
	
	public static int getIcon(int condition, int percipRate)
	{
		// Passes 0, which is DAY, so partly cloudy and clear get their day icons.
		return getIcon(condition, percipRate, 0);
	}
	
	/**
	 * Gets the conditions from a single value
	 * @param code the code
	 * @return the condition for this code
	 */
	public static int getConditions(int code)
	{		
		// The same code-to-category table as the private getConditions, but it leaves weatherDesc
		// and percipRate untouched and logs unknown codes before returning CONDITION_CLEAR.
		switch(code){
		case 113:
			return CONDITION_CLEAR;
		case 116:
			return CONDITION_PARTLY_CLOUDY;
		case 119:
			return CONDITION_CLOUDY;
		case 122:
			return CONDITION_CLOUDY;
		case 143:
			return CONDITION_HAZE_FOG;
		case 176:
			return CONDITION_RAIN;
		case 179:
			return CONDITION_SNOW;
		case 182:
			return CONDITION_ICE_MIX;
		case 185:
			return CONDITION_LIGHT_ICE;
		case 200:
			return CONDITION_LIGHTNING_NORAIN;
		case 263:
			return CONDITION_LIGHT_RAIN;
		case 230:
			return CONDITION_HEAVY_SNOW;
		case 227:
			return CONDITION_SNOW;
		case 248:
			return CONDITION_HAZE_FOG;
		case 260:
			return CONDITION_HAZE_FOG;
		case 266:
			return CONDITION_LIGHT_RAIN;
		case 281:
			return CONDITION_LIGHT_ICE;
		case 284:
			return CONDITION_HEAVY_ICE;
		case 293:
			return CONDITION_LIGHT_RAIN;
		case 296:
			return CONDITION_LIGHT_RAIN;
		case 299:
			return CONDITION_RAIN;
		case 302:
			return CONDITION_RAIN;
		case 305:
			return CONDITION_HEAVY_RAIN;
		case 308:
			return CONDITION_HEAVY_RAIN;
		case 311:
			return CONDITION_LIGHT_RAIN;
		case 314:
			return CONDITION_RAIN;
		case 317:
			return CONDITION_LIGHT_ICE;
		case 320:
			return CONDITION_HEAVY_ICE;
		case 323:
			return CONDITION_LIGHT_SNOW;
		case 326:
			return CONDITION_LIGHT_SNOW;
		case 329:
			return CONDITION_LIGHT_SNOW;
		case 332:
			return CONDITION_SNOW;
		case 335:
			return CONDITION_HEAVY_SNOW;
		case 338:
			return CONDITION_HEAVY_SNOW;
		case 350:
			return CONDITION_ICE_MIX;
		case 353:
			return CONDITION_LIGHT_RAIN;
		case 356:
			return CONDITION_HEAVY_RAIN;
		case 359:
			return CONDITION_RAIN;
		case 362:
			return CONDITION_LIGHT_ICE;
		case 365:
			return CONDITION_ICE_MIX;
		case 368:
			return CONDITION_LIGHT_SNOW;
		case 371:
			return CONDITION_SNOW;
		case 374:
			return CONDITION_LIGHT_ICE;
		case 377:
			return CONDITION_ICE_MIX;
		case 386:
			return CONDITION_LIGHT_RAIN;
		case 389:
			return CONDITION_LIGHTNING;
		case 392:
			return CONDITION_LIGHT_SNOW;
		case 395:
			return CONDITION_SNOW;
		default:
			Log.w("peldalia","unknown code: " + code);
			return CONDITION_CLEAR;
		}
	}
	
	/**
	 * Figures out whether an icon corresponding to this condition appears
	 * in daylight 
	 * @param condition
	 * @return true if a daytime otherwise false
	 */
	public static boolean isDaytime(int condition)
	{
		// Expects a display code from modifyForTime, not a category. RAIN_LIGHTNING counts as
		// night; LIGHTNING_NORAIN, the sunrise codes and unlisted values count as day.
		boolean res = true;
		switch(condition)
		{
		case CLEAR_NIGHT:
		case RAIN_NIGHT:
		case SNOW_NIGHT:
		case ICE_NIGHT:
		case PARTLY_CLOUDY_NIGHT:
		case CLOUDY_NIGHT:
		case RAIN_LIGHTNING:
		case FOG_NIGHT:
		case LIGHT_RAIN_NIGHT:
		case HEAVY_RAIN_NIGHT:
		case LIGHT_SNOW_NIGHT:
		case HEAVY_SNOW_NIGHT:
		case LIGHT_ICE_NIGHT:
		case HEAVY_ICE_NIGHT:
			res = false;
			break;
		default:
			break;
		}
		return res;
	}
	
	/**
	 * Field order here must match writeToParcel exactly, since Parcel reads are positional. The
	 * stack, hourly values and useLocTime are not restored, so a parcelled copy has no hourly
	 * data, and hasWind falls back to windspeedMiles. The sunrise/sunset Time objects are parsed
	 * again from the restored text.
	 */
	public Weather(Parcel source) {
		// currentWeather was written as the text "true" or "false" by writeToParcel.
		currentWeather = Boolean.parseBoolean(source.readString());
		weatherCode = source.readString();
		date = source.readString();
		tempMaxF = source.readString();
		tempMinF = source.readString();
		tempMaxC = source.readString();
		tempMinC = source.readString();
		windspeedMiles = source.readString();
		weatherDesc = source.readString();
		currentF = source.readString();
		currentC = source.readString();
		sunrise = source.readString();
		sunset = source.readString();
		moonrise = source.readString();
		moonset = source.readString();
		// Restoring the cached code means getWeatherCode on the copy still returns the
		// hourly-derived code, even though the hourly entries are gone.
		weatherCodeParsed = source.readInt();
		mHour = source.readInt();
		percipRate = source.readInt();
		obsTime = source.readString();
		localObsTime = source.readString();
		windspeedDir = source.readString();
		precipitation = source.readString();
		humidity = source.readString();
		visibility = source.readString();
		parseSunriseTime();
		parseSunsetTime();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every write here has a matching read in the Parcel constructor at the same position; a
		// new field must be added to both in the same place.
		dest.writeString(Boolean.toString(currentWeather));
		dest.writeString(weatherCode);
		dest.writeString(date);
		dest.writeString(tempMaxF);
		dest.writeString(tempMinF);
		dest.writeString(tempMaxC);
		dest.writeString(tempMinC);
		dest.writeString(windspeedMiles);
		dest.writeString(weatherDesc);
		dest.writeString(currentF);
		dest.writeString(currentC);
		dest.writeString(sunrise);
		dest.writeString(sunset);
		dest.writeString(moonrise);
		dest.writeString(moonset);
		dest.writeInt(weatherCodeParsed);
		dest.writeInt(mHour);
		dest.writeInt(percipRate);
		dest.writeString(obsTime);
		dest.writeString(localObsTime);
		dest.writeString(windspeedDir);
		dest.writeString(precipitation);
		dest.writeString(humidity);
		dest.writeString(visibility);
	}
	
	/**
	 * Names of open elements outside any hourly block; addData reads the top to pick the target
	 * field.
	 */
	protected Stack<String> stack;
	
	public String windspeedMiles;
	public String tempMaxF;
	public String tempMinF;
	public String sunrise;
	public String sunset;
	public String date;
	public String  moonset;
	public String  moonrise;
	public String weatherDesc;
	public String currentF;
	public String currentC;
	public String tempMinC;
	public String tempMaxC;
	public String weatherCode;
	public Time sunriseTime;
	public Time sunsetTime;
	public Time sunriseStartTime;
	public Time sunriseEndTime;
	public Time sunsetStartTime;
	public Time sunsetEndTime;
	public boolean currentWeather = false;

	/**
	 * createFromParcel delegates to the Parcel constructor, so the read order there defines the
	 * format.
	 */
	public static final Parcelable.Creator<Weather> CREATOR = new Parcelable.Creator<Weather>() {
		public Weather createFromParcel(Parcel source) {
			return new Weather(source);
		}
		
		public Weather[] newArray(int size) {
			return new Weather[size];
		}
	};

	@Override
	public Stack<Stackable> getStack() {
		return null;
	}

	/**
	 * Non-null only while inside an hourly element; push, pop and addData forward to it during
	 * that time.
	 */
	Hourly current = null;

	/**
	 * Minutes used on each side of both sunrise and sunset when building the windows.
	 */
	private final int sunsetOffset = 30;

	/**
	 * Shared Time reset to now by setStartAndEndTimes and modTime; its date is copied into the
	 * window times.
	 */
	public Time currentTime = new Time();

	public Time localTime = null;
	
	@Override
	public void push(String qName, Attributes attributes) {
		// Outside an hourly block each element name is pushed on stack; inside one, every event
		// goes to the current Hourly.
		if (current == null) {
			if (qName.equals(_hourly))
				current = new Hourly();
			else 
				stack.push(qName);
		} else
			current.push(qName, attributes);
	}

	@Override
	public void pop(String qName) {
		if (current != null) {
			// A closing element with the hourly name ends the block and pushes the finished entry,
			// so hourlyValues holds entries in document order starting at index 0.
			if (qName.equals(_hourly)) {
				hourlyValues.push(current);
				current = null;
			} else
				current.pop(qName);
		} else {
			// A close must match the top of stack; a mismatch is only logged and the stack is left
			// unchanged. An empty stack makes peek throw EmptyStackException.
			if (stack.peek().equals(qName)) {
				stack.pop();
				
				// Parsing happens at the close because by then addData has appended every text
				// chunk of the element.
				if (qName.equals(_sunrise)) {
					parseSunriseTime();
				}
				else if (qName.equals(_sunset)) {
					parseSunsetTime();
				}
				
			}
			else
				Log.e("peldalia","pop error: " + qName);
		}
	}
	public void parseSunriseTime() {
		String inputString = sunrise;
		// On a ParseException sunriseTime keeps the moment of the call. On success only the hour
		// and minute from the text matter downstream, because setStartAndEndTimes moves the date
		// to today.
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputFormatString, Locale.US);
		this.sunriseTime = new Time();
		this.sunriseTime.setToNow();
		Date d = null;
		try {
			d = inputFormat.parse(inputString);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(d);
			this.sunriseTime.set(0, cal.get(Calendar.MINUTE),
					cal.get(Calendar.HOUR_OF_DAY), this.sunriseTime.month,
					this.sunriseTime.monthDay, this.sunriseTime.year);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void parseSunsetTime() {
		// Same steps as parseSunriseTime, applied to sunset and sunsetTime.
		String inputString = sunset;
	   	SimpleDateFormat inputFormat = new SimpleDateFormat(inputFormatString, Locale.US);
		this.sunsetTime = new Time();
		this.sunsetTime.setToNow();
		Date d = null;
		try {
			d = inputFormat.parse(inputString);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(d);
			this.sunsetTime.set(0, cal.get(Calendar.MINUTE), cal
					.get(Calendar.HOUR_OF_DAY), this.sunsetTime.month,
					this.sunsetTime.monthDay, this.sunsetTime.year);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addData(char[] ch, int start, int length) {
		// SAX can split an element's text over several calls, so each field appends rather than
		// assigns. Text under elements not listed, or arriving when no element is open, is
		// dropped.
		if (current != null)
			current.addData(ch, start, length);
		else {
			if (stack.size() > 0) {
				String temp = new String(ch, start, length);
				String currentTag = stack.peek();
				if (currentTag.equals(_date)) {
					date += temp;
				} else if (currentTag.equals(_maxtempF)) {
					tempMaxF += temp;
				} else if (currentTag.equals(_mintempF)) {
					tempMinF += temp;
				} else if (currentTag.equals(_maxtempC)) {
					tempMaxC += temp;
				} else if (currentTag.equals(_mintempC)) {
					tempMinC += temp;
				} else if (currentTag.equals(_windspeedMiles)) {
					windspeedMiles += temp;
				} else if (currentTag.equals(_weatherDesc)) {
					weatherDesc += temp;
				} else if (currentTag.equals(_temp_F)) {
					currentF += temp;
				} else if (currentTag.equals(_temp_C)) {
					currentC += temp;
				} else if (currentTag.equals(_weatherCode)) {
					weatherCode += temp;
				} else if (currentTag.equals(_sunrise)) {
					sunrise += temp;	     
				} else if (currentTag.equals(_sunset)) {
					sunset += temp;
				}
	             else if (currentTag.equals(_moonrise)) {
					moonrise += temp;
				}
				else if (currentTag.equals(_moonset)) {
					moonset += temp;
				}
				else if (currentTag.equals(_obsTime)) {
					obsTime += temp;
				}
				else if (currentTag.equals(_localObsTime)) {
					localObsTime += temp;
				}
				else if (currentTag.equals(_winddirDegree)) {
					windspeedDir += temp;
				}
				else if (currentTag.equals(_precipMM)) {
					precipitation += temp;
				}
				else if (currentTag.equals(_humidity)) {
					humidity += temp;
				}
				else if (currentTag.equals(_visibility)) {
					visibility += temp;
				}
			}
		}
	}

	public boolean hasWind()
	{
		// With hourly entries the highest hourly speed decides; otherwise windspeedMiles is
		// parsed. Example: hourly speeds 4, 12 and 7 give 12, which is above 9, so true.
		if(hourlyValues != null && hourlyValues.size() > 0)
		{
			int windSpeed = 0;
			int currentWind = 0;
			int size = hourlyValues.size();
			for(int i = 0; i < size; i++)
			{
				currentWind = hourlyValues.get(i).getWindSpeed();
				if(windSpeed < currentWind){
					windSpeed = currentWind;
				}
			}
			return windSpeed > WINDSPEED_TO_ANIMATE;
		}else
		{
			boolean hasWind = false;
			// A windspeedMiles that Integer.parseInt rejects is logged and counts as no wind.
			try {
				hasWind =  Integer.parseInt(windspeedMiles) > WINDSPEED_TO_ANIMATE;
			} catch (NumberFormatException e) {
				Log.e("peldalia", "unable to parse wind("+
						windspeedMiles +") to int : " + e.toString());
			}
			return hasWind;
		}
	}

	/**
	 * Filled by pop during parsing or by setHourly; null in objects created from a Parcel, which
	 * the null checks in getWeatherCode and hasWind allow for.
	 */
	private Stack<Hourly> hourlyValues;
	
	/**
	 * Set by the methods that take isLocalTime and read when the current time is fetched, so the
	 * value persists between calls.
	 */
	boolean useLocTime = false;

	/**
	 * -1 means the code has not been computed yet.
	 */
	private int weatherCodeParsed = -1;
	/**
	 * Overwritten by getConditions for precipitation codes and carried through the Parcel.
	 */
	private int percipRate = PERCIP_NORMAL;
	
	/**
	 * Set by setHour and carried through the Parcel.
	 */
	int mHour = 12;
}
