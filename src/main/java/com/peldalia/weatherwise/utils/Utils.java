package com.peldalia.weatherwise.utils;

import android.content.Context;
import android.content.pm.PackageManager;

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
}
