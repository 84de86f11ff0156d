/*
 * Finds the device position and fetches weather for it in two chained background tasks.
 * requestCurrentLocation either answers at once from the weather and location kept from an earlier
 * success, or starts the first task. That task resolves coordinates, looks up matching locations
 * and passes the response to the second task through a shared field. The second task loads weather
 * for the first match and reports through the callback interface. Both tasks are created in the
 * constructor, and each AsyncTask can execute only once.
 */
package com.peldalia.weatherwise;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.peldalia.weatherwise.utils.LocationUtils;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;
import com.peldalia.weatherwise.wundergroundAPI.WundergroundAPI;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * Class to help fetch the current location and get the weather data corresponding to it
 */
public class CurrentLocationHelper {

    private Context mContext;
    private LocationUtils mLocationHelper;
    private JSONObject mJsonObject;
    private AsyncTask<Void, Void, String> mGeoSearchTask = null;
    private AsyncTask<Void, Void, String> mLocationWeatherTask = null;
    private WundergroundAPI.LocationQueryResponse mResponse;
    private CurrentLocationInterface mCli = null;

    /**
     * Zero in both coordinates is treated as no fix: the geo lookup is skipped and the request
     * ends in failure.
     */
    private double mLongitude = 0.0;
    private double mLatitude = 0.0;
    public WeatherInfo mWeatherInfo;
    public WeatherLocation mWeatherLocation;

    public CurrentLocationHelper(Context context, CurrentLocationInterface cli) {
        this.mContext = context;
        this.mGeoSearchTask = searchGeoLocation();
        this.mLocationWeatherTask = queryWunderground();
        this.mCli = cli;
    }

    public void requestCurrentLocation() {
        // Cached results skip both tasks. execute must be called on the main thread, and there the
        // start callback still comes before any result, because task results are posted to that
        // thread later.
        if (mWeatherInfo != null && mWeatherLocation != null) {
            mCli.didFinishGettingCLWeather(mWeatherInfo, mWeatherLocation);
        } else {
            mGeoSearchTask.execute();
            mCli.didStartGettingCLWeather();
        }
    }

    private AsyncTask<Void, Void, String> searchGeoLocation() {
        return new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String locationString = "";
                try {
                    // Gives this worker thread a Looper if it lacks one before the location
                    // listeners are registered; the Looper is quit once the coordinates are read.
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }

                    mLocationHelper = new LocationUtils();
                    mLocationHelper.registerLocationListeners(mContext);
                    LocationUtils.setInstance(mLocationHelper);
                    LocationUtils locationUtils = LocationUtils.getActiveInstance();
                    // Prefers a fix through the active LocationUtils and falls back to the best
                    // last known location only when no active instance is available.
                    if (locationUtils != null && mContext != null) {
                        mLatitude = locationUtils
                                .getCurrentLocation(mContext, 5)
                                .getLatitude();
                        mLongitude = locationUtils
                                .getCurrentLocation(mContext, 5)
                                .getLongitude();
                    } else if (mContext != null) {

                        // fall back to the best last known location
                        mLatitude = LocationUtils.getBestLastKnownLocation(mContext).getLatitude();
                        mLongitude = LocationUtils.getBestLastKnownLocation(mContext)
                                .getLongitude();
                    }
                    // With a fix, the response is kept in mResponse for the weather task; at 0.0,
                    // 0.0 mResponse stays null and onPostExecute reports failure.
                    if (mLatitude != 0.0 || mLongitude != 0.0) {
                        mResponse = WundergroundAPI.queryGeoLookupLocations(
                                mLatitude, mLongitude);
                        if (!mResponse.isSuccessful()) {
                            // On failure the listeners are removed and null is returned, so
                            // onPostExecute reports the failure and skips the weather task.
                            mLocationHelper.removeLocationListeners();
                            LocationUtils.setInstance(null);
                            return null;
                        }
                    }

                    mLocationHelper.removeLocationListeners();
                    LocationUtils.setInstance(null);

                    // Four decimal places with an optional integer digit: 37.77493 becomes 37.7749
                    // and 0.5 becomes .5000 in a locale using a dot separator.
                    DecimalFormat df = new DecimalFormat("#.0000");

                    if (Looper.myLooper() != null) {
                        Looper.myLooper().quit();
                    }
                    locationString = df.format(mLatitude) + ", "
                            + df.format(mLongitude);

                } catch (Exception e) {
                    // Any exception unregisters the listeners, if they were created, and clears
                    // the shared instance before returning null, which onPostExecute turns into a
                    // failure callback.
                    if (mLocationHelper != null) {
                        mLocationHelper.removeLocationListeners();
                    }
                    LocationUtils.setInstance(null);
                    return null;
                }

                return locationString;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                mGeoSearchTask = null;
                // The weather task follows only when there is a geo lookup response; otherwise the
                // failure is reported once here.
                if (result == null || mResponse == null) {
                    mCli.didFailGettingCLWeather();
                    return;
                }
                mLocationWeatherTask.execute();
            }
        };
    }

    private AsyncTask<Void, Void, String> queryWunderground() {
        return new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String weatherString = "";
                try {
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }

                    // Uses the first lookup match; an empty list throws here, and the catch below
                    // turns that into a failure result.
                    mWeatherLocation = mResponse.getLocations().get(0);
                    WundergroundAPI.WeatherQueryResponse wqResponse = WundergroundAPI
                            .queryWeatherData(mWeatherLocation.getZmw());
                    mJsonObject = wqResponse.getJsonResponse();
                    mWeatherInfo = WeatherInfo.CreateWeatherInfo(mJsonObject);

                    // The returned string only has to be non-null; onPostExecute reads the weather
                    // from the fields set above.
                    weatherString = wqResponse.toString();
                } catch (Exception exc) {
                    return null;
                }
                return weatherString;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result == null) {
                    mCli.didFailGettingCLWeather();
                    return;
                }
                try {
                    // Marks the location as found from the device position before handing it over;
                    // the task field is cleared only after the callback returns without throwing.
                    mWeatherLocation.isGeoLocated = true;
                    mCli.didFinishGettingCLWeather(mWeatherInfo, mWeatherLocation);
                    mLocationWeatherTask = null;
                } catch (Exception exc) {
                    mCli.didFailGettingCLWeather();
                }
            }
        };
    }

    /**
     * Failure and finish callbacks come from onPostExecute and so run on the main thread; start is
     * called on the caller's thread right after the first task is queued.
     */
    public interface CurrentLocationInterface {
        public void didStartGettingCLWeather();

        public void didFailGettingCLWeather();

        public void didFinishGettingCLWeather(WeatherInfo weatherInfo,
                WeatherLocation weatherLocation);

    }
}
