/*
 * Builds Android share intents and the short text shared for the current weather or a day's
 * forecast. The plain-text and image senders wrap an ACTION_SEND intent in a system chooser and
 * start it as a new task. The file-path image variant checks that the file exists, then hands a
 * file Uri to the Uri variant. The feedback email fills in a device report and limits the chooser
 * to apps that handle mailto links. Both message builders write a weather sentence, then add the
 * install link, segue or hashtag, and referral text, each only if it still fits within 140
 * characters, using the static strings below as templates.
 */
package com.peldalia.weatherwise.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.themes.helpers.ReferralManager;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;

public class ShareUtils {

    /**
     * Templates used by both message builders. They are public and not final, so any caller can
     * change them, and the fit tests below read their current lengths.
     */
    public static String HASHTAG = "#artandweather";
    public static String INSTALL_LINK = "install.example/app";
    public static String SEGUE = "for the love of";
    /**
     * The "[ref]" placeholder in these three variants is replaced by the user's referral code when
     * appended. The fit test counts the template as written, placeholder included.
     */
    public static String REFERRAL_CODE_LONG = "& use promo code [ref] for free theme";
    public static String REFERRAL_CODE_SHORT = "& use promo code [ref]";
    public static String REFERRAL_CODE_SHORTER = "& use code [ref]";


    /**
     * The body is set both as EXTRA_TEXT and as "sms_body", so SMS apps that read the latter are
     * also prefilled.
     */
    public static void sharePlainText(Context context, String subject, String body, String dialogTitle) {

        // Create the text message with a string
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra("sms_body",body);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Try to invoke the intent.
        Intent chooserIntent = Intent.createChooser(sendIntent, dialogTitle);
        // NEW_TASK lets this start from a non-Activity context such as an application context.
        // setFlags replaces any flags the chooser already had.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    public static void shareImageAndText(Context context, String body, String fileName, String dialogTitle) {

        // A missing file only logs an error and returns, so nothing is shown to the user.
        File screenshotFile = new File(fileName);
        if (screenshotFile.exists()) {
            Uri uri = Uri.fromFile(screenshotFile);
            ShareUtils.shareImageAndText(context, body, uri, dialogTitle);
        } else {
            Log.e("appshare","File to be shared does not exist: " + fileName);
        }
    }

