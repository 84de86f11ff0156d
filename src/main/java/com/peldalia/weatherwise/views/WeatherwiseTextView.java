/*
 * Applies one of a fixed set of custom typefaces, picked by an integer from the font XML attribute
 * or by a later call to setWeatherwiseTypeface. Each typeface is loaded from an asset file on
 * first use and cached in a static field shared by every instance. Nothing is loaded in the layout
 * editor's edit mode, and a value of 0, an unknown value or a load failure leaves the current
 * typeface in place.
 */
package com.peldalia.weatherwise.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peldalia.weatherwise.R;

public class WeatherwiseTextView extends TextView {

	/**
	 * Values matched against the integer from the font attribute; 0 means keep the default
	 * typeface.
	 */
	public class FontType {
		public static final int None = 0;
		public static final int BasicRegular = 1;
		public static final int CondBold = 2;
		public static final int CondMedium = 3;
		public static final int CondRegular = 4;
	}
	
	private static Typeface FONT_BASIC_REGULAR = null;
	private static Typeface FONT_COND_BOLD = null;
	private static Typeface FONT_COND_MEDIUM = null;
	private static Typeface FONT_COND_REGULAR = null;
	
	/**
	 * Applies no custom font; callers must use setWeatherwiseTypeface.
	 */
	public WeatherwiseTextView(Context context) {
		super(context);
	}
	
	public WeatherwiseTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public WeatherwiseTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		if (!isInEditMode()) {
			TypedArray a=context.getTheme().obtainStyledAttributes(attrs, R.styleable.WeatherwiseTextView, 0, 0);
			
			// A missing attribute yields 0, which selects FontType.None.
			int font=a.getInteger(R.styleable.WeatherwiseTextView_font,0);
			a.recycle();
			setWeatherwiseTypeface(context, font);
		}
	}
	
	public void setWeatherwiseTypeface(Context context, int font) {
		if (!isInEditMode()) {
			Typeface typeface = null;
			
			try {
				switch(font) {
					case FontType.None:
						typeface = null;
						break;
						
					case FontType.BasicRegular:
						if (FONT_BASIC_REGULAR == null)
							FONT_BASIC_REGULAR = Typeface.createFromAsset(context.getAssets(), "fonts/LinotypeUnivers-BasicRegular.otf");
						typeface = FONT_BASIC_REGULAR;
						break;
						
					case FontType.CondBold:
						if (FONT_COND_BOLD == null)
							FONT_COND_BOLD = Typeface.createFromAsset(context.getAssets(), "fonts/LinotypeUnivers-CondBold.otf");
						typeface = FONT_COND_BOLD;
						break;
						
					case FontType.CondMedium:
						if (FONT_COND_MEDIUM == null)
							FONT_COND_MEDIUM = Typeface.createFromAsset(context.getAssets(), "fonts/LinotypeUnivers-CondMedium.otf");
						typeface = FONT_COND_MEDIUM;
						break;
						
					case FontType.CondRegular:
						if (FONT_COND_REGULAR == null)
							FONT_COND_REGULAR = Typeface.createFromAsset(context.getAssets(), "fonts/LinotypeUnivers-CondRegular.otf");
						typeface = FONT_COND_REGULAR;
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				typeface = null;
			}
			
			if (typeface != null)
				setTypeface(typeface);
		}
	}
}
