/*
 * Holds app-wide values shared by the screens and startup code: preference keys, analytics and
 * support strings, cache settings and layout ratios. Most are compile-time constants. The image
 * cache values, however, are mutable statics, and METRIC_DEFAULT is computed once from the device
 * locale when the class loads.
 */
package com.peldalia.weatherwise;

import android.graphics.Bitmap;

import java.util.Locale;

/**
 * Class to hold all constants not relative to a specific logical entity
 */
public abstract class Constants {

    public static final String SETTINGS_UNITS_KEY = "settings_units";
    public static final String SETTINGS_TIME_KEY = "settings_time";
    public static final String SETTINGS_RANDOMIZE_THEMES_KEY = "settings_randomize_themes";

    /**
     * BaseApplication stores true under this key once the old download folders are removed.
     */
    public static final String DELETED_OLD_FILES_KEY = "deleted_old_files_key";

    public static final String TAG = "peldalia";
    public static final String PACKAGE_NAME = "com.peldalia.weatherwise";

    public static final String MAIN_APPLICATION_EXISTS_PREFERENCE = "main_app_exists";

    public static final float THUMBNAIL_HEIGHT_RATIO = 1.50229F;
    public static final float THEME_PREVIEW_PORTRAIT_IMAGE_HEIGHT_FACTOR = 1.502283F;

    public static final long FADE_ANIMATION_DURATION = 250;
    public static final String _DEG = "\u00b0";

    public static final String ARTIST_GET_THE_TOOLS_URL = "http://weatherwise.example/access";

    public static final String FLURRY_KEY_RELEASE_TABLET = "YOUR_FLURRY_KEY_TABLET";
    public static final String FLURRY_KEY_RELEASE_PHONE = "YOUR_FLURRY_KEY_PHONE";

    /**
     * Divides before the int cast, so a 192 MB heap limit gives 33554432 bytes (32 MB); it is
     * evaluated once at class load.
     */
    public static int IMAGECACHE_SIZE = ((int) (Runtime.getRuntime().maxMemory() / 6));
    public static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    public static int DISK_IMAGECACHE_QUALITY = 100;


    /**
     * Float literals keep the division real, giving 0.50625; with int literals it would be 0.
     */
    public static final float BANNER_ADS_HEIGHT_RATIO = 81.0f / 160.0f;

    /**
     * Returns false only for the six listed country codes; for example, a German locale with code
     * DE passes every test and returns true.
     */
    public static boolean defaultMetric() {
        String countryCode = Locale.getDefault().getCountry();
        return !countryCode.equals("US") && !countryCode.equals("BZ") && !countryCode.equals("BM")
                && !countryCode.equals("JM") && !countryCode.equals("PW")
                && !countryCode.equals("PR");
    }

    /**
     * Fixed at class initialization, so a later change of the default locale does not change it.
     */
    public static final boolean METRIC_DEFAULT = defaultMetric();

    public static final String PLAY_STORE_URL = "market://details?id="
            + "com.peldalia.weatherwise";

    // for sharing the screenshot
    public static final String SHARE_SCREENSHOT_PATH = "share.png";
    public static final String SUPPORT_EMAIL = "support@weatherwise.example";
    public static final String SUPPORT_EMAIL_SUBJECT = "Feedback";

    // keys to check if we should ask user for rating
    public static final String SETTINGS_STATUS_BAR_ENABLED_KEY = "settings_status_bar_enabled_key";
    public static final String NUM_SESSIONS_SINCE_LAST_ASKED_KEY = "num_times_opened_key";
    public static final String LAST_TIME_ASKED_TO_RATE_KEY = "last_time_asked_to_rate";
    public static final String NEVER_ASK_TO_RATE_APP_KEY = "never_ask_to_rate_app_key";
    public static final String HAS_RATED_APP_KEY = "has_rated_app_key";

    public static final long TIME_TIL_ASK_RATE_MS = 432000000L; // 5 days
    public static final int NUM_SESSIONS_TO_RATE = 5;
}
