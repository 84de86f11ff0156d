/*
 * Declares an empty public class with no fields or methods.
 */
package com.peldalia.weatherwise.views;

public class WeatherHUDItem {
}
