package com.peldalia.weatherwise.contentproviders;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

/**
 * Serves the theme table and per-theme widget images. URIs it does not match for files are passed
 * to BaseImageProvider.
 */
public class ImageProvider extends BaseImageProvider {
	
	public static class Theme
	{
	    // Theme table
	    public static final class Themes implements BaseColumns {

	        // This class cannot be instantiated
	        private Themes() {}

	        /**
	         * The content:// style URL for this table
	         */
	        public static final Uri CONTENT_URI =  Uri.parse("content://" + ImageProvider.AUTHORITY + "/themes");
			
	        /**
	         * The MIME types for {@link #CONTENT_URI} providing a directory of themes and a single theme.
	         */
	        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.peldalia.weatherwise.imageprovider.themes";
	        public static final String CONTENT_TYPE_ID = "vnd.android.cursor.item/vnd.com.peldalia.weatherwise.imageprovider.themes";
	        
	        /**
	         * Database column names
	         */
	        public static final String NAME = "name";
	        /**
	         * The column is named "directory". It holds the theme's base path, which openAssetFile
	         * joins with WIDGET_LOCATION.
	         */
	        public static final String LOCATION = "directory";
	        public static final String ID = "_id";

	    }
	}
	
	private static final String WIDGET_LOCATION = "/widget/sd";
	public static final String AUTHORITY = "com.peldalia.weatherwise.contentproviders.imageprovider";
	//table name and db version
	private static final String DATABASE_NAME = "ThemeDB";
	/**
	 * Raising this runs onUpgrade, which drops and recreates the table and loses every stored
	 * theme.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_THEMES = "themes";
	private static final String TAG = "weatherwise";
	/**
	 * With an autoincrement id, a successful insert always returns a row id above 0, which insert
	 * relies on.
	 */
	public static final String TABLE_THEMES_CREATE =
			"create table " + TABLE_THEMES + " (" + 
	        Theme.Themes._ID + " integer primary key autoincrement, " +
	        Theme.Themes.NAME + " text, " +
	        Theme.Themes.LOCATION + " text" +
	        ");";
	private DatabaseHelper dbHelper;
	
	// A UriMatcher instance
    private static final UriMatcher sUriMatcher;

    // Handle incoming URIs
    private static final int THEMES = 1;
    
    private static final int THEMES_ID = 2;
	
	private static HashMap<String, String> themeProjectionMap;
    
