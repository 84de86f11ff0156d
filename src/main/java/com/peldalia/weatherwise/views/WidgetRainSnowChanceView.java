package com.peldalia.weatherwise.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.peldalia.weatherwise.R;

/**
 * Draws the rain-drop icon with its inside filled from the bottom in proportion to the chance of
 * precipitation.
 */
public class WidgetRainSnowChanceView extends View {

	private Bitmap imageCropper;
	
	private Paint paintRectangle;
	
	private Rect fillRectangle;
	
	private Paint paintFilledRainDrop;
	
	private Bitmap imageContainer;
	
	private float paddingTopPercentage, paddingBottomPercentage;
	
	private int paddingTop, paddingBottom;
	
	private int heightOfImage;
	private int widthOfImage;
	
	private int chanceHeightCoordinate;
	
	public WidgetRainSnowChanceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		imageContainer = BitmapFactory.decodeResource(getResources(), R.drawable.chance_of_rain_icon_view);
		// This second copy of the same drawable is used as the mask.
		imageCropper = BitmapFactory.decodeResource(getResources(), R.drawable.chance_of_rain_icon_view);
		
		widthOfImage = imageContainer.getWidth();
		heightOfImage = imageContainer.getHeight();
		
		Log.i("Rain!", "Width: " + widthOfImage + ", Height: " + heightOfImage);
		
		// Adjust the padding
		
		// because of how the image was saved, there is some padding on top and bottom
		// based on the required image
		// these numbers are a percentage of total height
		// and are used to true up how the height actually will affect the
		// percentage chance of precipitation
		
		// top and bottom padding will be unique based on the container
		
		
		
		paddingTopPercentage = (float) 0.06779661;
		paddingBottomPercentage = (float) 0.15254237;
		
		// For a 100 px high image this gives a top padding of 6 px and a bottom padding of 15 px.
		paddingTop = (int) Math.floor(heightOfImage * paddingTopPercentage);
		paddingBottom = (int) Math.floor(heightOfImage * paddingBottomPercentage);
		
		// Prep the rectangle
		// This is where the inside will get filled
		fillRectangle = new Rect();
		
		// Prepare the paint for drawing the rectangle
		paintRectangle = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paintRectangle.setStyle(Paint.Style.FILL);
		paintRectangle.setColor(Color.WHITE);
		
		// Set up the paint for the icon
		paintFilledRainDrop = new Paint() {
			{
		        // With DST_IN, only the part of the filled rectangle that lies under the icon's
		        // opaque pixels is kept.
		        setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		        setAntiAlias(true);
		    }
		};
		
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Log.i("Rain!", "Chance height " + chanceHeightCoordinate);
		Log.i("Rain!", "Padding Top: " + paddingTop + ", Bottom: " + paddingBottom);
		
		// Order matters: the fill is drawn first, the mask then trims it to the drop shape, and
		// the outline is drawn last on top.
		int layerSave = canvas.saveLayer(0, 0, widthOfImage, heightOfImage, null, Canvas.ALL_SAVE_FLAG);
		canvas.drawRect(fillRectangle, paintRectangle);
		
		
	    canvas.drawBitmap(imageCropper, 0, 0, paintFilledRainDrop);
	    canvas.restoreToCount(layerSave);
	    canvas.drawBitmap(imageContainer, 0, 0, null);
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// The view always takes the bitmap's own pixel size, whatever the parent offers.
			setMeasuredDimension(widthOfImage, heightOfImage);
	}
	
	public void setPrecipitationChance(String chance) {
		// Null or empty counts as 0%. Any other text must be an integer, or parseInt throws
		// NumberFormatException.
		if (chance == null || chance.isEmpty()) {
			chance = "0";
		}
		int chanceAsInt = Integer.parseInt(chance);
		if (chanceAsInt > 100)
			chanceAsInt = 100;
		if (chanceAsInt < 0)
			chanceAsInt = 0;
		
		// A chance of 0 or less gives a height of 0.
		if (chanceAsInt == 0) {
			chanceHeightCoordinate = 0;
		}
		else {
			// we need to true up the percentage to be within the graph values per pixel
			chanceHeightCoordinate = (int) Math.floor((heightOfImage - paddingBottom - paddingTop) * (chanceAsInt/100.0F));
		}
		
		// The rectangle is only updated here, so the view shows no fill until a chance is set.
		setRectangle();
	}
	
	/**
	 * This will set the dimensions of the rectangle that will be filled in for
	 * the inside of the rain drop
	 */
	private void setRectangle() {
		// The bottom edge sits above the bottom padding. With height 100, top padding 6, bottom
		// padding 15 and a height of 39, the rectangle spans y = 46 to 85.
		fillRectangle.set(0, heightOfImage - paddingBottom - chanceHeightCoordinate, widthOfImage, heightOfImage - paddingBottom);
	}
	

}
