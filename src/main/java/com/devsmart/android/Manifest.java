/*
 * Holds one permission-name constant built on the weatherwise package name.
 */
package com.devsmart.android;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.peldalia.weatherwise.permission.C2D_MESSAGE";
	}
}
