package com.peldalia.weatherwise.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class Utils {

    public static int getAppVersionCode(Context context) {
        if (context != null) {
            try {
                // Flags 0 is enough, because versionCode is part of the basic PackageInfo. A null
                // context gives -1.
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
                //should never occur
            }
        }
        return -1;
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
