/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: file helpers for the
 * app's external storage.
 */
package org.andengine.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {

	public static boolean isExternalStorageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getAbsolutePathOnExternalStorage(final Context pContext, final String pFilePath) {
		return new File(pContext.getExternalFilesDir(null), pFilePath).getAbsolutePath();
	}
}
