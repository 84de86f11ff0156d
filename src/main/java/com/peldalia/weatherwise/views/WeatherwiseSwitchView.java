/*
 * Shows a two-option toggle built from an inflated layout whose first two children are text views,
 * with the left option standing for off and the right for on. The constructor reads text, colours
 * and padding from XML attributes before calling init, which applies them with the left option
 * shown as selected. A click on the unselected option flips mIsOn, swaps the colours through
 * setDisplayState and reports the new state to the registered listener. onMeasure gives both
 * options the same width and height.
 */
package com.peldalia.weatherwise.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.utils.ViewUtils;

public class WeatherwiseSwitchView extends LinearLayout {

	private WeatherwiseTextView mLeftButton, mRightButton;

	/**
	 * Defaults used when the leftText or rightText attribute is absent; they are set before either
	 * constructor body runs.
	 */
	private String mLeftText = "Off", mRightText = "On";
	
	private int mSelectedTextColor, mUnselectedTextColor;
	private int mSelectedBackgroundColor, mUnselectedBackgroundColor;
	
	/**
	 * Extra space added to each side of an option in onMeasure, stored after the constructor runs
	 * it through ViewUtils.convertDpToPixel.
	 */
	private float mOptionHorizontalPadding = 0, mOptionVerticalPadding = 0;
	
	private boolean mIsOn = false;
	
	public interface OnWeatherwiseDidSwitchListener {
        public void onWeatherwiseDidSwitch(boolean isOn);
    }

	private OnWeatherwiseDidSwitchListener mSwitchListener;
	
	public WeatherwiseSwitchView(Context context) {
		super(context);
		init(context);
	}
	
	public WeatherwiseSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// All attributes are read here, before init, because init copies the text and colours onto
		// the options; a missing colour attribute yields 0.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WeatherwiseSwitchView, 0, 0);
		mLeftText = a.hasValue(R.styleable.WeatherwiseSwitchView_leftText) ? a.getString(R.styleable.WeatherwiseSwitchView_leftText) : mLeftText;
		mRightText = a.hasValue(R.styleable.WeatherwiseSwitchView_rightText) ? a.getString(R.styleable.WeatherwiseSwitchView_rightText) : mRightText;
		mSelectedTextColor = a.getColor(R.styleable.WeatherwiseSwitchView_selectedTextColor, 0);
		mUnselectedTextColor = a.getColor(R.styleable.WeatherwiseSwitchView_unselectedTextColor, 0);
		mSelectedBackgroundColor = a.getColor(R.styleable.WeatherwiseSwitchView_selectedBackgroundColor, 0);
		mUnselectedBackgroundColor = a.getColor(R.styleable.WeatherwiseSwitchView_unselectedBackgroundColor, 0);
		mOptionHorizontalPadding = a.getFloat(R.styleable.WeatherwiseSwitchView_optionHorizontalPadding, 0);
		mOptionVerticalPadding = a.getFloat(R.styleable.WeatherwiseSwitchView_optionVerticalPadding, 0);

		mOptionHorizontalPadding = ViewUtils.convertDpToPixel(mOptionHorizontalPadding, context);
		mOptionVerticalPadding = ViewUtils.convertDpToPixel(mOptionVerticalPadding, context);
		
		Log.d("peldalia", "OPTION PADDING H: " + mOptionHorizontalPadding + " V: " + mOptionVerticalPadding);
		
		a.recycle();
		
		init(context);
	}
	
	public void init(Context context) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.weatherwise_switch, this, true);
		
        // The layout's first two children must be these text views, left then right; any other
        // type fails the cast.
        mLeftButton = (WeatherwiseTextView)this.getChildAt(0);
        mRightButton = (WeatherwiseTextView)this.getChildAt(1);
        
        mLeftButton.setGravity(Gravity.CENTER);
        mRightButton.setGravity(Gravity.CENTER);
        
        mLeftButton.setText(mLeftText);
        mRightButton.setText(mRightText);
        
        mLeftButton.setTextColor(mSelectedTextColor);
        mRightButton.setTextColor(mUnselectedTextColor);
        
        mLeftButton.setBackgroundColor(mSelectedBackgroundColor);
        mRightButton.setBackgroundColor(mUnselectedBackgroundColor);
        
        mLeftButton.setOnClickListener(mLeftClickListener);
        mRightButton.setOnClickListener(mRightClickListener);
	}
	
	@Override
	public boolean shouldDelayChildPressedState() {
		return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Calculate uniform button size
		
		// measure child textviews
		mLeftButton.measure(0, 0);
		mRightButton.measure(0, 0);
		
		// calculate width and height bounds
		int width = Math.max(mLeftButton.getMeasuredWidth(), mRightButton.getMeasuredWidth());
		int height = Math.max(mLeftButton.getMeasuredHeight(), mRightButton.getMeasuredHeight());

		// The compound assignment truncates the float result to int: widths 80 and 60 with 12px
		// padding give 80 + 24 = 104 for both options.
		width += mOptionHorizontalPadding * 2;
		height += mOptionVerticalPadding * 2;
		
		// set uniform bounds
		mLeftButton.setWidth(width);
		mRightButton.setWidth(width);
		mLeftButton.setHeight(height);
		mRightButton.setHeight(height);
		
		// The options now have fixed sizes, so the LinearLayout measures itself around them.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public boolean isSwitchOn() {
		return mIsOn;
	}
	
	/**
	 * Only updates the colours; unlike a click, it does not call the switch listener.
	 */
	public void setIsOn(boolean on) {
		mIsOn = on;
		setDisplayState();
	}
	
	public void setDisplayState() {
		if (mIsOn) {
			mLeftButton.setTextColor(mUnselectedTextColor);
			mRightButton.setTextColor(mSelectedTextColor);
			mLeftButton.setBackgroundColor(mUnselectedBackgroundColor);
			mRightButton.setBackgroundColor(mSelectedBackgroundColor);
		} else {
			mLeftButton.setTextColor(mSelectedTextColor);
			mRightButton.setTextColor(mUnselectedTextColor);
			mLeftButton.setBackgroundColor(mSelectedBackgroundColor);
			mRightButton.setBackgroundColor(mUnselectedBackgroundColor);
		}
	}
	
	/**
	 * Field initialisers run before the constructor body, so this listener already exists when
	 * init attaches it; tapping the already selected side does nothing, so no repeat notification
	 * is sent.
	 */
	private OnClickListener mLeftClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mIsOn) {
				mIsOn = false;
				setDisplayState();
				mSwitchListener.onWeatherwiseDidSwitch(false);
			}
		}
	};
	
	private OnClickListener mRightClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!mIsOn) {
				mIsOn = true;
				setDisplayState();
				mSwitchListener.onWeatherwiseDidSwitch(true);
			}
		}
	};
	
	public void setWeatherwiseSwitchListener (OnWeatherwiseDidSwitchListener eventListener) {
		mSwitchListener = eventListener;
	}
	
}
