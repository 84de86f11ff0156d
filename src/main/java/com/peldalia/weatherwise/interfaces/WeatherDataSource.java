/*
 * Provider of a WeatherLocation and a WeatherInfo, each returned by a no-argument getter.
 */
package com.peldalia.weatherwise.interfaces;

import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

public interface WeatherDataSource {

    WeatherLocation getWeatherLocation();

    WeatherInfo getWeatherInfo();

}
