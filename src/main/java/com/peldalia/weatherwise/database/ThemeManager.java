package com.peldalia.weatherwise.database;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.store.LWStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Singleton holding the theme table and the current theme selection. createInstance must run
 * before getInstance, which otherwise returns null.
 */
public class ThemeManager {
 
	public static final String PREF_THEME_MANAGER_CURRENT_THEME = "pref_theme_manager_current_theme";
	public static final String DEFAULT_THEME_IDENTIFIER = "theme_default";
	public static final String DEFAULT_THEME_THUMBNAIL_ASSET_NAME = "zentree/themeicon.jpg";
	public static final String INSTALLED_THUMBNAIL_FILE_NAME = "themeicon.jpg";
	
	// Instance of physical database.
	private DatabaseHelper dbHelper = null;

	// Reference to singleton instance.
	private static ThemeManager instance = null;

	// Currently active theme product identifier. Defaults to Zen Tree.
	private String mCurrentThemeProductIdentifier = null;
	/**
	 * Holds the directory column of the current theme's row, e.g. "assets/zentree" for the default
	 * theme.
	 */
	private String mCurrentThemeFilePath = null;

	// Broadcast manager for communicating with the LWStore.
	private LocalBroadcastManager mLocalBroadcastManager = null;
	
	// Tables.
	private static final String TABLE_THEMES = "themes";

	// Columns.
	public static final String _THEME_ID = BaseColumns._ID;
	public static final String _THEME_NAME = "name";
	public static final String _THEME_LOCATION = "directory";
	/**
	 * Unique in the schema, so each product identifier maps to at most one row; insertTheme fails
	 * for an identifier already present.
	 */
	public static final String _THEME_PRODUCT_IDENTIFIER = "product_identifier";
	public static final String _THEME_VERSION = "version";

	// Database parameters.
	private static final String DATABASE_NAME = "ThemeDB";
	/**
	 * Raising this runs onUpgrade on existing installs. The only path so far drops and recreates
	 * the table, which discards every installed theme row.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TAG = "ThemeDB";

	// Database creation SQL statements.
	private static final String TABLE_THEMES_CREATE = "create table " + TABLE_THEMES
			+ " (" + _THEME_ID + " integer primary key autoincrement, "
			+ _THEME_NAME + " text not null, " 
			+ _THEME_PRODUCT_IDENTIFIER + " text not null unique, "
			+ _THEME_VERSION + " integer not null, "
			+ _THEME_LOCATION + " text not null);";

	// Statement to insert default theme since it is bundled withe application.
	private static final String INSERT_DEFAULT_THEME = "insert into " + TABLE_THEMES
			+ "("+_THEME_NAME+ ", " + _THEME_LOCATION 
			+ ", " + _THEME_PRODUCT_IDENTIFIER 
			+ ", " + _THEME_VERSION + ")"
			+  " values"
			+ "('Zen Tree', 'assets/zentree', 'theme_default', 1);";
	
	// Open helper for theme manager database.
	static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The default theme ships with the app, so it is inserted at creation and is always in
			// a fresh table.
			db.execSQL(TABLE_THEMES_CREATE);
			db.execSQL(INSERT_DEFAULT_THEME);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			
			// Default path.
			boolean didDatabaseUpgrade = false;
			
			// Version 2 upgrade-path.
			if (oldVersion < 2 && newVersion >= 2) {
				// Dropping rather than altering loses installed theme rows; only the default row
				// is restored by the next two statements.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_THEMES);
				db.execSQL(TABLE_THEMES_CREATE);
				db.execSQL(INSERT_DEFAULT_THEME);
				didDatabaseUpgrade = true;
			}
			
			// If at this point no upgrade happened log error.
			if (didDatabaseUpgrade == false) {
				// Reached when no branch matched. The schema is left as it was, and the stored
				// version still becomes newVersion.
				Log.w(TAG, "Unknown upgrade path from " + oldVersion + " to " + newVersion);
			}
		}
	}

	/**
	 * Factory method for this singleton.
	 * @param context - Context of the application starting up.
	 */
	public static void createInstance(Context context) {	
		// Not synchronized; later calls with another context are ignored and reuse the first
		// instance.
		if (instance == null) {
			instance = new ThemeManager(context);
		}
	}
	
	/**
	 * @return Singleton instance.
	 */
	public static ThemeManager getInstance() {		
		return instance;
	}

	/**
	 * Constructor is private for singleton.
	 * @param context - Context of the application starting up.
	 */
	private ThemeManager(Context context) {
		init(context);	
	}
	
