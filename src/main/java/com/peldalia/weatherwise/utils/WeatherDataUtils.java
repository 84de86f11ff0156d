/*
 * Turns a weather report into a small coded summary and then into an icon ID. The two condition
 * builders each fill a WeatherCondition: a windy flag from the wind speed, a time-of-day code
 * (current conditions only), and condition and severity codes found by matching the lower-cased
 * weather text against keyword sets in a lazily created parser. getImageResourceID then picks an
 * icon from those codes, using a few raw words (haze, funnel, volcanic) to choose between
 * variants. Two separate lookups map an icon name string or a numbered forecast code straight to
 * an icon, and three helpers turn the codes back into short text labels.
 */
package com.peldalia.weatherwise.utils;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;

import java.util.Date;
import java.util.HashSet;

/**
 * Every member is static, so the only shared state is the single parser instance and its keyword
 * sets, built on first use.
 */
public class WeatherDataUtils
{
    /**
     * Condition codes 0..7 come out of WeatherDataParser.conditionCode; 8 is its result when no
     * word matches, and conditionString and getImageResourceID treat any value outside 0..7 as
     * unknown.
     */
    public static final int WEATHER_CONDITION_CODE_RAIN            = 0;
    public static final int WEATHER_CONDITION_CODE_SNOW            = 1;
    public static final int WEATHER_CONDITION_CODE_STORMY          = 2;
    public static final int WEATHER_CONDITION_CODE_CLEAR           = 3;
    public static final int WEATHER_CONDITION_CODE_CLOUDY          = 4;
    public static final int WEATHER_CONDITION_CODE_FOG             = 5;
    public static final int WEATHER_CONDITION_CODE_ICE             = 6;
    public static final int WEATHER_CONDITION_CODE_DUST            = 7;
    public static final int WEATHER_CONDITION_CODE_UNKNOWN         = 8;
    
    /**
     * Severity codes; WeatherDataParser.severityCode returns NORMAL unless a light or heavy
     * keyword is found.
     */
    public static final int WEATHER_SEVERITY_CODE_LIGHT            = 0;
    public static final int WEATHER_SEVERITY_CODE_NORMAL           = 1;
    public static final int WEATHER_SEVERITY_CODE_HEAVY            = 2;
    
    /**
     * Time codes; only getCurrentWeatherCondition produces NIGHT or SUNRISE_SUNSET, while
     * forecasts are always DAY.
     */
    public static final int WEATHER_TIME_CODE_DAY                  = 0;
    public static final int WEATHER_TIME_CODE_SUNRISE_SUNSET       = 1;
    public static final int WEATHER_TIME_CODE_NIGHT                = 2;
    
	/**
	 * Routes every lookup through the lazy singleton, so the keyword sets are built once and
	 * reused by all later calls.
	 */
	private static WeatherDataParser getWeatherDataParser() {
		
		return WeatherDataParser.getInstance();
	}
	
    /**
     * Reads the clock with new Date(), so two calls with the same WeatherInfo can differ in
     * timeCode. The current conditions, the astronomy info and the weather text must all be
     * non-null, because methods are called on each of them.
     */
    public static WeatherCondition getCurrentWeatherCondition( WeatherInfo w ) {
    	
    	// All return values
		WeatherCondition condition = new WeatherCondition();
		
		// Windy?
		condition.windSpeed = (int)w.getCurrentConditions().getWindspeed();
		// The speed is truncated to an int before the strict comparison with WINDY_WIND_SPEED
		// (10): 10.9 becomes 10 and is not windy, while 11.2 becomes 11 and is windy.
		condition.windy = condition.windSpeed > WINDY_WIND_SPEED;
		
		// Time of day
		Date dt = new Date();
		// Sunrise and sunset are both requested for the same current Date, so the comparisons
		// below use that one reference instant.
		Date sunrise = w.getAstronomyInfo().getSunriseDate( dt );
		Date sunset  = w.getAstronomyInfo().getSunsetDate( dt );
		// The differences are in milliseconds and are positive when now is after the event. For
		// example, with sunrise at 06:30 and now at 06:50, sunrise_diff is +1,200,000.
		long sunrise_diff = dt.getTime() - sunrise.getTime();
		long sunset_diff  = dt.getTime() - sunset.getTime();
		
		// SUNRISE_SUNSET_RANGE is 30 * 60 * 1000 = 1,800,000 ms. Day or night is chosen only when
		// now is more than 30 minutes from both events; exactly 30 minutes away still counts as
		// sunrise/sunset. At 06:50 with sunrise at 06:30, the gap is 20 minutes, so the else
		// branch applies.
		if ( ( Math.abs( sunrise_diff ) > SUNRISE_SUNSET_RANGE ) && ( Math.abs( sunset_diff ) > SUNRISE_SUNSET_RANGE ) ) {
			
			// Day or night?
			if ( dt.before( sunrise ) || ( dt.after( sunset ))) {
				// With sunrise at 06:30 and now at 05:50, now is 40 minutes outside the window and
				// before sunrise, so the code is NIGHT. Any time between the two windows is DAY.
				condition.timeCode = WEATHER_TIME_CODE_NIGHT;
			} else {
				condition.timeCode = WEATHER_TIME_CODE_DAY;
			}
	
		} else {
		
			// Sunrise or Sunset
			condition.timeCode = WEATHER_TIME_CODE_SUNRISE_SUNSET;
		}
        
		// Get the condition code & severity code
		condition.conditionCode = getWeatherDataParser().conditionCode( w.getCurrentConditions().getWeather().toLowerCase() );
		// Condition and severity are independent lookups on the same lower-cased text. "light
		// snow" gives SNOW from the second word and LIGHT from the first.
		condition.severityCode  = getWeatherDataParser().severityCode( w.getCurrentConditions().getWeather().toLowerCase() );
        
		// Return the condition
		return condition;
	}
	
