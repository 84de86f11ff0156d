/*
 * Answers device-type and orientation questions from two boolean resources, so each answer follows
 * the resource values for the current configuration.
 */
package com.peldalia.weatherwise.utils;

import android.content.Context;

import com.peldalia.weatherwise.R;

public class DeviceStateHelper {
	
	public static boolean isDeviceATablet(Context context) {
		return context.getResources().getBoolean(R.bool.deviceIsTablet);
	}
	
	/**
	 * Phone is simply not tablet, so exactly one of the two is true.
	 */
	public static boolean isDeviceAPhone(Context context) {
		return !isDeviceATablet(context);
	}
	
	public static boolean isOrientationPortrait(Context context) {
		return !context.getResources().getBoolean(R.bool.layoutIsLandscape);
	}
	
	public static boolean isDeviceLandscape(Context context) {
		return context.getResources().getBoolean(R.bool.layoutIsLandscape);
	}

}
