package com.peldalia.weatherwise.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/* View to show off UV Index data
 */
public class UVBarView extends View {
    private Paint paint;
    private Rect gradientRect;
    
    public UVBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Gradient colours run from the lighter top to the darker bottom.
        int topColorOfGradient = 0xFF21A3DF;
        int bottomColorOfGradient = 0xFF057BB2;

        // Calculate rectangle to represent current UV Reading
        gradientRect = new Rect();
        
        // Vertical two-color gradient
        Shader shader = new LinearGradient(0, 0, 0, this.getHeight(), topColorOfGradient,
        	bottomColorOfGradient, Shader.TileMode.MIRROR);
        
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shader);
        
        // Runs before layout, when getHeight and getWidth are 0, so the rectangle starts empty.
        setUVIndex(11);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(gradientRect, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
    
    /*
     * Method to sync up the UV index gradient with its associated text
     */
    public void setUVIndex(int index) {
        if (index < 0)
            index = 0;
        else if (index > 11)
            index = 11;

        // Calculate pixel value for top of gradient (layout); the bar rises from the bottom
        int top = Math.round((this.getHeight() * (1 - index / (float) 11)));

        // Update rectangle to show new 0>index<11 value
        gradientRect.set(0, top, getWidth(), getHeight());
        invalidate();
    }
}
