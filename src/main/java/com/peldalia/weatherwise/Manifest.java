/*
 * Exposes the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.peldalia.weatherwise;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.peldalia.weatherwise.permission.C2D_MESSAGE";
    }
}
