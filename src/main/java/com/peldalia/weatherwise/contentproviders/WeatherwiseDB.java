/*
 * Defines the SQLite schema for the locations table and a SQLiteOpenHelper that creates it or
 * upgrades older databases to version 4. onCreate runs the create statement, then seeds one
 * default row. onUpgrade runs, in ascending order, each version step whose range the old-to-new
 * span covers. The version 4 step drops and recreates the table, so rows and columns added by
 * earlier steps do not survive it. The content provider opens the database through DatabaseHelper
 * and names the table with TABLE_LOCATIONS.
 */
package com.peldalia.weatherwise.contentproviders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WeatherwiseDB {
	private final static String TAG = "weatherwiseDB";

	private static final String DATABASE_NAME = "LocationDB";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
	 * version also needs a matching step there.
	 */
	private static final int DATABASE_VERSION = 4;

	// Table and column names for the locations table
	public static final String TABLE_LOCATIONS = "locations";
	public static final String _LOCATION_ID = "_id";
	public static final String _LOCATION_COUNTRY = "country";
	public static final String _LOCATION_NAME = "name";
	public static final String _LOCATION_TIMEZONE = "timezone";
	public static final String _LOCATION_TIMEZONE_LOCATION = "timezone_location";
	public static final String _LOCATION_TYPE = "type";
	public static final String _LOCATION_ZMW = "zmw";
	public static final String _LOCATION_WEATHER_QUERY = "weather_query";
	public static final String _LOCATION_PRIORITY = "priority";
	public static final String _LOCATION_WEATHER_DATA_FILE = "weather_data_file";
	public static final String _LOCATION_WEATHER_DATA_STATUS_CODE = "weather_data_status_code";
	public static final String _LOCATION_WEATHER_DATA_LAST_UPDATED = "weather_data_last_updated";

	// OLD Table and column names for old version locations table
	public static final String OLD_TABLE_LOCATIONS = "locations";
	public static final String _OLD_LOCATION_ID = "_id";
	public static final String _OLD_LOCATION_COUNTRY = "country";
	public static final String _OLD_LOCATION_CITY = "city";
	public static final String _OLD_LOCATION_STATE = "state";
	public static final String _OLD_LOCATION_ZIP = "zipcode";
	public static final String _OLD_LOCATION_LATITUDE = "latitude";
	public static final String _OLD_LOCATION_LONGITUDE = "longitude";
	public static final String _OLD_LOCATION_PRIORITY = "priority";
	public static final String _OLD_LOCATION_FILE_LOCATION = "file_loc";
	public static final String _OLD_LOCATION_STATUS_CODE = "status_code";
	public static final String _OLD_LOCATION_LAST_UPDATED = "last_updated";
	public static final String _OLD_LOCATION_ERR_MSG = "errmsg";

	// Statements for table creation and upgrading
	private static final String TABLE_LOCATIONS_CREATE = "create table "
			+ TABLE_LOCATIONS
			+ " ("
			+ _LOCATION_ID
			+ " integer primary key autoincrement, "
			+ _LOCATION_COUNTRY + " text, "
			+ _LOCATION_NAME + " text, "
			+ _LOCATION_TIMEZONE + " text, "
			+ _LOCATION_TIMEZONE_LOCATION + " text, "
			+ _LOCATION_TYPE + " text, "
			+ _LOCATION_ZMW + " text, "
			+ _LOCATION_WEATHER_QUERY + " text, "
			+ _LOCATION_PRIORITY + " integer, "
			+ _LOCATION_WEATHER_DATA_FILE + " text, "
			+ _LOCATION_WEATHER_DATA_STATUS_CODE + " integer default 0, "
			+ _LOCATION_WEATHER_DATA_LAST_UPDATED + " long);";

	/**
	 * Seeds one row with priority 0 and status code 1, the value of _STATUS_PENDING in the
	 * provider's Location.Locations; the data file and last-updated columns start null.
	 */
	private static final String INSERT_DEFAULT_LOCATION = "INSERT INTO "
			+ TABLE_LOCATIONS
			+ " ("
			+ _LOCATION_COUNTRY + ", "
			+ _LOCATION_NAME + ", "
			+ _LOCATION_TIMEZONE + ", "
			+ _LOCATION_TIMEZONE_LOCATION + ", "
			+ _LOCATION_TYPE + ", "
			+ _LOCATION_ZMW + ", "
			+ _LOCATION_WEATHER_QUERY + ", "
			+ _LOCATION_PRIORITY + ", "
			+ _LOCATION_WEATHER_DATA_FILE + ", "
			+ _LOCATION_WEATHER_DATA_STATUS_CODE + ", "
			+ _LOCATION_WEATHER_DATA_LAST_UPDATED
			+ ") VALUES ('US', 'Princeton Junction, New Jersey', 'EDT', 'America/New_York', 'city', '08550.1.99999', '/q/zmw:08550.1.99999', 0, null, 1, null);";

	/**
	 * These ALTER statements add columns to the old table layout and run only in the upgrade steps
	 * for versions 2 and 3.
	 */
	private static final String ADD_FILE_COLUMN = "alter table "
			+ TABLE_LOCATIONS + " add column " + _OLD_LOCATION_FILE_LOCATION
			+ " text;";
	private static final String ADD_STATUS_COLUMN = "alter table "
			+ TABLE_LOCATIONS + " add column " + _OLD_LOCATION_STATUS_CODE
			+ " integer default 0;";
	private static final String ADD_UPDATED_COLUMN = "alter table "
			+ TABLE_LOCATIONS + " add column " + _OLD_LOCATION_LAST_UPDATED
			+ " long;";
	private static final String ADD_ERR_MSG_COLUMN = "alter table "
			+ TABLE_LOCATIONS + " add column " + _OLD_LOCATION_ERR_MSG
			+ " text default '';";

	/**
	 * Adds a placeholder row with priority -1 in the version 2 step; it writes old column names,
	 * so it needs the old table and the columns added just before it.
	 */
	private static final String INSERT_CURRENT_LOC = "INSERT INTO "
			+ TABLE_LOCATIONS + " (" + _OLD_LOCATION_CITY + ", "
			+ _OLD_LOCATION_STATE + ", " + _OLD_LOCATION_COUNTRY + ", "
			+ _OLD_LOCATION_ZIP + ", " + _OLD_LOCATION_LATITUDE + ", "
			+ _OLD_LOCATION_LONGITUDE + ", " + _OLD_LOCATION_PRIORITY + ", "
			+ _OLD_LOCATION_FILE_LOCATION + ", " + _OLD_LOCATION_STATUS_CODE
			+ ", " + _OLD_LOCATION_LAST_UPDATED + ") VALUES "
			+ "('Current Location', '', '', '', 0, 0, -1, '', 0, 0);";

	private static final String OLD_TABLE_LOCATIONS_CREATE = "create table "
			+ OLD_TABLE_LOCATIONS + " (" + _OLD_LOCATION_ID
			+ " integer primary key autoincrement, " + _OLD_LOCATION_CITY
			+ " text, " + _OLD_LOCATION_STATE + " text, "
			+ _OLD_LOCATION_COUNTRY + " text, " + _OLD_LOCATION_ZIP + " text, "
			+ _OLD_LOCATION_LATITUDE + " long, " + _OLD_LOCATION_LONGITUDE
			+ " long, " + _OLD_LOCATION_PRIORITY + " integer, "
			+ _OLD_LOCATION_FILE_LOCATION + " text, "
			+ _OLD_LOCATION_STATUS_CODE + " integer default 0, "
			+ _OLD_LOCATION_LAST_UPDATED + " long, " + _OLD_LOCATION_ERR_MSG
			+ " text default '');";
	/**
	 * IF EXISTS keeps the drop from failing when the table is absent.
	 */
	private static final String OLD_TABLE_LOCATIONS_DROP = "drop table IF EXISTS "
			+ OLD_TABLE_LOCATIONS;

	public static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "creating database");
			// The table must exist before the insert that targets it.
			doExecute(db, TABLE_LOCATIONS_CREATE);	
			doExecute(db, INSERT_DEFAULT_LOCATION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			
			boolean didUpdate = false;
			// Each step checks both bounds, so upgrading from 1 to 4 runs all three steps in
			// order: steps 2 and 3 alter the old table, then step 4 drops it and rebuilds the
			// current layout with the default row.
			if (oldVersion < 2 && newVersion >= 2) {
				doExecute(db, ADD_FILE_COLUMN);
				doExecute(db, ADD_STATUS_COLUMN);
				doExecute(db, ADD_UPDATED_COLUMN);
				doExecute(db, INSERT_CURRENT_LOC);
				didUpdate = true;
			}
			if (oldVersion < 3 && newVersion >= 3) {
				doExecute(db, ADD_ERR_MSG_COLUMN);
				didUpdate = true;
			}
			// Any data present before version 4, including the placeholder row from step 2, is
			// lost here.
			if (oldVersion < 4 && newVersion >= 4) {
				doExecute(db, OLD_TABLE_LOCATIONS_DROP);
				doExecute(db, TABLE_LOCATIONS_CREATE);
				doExecute(db, INSERT_DEFAULT_LOCATION);
				didUpdate = true;
			}
			
				
			// didUpdate stays false only when no step range matched, for example going from
			// version 4 to 5; the table is then left as it was.
			if (!didUpdate) {
				Log.w(TAG, "Unknown upgrade path from " + oldVersion + " to " + newVersion);
			}
		}
		
		/**
		 * An SQL error from execSQL is not caught here and reaches the caller as an SQLException.
		 */
		private static void doExecute(SQLiteDatabase db, String cmd) {
			db.execSQL(cmd);
		}
	}
}
