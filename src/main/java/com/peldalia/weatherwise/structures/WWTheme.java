/*
 * Represents one selectable theme by a path and a display name, and serves its image URIs and
 * launches it. A path starting with "com" is taken as the package of a separately installed theme,
 * whose images come from that package's image provider authority. Any other path is a download
 * directory, looked up in the main provider's theme table to build an id-based content URI.
 * Equality and ordering use the path only, so two themes with the same path but different names
 * compare equal.
 */
package com.peldalia.weatherwise.structures;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.peldalia.weatherwise.ThemeResources;
import com.peldalia.weatherwise.contentproviders.ImageProvider;
import com.peldalia.weatherwise.main;

import java.io.File;

public class WWTheme implements Comparable<WWTheme> {
	
	private String mPath;
	private String mName;
	
	public WWTheme(String path) {
		this(path, "");
	}
	
	public WWTheme(String path, String name) {
		if (path == null || name == null) {
			throw new NullPointerException("path and name can't be null");
		}
		mPath = path;
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public boolean isOldTheme() {
		// Only the first three characters decide: "com.example.theme" counts as old,
		// "/sdcard/themes/x" does not. A path shorter than three characters throws
		// StringIndexOutOfBoundsException.
		return mPath.substring(0, 3).equals("com");
	}
	
	public Uri getUri(Context ctx, String fileName) {
		if (mPath == null) {
			throw new IllegalArgumentException("mPath cannot be null");
		}
		String sUri = null;
		Uri uri = null;
		
		try {
			if (isOldTheme()) {
				if (mPath.equals("com.peldalia.weatherwise")) {
					sUri = "content://" + mPath + ".contentproviders.imageprovider/" + fileName;
				} else {
					sUri = "content://" + mPath + ".imageprovider/" + fileName;
				}
			} else {
				Cursor c = null;
				try {
					String[] projection = {"_id"};
					// LIKE is given the raw path, so "_" and "%" in a directory name act as
					// wildcards, and only the first matching row's id is used.
					String selection = "directory LIKE ?";
					String[] selectionArgs = {mPath};
					c = ctx.getContentResolver().query(ImageProvider.Theme.Themes.CONTENT_URI, projection, 
						selection, selectionArgs, null);
					
					int col = c.getColumnIndexOrThrow("_id");
					if (c.moveToFirst()) {
						int themeId = c.getInt(col);
						sUri = ImageProvider.Theme.Themes.CONTENT_URI + "/" + themeId + "/" + fileName;
					} else {
						Log.w("peldalia", "[Widget] failed to find the theme");
					}
				} finally {
					if (c != null) c.close();
				}
				
			}
			uri = Uri.parse(sUri);
		} catch (Exception e) {
			Log.w("peldalia", "[Widget] failed to get uri: " + e.toString());
			e.printStackTrace();
			uri = Uri.parse("content://com.peldalia.weatherwise.contentproviders.imageprovider/" + fileName);
		}
		return uri;
	}
	
	public void makeCurrentTheme(Context ctx) {
		Bundle extras = new Bundle();
		// The key tells the receiver what kind of path it gets: a package under "package" or a
		// directory under "uatheme".
		extras.putString(isOldTheme() ? "package" : "uatheme", mPath);
		Intent i = new Intent(ctx, main.class);
		i.setAction("com.peldalia.weatherwise.action.CHANGE_THEME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtras(extras);
		ctx.startActivity(i);
	}
	
	/**
	 * An old theme starts its package's ThemeResources activity. A downloaded theme starts main
	 * with its directory under "uatheme" if that directory still exists. Otherwise the app's own
	 * package's ThemeResources is started.
	 */
	public void launch(Context ctx, Bundle extras) {
		if (mPath == null) {
			throw new IllegalArgumentException("mPath cannot be null");
		}
		
		if (isOldTheme()) {
			safeLaunch(ctx, mPath, extras);
		} else {
			// See if this theme is installed or not
			File f = new File(mPath);
			if (f.exists()) {
				Intent i = new Intent(ctx, main.class);
				i.putExtra("uatheme", mPath);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (extras != null) i.putExtras(extras);
				ctx.startActivity(i);
			} else {
				safeLaunch(ctx, "com.peldalia.weatherwise", extras);
			}
		}
	}

	public void safeLaunch(Context ctx, String pkg, Bundle extras) {
		Intent i = new Intent();
		// Targets the activity named <pkg>.ThemeResources inside package pkg. If it is not found,
		// the app's own ThemeResources starts instead, without the extras.
		i.setComponent(new ComponentName(pkg, pkg + ".ThemeResources"));
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extras != null) {
			i.putExtras(extras);
		}

		try {
			ctx.startActivity(i);
		} catch (ActivityNotFoundException e) {

			// Go to the default theme if a theme can't be launched
			i = new Intent(ctx, ThemeResources.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ctx.startActivity(i);
		}
	}
	
	// Purely for description purposes
	@Override
	public String toString() {
		return "Name: " + mName + " Path: " + mPath;
	}

	@Override
	public int compareTo(WWTheme another) {
		return mPath.compareTo(another.mPath);
	}
	
	@Override
	public boolean equals(Object another) {
		if (!(another instanceof WWTheme)) return false;
		return mPath.equals(((WWTheme)another).mPath);
	}

}
