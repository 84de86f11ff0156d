package com.peldalia.weatherwise;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
