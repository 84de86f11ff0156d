package com.peldalia.weatherwise.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * Deletes a file, or a directory with everything under it. A missing file is left alone.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * The whole file at the absolute path as text.
	 */
	public static String fileToString(String path) throws IOException {
		return com.peldalia.weatherwise.andengine.extensions.Utils.readFileToString(new File(path));
	}

	/**
	 * A file in the app's internal files directory, at the given path below it.
	 */
	public static File getInternalFile(Context context, String localPath) {
		return new File(context.getFilesDir(), localPath);
	}
}
