package com.peldalia.weatherwise.contentproviders;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;

/**
 * Class which allows access to the weather db
 */
public class WeatherProvider extends ContentProvider {

	private final static String TAG = "weatherProvider";

	public final static String AUTHORITY = "com.peldalia.weatherwise.contentproviders.weatherprovider";

	private static final int LOCATIONS = 1;
	private static final int LOCATION_ID = 2;

	private static final UriMatcher sUriMatcher;

	/**
	 * Identity map of every exposed column, so callers can only name columns listed here.
	 */
	private static HashMap<String, String> locationsProjectionMap;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, WeatherwiseDB.TABLE_LOCATIONS, LOCATIONS);
		sUriMatcher.addURI(AUTHORITY, WeatherwiseDB.TABLE_LOCATIONS + "/#",
				LOCATION_ID);

		locationsProjectionMap = new HashMap<String, String>();
		locationsProjectionMap.put(Location.Locations._ID,
				Location.Locations._ID);
		locationsProjectionMap.put(Location.Locations._COUNTRY,
				Location.Locations._COUNTRY);
		locationsProjectionMap.put(Location.Locations._NAME,
				Location.Locations._NAME);
		locationsProjectionMap.put(Location.Locations._TIMEZONE,
				Location.Locations._TIMEZONE);
		locationsProjectionMap.put(Location.Locations._TIMEZONE_LOCATION,
				Location.Locations._TIMEZONE_LOCATION);
		locationsProjectionMap.put(Location.Locations._TYPE,
				Location.Locations._TYPE);
		locationsProjectionMap.put(Location.Locations._ZMW,
				Location.Locations._ZMW);
		locationsProjectionMap.put(Location.Locations._WEATHER_QUERY,
				Location.Locations._WEATHER_QUERY);
		locationsProjectionMap.put(Location.Locations._PRIORITY,
				Location.Locations._PRIORITY);
		locationsProjectionMap.put(Location.Locations._WEATHER_DATA_FILE,
				Location.Locations._WEATHER_DATA_FILE);
		locationsProjectionMap.put(Location.Locations._WEATHER_DATA_STATUS_CODE,
				Location.Locations._WEATHER_DATA_STATUS_CODE);
		locationsProjectionMap.put(Location.Locations._WEATHER_DATA_LAST_UPDATED,
				Location.Locations._WEATHER_DATA_LAST_UPDATED);
	}

	private WeatherwiseDB.DatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		Context context = getContext();
		dbHelper = new WeatherwiseDB.DatabaseHelper(context);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case LOCATIONS:
			return Location.Locations.CONTENT_TYPE;
		// A single-row URI reports the directory MIME type too, the same as the table URI.
		case LOCATION_ID:
			return Location.Locations.CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
			// The caller's values are copied so the insert works on its own instance; null becomes
			// an empty set.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case LOCATIONS:
		case LOCATION_ID:
			// A single-row URI is not used to target that row: the insert always goes to the
			// locations table and any id in the path is ignored.
			long rowid = db.insert(WeatherwiseDB.TABLE_LOCATIONS, null, values);
			// SQLiteDatabase.insert returns -1 on failure; rowids in this autoincrement table
			// start at 1, so any positive value is a success.
			if (rowid > 0) {
				Uri vUri = ContentUris.withAppendedId(Location.Locations.CONTENT_URI,
						rowid);
				// Observers of the URI passed in are notified, which may differ from the returned
				// row URI when a row URI was used.
				getContext().getContentResolver().notifyChange(uri, null);
				return vUri;
			}

			Log.e(TAG, "failed to insert Location");
			Log.e(TAG, values.toString());
			throw new SQLException("Failed to insert row into " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case LOCATION_ID:
			// A row URI limits the caller's where clause to its row.
			where = DatabaseUtils.concatenateWhere(Location.Locations._ID + " = ?", where);
			whereArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getLastPathSegment() },
					whereArgs == null ? new String[0] : whereArgs);
		case LOCATIONS:
			int count = db.delete(WeatherwiseDB.TABLE_LOCATIONS, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case LOCATION_ID:
			// As with delete, a row URI limits the caller's where clause to its row.
			where = DatabaseUtils.concatenateWhere(Location.Locations._ID + " = ?", where);
			whereArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getLastPathSegment() },
					whereArgs == null ? new String[0] : whereArgs);
		case LOCATIONS:
			int count = db.update(WeatherwiseDB.TABLE_LOCATIONS, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case LOCATIONS:
			qb.setTables(WeatherwiseDB.TABLE_LOCATIONS);
			// With a projection map set, requested column names are mapped through it; every
			// locations column maps to itself here.
			qb.setProjectionMap(locationsProjectionMap);
			break;
		case LOCATION_ID:
			qb.setTables(WeatherwiseDB.TABLE_LOCATIONS);
			qb.setProjectionMap(locationsProjectionMap);
			// The id comes from a path segment the matcher accepted only as "#", so it is digits;
			// the caller's selection is ANDed with this clause.
			qb.appendWhere(Location.Locations._ID + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Registering the request URI lets the cursor refresh when insert, update or delete notify
		// the same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void logQuery(SQLiteQueryBuilder qb, String[] projection, String selection,
			String sortOrder) {
		// Below Honeycomb the seven-argument buildQuery with a selectionArgs slot is used; from
		// Honeycomb the six-argument form is used. The built SQL is not kept.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			qb.buildQuery(projection, selection, null, null, null, sortOrder,
					null);
		} else {
			qb.buildQuery(projection, selection, null, null, sortOrder, null);
		}
	}

	/**
	 * Locations Table
	 */
	public static class Location {
		public static final class Locations implements BaseColumns {
			private Locations() {
			}

			/**
			 * The content:// style URL for this table
			 */
			public static final Uri CONTENT_URI = Uri.parse("content://"
					+ AUTHORITY + "/" + WeatherwiseDB.TABLE_LOCATIONS);

			/**
			 * The MIME type of {@link #CONTENT_URI} providing a directory of
			 * locations.
			 */
			public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldalia.weatherwise.locations";

			/**
			 * The unique ID for a row. <P>
			 * Type: INTEGER (long)
			 * </P>
			 */
			public static final String _ID = "_id";

			/**
			 * The country for a Location. <P>
			 * Type: TEXT
			 * </P>
			 */
			public static final String _COUNTRY = "country";

			/**
			 * The name for a Location. <P>
			 * Type: TEXT
			 * </P>
			 */
			public static final String _NAME = "name";

			/**
			 * The timezone identifier for a Location. <P>
			 * Type: TEXT
			 * </P>
			 */
			public static final String _TIMEZONE = "timezone";

			/**
			 * The timezone location for a Location. <P>
			 * Type: TEXT
			 * </P>
			 */
			public static final String _TIMEZONE_LOCATION = "timezone_location";

			/**
			 * The type for a Location. <P>
			 * Type: TEXT
			 * </P>
			 */
			public static final String _TYPE = "type";

			/**
			 * The ZIP MW number assigned to a Location. <P>
			 * Type: TEXT
			 * </P>
			 */
			public static final String _ZMW = "zmw";

			/**
			 * The weather query to be used for the Location. <P>
			 * Type: TEXT
			 * </P>
			 */
			public static final String _WEATHER_QUERY = "weather_query";

			/**
			 * The priority or sort order of the record. <P>
			 * Type: INTEGER (int)
			 * </P>
			 */
			public static final String _PRIORITY = "priority";

			/**
			 * The weather data file location. <P>
			 * Type: TEXT
			 * </P>
			 */
			public static final String _WEATHER_DATA_FILE = "weather_data_file";

			/**
			 * The status code for a query. <P>
			 * Type: INT
			 * </P>
			 */
			public static final String _WEATHER_DATA_STATUS_CODE = "weather_data_status_code";

			/**
			 * The date the location was last updated <P>
			 * Type: LONG
			 * </P>
			 */
			public static final String _WEATHER_DATA_LAST_UPDATED = "weather_data_last_updated";

			/**
			 * Values for the weather data status code column; the table defaults it to 0, and the
			 * default row is inserted with 1.
			 */
			public static final int _STATUS_UNAVAILABLE = 0;
			public static final int _STATUS_PENDING = 1;
			public static final int _STATUS_OK = 2;
		}
	}
}
