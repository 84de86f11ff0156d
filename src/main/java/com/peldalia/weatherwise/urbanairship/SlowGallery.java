package com.peldalia.weatherwise.urbanairship;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlowGallery extends Gallery
{
  public SlowGallery(Context ctx, AttributeSet attrSet)
  {
    super(ctx, attrSet);
  }

  // Flings are ignored, so the gallery only moves by scrolling
  @Override
  public boolean onFling(MotionEvent e1,  
		         MotionEvent e2,
		         float velocityX,  
		         float velocityY) 
  {
  	return false;
  }
}