	/**
	 * Initializes private member variables.
	 * @param context - Context of the application starting up.
	 */
	private void init(Context context ) {
		// Create open helper.
		dbHelper = new DatabaseHelper(context);
		
		// Get current theme preferences.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// With no saved choice, the default theme identifier is used, and it has a row from
		// onCreate.
		String currentTheme = preferences.getString(PREF_THEME_MANAGER_CURRENT_THEME, DEFAULT_THEME_IDENTIFIER);
		
		// Load current theme vars from DB, falling back to the default theme when the saved one has no row.
		if (!loadCurrentThemeVars(currentTheme)) {
			loadCurrentThemeVars(DEFAULT_THEME_IDENTIFIER);
		}
		
		// Set up local broadcast manager.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        // These receivers stay registered until shutdown is called; the download receiver writes
        // theme rows whenever the store reports a finished download.
        mLocalBroadcastManager.registerReceiver(mStorePurchaseFinishedReceiver, new IntentFilter("lwstore_purchase_finished_action"));
        mLocalBroadcastManager.registerReceiver(mStoreDownloadFinishedReceiver, new IntentFilter("lwstore_download_finished_action"));
	}
	
	/**
	 * Unregisters the store broadcast receivers.
	 */
	public void shutdown() {
		// Unregister the store broadcast receivers.
		mLocalBroadcastManager.unregisterReceiver(mStorePurchaseFinishedReceiver);
		mLocalBroadcastManager.unregisterReceiver(mStoreDownloadFinishedReceiver);
	}
	
	public String getCurrentThemeProductIdentifier() {
		return mCurrentThemeProductIdentifier;
	}
	
	public String getCurrentThemeFilePath() {
		return mCurrentThemeFilePath;
	}
	
	/**
	 * Returns false and leaves both the preference and the current theme unchanged when the
	 * identifier has no row. Otherwise it changes the in-memory fields and the stored preference
	 * together.
	 */
	public boolean setCurrentTheme(Context context, String productIdentifier) {
		boolean success = false;
		
		// Try to load theme variables from DB and set preferences.
		if(loadCurrentThemeVars(productIdentifier)) {
			
			// Load preferences for this application context.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREF_THEME_MANAGER_CURRENT_THEME,productIdentifier);
			// commit writes synchronously, so the choice is saved before this returns true.
			editor.commit();
			
			success = true;
		} 
		
		return success;
	}
	
	/**
	 * Returns every product identifier in the table, in query order; null identifiers are skipped,
	 * though the schema forbids them.
	 */
	public ArrayList<String> getInstalledThemeProductIdentifiers() {
    	ArrayList<String> listaRetorno = new ArrayList<String>();
    	
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_THEMES);

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Execute the query.
		Cursor cursor = queryBuilder.query(db, null, null, null, null, null, null, null);
		
		// Iterate over cursor.
		while(cursor.moveToNext()) {
			// 1. Get identifier.
			int identifierColIndex = cursor.getColumnIndex(_THEME_PRODUCT_IDENTIFIER);
			String identifier = cursor.getString(identifierColIndex);			
			
			if (identifier != null) {
				listaRetorno.add(identifier);
			}
		}
	
		// Close cursor.
		cursor.close();
		
		// Close db.
		db.close();
	