	/**
	 * Builds a condition for one forecast day. Its conditions text and wind speed must be
	 * non-null-safe to call, and no sunrise or sunset data is used.
	 */
	public static WeatherCondition getForecastWeatherCondition( WeatherInfo.ForecastDay w ) {
    	
		// All return values
		WeatherCondition condition = new WeatherCondition();
		
		// Windy?
		condition.windSpeed = (int)w.getWindspeed();
		// Uses the same truncate-then-compare windy rule as the current-conditions path, so both
		// paths agree on the threshold.
		condition.windy = condition.windSpeed > WINDY_WIND_SPEED;
		
		// Time code we ignore
		condition.timeCode = WEATHER_TIME_CODE_DAY;
		
		// Get the condition code and severity code
		String strConditions = w.getConditions().toLowerCase();
		// Because timeCode is fixed to DAY, clear and partly cloudy forecasts always get the day
		// icons in getImageResourceID.
		condition.conditionCode = getWeatherDataParser().conditionCode( strConditions );
		condition.severityCode  = getWeatherDataParser().severityCode( strConditions );
		
		// Return the condition
		return condition;
	}
	
	/**
	 * Compares only the four coded fields. windSpeed is ignored, so 12 and 25 count as equal as
	 * long as both are windy. If either argument is null the result is false, even when both are
	 * null.
	 */
	public static boolean areConditionsEqual( WeatherCondition c1, WeatherCondition c2 ) {
		
		// Check for nulls
		if ( c1 == null || c2 == null ) {
			return false;
		}
		
		// Check for differences
		if ( c1.conditionCode != c2.conditionCode || c1.severityCode != c2.severityCode || c1.timeCode != c2.timeCode
				|| c1.windy != c2.windy ) {
			return false;
		}
		
		// Conditions are equal
		return true;
	}
	
