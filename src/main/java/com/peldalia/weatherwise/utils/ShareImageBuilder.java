/*
 * Stamps weather details onto an image in internal storage and writes the result back over the
 * same file. A caller builds it with the image path, location, weather data and unit choice, picks
 * current or forecast data, then calls addOverlayAndSave. That method decodes the image, builds a
 * ShareOverlayView sized to it, fills it with the chosen data, renders it to a bitmap, draws it
 * over the image and saves a PNG.
 */
package com.peldalia.weatherwise.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.peldalia.weatherwise.views.ShareOverlayView;
import com.peldalia.weatherwise.wundergroundAPI.WeatherInfo;
import com.peldalia.weatherwise.wundergroundAPI.WeatherLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ShareImageBuilder {
	private String mImagePath = null;
	private Context mContext = null;
	private WeatherLocation mLocation = null;
	private WeatherInfo mWeatherInfo = null;
	/**
	 * Forecast day index handed to the overlay; -1 until useForecastConditions sets it.
	 */
	private int mForecastDay = -1;
	/**
	 * 0 means no data source was chosen, and addOverlayAndSave then returns false without reading
	 * or writing the file.
	 */
	private int mDataToUse = 0;
	private boolean mUserMetric = false;
	
	private static final int USE_CURRENT_CONDITIONS = 1;
	private static final int USE_FORECAST_CONDITIONS = 2;
	
	public ShareImageBuilder(Context c, String imagePath, WeatherLocation location, WeatherInfo weatherInfo, boolean metric) {
		mContext = c;
		mImagePath = imagePath;
		mLocation = location;
		mWeatherInfo = weatherInfo;
		mUserMetric = metric;
	}
	
	public void useCurrentConditions() {
		mDataToUse = USE_CURRENT_CONDITIONS;
	}
	
	public void useForecastConditions(int day) {
		mDataToUse = USE_FORECAST_CONDITIONS;
		mForecastDay = day;
	}
	
	/**
	 * Returns true only when every step yields a result and the save finishes; a failed decode,
	 * render or composite returns false before the file is opened, and an IOException while saving
	 * also returns false.
	 */
	public boolean addOverlayAndSave() {
		boolean success = false;
		
		if (mDataToUse != 0) { 
			String filePath = getFullInternalPath(mImagePath);
			
			Bitmap source = openBitmapFromFile(filePath);
			if (source != null) {
				ShareOverlayView overlayLayout = createOverlayView(source.getWidth(), source.getHeight());
				if (overlayLayout != null) {			
					if (mDataToUse == USE_CURRENT_CONDITIONS) {
						overlayLayout.setCurrentConditionViews(mLocation, mWeatherInfo, mUserMetric);
					} else if (mDataToUse == USE_FORECAST_CONDITIONS) {
						overlayLayout.setForecastConditions(mLocation, mWeatherInfo, mForecastDay, mUserMetric);
					}
					
					Bitmap overlay = createViewBitmap(overlayLayout);
					if (overlay != null) {
						Bitmap composite = compositeBitmaps(source, overlay, source.getWidth(), source.getHeight());
						if (composite != null) {
							try {
								saveBitmap(composite, filePath);
								success = true;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		
		return success;
	}

	private String getFullInternalPath(String localPath) {
		File f = FileUtils.getInternalFile(mContext, localPath);
		return f.getAbsolutePath();
	}
	
	private Bitmap openBitmapFromFile(String filePath) {
        // decodeFile returns null for a missing or undecodable file, which addOverlayAndSave
        // treats as failure.
        return BitmapFactory.decodeFile(filePath);
	}
	
	private Bitmap compositeBitmaps(Bitmap b1, Bitmap b2, int width, int height) {
		Bitmap compositeBitmap = null;
		
		if ((b1 != null) && (b2 != null)) {
			// The overlay is drawn second at the same origin, so its opaque pixels cover the image
			// and its transparent ones let it show through; ARGB_8888 keeps that alpha.
			compositeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(compositeBitmap);
			canvas.drawBitmap(b1, 0.0f, 0.0f, null);
			canvas.drawBitmap(b2, 0.0f, 0.0f, null);
		}
		else {
			Log.d("peldalia", "Cannot composite null bitmaps!" );
		}
		
		return compositeBitmap;
	}
	
	private ShareOverlayView createOverlayView(int canvasWidth, int canvasHeight) {
		int measuredWidth = 0;
		int measuredHeight = 0;		
		ShareOverlayView layout = new ShareOverlayView(mContext);
		
		// An EXACTLY spec forces the view to the image's size, and layout after measure gives
		// children their positions before the view is drawn.
		measuredWidth = View.MeasureSpec.makeMeasureSpec(canvasWidth, View.MeasureSpec.EXACTLY);
		measuredHeight = View.MeasureSpec.makeMeasureSpec(canvasHeight, View.MeasureSpec.EXACTLY);
        layout.measure(measuredWidth, measuredHeight);
		layout.layout(0, 0, canvasWidth, canvasHeight);
		
		return layout;
	}
	
	private Bitmap createViewBitmap(View overlayView) {
		
		Bitmap viewBitmap = null;
		
		if (overlayView == null) {
			viewBitmap = null;
		} else {
			// The measured size equals the source image size fixed in createOverlayView, so both
			// bitmaps line up.
			viewBitmap = Bitmap.createBitmap(overlayView.getMeasuredWidth(),
					overlayView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(viewBitmap);
			overlayView.draw(c);
		}
		
		return viewBitmap;
	}
	
	private void saveBitmap(Bitmap bitmap, String filePath) throws IOException
	{
		OutputStream outStream = new FileOutputStream(filePath);
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        outStream.close();
	}
}
