package com.peldalia.weatherwise.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.utils.ViewUtils;

/**
 * Drop icon whose lower part is shown as filled in proportion to the chance of precipitation; the
 * rest is erased with a CLEAR mask.
 */
public class RainSnowChanceView extends View {
    private Canvas mCanvas;
    
    private Bitmap mResultBitmap;
    private Bitmap mDropIcon;
    private Bitmap mDropWhite;
    private Bitmap mMask;
    
    private Paint mMaskPaint;
    private PorterDuffXfermode mPorterDuff;
    
    private int mMaskTopOffset;
    private int mMaskBottomOffset;
    private int mMaskHeight;
    private int mMaskWidth;
    private Rect mMaskDSTRect;
    
    private float mPrecipitationFactor;
    
    private int mMinWidth;
    private int mMinHeight;
    
	public RainSnowChanceView(Context context) {
		super(context); 
        init(context);
        
        this.setWillNotDraw(false);
        this.invalidate();
    }

	public RainSnowChanceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		init(context);
        
        this.setWillNotDraw(false);
        this.invalidate();
	}
	
	// Initialize initially required resources
	private void init(Context context) {
		// The mask band starts 12 dp below the top and stops 6 dp above the bottom of the icon, so
		// the icon's edges are never erased.
		mMaskTopOffset = ViewUtils.dpToPx(12);
		mMaskBottomOffset = ViewUtils.dpToPx(6);
		
        mDropIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.chance_of_rain_icon_view);
        mDropWhite = BitmapFactory.decodeResource(context.getResources(), R.drawable.chance_of_rain_icon_drop);
        mMask = BitmapFactory.decodeResource(context.getResources(), R.drawable.chance_of_rain_mask);
        
        // Create our result bitmap
        mResultBitmap = Bitmap.createBitmap(mDropIcon.getWidth(), mDropIcon.getHeight(), Bitmap.Config.ARGB_8888);
        
        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setFilterBitmap(false);
        
        // Clears the pixels covered by the mask
        mPorterDuff = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        
        mCanvas = new Canvas(mResultBitmap);
        
        mMinWidth = mDropIcon.getWidth();
        mMinHeight = mDropIcon.getHeight();

        mMaskWidth = mMask.getWidth();
        // For a 60 px icon with 12 px and 6 px offsets the mask band is 42 px tall.
        mMaskHeight = mDropIcon.getHeight() - mMaskTopOffset - mMaskBottomOffset;
        mMaskDSTRect = new Rect(0, mMaskTopOffset, mMaskWidth, mMaskTopOffset + mMaskHeight);
        
        // Set initial factor to be 0% precipitation (mask covers the whole drop)
        mPrecipitationFactor = 1;
        // Factor 1 makes the mask cover the whole band, so nothing shows until a chance is set.
        updateMaskRect();
	}
	
	/*
	 * On View draw:
	 * 
	 * 0) Draw the white drop onto the result bitmap canvas
	 * 
	 * 1) Set the Paint XFERMode to CLEAR, so drawing the mask erases the covered pixels
	 * 
	 * 2) Draw the mask over the unfilled part of the drop (precipitation chance)
	 * 
	 * 3) Set the Paint XFERMode to null, so subsequent draws are non-destructive
	 * 
	 * 4) Draw the drop icon and then the result bitmap onto our canvas
	 */
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Redrawing the white drop each frame restores pixels that the previous frame's CLEAR pass
		// erased; without it the erased area could never grow back.
		mCanvas.drawBitmap(mDropWhite, 0, 0, null);

		// Erase the part of the drop covered by the mask
        mMaskPaint.setXfermode(mPorterDuff);
        mCanvas.drawBitmap(mMask, null, mMaskDSTRect, mMaskPaint);

        // Resetting the xfermode keeps later draws with this paint from erasing.
        mMaskPaint.setXfermode(null);
        
        canvas.drawBitmap(mDropIcon, 0, 0, null);
        // The result must be drawn after the icon so the filled part lies on top of it.
        canvas.drawBitmap(mResultBitmap, 0, 0, null);
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int drawingWidth = 0;
		int drawingHeight = 0;

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		/* If the mode is exact, use the given width size.
		 * If the mode is at most the calculated width size.
		 * If the mode is unspecified use our own width size.
		 */
		switch (widthSpecMode) {
			case MeasureSpec.UNSPECIFIED:
				drawingWidth = mMinWidth;
				break;
			case MeasureSpec.AT_MOST:
				// Never asks for more than the icon size, but may shrink below it if the parent is
				// smaller; drawing is not scaled.
				drawingWidth = Math.min(mMinWidth, widthSpecSize);
				break;
			case MeasureSpec.EXACTLY:
				drawingWidth = widthSpecSize;
				break;
		}

		switch (heightSpecMode) {
			case MeasureSpec.UNSPECIFIED:
				drawingHeight = mMinHeight;
				break;
			case MeasureSpec.AT_MOST:
				drawingHeight = Math.min(mMinHeight, heightSpecSize);
				break;
			case MeasureSpec.EXACTLY:
				drawingHeight = heightSpecSize;

				break;
		}

		setMeasuredDimension(drawingWidth, drawingHeight);
	}
	
	public void setPrecipitationChance(int precipitationChance) {
		// Verify within bounds
		if (precipitationChance < 0) {
			precipitationChance = 0;
		} else if (precipitationChance > 100) {
			precipitationChance = 100;
		}
		
		// precipitationChance will serve as the % of mask to show
		// Mask factor of 85% means 15% will be shown
		mPrecipitationFactor = (float) 1.0 - 
			((float) precipitationChance / (float) 100);

		updateMaskRect();
		
		// Re-draw the View
		invalidate();
	}
	
	public void updateMaskRect() {
		int left, top, bottom, width;
		
		left = 0;
		top = mMaskTopOffset;

		// Here is the part that changes
		width = mMaskWidth;
		// With a 42 px band and factor 0.7 the mask ends at 12 + 29 = 41 px; the int cast rounds
		// down.
		bottom = mMaskTopOffset + ((int) ((float) (mMaskHeight) * mPrecipitationFactor));
				
		// Rect.set takes right rather than width; with left 0 they are the same.
		mMaskDSTRect.set(left, top, width, bottom);
	}
}