	/**
	 * Linear scan for an exact, case-sensitive match. Callers pass tokens from lower-cased text
	 * and lower-case constants, so matching works regardless of the input's case.
	 */
	private static boolean contains( String[] list, String strFind ) {
	
		for ( int i = 0; i < list.length; i++ ) {
			if ( strFind.equals( list[i] )) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Rebuilds the condition from scratch, so the time code reflects the clock at the moment of
	 * this call. The raw weather text is passed along so getImageResourceID can look for special
	 * words.
	 */
	public static int getIconImageResourceForCurrentCondition( WeatherInfo w ) {
	
		WeatherCondition condition = getCurrentWeatherCondition( w );
		return getImageResourceID( condition, w.getCurrentConditions().getWeather() );
	}
	
	public static int getIconImageResourceForForecast( WeatherInfo.ForecastDay w ) {
		
		WeatherCondition condition = getForecastWeatherCondition( w );
		return getImageResourceID( condition, w.getConditions() );
	}
	
	/**
	 * Picks the icon first by condition code, then by severity or time code, and for fog, storm
	 * and dust by one raw word. Only conditions built by the two builders reach this method, and
	 * they always carry severity and time codes in 0..2, so every branch assigns an icon.
	 */
	private static int getImageResourceID( WeatherCondition condition, String strConditions ) {
        
    	strConditions = strConditions.toLowerCase();
    	// Splits on single spaces only. These tokens serve just the haze, funnel and volcanic
    	// checks, because the parser has already settled the condition code.
    	String tokens[] = strConditions.split( " " );
		// Stays -1 only if no inner switch case matches, which cannot happen for severity and time
		// codes in 0..2.
		int weatherImageResourceID = -1;
        
		switch( condition.conditionCode ) {

			case WEATHER_CONDITION_CODE_RAIN:
				
				switch( condition.severityCode ) {
				
					case WEATHER_SEVERITY_CODE_LIGHT:
						weatherImageResourceID = R.drawable.weather_icon_rain_light;
						break;
					case WEATHER_SEVERITY_CODE_NORMAL:
						weatherImageResourceID = R.drawable.weather_icon_rain_normal;
						break;
					case WEATHER_SEVERITY_CODE_HEAVY:
						weatherImageResourceID = R.drawable.weather_icon_rain_heavy;
						break;
				}
				break;
				
			case WEATHER_CONDITION_CODE_FOG:
				
				// Only the exact token "haze" selects the haze icon. "hazy", "fog" and "mist" fall
				// through to the severity-based fog icons; for example, "mist" is LIGHT, giving
				// fog_light.
				if ( contains( tokens, TOKEN_CURRENT_HAZE )) {
				
					weatherImageResourceID = R.drawable.weather_icon_haze;
				
				} else {
				
					switch( condition.severityCode ) {
					
						case WEATHER_SEVERITY_CODE_LIGHT:
							weatherImageResourceID = R.drawable.weather_icon_fog_light;
							break;
						case WEATHER_SEVERITY_CODE_NORMAL:
							weatherImageResourceID = R.drawable.weather_icon_fog_normal;
							break;
						case WEATHER_SEVERITY_CODE_HEAVY:
							weatherImageResourceID = R.drawable.weather_icon_fog_heavy;
							break;
					}
				}
				break;
				
			case WEATHER_CONDITION_CODE_SNOW:
			
				switch( condition.severityCode ) {
				
					case WEATHER_SEVERITY_CODE_LIGHT:
						weatherImageResourceID = R.drawable.weather_icon_snow_light;
						break;
					case WEATHER_SEVERITY_CODE_NORMAL:
						weatherImageResourceID = R.drawable.weather_icon_snow_normal;
						break;
					case WEATHER_SEVERITY_CODE_HEAVY:
						weatherImageResourceID = R.drawable.weather_icon_snow_heavy;
						break;
				}

				break;
				
			case WEATHER_CONDITION_CODE_CLEAR:
				
				// The sunrise/sunset window uses the day icon, so only NIGHT changes the clear
				// icon.
				switch ( condition.timeCode ) {
					case WEATHER_TIME_CODE_NIGHT:
						weatherImageResourceID = R.drawable.weather_icon_clear_night;
						break;
					case WEATHER_TIME_CODE_DAY:
					case WEATHER_TIME_CODE_SUNRISE_SUNSET:
						weatherImageResourceID = R.drawable.weather_icon_clear_day;
						break;
				}
				break;
				
			case WEATHER_CONDITION_CODE_CLOUDY:
				
				// Light and normal severities show partly cloudy, chosen by time of day; heavy
				// shows full cloud. Worked through the parser: "mostly sunny" gives CLOUDY+LIGHT
				// and so partly cloudy, "partly sunny" gives CLOUDY+HEAVY and so cloudy, and
				// "overcast" gives CLOUDY+HEAVY and so cloudy.
				switch( condition.severityCode ) {
					
					case WEATHER_SEVERITY_CODE_LIGHT:
					case WEATHER_SEVERITY_CODE_NORMAL:
						
						switch( condition.timeCode ) {
						case WEATHER_TIME_CODE_NIGHT:
							weatherImageResourceID = R.drawable.weather_icon_partly_cloudy_night;
							break;
						case WEATHER_TIME_CODE_DAY:
						case WEATHER_TIME_CODE_SUNRISE_SUNSET:
							weatherImageResourceID = R.drawable.weather_icon_partly_cloudy_day;
							break;
						}	
						break;
					case WEATHER_SEVERITY_CODE_HEAVY:
						weatherImageResourceID = R.drawable.weather_icon_cloudy;
						break;
				}

				break;

			case WEATHER_CONDITION_CODE_STORMY:
				
				// "funnel cloud" is STORMY because "funnel" is in the storm set, and this check
				// then turns it into the tornado icon. All other storms use the thunderstorm icon.
				if ( contains( tokens, TOKEN_CURRENT_FUNNEL )) {
					
					weatherImageResourceID = R.drawable.weather_icon_tornado;
				} else {
				
					weatherImageResourceID = R.drawable.weather_icon_thunderstorms;
				}

				break;

			case WEATHER_CONDITION_CODE_DUST:
				
				// The dust set covers dust, smoke, volcanic, sand and sandstorm. Only the
				// "volcanic" token gets its own icon; the rest share the sandstorm icon.
				if ( contains( tokens, TOKEN_CURRENT_VOLCANIC )) {
					
					weatherImageResourceID = R.drawable.weather_icon_volcano;
				} else {
					
					weatherImageResourceID = R.drawable.weather_icon_sandstorm;
				}
				
				break;

			case WEATHER_CONDITION_CODE_ICE:
				
				switch( condition.severityCode ) {
				
					case WEATHER_SEVERITY_CODE_LIGHT:
						weatherImageResourceID = R.drawable.weather_icon_ice_light;
						break;
					case WEATHER_SEVERITY_CODE_NORMAL:
						weatherImageResourceID = R.drawable.weather_icon_ice_normal;
						break;
					case WEATHER_SEVERITY_CODE_HEAVY:
						weatherImageResourceID = R.drawable.weather_icon_ice_heavy;
						break;
				}

				break;
				
			// WEATHER_CONDITION_CODE_UNKNOWN (8) and any other value land here.
			default:	
				weatherImageResourceID = R.drawable.weather_icon_unknown;
				break;
		}
			
		return weatherImageResourceID;
    }
    
    /**
     * Maps an icon name to an icon by exact, case-sensitive equals. icon must be non-null, since
     * icon.equals is called first. "chance" variants usually map to a lighter icon: "chancerain"
     * gives rain_light while "rain" gives rain_normal.
     */
    public static int getIconImageResource( String icon, boolean night ) {
        
    	// Our return code
        int weatherImageResource;
        
        // All three names share the light snow icon, so "chancesnow" looks the same as "flurries"
        // rather than "snow".
        if ( icon.equals( ICON_NAME_FLURRIES ) || icon.equals( ICON_NAME_CHANCE_FLURRIES ) || icon.equals( ICON_NAME_CHANCE_SNOW )) {
            weatherImageResource = R.drawable.weather_icon_snow_light;
        } else if ( icon.equals( ICON_NAME_SNOW )) {
        	weatherImageResource = R.drawable.weather_icon_snow_normal;
        } else if ( icon.equals( ICON_NAME_CHANCE_RAIN )) {
        	weatherImageResource = R.drawable.weather_icon_rain_light;
        } else if ( icon.equals( ICON_NAME_RAIN )) {
        	weatherImageResource = R.drawable.weather_icon_rain_normal;
        } else if ( icon.equals( ICON_NAME_CHANCE_TSTORMS ) || icon.equals( ICON_NAME_TSTORMS )) {
            weatherImageResource = R.drawable.weather_icon_thunderstorms;
        } else if ( icon.equals( ICON_NAME_CHANCE_SLEET ) || icon.equals( ICON_NAME_SLEET )) {
            // Sleet, whether certain or only a chance, maps to the light ice icon.
            weatherImageResource = R.drawable.weather_icon_ice_light;
        } else if ( icon.equals( ICON_NAME_MOSTLY_SUNNY ) || icon.equals( ICON_NAME_PARTLY_SUNNY ) || icon.equals( ICON_NAME_PARTLY_CLOUDY )) { 
            
        	// Night only matters for the partly cloudy and clear groups; every other name ignores
        	// it.
        	if ( night ) {
        		weatherImageResource = R.drawable.weather_icon_partly_cloudy_night;
        	} else {
        		weatherImageResource = R.drawable.weather_icon_partly_cloudy_day;
        	}
        	
        } else if ( icon.equals( ICON_NAME_CLOUDY ) || icon.equals( ICON_NAME_MOSTLY_CLOUDY )) {
            weatherImageResource = R.drawable.weather_icon_cloudy;
        } else if ( icon.equals( ICON_NAME_SUNNY ) || icon.equals( ICON_NAME_CLEAR )) {
            
        	if ( night ) {
        		weatherImageResource = R.drawable.weather_icon_clear_night;
        	} else {
        		weatherImageResource = R.drawable.weather_icon_clear_day;
        	}
        } else if ( icon.equals( ICON_NAME_FOG )) {
            weatherImageResource = R.drawable.weather_icon_fog_normal;
        } else if ( icon.equals( ICON_NAME_HAZY )) {
            weatherImageResource = R.drawable.weather_icon_haze;
        } else if ( icon.equals( ICON_NAME_UNKNOWN )) {
            // The explicit "unknown" name and any unmatched name give the same icon; the separate
            // branch changes nothing.
            weatherImageResource = R.drawable.weather_icon_unknown;	
        } else {
            weatherImageResource = R.drawable.weather_icon_unknown;
        }

        return weatherImageResource;
    }
    
    /**
     * Maps a numbered forecast code (1..24, see the FCT_CODE constants) to an icon. Several codes
     * share icons: chance of rain and rain are both rain_normal, while showers, certain or only a
     * chance, are rain_light.
     */
    public static int getIconImageResource( int fct_code, boolean night ) {

        int imageResource;
        
        switch ( fct_code ) {
    
	    	case FCT_CODE_BLIZZARD:
	    		imageResource = R.drawable.weather_icon_snow_heavy;
	    		break;
	    	
	    	case FCT_CODE_CHANCEOFICEPELLETS:
	    	case FCT_CODE_ICEPELLETS:	
	    		imageResource = R.drawable.weather_icon_ice_normal;
	    		break;
	    		
	    	case FCT_CODE_CHANCEOFRAIN:
	    		imageResource = R.drawable.weather_icon_rain_normal;
	    		break;
	    		        
	    	case FCT_CODE_RAIN:
	    		imageResource = R.drawable.weather_icon_rain_normal;
	    		break;
	    		
	    	case FCT_CODE_CHANCEOFSHOWERS:
	    	case FCT_CODE_SHOWERS:	
	    		imageResource = R.drawable.weather_icon_rain_light;
	    		break;
	    		
	    	case FCT_CODE_CHANCEOFTHUNDERSTORM:
	    	case FCT_CODE_THUNDERSTORM:	
	    		imageResource = R.drawable.weather_icon_thunderstorms;
	    		break;
	    		
	        case FCT_CODE_CHANCEOFSNOWSHOWERS:
	        	imageResource = R.drawable.weather_icon_snow_light;
	        	break;
	        	
	        case FCT_CODE_CHANCEOFSNOW:
	        case FCT_CODE_SNOW:
	        case FCT_CODE_BLOWINGSNOW:	
	        	imageResource = R.drawable.weather_icon_snow_normal;
	        	break;
	    		
	        // FLURRIES has no statement of its own and falls through to SNOWSHOWERS, so both give
	        // snow_light.
	        case FCT_CODE_FLURRIES:
	        		
	        case FCT_CODE_SNOWSHOWERS:	
	        	imageResource = R.drawable.weather_icon_snow_light;
	        	break;
	        
	        // Very cold and very hot carry no precipitation here and are drawn as clear, switched
	        // by night.
	        case FCT_CODE_CLEAR:
	        case FCT_CODE_VERYCOLD:
	        case FCT_CODE_VERYHOT:
	        	
	        	if ( night )
	        		imageResource = R.drawable.weather_icon_clear_night; 
	        	else
	        		imageResource = R.drawable.weather_icon_clear_day;
	        		
	        	break;
	        	
	        case FCT_CODE_PARTLY_CLOUDY:
	        	
	        		if ( night )
	        			imageResource = R.drawable.weather_icon_partly_cloudy_night;
	        		else
	        			imageResource = R.drawable.weather_icon_partly_cloudy_day;
	        		
	        	break;
	
	        case FCT_CODE_MOSTLY_CLOUDY:
			case FCT_CODE_CLOUDY:
	        	imageResource = R.drawable.weather_icon_cloudy;
				break;
	        
			case FCT_CODE_HAZY:
				imageResource = R.drawable.weather_icon_haze;
				break;
				
			case FCT_CODE_FOGGY:
				imageResource = R.drawable.weather_icon_fog_normal;
				break;
				
	    	// Code 17 (FCT_CODE_OMITTED) has no case and, like any value outside 1..24, gets the
	    	// unknown icon.
	    	default:
	    		imageResource = R.drawable.weather_icon_unknown;
		}
		    	
    	return imageResource;
    }
    
    /**
     * Turns a condition code into a short label; WEATHER_CONDITION_CODE_UNKNOWN and any unlisted
     * value return "unknown".
     */
    public static String conditionString( int conditionCode ) {
        
    	switch( conditionCode ) {
    		case WEATHER_CONDITION_CODE_CLEAR:
    			return "clear";		// $NON-NLS$
    		case WEATHER_CONDITION_CODE_CLOUDY:
    			return "cloudy";	// $NON-NLS$
    		case WEATHER_CONDITION_CODE_FOG:
    			return "fog";		// $NON-NLS$
    		case WEATHER_CONDITION_CODE_ICE:
    			return "ice";		// $NON-NLS$
    		case WEATHER_CONDITION_CODE_RAIN:
    			return "rain";		// $NON-NLS$
    		case WEATHER_CONDITION_CODE_SNOW:
    			return "snow";		// $NON-NLS$
    		case WEATHER_CONDITION_CODE_STORMY:
    			return "stormy";	// $NON-NLS$
    		case WEATHER_CONDITION_CODE_DUST:
    			return "dust";		// $NON-NLS$
    	}
    
        return "unknown";			// $NON-NLS$
    }
    
    /**
     * Turns a severity code into a label; values outside 0..2 give "unknown".
     */
    public static String severityString( int severityCode ) {
        
    	switch( severityCode ) {
    		case WEATHER_SEVERITY_CODE_LIGHT:
    			return "light";		// $NON-NLS$
    		case WEATHER_SEVERITY_CODE_NORMAL:
    			return "normal";	// $NON-NLS$
    		case WEATHER_SEVERITY_CODE_HEAVY:
    			return "heavy";		// $NON-NLS$
    	}
    
        return "unknown";			// $NON-NLS$
    }
    
    public static String timeString( int timeCode ) {
        
    	switch( timeCode ) {
    		case WEATHER_TIME_CODE_DAY:
    			return "day";		// $NON-NLS$
    		case WEATHER_TIME_CODE_NIGHT:
    			return "night";		// $NON-NLS$
    		// One code covers both the sunrise and the sunset window, so a morning condition is
    		// also labelled "sunset".
    		case WEATHER_TIME_CODE_SUNRISE_SUNSET:
    			return "sunset";	// $NON-NLS$
    	}
    
        return "unknown";			// $NON-NLS$
    }
    
    /**
     * Plain mutable holder filled by the two builders and compared by areConditionsEqual.
     */
    public static class WeatherCondition {
    	
    	/**
    	 * The int fields default to 0, which reads as RAIN, LIGHT and DAY, so a holder that is
    	 * never filled in looks like light rain by day.
    	 */
    	public int conditionCode;
    	public int severityCode;
    	public int timeCode;
    	/**
    	 * Truncated wind speed. It is kept for callers, but neither areConditionsEqual nor the
    	 * icon choice reads it.
    	 */
    	public int windSpeed;
    	public boolean windy = false;
    }
    
    // Tokens
    private static final String TOKEN_CURRENT_HAZE			= "haze";		// $NON-NLS$
    /**
     * These words are looked up among the space-split, lower-cased tokens in getImageResourceID;
     * "funnel" and "volcanic" also sit in the storm and dust sets, so their sub-choice only runs
     * inside those conditions.
     */
    private static final String TOKEN_CURRENT_FUNNEL 		= "funnel"; 	// $NON-NLS$	
    private static final String TOKEN_CURRENT_VOLCANIC 		= "volcanic"; 	// $NON-NLS$
    
    // FCT Codes
    private static final int FCT_CODE_CLEAR                = 1;
    /**
     * The codes run from 1 to 24 without gaps and are read only by the int overload of
     * getIconImageResource.
     */
    private static final int FCT_CODE_PARTLY_CLOUDY        = 2;
    private static final int FCT_CODE_MOSTLY_CLOUDY        = 3;
    private static final int FCT_CODE_CLOUDY               = 4;
    private static final int FCT_CODE_HAZY                 = 5;
    private static final int FCT_CODE_FOGGY                = 6;
    private static final int FCT_CODE_VERYHOT              = 7;
    private static final int FCT_CODE_VERYCOLD             = 8;
    private static final int FCT_CODE_BLOWINGSNOW          = 9;
    private static final int FCT_CODE_CHANCEOFSHOWERS      = 10;
    private static final int FCT_CODE_SHOWERS              = 11;
    private static final int FCT_CODE_CHANCEOFRAIN         = 12;
    private static final int FCT_CODE_RAIN                 = 13;
    private static final int FCT_CODE_CHANCEOFTHUNDERSTORM = 14;
    private static final int FCT_CODE_THUNDERSTORM         = 15;
    private static final int FCT_CODE_FLURRIES             = 16;
    private static final int FCT_CODE_OMITTED              = 17;
    private static final int FCT_CODE_CHANCEOFSNOWSHOWERS  = 18;
    private static final int FCT_CODE_SNOWSHOWERS          = 19;
    private static final int FCT_CODE_CHANCEOFSNOW         = 20;
    private static final int FCT_CODE_SNOW                 = 21;
    private static final int FCT_CODE_CHANCEOFICEPELLETS   = 22;
    private static final int FCT_CODE_ICEPELLETS           = 23;
    private static final int FCT_CODE_BLIZZARD             = 24;
    
    // Constants
    private static final long SUNRISE_SUNSET_RANGE			= 30 * 60 * 1000;
    
    // Weather Icon Names
    private static final String ICON_NAME_CHANCE_FLURRIES  = "chanceflurries";  // $NON-NLS-1$
    /**
     * The names are matched exactly and case-sensitively, so a value such as "Rain" falls through
     * to unknown.
     */
    private static final String ICON_NAME_FLURRIES         = "flurries";        // $NON-NLS-1$
    private static final String ICON_NAME_CHANCE_RAIN      = "chancerain";      // $NON-NLS-1$
    private static final String ICON_NAME_RAIN             = "rain";            // $NON-NLS-1$
    private static final String ICON_NAME_CHANCE_SNOW      = "chancesnow";      // $NON-NLS-1$
    private static final String ICON_NAME_SNOW             = "snow";            // $NON-NLS-1$
    private static final String ICON_NAME_CHANCE_TSTORMS   = "chancetstorms";   // $NON-NLS-1$
    private static final String ICON_NAME_TSTORMS          = "tstorms";         // $NON-NLS-1$
    private static final String ICON_NAME_CHANCE_SLEET     = "chancesleet";     // $NON-NLS-1$
    private static final String ICON_NAME_SLEET            = "sleet";           // $NON-NLS-1$
    private static final String ICON_NAME_MOSTLY_SUNNY     = "mostlysunny";     // $NON-NLS-1$
    private static final String ICON_NAME_PARTLY_SUNNY     = "partlysunny";     // $NON-NLS-1$
    private static final String ICON_NAME_CLOUDY           = "cloudy";          // $NON-NLS-1$
    private static final String ICON_NAME_MOSTLY_CLOUDY    = "mostlycloudy";    // $NON-NLS-1$
    private static final String ICON_NAME_SUNNY            = "sunny";           // $NON-NLS-1$
    private static final String ICON_NAME_CLEAR            = "clear";           // $NON-NLS-1$
    private static final String ICON_NAME_FOG              = "fog";             // $NON-NLS-1$
    private static final String ICON_NAME_HAZY             = "hazy";            // $NON-NLS-1$
    private static final String ICON_NAME_PARTLY_CLOUDY    = "partlycloudy";    // $NON-NLS-1$
    private static final String ICON_NAME_UNKNOWN          = "unknown";         // $NON-NLS-1$

    // Wind Constants
    private static final int WINDY_WIND_SPEED = 10;
    
    // Singleton class to parse weather data
    private static class WeatherDataParser
    {
    	//
    	// Singleton
    	//
    	private static WeatherDataParser instance;
    	
    	/**
    	 * Creates the parser on first call and returns that same object afterwards. There is no
    	 * locking around the null check.
    	 */
    	public static WeatherDataParser getInstance() {
    		
    		if ( instance == null ) {
    			instance = new WeatherDataParser();
    		}
    		
    		return instance;
    	}
    	
    	//
    	// Private Constructor
    	//
    	private WeatherDataParser() {

			//
			// Create sets of strings for mappings
			//
			createConditionSets();
			// Both groups of sets must exist before conditionCode or severityCode runs, because
			// the lookups call contains on them without null checks.
			createSeveritySets();
    	}
    	
    	// Maps a lower-case condition string to a condition code
        public int conditionCode( String strWeather ) {
        	
        	// Handle special cases
        	if ( strWeather.contains( "partly sunny" ) || strWeather.contains( "mostly sunny" )) {
        		// This substring check runs before the word loop, because otherwise the token
        		// "sunny" would match the clear set. Both phrases become CLOUDY, and severityCode
        		// then separates them.
        		return WEATHER_CONDITION_CODE_CLOUDY;
        	}
        	
        	// Now handle other conditions
    		String [] tokens = strWeather.split( " " ); //$NON-NLS-1$
    		
    		// The first token that matches any set decides the result, and within one token the
    		// sets are tried from storm down to rain. "freezing rain" is ICE, because "freezing"
    		// comes first; "rain and snow" is RAIN, because "rain" is the first word matched.
    		for ( String token : tokens ) {
    			
    			if ( mStormSet.contains( token )) {
    				return WEATHER_CONDITION_CODE_STORMY;
    			} else if ( mIceSet.contains( token )) {
    				return WEATHER_CONDITION_CODE_ICE;
    			} else if ( mSnowSet.contains( token )) {
    				return WEATHER_CONDITION_CODE_SNOW;
    			} else if ( mCloudySet.contains( token )) {
    				return WEATHER_CONDITION_CODE_CLOUDY;
    			} else if ( mDustSet.contains( token )) {
    				return WEATHER_CONDITION_CODE_DUST;
    			} else if ( mFogSet.contains( token )) {
    				return WEATHER_CONDITION_CODE_FOG;
    			} else if ( mClearSet.contains( token )) {
    				return WEATHER_CONDITION_CODE_CLEAR;
    			} else if ( mRainSet.contains( token )) {
    				return WEATHER_CONDITION_CODE_RAIN;
    			}
    		}
    		
    		return WEATHER_CONDITION_CODE_UNKNOWN;
        }

        /**
         * Same shape as conditionCode, but over the light and heavy sets only, so a word can set
         * the severity without naming a condition.
         */
        public int severityCode( String strWeather ) {
        	
        	// Handle special cases
        	if ( strWeather.contains( "partly sunny" )) {
        		// "partly sunny" is HEAVY and "mostly sunny" is LIGHT, the reverse of the words'
        		// literal sense. This makes partly sunny show the full cloud icon and mostly sunny
        		// show partly cloudy.
        		return WEATHER_SEVERITY_CODE_HEAVY;
        	} else if ( strWeather.contains( "mostly sunny" )) {
        		return WEATHER_SEVERITY_CODE_LIGHT;
        	}
    		
        	// Now handle other conditions
    		String [] tokens = strWeather.split( " " ); //$NON-NLS-1$
    		
    		// Word order matters: "heavy rain showers" is HEAVY because "heavy" comes first, while
    		// "rain showers" is LIGHT through "showers".
    		for ( String token : tokens ) {
    			    			
    			if ( mLightSet.contains( token )) {
    				return WEATHER_SEVERITY_CODE_LIGHT;
    			} else if ( mHeavySet.contains( token )) {
    				return WEATHER_SEVERITY_CODE_HEAVY;
    			}
    		}
    		
    		// No light or heavy word found, so a plain "rain" or "snow" is NORMAL.
    		return WEATHER_SEVERITY_CODE_NORMAL;
        }

        //
        // Maps to map weather terms to our weather conditions.  Generally the
        // weather condition variations are:  severity (light, (normal), heavy)
        // time of day (sunset, day, night) and type (rain, snow, etc.)
        //
        private HashSet<String> mClearSet;
        /**
         * Keyword sets. A word may sit in both a condition set and a severity set. For example,
         * "overcast" is cloudy and heavy, and "flurries" is snow and light.
         */
        private HashSet<String> mCloudySet;
        private HashSet<String> mRainSet;
        private HashSet<String> mSnowSet;
        private HashSet<String> mIceSet;
        private HashSet<String> mDustSet;
        private HashSet<String> mFogSet;
        private HashSet<String> mStormSet;
        
        private HashSet<String> mLightSet;
        private HashSet<String> mHeavySet;
        
        //
        // Creation of condition sets
        //
        private void createConditionSets() {
        	
    		// The null checks make each set build run only once, even if a create method were
    		// called again.
    		if ( mClearSet == null ) {
    			
    			mClearSet = new HashSet<String>();
    			mClearSet.add( "clear" );           // $NON-NLS$
    			mClearSet.add( "sunny" );           // $NON-NLS$
    			mClearSet.add( "hot" );             // $NON-NLS$
    			mClearSet.add( "cold" );            // $NON-NLS$
    			
    		}
    		
    		if ( mCloudySet == null ) {
    			
    			mCloudySet = new HashSet<String>();
    			mCloudySet.add( "clouds" );         // $NON-NLS$
    			mCloudySet.add( "cloudy" );         // $NON-NLS$
    			mCloudySet.add( "overcast" );       // $NON-NLS$
    			
    		}
    		
    		if ( mRainSet == null ) {
    			
    			mRainSet = new HashSet<String>();
    			mRainSet.add( "rain" );             // $NON-NLS$
    			// "drizzle", "showers" and "spray" count as rain; "drizzle" and "showers" are also
    			// in the light set, so on their own they give light rain.
    			mRainSet.add( "drizzle" );          // $NON-NLS$
    			mRainSet.add( "showers" );          // $NON-NLS$
    			mRainSet.add( "spray" );            // $NON-NLS$
    			
    		}
    		
    		if ( mSnowSet == null ) {
    			
    			mSnowSet = new HashSet<String>();
    			mSnowSet.add( "snow" );             // $NON-NLS$
    			mSnowSet.add( "flurries" );         // $NON-NLS$
    			mSnowSet.add( "sleet" );            // $NON-NLS$
    			mSnowSet.add( "blizzard" );         // $NON-NLS$
    			
    		}
    		
    		if ( mIceSet == null ) {
    			
    			mIceSet = new HashSet<String>();
    			// Ice words outrank rain and snow in the token loop, but only when they come first
    			// in the text.
    			mIceSet.add( "freezing" );
    			mIceSet.add( "ice" );
    			mIceSet.add( "hail" );
    			
    		}
    		
    		if ( mStormSet == null ) {
    			
    			mStormSet = new HashSet<String>();
    			mStormSet.add( "thunderstorm" );    // $NON-NLS$
    			mStormSet.add( "thunderstorms" );   // $NON-NLS$
    			mStormSet.add( "squalls" );         // $NON-NLS$
    			// "funnel" is stormy here; the icon code later picks the tornado image when it
    			// sees the same token.
    			mStormSet.add( "funnel" );          // $NON-NLS$
    			
    		}
    		
    		if ( mDustSet == null ) {
    			
    			mDustSet = new HashSet<String>();
    			mDustSet.add( "dust" );             // $NON-NLS$
    			mDustSet.add( "smoke" );            // $NON-NLS$
    			// "volcanic" is grouped with dust and gets its own icon through
    			// TOKEN_CURRENT_VOLCANIC.
    			mDustSet.add( "volcanic" );         // $NON-NLS$
    			mDustSet.add( "sand" );             // $NON-NLS$
    			mDustSet.add( "sandstorm" );        // $NON-NLS$
    			
    		}
    		
    		if ( mFogSet == null ) {
    			
    			mFogSet = new HashSet<String>();
    			mFogSet.add( "fog" );               // $NON-NLS$
    			mFogSet.add( "foggy" );             // $NON-NLS$
    			// "haze" and "hazy" are both fog here, but only "haze" switches to the haze icon.
    			mFogSet.add( "haze" );              // $NON-NLS$
    			mFogSet.add( "hazy" );              // $NON-NLS$
    			mFogSet.add( "mist" );              // $NON-NLS$
    			
    		}
    		
        }
        
        //
        // Creation of severity sets
        //
        private void createSeveritySets() {
        	
    		// "chance", "scattered", "partly" and "partial" lower the severity even though they do
    		// not name a condition.
    		if ( mLightSet == null ) {
    			
    			mLightSet = new HashSet<String>();
    			mLightSet.add( "light" );           // $NON-NLS$
    			mLightSet.add( "chance" );          // $NON-NLS$
    			mLightSet.add( "drizzle" );         // $NON-NLS$
    			mLightSet.add( "showers" );         // $NON-NLS$
    			mLightSet.add( "partly" );          // $NON-NLS$
    			mLightSet.add( "partial" );         // $NON-NLS$
    			mLightSet.add( "mist" );            // $NON-NLS$
    			mLightSet.add( "scattered" );       // $NON-NLS$
    			mLightSet.add( "flurries" );        // $NON-NLS$
    			
    		}
    		
    		if ( mHeavySet == null ) {
    			
    			mHeavySet = new HashSet<String>();
    			mHeavySet.add( "heavy" );           // $NON-NLS$
    			// "mostly" marks a condition as heavy, so "mostly cloudy" shows the full cloud
    			// icon while "partly cloudy" shows partly cloudy.
    			mHeavySet.add( "blizzard" );        // $NON-NLS$
    			mHeavySet.add( "overcast" );        // $NON-NLS$
    			mHeavySet.add( "mostly" );          // $NON-NLS$
    			
    		}
    		
        }
    }
}