		return listaRetorno;
    }
	
	/**
	 * Changes both current-theme fields only when a row exists, so the path and the identifier
	 * always belong to the same theme.
	 */
	private boolean loadCurrentThemeVars(String productIdentifier) {
		boolean wasRowFound = false;
		String themePath = getThemeFilePath(productIdentifier);
		if(themePath != null) {
			mCurrentThemeFilePath = themePath;
			mCurrentThemeProductIdentifier = productIdentifier;
			wasRowFound = true;
		}
		return wasRowFound;
	}
	
	/**
	 * Returns false when the insert fails, for example when productIdentifier already has a row
	 * because of the unique column.
	 */
	public boolean insertTheme(String name, String directoryPath, String productIdentifier, int version) {		
		// Get our instance of the database.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Wrap theme data in content values container.
		ContentValues initialValues = new ContentValues();
		initialValues.put(_THEME_NAME, name);
		initialValues.put(_THEME_LOCATION, directoryPath);
		initialValues.put(_THEME_PRODUCT_IDENTIFIER, productIdentifier);
		initialValues.put(_THEME_VERSION, version);

		// Insert theme into database.
		long rowID = db.insert(TABLE_THEMES, null, initialValues);

		// Release the database.
		db.close();

		// Return boolean for success of operation.
		return (rowID != -1);
	}

	 /**
	  * Matches on productIdentifier, so it rewrites the existing row in place. Returns false when
	  * no row has that identifier.
	  */
	 public boolean updateTheme(String name, String directoryPath, String productIdentifier, int version) {		
		 	// Get writable instance of DB to update the theme.
		 	SQLiteDatabase db = dbHelper.getWritableDatabase();
		 
		 	// Wrap theme data in content values container.
		 	ContentValues updateValues = new ContentValues();
		 	updateValues.put(_THEME_NAME, name);
			updateValues.put(_THEME_LOCATION, directoryPath);
			updateValues.put(_THEME_PRODUCT_IDENTIFIER, productIdentifier);
			updateValues.put(_THEME_VERSION, version);	
		 	
	        // UPDATE TABLE_THEMES ... WHERE PRODUCT_ID = product_id;
		 	String selection = _THEME_PRODUCT_IDENTIFIER + "=?";
		 	String[] selectionArgs = {productIdentifier};
		 	
		 	// Update row in table.
		 	long numRowsAffectedByUpdate = db.update(TABLE_THEMES,updateValues,selection,selectionArgs);
		 	
		 	// Release the database.
			db.close();
		 	
			return (numRowsAffectedByUpdate > 0);
	 }

	 /**
	  * Files are removed first, using the stored path. With no row, getThemeFilePath returns null
	  * and constructing the File throws NullPointerException before the row delete. The database
	  * is not closed here, unlike the other writers.
	  */
	 public boolean deleteTheme(String productIdentifier) {
	     // Remove theme files.
	     DeleteRecursive(new File(getThemeFilePath(productIdentifier)));
		 
		 // Get writable instance of DB to delete the theme.
		 SQLiteDatabase db = dbHelper.getWritableDatabase();
		 
		 // SQL that will delete specific theme with defined:
		 // product identifier.
		 String[] whereArgs = { productIdentifier };
		 
		 // Execute the delete.
		 int numRowsAffected = db.delete(TABLE_THEMES, _THEME_PRODUCT_IDENTIFIER+"=?", whereArgs);
	
		 return (numRowsAffected > 0);
	}
	 
	/**
	 * Children go before their parent because a directory must be empty to delete. listFiles may
	 * return null for an unreadable directory, which would throw here.
	 */
	private void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);
	
		fileOrDirectory.delete();
	}
	
	public boolean isThemeInDB(String productIdentifier) {
		// Build SQL statement to look up the theme.
		 SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		 queryBuilder.setTables(TABLE_THEMES);
		 
		 // Get readable instance of DB to query for the theme.
		 SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		 // SELECT * FROM TABLE_THEMES WHERE PRODUCT_ID = product_id limit 1;
		 String selection = _THEME_PRODUCT_IDENTIFIER + "=?";
		 String[] selectionArgs = {productIdentifier};
		     
		 // Execute the query.
		 Cursor cursor = queryBuilder.query(db,
		    null, 
		    selection, 
		    selectionArgs, 
		    null, 
		    null, 
		    null,
		    "1");
		 
		 // Defer return value until final cleanup.
		 boolean retVal = cursor.getCount() > 0 ? true : false;
		 
		 // Cleanup and return.
		 cursor.close();
		 db.close();
		 
		 return retVal;
	}
	
	/**
	 * Returns null when no row matches; loadCurrentThemeVars relies on that to reject unknown
	 * themes.
	 */
	public String getThemeFilePath(String productIdentifier) {
		String filePath = null;
		
		// Build SQL statement to look up the theme.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_THEMES);

		// Get readable instance of DB to query for the theme.
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// SELECT * FROM TABLE_THEMES WHERE PRODUCT_ID = product_id limit 1;
		String selection = _THEME_PRODUCT_IDENTIFIER + "=?";
		String[] selectionArgs = { productIdentifier };

		// Execute the query.
		Cursor cursor = queryBuilder.query(db, null, selection,
				selectionArgs, null, null, null, "1");

		// Should be a single result, return first entry.
		if (cursor.moveToFirst()) {
			int filePathCol = cursor.getColumnIndex(_THEME_LOCATION);
			filePath = cursor.getString(filePathCol);
		}

		// Cleanup and return.
		cursor.close();
		db.close();		
		return filePath;
	}
	
	/**
	 * productIdentifier must not be null. For an unknown identifier the result is
	 * "null/themeicon.jpg", because the missing path is concatenated as text.
	 */
	public String getThemeInstalledThumbnailFilePath(String productIdentifier) {
		String retVal = null;
		// The default theme has no installed thumbnail.
		if (productIdentifier.equals(DEFAULT_THEME_IDENTIFIER)) {
			retVal = null;
		} else {
			retVal = getThemeFilePath(productIdentifier) + "/" + INSTALLED_THUMBNAIL_FILE_NAME;
		}
		
		
		return retVal;
	}
	
	/**
	 * Returns -1 when the theme is not in the table, so -1 is read as "not installed".
	 */
	public int getThemeVersionNumber(String productIdentifier) {
		int versionNumber = -1;
		
		// Build SQL statement to look up the theme.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_THEMES);

		// Get readable instance of DB to query for the theme.
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// SELECT * FROM TABLE_THEMES WHERE PRODUCT_ID = product_id limit 1;
		String selection = _THEME_PRODUCT_IDENTIFIER + "=?";
		String[] selectionArgs = { productIdentifier };

		// Execute the query.
		Cursor cursor = queryBuilder.query(db, null, selection,
				selectionArgs, null, null, null, "1");

		// Should be a single result, return first entry.
		if (cursor.moveToFirst()) {
			int col = cursor.getColumnIndex(_THEME_VERSION);
			versionNumber = cursor.getInt(col);
		}

		// Cleanup and return.
		cursor.close();
		db.close();		
		
		return versionNumber;
	}
	
	// Receives purchase results from LWStore; nothing is done with them here.
	private BroadcastReceiver mStorePurchaseFinishedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
    };
	
	// Handles installation of themes once they have been downloaded locally.
	private BroadcastReceiver mStoreDownloadFinishedReceiver = new BroadcastReceiver() {
	  @Override
      public void onReceive(Context context, Intent intent) {  	  
    	  // A missing success extra counts as failure.
    	  boolean success = intent.getBooleanExtra("lwstore_broadcast_extra_success", false);
    	  String productIdentifier = intent.getStringExtra("lwstore_broadcast_extra_product_identifier");
    	  
    	  if(success) {		
    		  // Get a product reference for the downloaded theme.
    		  LWProduct product = LWStore.getInstance().getProduct(productIdentifier);
    		  
    		  // Check if product is null (should never happen but let's have a sanity check!) .
    		  if (product == null) {
    			  Log.e("peldalia","ThemeManager.mStoreDownloadFinishedReceiver.onReceive() - Error: could not find product for product identifier!");
    			  Toast.makeText(context, context.getString(R.string.download_failed) + " Null product reference.",Toast.LENGTH_LONG).show();
    		  } else {
    			  // The key spelling must match the sender's extra exactly, or the path comes back
    			  // null and the not-null location column makes the write fail.
    			  String downloadFilePath = intent.getStringExtra("lwsotre_broadcast_extra_download_file_path");
    			  boolean installSuccessFLag = false;
    			  // An existing row is updated rather than inserted, because the unique identifier
    			  // column would reject a second insert.
    			  if(isThemeInDB(productIdentifier)) {
    				  installSuccessFLag = updateTheme(product.getDisplayName(), 
	    	    			  downloadFilePath, 
	    	    			  productIdentifier, 
	    	    			  product.getVersion());  
    				  if (!installSuccessFLag) {
    					  Toast.makeText(context, context.getString(R.string.theme_update_failed),Toast.LENGTH_SHORT).show();    					  
    				  }
    			  } else {
    				// Save theme data in the database.
	    			installSuccessFLag = insertTheme(product.getDisplayName(), 
	    	    			  downloadFilePath, 
	    	    			  productIdentifier, 
	    	    			  product.getVersion());
	    			
	    			if (!installSuccessFLag) {
    					  Toast.makeText(context, context.getString(R.string.theme_installation_failed),Toast.LENGTH_SHORT).show();    					  
    				}
    			  }
    			    				
	      	      if (installSuccessFLag) {
	      	    	  Toast.makeText(context, context.getString(R.string.download_success),Toast.LENGTH_SHORT).show();
	      	      }
    		  }
    	  } else {
    		  Toast.makeText(context, context.getString(R.string.download_failed),Toast.LENGTH_SHORT).show();
    	  }  	  
      }
    };
    
    /**
     * Throws IllegalArgumentException when the table is empty, since nextInt needs a positive
     * bound. The default row normally keeps the size at 1 or more.
     */
    public void randomizeCurrentTheme(Context context) {
    	ArrayList<String> currentThemes = getInstalledThemeProductIdentifiers();
    	
    	Random rand = new Random();
    	// Pick a random index into the installed themes.
    	int newTheme = rand.nextInt(currentThemes.size());
    	
    	// The chosen identifier came from the table, so setCurrentTheme should find its row.
    	setCurrentTheme(context, currentThemes.get(newTheme));
    }

}
