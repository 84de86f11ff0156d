package com.peldalia.weatherwise.activites.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.format.Time;
import android.util.Log;

import peltevo.shared.stackable.StackParser;

import com.peldalia.weatherwise.structures.ErrorWrapper;
import com.peldalia.weatherwise.structures.LWLocation;
import com.peldalia.weatherwise.structures.Weather;
import com.peldalia.weatherwise.structures.WeatherParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Stack;

import org.xml.sax.InputSource;

/**
 * The WeatherParserLoader parses an XML weather file into a Stack<Weather> object.
 * 
 *
 */
public class WeatherParserLoader extends AsyncTaskLoader<ErrorWrapper<Stack<Weather>, LWLocation>> {
	private File mFile;
	
	/**
	 * Constuct a WeatherParserLoader for the specific Context object and File.  The
	 * File should point to XML data to parse.
	 * 
	 * @param context A Context object.
	 * @param file A File object to parse.
	 */
	public WeatherParserLoader(Context context, File file) {
		super(context);
		mFile = file;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
	 */
	@Override
	public ErrorWrapper<Stack<Weather>, LWLocation> loadInBackground() {
		ErrorWrapper<Stack<Weather>, LWLocation> result;
		
		try {
			Stack<Weather> resultWeather;
			LWLocation resultLoc;
			
			long start = System.currentTimeMillis();

			WeatherParser weatherParser = new WeatherParser();
			StackParser<Weather> mParser = new StackParser<Weather>(weatherParser);
			InputSource theSource = new InputSource(
					new BufferedReader(new FileReader(mFile)));
			// The reader is never closed here.
			resultWeather = mParser.parse(theSource);
			long done = System.currentTimeMillis();

			// This runs before the location is read, so a stack with fewer than two days throws
			// and is reported through the error wrapper rather than returned.
			adjustSunriseTimes(resultWeather);
			resultLoc = weatherParser.getLocation();
			result = new ErrorWrapper<Stack<Weather>, LWLocation>(resultWeather, resultLoc, null);
		} catch (Exception e) {
			Log.e("peldalia", "[Parser] unable to update weather: " + e.toString());
			e.printStackTrace();
			// On failure both the weather and the location are null and the exception is carried
			// in the wrapper instead.
			result = new ErrorWrapper<Stack<Weather>, LWLocation>(null, null, e);
		}
		
		return result;
	}

	/**
	 * Fix the sunrise/sunset times so they're correct for the entire week.
	 * 
	 * @param input The input vector/stack of weather day to update.
	 */
	public static void adjustSunriseTimes(Stack<Weather> input) {
		// Index 1 supplies the times for every day, so the stack must hold at least two entries.
		// All days then share the same Time objects, and changing one changes them all.
		Time sunrise = input.elementAt(1).sunriseTime;
		Time sunset = input.elementAt(1).sunsetTime;
		
		for(Weather weather: input) {
			weather.sunriseTime = sunrise;
			weather.sunsetTime = sunset;
		}
	}
}
