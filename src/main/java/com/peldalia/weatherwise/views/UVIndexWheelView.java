package com.peldalia.weatherwise.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.utils.ViewUtils;

/**
 * Draws a ring of UV index markers, lit up to the current index.
 */
public class UVIndexWheelView extends View {
    /**
     * Target rect in view coordinates; it follows the view size, so the result bitmap is scaled to
     * fit.
     */
    private Rect mDrawRect;
    
    // Returned canvas bitmap
    private Bitmap mResultBitmap;
    private Canvas mResultCanvas;
    
    private Bitmap mLightMarkerBitmap; 
    private Bitmap mDarkMarkerBitmap; 
    
    private Paint mDrawingPaint;
    private final int DRAW_WIDTH_DP = 150;
    private final int DRAW_HEIGHT_DP = 150;
    private final int mMaxUVMarkers = 11;
    private Matrix mDrawingMatrix;
    private int mDrawBitmapWidth = 300;
    private int mDrawBitmapHeight = 300;
    // 1/11th of the circle per marker
    private float mRotationDegrees = 360f/11f;
    
    private int mUVIndex = 0;
    
    public UVIndexWheelView(Context context) {
    	super(context);
    	
    	init(context);
    	invalidate();
	}
    
    public UVIndexWheelView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	init(context);
    	invalidate();
	}
    
    private void init(Context context) {
    	// Calculate our width and height based on our constants
    	mDrawBitmapWidth = ViewUtils.dpToPx(DRAW_WIDTH_DP);
    	mDrawBitmapHeight = ViewUtils.dpToPx(DRAW_HEIGHT_DP);
    	
    	// Start with one lit marker
    	mUVIndex = 1;
		
        mLightMarkerBitmap = BitmapFactory.decodeResource(context.getResources(), 
			R.drawable.uv_index_white);
        mDarkMarkerBitmap = BitmapFactory.decodeResource(context.getResources(), 
			R.drawable.uv_index_dark);
        
        // Create our result bitmap, then a canvas for us to draw several of our bitmaps onto
        // the result bitmap before finally drawing out the result bitmap to our View canvas
        mResultBitmap = Bitmap.createBitmap(mDrawBitmapWidth, mDrawBitmapHeight, Bitmap.Config.ARGB_8888);
        mResultCanvas = new Canvas(mResultBitmap);
		
        mDrawingPaint = new Paint();
        mDrawingPaint.setAntiAlias(true);
        mDrawingPaint.setDither(true);
        mDrawingPaint.setFilterBitmap(true);
        
		mDrawingMatrix = new Matrix();
        
        // Set the rectangle to a square at the origin
		mDrawRect = new Rect(0, 0, mDrawBitmapWidth, mDrawBitmapHeight);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        // Markers below the current uvIndex are light, the rest are dark.
        // Each marker is rotated by its own position around the circle and
        // drawn onto a result canvas, then the result bitmap is drawn onto
        // our view canvas.
        
        // Fill both canvases with transparent color
        mResultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawColor(Color.TRANSPARENT);

        // Draw everything onto the result canvas
        for (int i = 0; i < mMaxUVMarkers; i++) {
        	Bitmap currentBitmap = getMarkerBitmap(i);
        	
        	// Offsets that centre the marker bitmap inside the result bitmap.
        	int centerX = (mDrawBitmapWidth / 2) - (currentBitmap.getWidth() / 2);
        	int centerY = (mDrawBitmapHeight / 2) - (currentBitmap.getHeight() / 2);

        	// Clear each bitmap from the drawing matrix, and reset it back to the
        	// center of the view
        	mDrawingMatrix.reset();
        	// Move the bitmap to the center, then up to the top edge

        	mDrawingMatrix.postTranslate(centerX, centerY);
        	// Cancels the vertical centring so the marker sits on the top edge, horizontally
        	// centred, before rotation.
        	mDrawingMatrix.postTranslate(0, -centerY);
        	
        	// Rotate each bitmap so we have a perfect circle
        	mDrawingMatrix.postRotate(mRotationDegrees * i,
        			mDrawBitmapWidth / 2, mDrawBitmapHeight / 2);
        	
        	// Draw our current bitmap with our rotation matrix onto
        	// the result Canvas
        	mResultCanvas.drawBitmap(currentBitmap, mDrawingMatrix, mDrawingPaint);
        }
        
        // Draw the result onto our canvas
        canvas.drawBitmap(mResultBitmap, null, mDrawRect, mDrawingPaint);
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
        		drawingWidth = mDrawBitmapWidth;
        		break;
        	case MeasureSpec.AT_MOST:
        		drawingWidth = Math.min(mDrawBitmapWidth, widthSpecSize);
        		break;
        	case MeasureSpec.EXACTLY:
        		drawingWidth = widthSpecSize;
        		break;
        }

        switch (heightSpecMode) { 
			case MeasureSpec.UNSPECIFIED: { 
				drawingHeight = mDrawBitmapHeight; 
				break; 
			} 
			case MeasureSpec.AT_MOST: { 
				drawingHeight = Math.min(mDrawBitmapHeight, heightSpecSize); 
				break; 
			} 
			case MeasureSpec.EXACTLY: { 
				drawingHeight = heightSpecSize; 
				break; 
			} 
        }
        
        setMeasuredDimension(drawingWidth, drawingHeight);
    }
    
    @Override 
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
    	super.onSizeChanged(width, height, oldwidth, oldheight);
    	// Reset the drawing rect of our drawable
		mDrawRect.set(0, 0, width, height);
    }

    public void setUVIndex(int uvIndex) {
    	// Check level index for limits here
    	if (uvIndex < 0) {
    		uvIndex = 0;
    	} else if (uvIndex > 11) {
    		uvIndex = 11;
    	}
    	
        mUVIndex = uvIndex;
        
        invalidate();
    }
    
    private Bitmap getMarkerBitmap(int drawableIndex) {
    	// Strict less-than: an index of 3 lights markers 0, 1 and 2.
    	return drawableIndex < mUVIndex ? mLightMarkerBitmap : 
    		mDarkMarkerBitmap;
    }
}
