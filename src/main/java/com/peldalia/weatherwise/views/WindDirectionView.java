package com.peldalia.weatherwise.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * An arrow pointing the way the wind blows, for a wind direction given in degrees (the compass
 * direction the wind comes from: 0 is north).
 */
public class WindDirectionView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mArrow = new Path();
	private float mWindDirection = 0;

	public WindDirectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void setWindDirection(float degrees) {
		mWindDirection = degrees;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth(), h = getHeight();
		float r = Math.min(w, h) / 2;
		mArrow.reset();
		// Pointing down (south) before rotating, as a north wind blows.
		mArrow.moveTo(0, r);
		mArrow.lineTo(-r * 0.6f, -r * 0.2f);
		mArrow.lineTo(-r * 0.2f, -r * 0.2f);
		mArrow.lineTo(-r * 0.2f, -r);
		mArrow.lineTo(r * 0.2f, -r);
		mArrow.lineTo(r * 0.2f, -r * 0.2f);
		mArrow.lineTo(r * 0.6f, -r * 0.2f);
		mArrow.close();
		canvas.save();
		canvas.translate(w / 2, h / 2);
		canvas.rotate(mWindDirection);
		canvas.drawPath(mArrow, mPaint);
		canvas.restore();
	}
}
