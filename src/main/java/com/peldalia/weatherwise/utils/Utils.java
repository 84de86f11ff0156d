package com.peldalia.weatherwise.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

	public static int getAppVersionCode(Context context) {
		return com.peldalia.weatherwise.andengine.extensions.Utils.getAppVersionCode(context);
	}

	/**
	 * The width of the window's display in pixels.
	 */
	public static WindowDimensions getWindowDimensions(Context context) {
		WindowDimensions dimensions = new WindowDimensions();
		dimensions.width = context.getResources().getDisplayMetrics().widthPixels;
		return dimensions;
	}

	public static class WindowDimensions {
		public int width;
	}

	/**
	 * Opens a web address in the browser.
	 */
	public static void openURL(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
