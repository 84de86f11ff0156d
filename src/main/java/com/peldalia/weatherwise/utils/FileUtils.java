package com.peldalia.weatherwise.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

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
	 * The whole file at the absolute path as UTF-8 text.
	 */
	public static String fileToString(String path) throws IOException {
		File file = new File(path);
		byte[] buffer = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < buffer.length) {
				int count = in.read(buffer, read, buffer.length - read);
				if (count < 0) {
					break;
				}
				read += count;
			}
			return new String(buffer, 0, read, "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * A file in the app's internal files directory, at the given path below it.
	 */
	public static File getInternalFile(Context context, String localPath) {
		return new File(context.getFilesDir(), localPath);
	}
}
