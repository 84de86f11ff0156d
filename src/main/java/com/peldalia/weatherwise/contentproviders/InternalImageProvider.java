/*
 * Lets other apps read files from the app's internal storage through a content URI.
 * getShareImageURI builds a URI whose last path segment names the file. openFile resolves that
 * segment through FileUtils.getInternalFile and opens the file read-only. Every other provider
 * operation does nothing, and every URI is reported as a PNG.
 */
package com.peldalia.weatherwise.contentproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets other apps read images from the app's internal files, such as the share image, which a
 * share target gets as a content URI.
 */
public class InternalImageProvider extends ContentProvider {

	public static final String AUTHORITY = "com.peldalia.weatherwise.contentproviders.internalimageprovider";

	public static Uri getShareImageURI() {
		return Uri.parse("content://" + AUTHORITY + "/" + Constants.SHARE_SCREENSHOT_PATH);
	}

	@Override
	public boolean onCreate() {
		// No setup is needed, and returning true reports that the provider loaded.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String name = uri.getLastPathSegment();
		// getLastPathSegment returns the decoded segment, so an encoded slash can still show up
		// here. Rejecting a name with a slash, or the name "..", keeps the request to a single
		// file name.
		if (name != null && (name.contains("/") || name.equals(".."))) {
			throw new FileNotFoundException(name);
		}
		File file = FileUtils.getInternalFile(getContext(), name);
		// The caller's mode is ignored, so a file is always opened read-only.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Each URI gets this type, whatever file it names.
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