    /**
     * A block that instantiates and sets static objects
     */
    static {

        /*
         * Creates and initializes the URI matcher
         */
        // Create new instance
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Register patterns
        sUriMatcher.addURI(AUTHORITY, TABLE_THEMES, THEMES);
        // Both single-theme patterns map to THEMES_ID. query, update and delete accept only
        // THEMES, so these URIs serve only openAssetFile and getType.
        sUriMatcher.addURI(AUTHORITY, TABLE_THEMES + "/#", THEMES_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_THEMES + "/#/*", THEMES_ID);
        
        /*
         * Creates and initializes a projection map that returns all columns
         */
        themeProjectionMap = new HashMap<String, String>();
        // Only these three columns can be requested. SQLiteQueryBuilder rejects any other column
        // in a projection.
        themeProjectionMap.put(Theme.Themes._ID, Theme.Themes._ID);
        themeProjectionMap.put(Theme.Themes.NAME, Theme.Themes.NAME);
        themeProjectionMap.put(Theme.Themes.LOCATION, Theme.Themes.LOCATION);
    }
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			//required table function
	        db.execSQL(TABLE_THEMES_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//required upgrade function
	        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_THEMES);
	        onCreate(db);
		}
        
    }
	
	/**
	 * The base provider is set up first. The helper does not open the database until the first
	 * getReadable/WritableDatabase call.
	 */
	public boolean onCreate()
	  {
	      boolean res = super.onCreate();
	      dbHelper = new DatabaseHelper(getContext());
	      return res;
	  }
	
	/**
	 * Fetches a cursor of themes
	 */
	@Override
    public Cursor query(Uri uri, String[] projection, String selection,
    		String[] selectionArgs, String sortOrder) {

        // Constructs a new query builder and sets its table name
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        /**
         * Choose the projection based on URI pattern-matching
         */
        switch (sUriMatcher.match(uri)) {
            case THEMES:
                // If the incoming URI is for themes, chooses the theme table and sets projection
                qb.setTables(TABLE_THEMES);
                qb.setProjectionMap(themeProjectionMap);
                break;

            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        /*
         * Gets a readable database. This will trigger its creation if it doesn't already exist.
         */

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        /*
        * Performs the query.
        */
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                sortOrder      // The sort order
        );

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
	
	@Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // A map to hold the new record's values.
        ContentValues values;

        // If the incoming values map is not null, uses it for the new values.
        if (initialValues != null) {
            // A copy is made so the caller's map is left unchanged.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId;
        Uri noteUri;
        /*
         * Choose the table to insert into based on the incoming URI
         */
        switch (sUriMatcher.match(uri)) {
            case THEMES:
            	// Passing NAME as the null-column hack lets an empty values map still insert a row
            	// with a null name.
            	rowId = db.insert(TABLE_THEMES, Theme.Themes.NAME, values);
                // SQLiteDatabase.insert returns -1 on failure.
                if (rowId > 0) {
                    // Creates a URI with the theme ID pattern and the new row ID appended to it.
                    noteUri = ContentUris.withAppendedId(Theme.Themes.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(noteUri, null);
                    return noteUri;
                }
                else
                	Log.e(TAG, "failed to insert Theme");
                	Log.e(TAG, (String)values.toString());

                // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
                throw new SQLException("Failed to insert row into " + uri);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

    }
    /**
     * Updates records based on the received parameters.
     *
     * @param uri The URI of the incoming request, which must be for the complete table.
     *
     * Following the UPDATE, this method calls
     * {@link android.content.ContentResolver#notifyChange(Uri, ContentObserver)
     * notifyChange()} to notify all observers.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        /*
         * Chooses the database table based on the incoming URI.
         */
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;

        switch (sUriMatcher.match(uri)) {
            case THEMES:
                // A null where clause updates every theme.
                count = db.update(TABLE_THEMES, values, where, whereArgs);
                break;
            default:
                // Handle URIs that don't match a known pattern.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        /**
         notifyChange() notifies all observers on the ContentProvider for
         * which this adapter is working. Null 2nd parameter because framework
         * will use default ContentProvider observer.
         */
        getContext().getContentResolver().notifyChange(uri, null);

        // Returns the number of rows updated.
        return count;
    }
	
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;

        switch (sUriMatcher.match(uri)) {
            case THEMES:
                // A null where clause deletes every theme.
                count = db.delete(TABLE_THEMES, where, whereArgs);
                break;
            default:
                // Handle URIs that don't match a known pattern.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        /**
         notifyChange() notifies all observers on the ContentProvider
         * for which this adapter is working. Null 2nd parameter because framework
         * will use default ContentProvider observer.
         */
        getContext().getContentResolver().notifyChange(uri, null);

        // Returns the number of rows deleted.
        return count;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException
	{
		AssetFileDescriptor ret;
			
	    switch(sUriMatcher.match(uri))
	    {
	        case THEMES_ID:
	            try
	            {
	            	List<String> uriParts = uri.getPathSegments();
	            	// For "themes/3/clock.png", the segments are ["themes", "3", "clock.png"],
	            	// giving themeID "3" and widgetName "clock.png".
	            	String themeID = uriParts.get(uriParts.size() - 2);
	            	String widgetName = uriParts.get(uriParts.size() - 1);
	            	if(widgetName == null)
	            		throw new FileNotFoundException();

	            	Cursor c = null;
	                try
	                {
	                	//get dirName for themeID by querying DB
	                	c = query(Theme.Themes.CONTENT_URI, null, Theme.Themes._ID + " = ?", new String[] { themeID }, null);
	                	if(c.moveToFirst())
	                	{
	                		int dirColumnId = c.getColumnIndexOrThrow(Theme.Themes.LOCATION);
	                		String dirName = c.getString(dirColumnId);
			            	// For a dirName of "/sdcard/t1", this gives
			            	// "/sdcard/t1/widget/sd/clock.png".
			            	String assetPath = dirName + WIDGET_LOCATION + "/" + widgetName;
			            	File f = new File(assetPath);
			            	// The trailing separator stops a sibling such as "sd2" from passing
			            	// the prefix test. A widget name like "../../x" resolves outside the
			            	// base path and is refused.
			            	String basePath = new File(dirName + WIDGET_LOCATION).getCanonicalPath() + File.separator;
			            	if(!f.getCanonicalPath().startsWith(basePath))
			            		throw new FileNotFoundException();
			            	ParcelFileDescriptor p = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
			            	// A length of -1 means unknown length, so the whole file is readable
			            	// from offset 0.
			            	ret = new AssetFileDescriptor(p, 0, -1);	            		
	                	}
	                	else
	                	{
	                		// An unknown theme id gives null rather than an exception.
	                		ret = null;
	                	}
	                }
	                finally
	                {
	                	// The cursor is closed on every path, including exceptions thrown while
	                	// opening the file.
	                	if(c != null) 
	                		c.close();
	                	c = null;
	                }
	            }
	            catch(Exception e)
	            {
	            	// Every failure here, including the FileNotFoundExceptions above, reaches the
	            	// caller as null.
	            	ret = null;
	            }
	            break;
	            
	        default:
	            ret = super.openAssetFile(uri, mode);
	    }
	 
		return ret;
	}
	
	/**
     * This method is required in order to query the supported types.
     */
    @Override
    public String getType(Uri uri) {

        /*
         * Chooses the MIME type based on the incoming URI pattern
         */
        switch (sUriMatcher.match(uri)) {

            // If the pattern is for themes
            case THEMES:

                // Returns the themes content type.
                return Theme.Themes.CONTENT_TYPE;

            // If the pattern is for a single theme
            case THEMES_ID:

                // Returns the theme content item type.
                return Theme.Themes.CONTENT_TYPE_ID;
            

            // If the URI pattern doesn't match any permitted patterns, throws an exception.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		return null;
	}
}
