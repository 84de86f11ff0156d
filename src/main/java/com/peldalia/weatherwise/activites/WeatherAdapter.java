package com.peldalia.weatherwise.activites;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.peldalia.weatherwise.andengine.gui.ILWButtonListener;
import com.peldalia.weatherwise.andengine.scenes.FailScene;
import com.peldalia.weatherwise.andengine.scenes.SpinnerScene;
import com.peldalia.weatherwise.andengine.scenes.UnloaderScene;

import org.andengine.engine.Engine;

/**
 * The WeatherAdapter gives access to the location data of a database cursor.
 *
 */
public class WeatherAdapter extends CursorAdapter {
	/** Position of the currently selected location. */
	private int currentPosition;
	
	/**
	 * Column indices into the current cursor, refreshed by setColumns on every cursor change; they
	 * stay at 0 until the first non-null cursor is given, either to the constructor or to
	 * changeCursor or swapCursor.
	 */
	private int COL_ID;
	private int COL_PRIORITY;
	private int COL_ZIP;
	private int COL_STATE;
	private int COL_CITY;
	private int COL_LATITUDE;
	private int COL_LONGITUDE;
	private int COL_COUNTRY;
	private int COL_STATUS_CODE;
	private int COL_FILE_LOCATION;
	private int COL_LAST_UPDATED;
	private int COL_ERROR_MESSAGE;
	
	/**
	 * Status codes used to indicate which type of scene to create.
	 */
	public enum SceneType {
		Spinner,
		Fail,
		Weather,
		None
	}
	
	/**
	 * Construct an adapter for the given context object and database cursor.
	 * The cursor allows easy access to all of the matching locations.
	 * 
	 * @param context The current context.
	 * @param cursor The cursor of locations.
	 * @param flags Cursor flags.
	 */
	public WeatherAdapter(Context context, Cursor cursor, int flags) {
		super(context,  cursor,  flags);
		setColumns(cursor);
		currentPosition = 0;
	}
	
	/**
	 * Set the current displayed position.
	 * 
	 * @param pos The new position.
	 */
	public void setPosition(int pos) {
		// getCount() is 0 with no cursor, so every position is rejected until a non-empty cursor
		// is present.
		if(pos < 0 || pos >= getCount()) {
			throw new IllegalArgumentException("invalid position: " + pos);
		}
		
		currentPosition = pos;
	}
	
	@Override
	/**
	 * Set the new cursor.  Change the column indices to point to the correct
	 * columns of the new cursor.
	 * 
	 * @param newCursor The new cursor.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		// Columns are resolved before the swap so a cursor missing any expected column throws
		// before it replaces the old one.
		setColumns(newCursor);
		return super.swapCursor(newCursor);
	}
	
	@Override
	/**
	 * Set the new cursor.  Change the column indices to point to the correct
	 * columns of the new cursor.
	 * 
	 * @param newCursor The new cursor.
	 */
	public void changeCursor(Cursor newCursor) {
		setColumns(newCursor);
		super.changeCursor(newCursor);
	}
	
	/**
	 * Set the column indices that are used for all methods of this class.
	 * 
	 * @param cursor The cursor to give column indices for.  If null, do nothing.
	 */
	private void setColumns(Cursor cursor) {
		// A null cursor keeps the previous indices; they are harmless because the getters need a
		// cursor anyway.
		if(cursor != null) {
			COL_ID = cursor.getColumnIndexOrThrow("_id");
			COL_PRIORITY = cursor.getColumnIndexOrThrow("priority");
			COL_ZIP = cursor.getColumnIndexOrThrow("zipcode");
			COL_STATE = cursor.getColumnIndexOrThrow("state");
			COL_CITY = cursor.getColumnIndexOrThrow("city");
			COL_LATITUDE = cursor.getColumnIndexOrThrow("latitude");
			COL_LONGITUDE = cursor.getColumnIndexOrThrow("longitude");
			COL_COUNTRY = cursor.getColumnIndexOrThrow("country");
			COL_STATUS_CODE = cursor.getColumnIndexOrThrow("status_code");
			COL_FILE_LOCATION = cursor.getColumnIndexOrThrow("file_loc");
			COL_LAST_UPDATED = cursor.getColumnIndexOrThrow("last_updated");
			COL_ERROR_MESSAGE = cursor.getColumnIndexOrThrow("errmsg");
		}
	}
	
	/**
	 * Get the error message for the selected location from the database.
	 * 
	 * @return The error message.
	 */
	public String getErrorMessage() {
		// The cursor is shared, so each getter repositions it first rather than trusting where an
		// earlier call left it.
		mCursor.moveToPosition(currentPosition);
		return mCursor.getString(COL_ERROR_MESSAGE);
	}
	
	/**
	 * Get the filename for the selected location from the database.
	 * 
	 * @return The filename.
	 */
	public String getFileName() {
		mCursor.moveToPosition(currentPosition);		
		return mCursor.getString(COL_FILE_LOCATION);
	}
	
	/**
	 * Get the id for the selected location from the database.
	 * 
	 * @return The database id.
	 */
	public int getSelectedDatabaseId() {
		mCursor.moveToPosition(currentPosition);		
		return mCursor.getInt(COL_ID);			
	}
	
	/**
	 * Determine the scene for the selected location and return the correct
	 * status code.
	 * 
	 * @return The scene type.
	 */
	public SceneType getSceneType() {
		mCursor.moveToPosition(currentPosition);		
		int statusCode = mCursor.getInt(COL_STATUS_CODE);
		
		SceneType type;
		// The status codes map as 0 to Fail, 1 to Spinner and 2 to Weather; any other value throws
		// instead of falling back to None.
		if(statusCode == 1) {
			type = SceneType.Spinner;
		} else if(statusCode == 0) {
			type = SceneType.Fail;
		} else if(statusCode == 2) {
			type = SceneType.Weather;
		} else {
			throw new IllegalArgumentException("unknown status code: " + statusCode);
		}
		
		return type;
	}
	
	/**
	 * Create and return a scene for the current selected location/cursor position.
	 * 
	 * @param c The context to build the scene with.
	 * @param engine The engine to build the scene with.
	 * @param width The width to build the scene with.
	 * @param height The height to build the scene with.
	 * @param listener The button listener for the fail scene.
	 * @param density The screen density for the fail scene.
	 * @param screensize The screen size for the fail scene.
	 * @return The new scene, or null for other scene types.
	 */
	public UnloaderScene getScene(Context c, Engine engine, int width, int height, ILWButtonListener listener,
			int density, int screensize) {
		// Weather scenes are not built here, so a Weather status returns null along with None.
		UnloaderScene result = null;
		
		switch(getSceneType()) {
		case Spinner:
			result = new SpinnerScene(c, engine, width, height);
			break;
		case Fail:
			result = new FailScene(c, engine, width, height, listener, density, screensize);
			break;
		default:
			break;
		}
		
		return result;
	}
	
	@Override
	/**
	 * Create a view for the given cursor position.
	 * 
	 * @return null, always.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// This adapter is used only for cursor access, never to back a list view, so no views are
		// created or bound.
		return null;
	}

	@Override
	/**
	 * Bind the selected cursor position to the given view.  Does nothing.
	 */
	public void bindView(View view, Context context, Cursor cursor) {
		return;
	}
	

	
}
