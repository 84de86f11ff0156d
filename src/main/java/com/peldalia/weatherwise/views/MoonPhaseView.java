/*
 * Draws the moon at a given phase by layering two bitmaps: the dark moon is always drawn, and the
 * white moon is drawn over it after the shadowed part has been erased from it on an offscreen
 * mask. setMoonAgeAndIlluminationPercent clamps age to 0–30 and illumination to 0–100, then
 * createCurve rebuilds the shadow path in bitmap coordinates and the view is redrawn. The path is
 * half of the moon's oval on one side, joined to a Bézier terminator curve, with the side chosen
 * by whether age is at most 15. The mask keeps the bitmap's size and is scaled into the view's
 * bounds when drawn, so the path does not depend on the view size.
 */
package com.peldalia.weatherwise.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.peldalia.weatherwise.R;

public class MoonPhaseView extends View {

	// Image of phases
	private Bitmap mMoonWhiteBitmap;
	private Bitmap mMoonBlackBitmap;

	// Size
	private int mMoonWidth;
	/**
	 * Natural size of the dark bitmap; the path and the offscreen mask are built in this
	 * coordinate space.
	 */
	private int mMoonHeight;

	// Drawing
	private RectF mShadowArcRect;
	/**
	 * The shadow region erased from the white moon; rebuilt from scratch by each createCurve call.
	 */
	private Path mMaskPath;
	private Paint mMaskPaint;
	private Paint mDrawingPaint;
	private Canvas mMaskCanvas;
	/**
	 * Offscreen bitmap the size of the moon image, repainted on every onDraw and then scaled into
	 * mDrawRect.
	 */
	private Bitmap mMaskBitmap;
	/**
	 * Destination rectangle on screen; it starts at bitmap size and follows the view size from
	 * onSizeChanged.
	 */
	private Rect mDrawRect;

	// Data
	private float mMoonAge = 0;
	/**
	 * Percent lit, from 0 to 100; at 100 and at 0 the moon is drawn without the mask.
	 */
	private float mMoonIllumination = 0;

	public MoonPhaseView(Context context) {
		super(context);
		init();
	}

	public MoonPhaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mMaskPath = new Path();
		mMaskPaint = new Paint();
		// SRC_OUT keeps source only where the destination is empty, so painting the path over the
		// white moon clears the moon's pixels under it.
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		mMaskPaint.setAntiAlias(true);

		mDrawingPaint = new Paint();
		mDrawingPaint.setAntiAlias(true);
		mDrawingPaint.setDither(true);
		mDrawingPaint.setFilterBitmap(true);

		mMoonWhiteBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.details_view_moon_white);
		mMoonBlackBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.details_view_moon_dark);

		// The white bitmap is drawn into the mask at 0,0, so any part of it beyond the dark
		// bitmap's size is cut off.
		mMoonWidth = mMoonBlackBitmap.getWidth();
		mMoonHeight = mMoonBlackBitmap.getHeight();

		// Offscreen canvas on which the lit part of the moon is masked
		mMaskBitmap = Bitmap.createBitmap(mMoonWidth, mMoonHeight,
				Bitmap.Config.ARGB_8888);
		mMaskCanvas = new Canvas(mMaskBitmap);

		mDrawRect = new Rect(0, 0, mMoonWidth, mMoonHeight);
		mShadowArcRect = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Reset each draw
		mMaskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawColor(Color.TRANSPARENT);

		// Exactly 100 is reachable because setMoonAgeAndIlluminationPercent clamps higher values
		// to 100; the full moon needs no mask.
		if (mMoonIllumination == 100) {
			// Completely illuminated (full moon), draw white moon drawable
			canvas.drawBitmap(mMoonWhiteBitmap, null, mDrawRect, mDrawingPaint);
		} else {
			// Draw black moon
			canvas.drawBitmap(mMoonBlackBitmap, null, mDrawRect, mDrawingPaint);

			// At 0 only the dark moon is drawn; otherwise the white moon is painted into the
			// cleared mask and the shadow path is erased from it.
			if (mMoonIllumination > 0) {
				// Draw white moon
				mMaskCanvas.drawBitmap(mMoonWhiteBitmap, 0, 0, mDrawingPaint);

				// Mask canvas with the shadowPath
				mMaskCanvas.drawPath(mMaskPath, mMaskPaint);

				// A null source rectangle draws the whole mask bitmap, scaled from bitmap size to
				// mDrawRect.
				canvas.drawBitmap(mMaskBitmap, null, mDrawRect, mDrawingPaint);
			}
		}
	}

	/**
	 * Android angles run clockwise from the right, so the arc starts at the bottom point; a sweep
	 * of 180 passes through the left edge (waxing, shadow on the left) and -180 through the right
	 * edge (waning, shadow on the right). Both ends meet the curve at top and bottom centre,
	 * closing the shadow region.
	 */
	protected void createCurve(float age, float illumination) {

		mMoonAge = age;
		mMoonIllumination = illumination;
		mMaskPath.reset();

		float distortionParam = 0;
		int angleInt = 0;

		// Waxing
		if (age <= 15) {
			// Control x for the terminator: with width 100 and 25% lit, waxing gives 75, so the
			// curve bulges right of centre and the shadow covers all but a right-hand crescent; at
			// 50% both branches give 50, a straight half.
			distortionParam = mMoonWidth - (mMoonWidth * (illumination / 100));
			angleInt = 180;
		} else {
			// Waning
			distortionParam = (mMoonWidth * (illumination / 100));
			angleInt = -180;
		}

		Log.d("peldalia", "AGE: " + mMoonAge + " ILLUM: " + mMoonIllumination + " WIDTH: " + mMoonWidth + " HEIGHT: " + mMoonHeight);
		Log.d("peldalia", "CONTROL POINT X: " + distortionParam);
		
		// Both control points share one x, so the curve from top centre to bottom centre is
		// symmetric about the middle row.
		mMaskPath.moveTo(mMoonWidth / 2, 0);
		mMaskPath.cubicTo(distortionParam, mMoonHeight / 4, distortionParam,
				mMoonHeight - mMoonHeight / 4, mMoonWidth / 2, mMoonHeight);
		mShadowArcRect.set(0, 0, mMoonWidth, mMoonHeight);
		mMaskPath.arcTo(mShadowArcRect, 90, angleInt);

		mMaskPath.close();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size chosen below replaces what super.onMeasure set.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int chosenWidth;
		int chosenHeight;

		switch (widthMode) {
		case (MeasureSpec.AT_MOST):
			// AT_MOST never grows past the bitmap: with a 120-pixel moon and a 100 limit the width
			// is 100, while UNSPECIFIED gives the bitmap size.
			chosenWidth = Math.min(mMoonWidth, widthSize);
			break;
		case (MeasureSpec.EXACTLY):
			chosenWidth = widthSize;
			break;
		case (MeasureSpec.UNSPECIFIED):
		default:
			chosenWidth = mMoonWidth;
		}

		switch (heightMode) {
		case (MeasureSpec.AT_MOST):
			chosenHeight = Math.min(mMoonHeight, heightSize);
			break;
		case (MeasureSpec.EXACTLY):
			chosenHeight = heightSize;
			break;
		case (MeasureSpec.UNSPECIFIED):
		default:
			chosenHeight = mMoonHeight;
		}

		setMeasuredDimension(chosenWidth, chosenHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The path keeps bitmap coordinates, so only the destination rectangle follows the new
		// size; rebuilding the curve reuses the stored age and illumination.
		super.onSizeChanged(w, h, oldw, oldh);

		// Calculate width and height for curve, etc..
		mDrawRect.set(0, 0, w, h);

		// Create path
		createCurve(mMoonAge, mMoonIllumination);
	}

	public void setMoonAgeAndIlluminationPercent(float age, float percentage) {
		// Out-of-range input is clamped rather than rejected; for example, 120% becomes 100 and
		// draws the full white moon.
		if (age < 0) {
			age = 0;
		} else if (age > 30) {
			age = 30;
		}
		if (percentage < 0) {
			percentage = 0;
		} else if (percentage > 100) {
			percentage = 100;
		}

		// createCurve stores the values and rebuilds the path, and invalidate then schedules
		// onDraw to show them.
		createCurve(age, percentage);

		invalidate();
	}
}