    /**
     * The MIME type is fixed to PNG whatever the Uri points to. Unlike the plain-text share, no
     * subject is set.
     */
    public static void shareImageAndText(Context context, String body, Uri fileUri, String dialogTitle) {

        // Create the text message with a string
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/png");
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.putExtra("sms_body",body);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Try to invoke the intent.
        Intent chooserIntent = Intent.createChooser(sendIntent, dialogTitle);
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    /**
     * Sends feedback to a fixed support address. The subject carries the app name and version
     * code, and the body starts with a block of device model, brand, OS release and build ID.
     */
    public static void ShareEmail(Context context) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");

        i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});

        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " - version: " + Utils.getAppVersionCode(context));

        StringBuilder body = new StringBuilder();

        body.append("--------" + "\n");
        body.append("Device: " + Build.MODEL + " ('" + Build.DEVICE + "')" + "\n");
        body.append("Brand: " + Build.BRAND + "\n");
        body.append("OS: Android " + Build.VERSION.RELEASE + "\n");
        body.append("Build: " + Build.ID + "\n");
        body.append("--------" + "\n\n");

        i.putExtra(Intent.EXTRA_TEXT,   body.toString());

        context.startActivity(createEmailOnlyChooserIntent(i, context.getString(R.string.send_feedback), context));
    }

    /**
     * Queries which activities can handle a mailto link and gives each one its own copy of the
     * source intent, pinned to that package. The probe address only makes the mailto Uri
     * resolvable.
     */
    private static Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle, Context context) {
        Stack<Intent> intents = new Stack<>();
        Intent i = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "info@domain.com", null));
        List<ResolveInfo> activities = context.getPackageManager()
                .queryIntentActivities(i, 0);

        for(ResolveInfo ri : activities) {
            Intent target = new Intent(source);
            target.setPackage(ri.activityInfo.packageName);
            intents.add(target);
        }

        Intent intent;
        if(!intents.isEmpty()) {
            // remove(0) takes the first-added entry of the Stack, so it becomes the chooser's
            // target. The remaining entries are offered as extra initial intents.
            intent = Intent.createChooser(intents.remove(0), chooserTitle);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // With no mailto handler found, the chooser falls back to the unpinned source intent,
            // so any app matching message/rfc822 may appear.
            source.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent = Intent.createChooser(source, chooserTitle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Builds a sentence such as "72°F & mostly cloudy in <short name>". The cast to int truncates,
     * so 72.6 becomes 72. Extras are then added greedily. Example with a 30-character base: +20
     * for the link gives 50, +31 for segue and hashtag gives 81, and the long referral needs 38,
     * so 119 ≤ 140 and it is appended.
     */
    public static String getCurrentWeatherShareMessage(WeatherLocation loc, WeatherInfo weather, boolean useMetric, Context context) {
        int maxMessageLength = 140;

        String tempString = (useMetric ? (int) weather.getCurrentConditions().getTempMetric() + "°C" : (int) weather.getCurrentConditions().getTemp() + "°F") + "";

        StringBuilder shareMessageBuilder = new StringBuilder(tempString);
        shareMessageBuilder.append(" " + getPrettyCondition(weather.getCurrentConditions().getWeather()));
        shareMessageBuilder.append(" in " + loc.getShortName());

        //Now add all the extras in order of which we want most
        if (shareMessageBuilder.length() + INSTALL_LINK.length() + 1 <= maxMessageLength) {
            shareMessageBuilder.append(" " + INSTALL_LINK);
        }
        if (shareMessageBuilder.length() + SEGUE.length() + HASHTAG.length() + 2 <= maxMessageLength) {
            shareMessageBuilder.append(" " + SEGUE + " " + HASHTAG);
        } else if (shareMessageBuilder.length() + HASHTAG.length() + 1 <= maxMessageLength) {
            shareMessageBuilder.append(" " + HASHTAG);
        }

        // Tries the longest referral wording first and falls back to shorter ones. If none fits,
        // no referral text is added.
        if (shareMessageBuilder.length() + REFERRAL_CODE_LONG.length() + 1 <= maxMessageLength) {
            shareMessageBuilder.append(" " + REFERRAL_CODE_LONG.replace("[ref]", ReferralManager.getUserReferralCode(context)));
        } else if (shareMessageBuilder.length() + REFERRAL_CODE_SHORT.length() + 1 <= maxMessageLength) {
            shareMessageBuilder.append(" " + REFERRAL_CODE_SHORT.replace("[ref]", ReferralManager.getUserReferralCode(context)));
        } else if (shareMessageBuilder.length() + REFERRAL_CODE_SHORTER.length() + 1 <= maxMessageLength) {
            shareMessageBuilder.append(" " + REFERRAL_CODE_SHORTER.replace("[ref]", ReferralManager.getUserReferralCode(context)));
        }

        return shareMessageBuilder.toString();
    }

    /**
     * forecastDay indexes the location's forecast list, so an out-of-range value makes the List
     * lookup throw. The message reads "low-high condition in name on date", and the extras are
     * added exactly as in the current-weather builder.
     */
    public static String getForecastWeatherShareMessage(WeatherLocation loc, WeatherInfo weather, int forecastDay, boolean useMetric, Context context) {
        int maxMessageLength = 140;

        WeatherInfo.ForecastDay forecast = weather.getForecastDays().get(forecastDay);

        // Unlike the current-conditions temperature, these values are not cast, so they are shown
        // in whatever form the getters return.
        String forecastHigh = useMetric ? forecast.getTempHighMetric() + "°C" : forecast.getTempHigh() + "°F";
        String forecastLow = useMetric ? forecast.getTempLowMetric() + "°C" : forecast.getTempLow() + "°F";
        // The date comes in epoch seconds and is multiplied by 1000 for java.util.Date, which
        // expects milliseconds.
        long forecastDate = forecast.getDate(); // In seconds.
        Date date = new Date(forecastDate * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy");
        // Formatting in the location's time zone shows the calendar date at that place, not on the
        // device. An ID that TimeZone does not recognise falls back to GMT.
        sdf.setTimeZone(TimeZone.getTimeZone(loc.getTimezoneLocation()));
        String forecastDateStr = sdf.format(date);

        String currentConditionsString = "" + forecastLow + "-" + forecastHigh + " " + getPrettyCondition(forecast.getConditions()) +
                " in " + loc.getShortName() +
                " on " + forecastDateStr;

        StringBuilder shareMessageBuilder = new StringBuilder(currentConditionsString);

        //Now add all the extras in order of which we want most
        if (shareMessageBuilder.length() + INSTALL_LINK.length() + 1 <= maxMessageLength) {
            shareMessageBuilder.append(" " + INSTALL_LINK);
        }
        if (shareMessageBuilder.length() + SEGUE.length() + HASHTAG.length() + 2 <= maxMessageLength) {
            shareMessageBuilder.append(" " + SEGUE + " " + HASHTAG);
        } else if (shareMessageBuilder.length() + HASHTAG.length() + 1 <= maxMessageLength) {
            shareMessageBuilder.append(" " + HASHTAG);
        }

        if (shareMessageBuilder.length() + REFERRAL_CODE_LONG.length() + 1 <= maxMessageLength) {
            shareMessageBuilder.append(" " + REFERRAL_CODE_LONG.replace("[ref]", ReferralManager.getUserReferralCode(context)));
        } else if (shareMessageBuilder.length() + REFERRAL_CODE_SHORT.length() + 1 <= maxMessageLength) {
            shareMessageBuilder.append(" " + REFERRAL_CODE_SHORT.replace("[ref]", ReferralManager.getUserReferralCode(context)));
        } else if (shareMessageBuilder.length() + REFERRAL_CODE_SHORTER.length() + 1 <= maxMessageLength) {
            shareMessageBuilder.append(" " + REFERRAL_CODE_SHORTER.replace("[ref]", ReferralManager.getUserReferralCode(context)));
        }

        return shareMessageBuilder.toString();
    }

    /**
     * Lowercases the condition and picks a joining phrase. "Chance of Rain" becomes "w/ a chance
     * of rain", "Mostly Cloudy" becomes "& mostly cloudy", and "Rain" becomes "w/ rain". "chance"
     * is checked first, so it wins over the cloud words. A null or empty condition yields an empty
     * string.
     */
    private static String getPrettyCondition(String condition) {
        String msg = "";
        if (condition != null && !condition.isEmpty()) {
            String conditionLower = condition.toLowerCase();
            if (conditionLower.contains("chance")) {
                msg = "w/ a " + conditionLower;
            } else if (conditionLower.contains("clear")|| conditionLower.contains("mostly") ||
                    conditionLower.contains("overcast") || conditionLower.contains("cloudy")) {
                msg = "& " + conditionLower;
            } else {
                msg = "w/ " + conditionLower;
            }
        }
        return msg;
    }
}
