/*
 * Holds one hour of forecast data as strings. A stack-based parser fills it through addData, which
 * appends text to the field named by the tag on top of the inherited stack. It can also be rebuilt
 * from a Parcel. The Parcel constructor and writeToParcel must read and write the same fifteen
 * strings in the same order. The numeric getters parse those strings and use fallbacks where a
 * value is not a number.
 */
package com.peldalia.weatherwise.structures;

import android.os.Parcel;
import android.os.Parcelable;

import peltevo.shared.stackable.SimpleStackable;

public class Hourly extends SimpleStackable implements Parcelable
{
	/**
	 * Short tag names are compared with exact equals against the open tag, so "t" and "tF" never
	 * match each other.
	 */
	private static final String _time = "t";
	private static final String _winddirDegree = "q";
	private static final String _weatherCode = "j";
	private static final String _tempF = "tF";
	private static final String _tempC = "tC";
	private static final String _visibility = "v";
	private static final String _humidity = "x";
	private static final String _windspeedMiles = "b";
	private static final String _windspeedKmph = "m";
	private static final String _weatherDesc = "k";
	private static final String _precipMM = "u";
	private static final String _chanceofrain = "cr";
	private static final String _chanceofsnow = "cs";
	private static final String _utcTime = "Ut";
	private static final String _utcDate = "Ud";

    /**
     * These four fields are not written to the Parcel, so they return to their defaults in a copy
     * rebuilt from one.
     */
    public boolean visible = false;
    public boolean isCurrent = false;
    public String sunrise = "";
    public String sunset = "";
	
    /**
     * Every field starts as an empty string so that the appends in addData build the value instead
     * of starting with the text "null".
     */
    public Hourly(){
    	utcDate = utcTime = winddirDegree = tempC = tempF = windspeedKmph = time = windspeedMiles = 
		weatherDesc = weatherCode = chanceSnow = chanceRain = visibility = humidity = precipMM = "";
    }
    
    /**
     * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
     * value into the wrong field.
     */
    public Hourly(Parcel in){
    	weatherCode = in.readString();
    	weatherDesc = in.readString();
    	windspeedMiles = in.readString();
    	windspeedKmph = in.readString();
    	time = in.readString();
    	tempF = in.readString();
    	tempC = in.readString();
    	winddirDegree = in.readString();
    	precipMM = in.readString();
    	humidity = in.readString();
    	visibility = in.readString();
    	chanceRain = in.readString();
    	chanceSnow = in.readString();
    	utcTime = in.readString();
    	utcDate = in.readString();
    }
	
	public String utcDate;
	public String utcTime;
	public String winddirDegree;
	public String tempC;
	public String tempF;
	public String windspeedKmph;
	public String time;
	public String windspeedMiles;
	public String weatherDesc;
	public String weatherCode;
	public String chanceSnow;
	public String chanceRain;
	public String visibility;
	public String humidity;
	public String precipMM;
	
	/**
	 * Drops the last two digits of the time, so "1500" gives 15 and "930" gives 9; an empty or
	 * non-numeric value throws NumberFormatException.
	 */
	public int getTime(){
		return Integer.parseInt(time)/100;
	}
	
	public int getWeatherCode(){
		try {
			return Integer.parseInt(weatherCode);
		} catch (NumberFormatException e) {
			// Any value that is not a number, including the initial empty string, gives 9.
			return 9;
		}
	}
	
	public int getWindSpeed(){
		try {
			return Integer.parseInt(windspeedMiles);
		}catch (NumberFormatException e) {
		}
		// Reads the miles field, not the kilometres one, and gives 0 when it does not parse.
		return 0;
	}
	
	@Override
	public void addData(char[] ch, int start, int length) {
		// Text that arrives with no open tag is ignored, and so is text under any tag not listed.
		// A value can arrive in several chunks, so each one is appended.
		if (stack.size() > 0) {
			String temp = new String(ch, start, length);
			String tag = stack.peek();
			if (tag.equals(_weatherCode)){
				weatherCode += temp;
			}else if (tag.equals(_weatherDesc)){
				weatherDesc += temp;
			}else if (tag.equals(_windspeedMiles)){
				windspeedMiles += temp;
			}else if (tag.equals(_time)){
				time += temp;
			} else if (tag.equals(_tempF)) {
				tempF += temp;
			} else if (tag.equals(_tempC)) {
				tempC += temp;
			} else if (tag.equals(_winddirDegree)) {
				winddirDegree += temp;
			} else if (tag.equals(_windspeedKmph)) {
				windspeedKmph += temp;
			} else if (tag.equals(_precipMM)) {
				precipMM += temp;
			} else if (tag.equals(_humidity)) {
				humidity += temp;
			} else if (tag.equals(_visibility)) {
				visibility += temp;
			} else if (tag.equals(_chanceofrain)) {
				chanceRain += temp;
			} else if (tag.equals(_chanceofsnow)) {
				chanceSnow += temp;
			} else if (tag.equals(_utcDate)) {
				utcDate += temp;
			} else if (tag.equals(_utcTime)) {
				utcTime += temp;
			}
			
		}
	}
	
	@Override
	public String toString() {
	  // Leaves out the UTC date and time and the public flag fields.
	  return "weatherCode " + weatherCode + ", " + "weatherDesc " + weatherDesc
	+ ", " + "windspeedMiles " + windspeedMiles + ", " + "time " + time + ", "
	+ "windspeedKmph " + windspeedKmph + ", " + "tempF " + tempF + ", "
	+ "tempC " + tempC + ", " + "winddirDegree " + winddirDegree + ", "
	+ "precipMM " + precipMM + ", " + "humidity " + humidity + ", "
	+ "visibility " + visibility  + "chanceRain " + chanceRain + ", "
	+ "chanceSnow " + chanceSnow;
	  }


	@Override
	public int describeContents() {
		// There are no file descriptors in the Parcel, so there are no special contents to report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the Parcel constructor.
		dest.writeString(weatherCode);
		dest.writeString(weatherDesc);
		dest.writeString(windspeedMiles);
		dest.writeString(windspeedKmph);
		dest.writeString(time);
		dest.writeString(tempF);
		dest.writeString(tempC);
		dest.writeString(winddirDegree);
		dest.writeString(precipMM);
		dest.writeString(humidity);
		dest.writeString(visibility);
		dest.writeString(chanceRain);
		dest.writeString(chanceSnow);
		dest.writeString(utcTime);
		dest.writeString(utcDate);
	}
	
	/**
	 * The Parcelable mechanism uses this to rebuild instances through the Parcel constructor and
	 * to allocate arrays.
	 */
	public static final Parcelable.Creator<Hourly> CREATOR = new Parcelable.Creator<Hourly>() {
        public Hourly createFromParcel(Parcel in) {
            return new Hourly(in);
        }

        public Hourly[] newArray(int size) {
            return new Hourly[size];
        }
    };
}
