package com.peldalia.weatherwise.utils;

import android.content.Context;

public class Utils {

    public static int getAppVersionCode(Context context) {
        return com.peldalia.weatherwise.andengine.extensions.Utils.getAppVersionCode(context);
    }
}
