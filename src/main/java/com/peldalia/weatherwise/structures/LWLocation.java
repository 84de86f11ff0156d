/*
 * Describes a location that can be built empty for a stack parser to fill through addData, or read
 * from a database cursor row. getQueryName chooses a lowercase lookup string from whichever fields
 * are filled, following a fixed precedence. getFileName hashes that string, or a fixed name for
 * the current location. getDisplayName picks a human-readable label with a similar but separate
 * precedence.
 */
package com.peldalia.weatherwise.structures;

import android.database.Cursor;
import android.util.Log;

import peltevo.shared.stackable.SimpleStackable;
import peltevo.shared.stackable.StackParser;

public class LWLocation extends SimpleStackable {
	/**
	 * A sortOrder equal to this value marks the current location; isCurrentLocation checks
	 * sortOrder, not _ID.
	 */
	public static final int CURRENT_LOCATION = -1;
	private static final String LOCATION_NAME = "CurrentLocation";
	public String longitude;
	public String latitude;
	public String zipcode;
	public String state;
	public String city;
	public String country;
	public int 	 status;
	public int _ID = -1;
	public int sortOrder = 0;
	
	
	public LWLocation(){
		status = -1;
		longitude = latitude = zipcode = state = city = country = "";
	}
	
	/**
	 * The cursor must already be on a row; a missing column throws IllegalArgumentException. The
	 * "priority" column becomes sortOrder.
	 */
	public LWLocation(Cursor c){
		status = -1;
		int colIndex = c.getColumnIndexOrThrow("_id");
		_ID = c.getInt(colIndex);
		colIndex = c.getColumnIndexOrThrow("priority");
		sortOrder = c.getInt(colIndex);
		colIndex = c.getColumnIndexOrThrow("zipcode");
		zipcode = c.getString(colIndex);
		colIndex = c.getColumnIndexOrThrow("state");
		state = c.getString(colIndex);
		colIndex = c.getColumnIndexOrThrow("city");
		city = c.getString(colIndex);
		colIndex = c.getColumnIndexOrThrow("latitude");
		latitude = c.getString(colIndex);
		colIndex = c.getColumnIndexOrThrow("longitude");
		longitude = c.getString(colIndex);
		colIndex = c.getColumnIndexOrThrow("country");
		country = c.getString(colIndex);
		colIndex = c.getColumnIndexOrThrow("status_code");
		status = c.getInt(colIndex);
	}
	
	public boolean isCurrentLocation(){
		return sortOrder == CURRENT_LOCATION;
	}
	
	public String getFileName(){
		// The current location always hashes the same fixed name, so its file name does not change
		// when its coordinates do. Other locations hash the query name. The result can start with
		// '-', and it throws if getQueryName finds no usable fields.
		return isCurrentLocation()?Integer.toString(LOCATION_NAME.hashCode()):Integer.toString(getQueryName().hashCode());
	}
	
	public String getQueryName(){
		String name = "";
		// Precedence: a US zip code of at least five characters, then city and state, then
		// coordinates, then city and country, then state and country. For city "St. Louis", state
		// "MO" and country "Canada", the result is "st louis, mo".
		if (zipcode != null && zipcode.length() > 4 && country != null && 
				(country.equalsIgnoreCase("USA") || country.equalsIgnoreCase("United States") 
						|| country.equalsIgnoreCase("United States of America")))
			name = zipcode;
		else if (city != null && city.length() > 0 && state != null && state.length() > 0)
			name = prepareParam(city) + ", " + prepareParam(state);
		else if (latitude != null && latitude.length() > 0 && longitude != null && longitude.length() > 0)
			name = truncate(latitude) + ", " + truncate(longitude);
		else if (city != null && city.length() > 0 && country != null && country.length() > 0)
			name = prepareParam(city) + ", " + prepareParam(country);
		else if (state != null && state.length() > 0 && country != null && country.length() > 0)
			name = prepareParam(state) + ", " + prepareParam(country);
		else throw new IllegalStateException("Invalid locaiton, no suitable values");
		return name.toLowerCase();
	}
	
	private static String prepareParam(String s) {
		// Keeps only ASCII letters, digits, spaces, apostrophes and hyphens, so "Montréal" becomes
		// "Montral".
		return s.replaceAll(",", "").replaceAll("[^A-Za-z0-9 '-]", "");
	}
	
	// keeps three digits after the decimal point
	private static String truncate(String str) {
		try {
			// "40.712776" becomes "40.712". "40.7" is too short for the cut and throws, so it is
			// returned unchanged.
			str = str.substring(0, str.indexOf(".")+4);
		} catch (IndexOutOfBoundsException e) { }
		return str;
	}
	
	public String getCityDisplayName(){
		return city;
	}
	
	/**
	 * isNonUS only matters when city, state and a non-US country are all set; then the state is
	 * included. If no pair of fields matches, the result falls back to city, which may be empty or
	 * null.
	 */
	public String getDisplayName(boolean isNonUS){
		String displayName = "";
		if (city != null && city.length() > 0 && state != null && state.length() > 0 && country != null && country.length() > 0){
			if (country.equalsIgnoreCase("USA") || country.equalsIgnoreCase("United States") 
					|| country.equalsIgnoreCase("United States of America"))
				displayName = city + ", " + state;
			else if (isNonUS)
				displayName = city + ", " + state + ", " + country;
			else displayName = city + ", " + country;
		}else if (city != null && city.length() > 0 && state != null && state.length() > 0)
			displayName = city + ", " + state;
		else if (city != null && city.length() > 0 && country != null && country.length() > 0)
			displayName = city + ", " + country;
		else if (state != null && state.length() > 0 && country != null && country.length() > 0)
			displayName = state + ", " + country;
		else if (zipcode != null && zipcode.length() > 4)
			displayName = zipcode;
		
		else if (latitude != null && latitude.length() > 0 && longitude != null && longitude.length() > 0)
			displayName = latitude + ", " + longitude;
		else displayName = city;
		return displayName;
	}
	
	@Override
	public String toString() {
	  return "city " + city + ", "
			+ "state " + state + ", "
			+ "country " + country + ", "
			+ "zipcode " + zipcode	
			+ ", " + "latitude " + latitude
			+ ", " + "longitude " + longitude
			+ ", ";
	}
	
	@Override
	public void addData(char[] ch, int start, int length) {
		// Each field accepts several tag names, from a long form to one letter. For city, each
		// word of more than one letter gets its first letter in upper case, and a space is added
		// after every word except the last, so "new york" becomes "New York".
		if (stack.size() > 0) {
			String temp = new String(ch, start, length);
			String tag = stack.peek();
			// Logs only when the parser's debug switch is on.
			if (StackParser.DEBUG) Log.d("stackparser", "data for: "+tag);
			if (tag.equals("city") || tag.equals("areaName") || tag.equals("a")){
				// capitalize the first letter of each word
				String[] array = temp.split(" ");
				for (int i = 0; i < array.length; i++){
					if (array[i] != null && array[i].length() > 1)
						city += array[i].substring(0, 1).toUpperCase() + array[i].substring(1, array[i].length());
					if (i != array.length - 1) city += " ";
				}
			}else if (tag.equals("state") || tag.equals("region") || tag.equals("r")){
				state += temp;
			}else if (tag.equals("uzip")){
				zipcode += temp;
			}else if (tag.equals("latitude") || tag.equals("l")){
				latitude += temp;
			}else if (tag.equals("longitude") || tag.equals("g")){
				longitude += temp;
			}else if (tag.equals("country") || tag.equals("c")){
				country += temp;
			}
		}
	}
}
