/*
 * A compound theme-icon view. On construction it inflates its layout into itself, looks up six
 * child views once, and hands them out through getters so callers can set the image, badges,
 * progress and label. An optional listener set through setViewDetachListener is told when the view
 * is detached from its window or starts a temporary detach. In both cases the listener is called
 * before the superclass handles the event.
 */
package com.peldalia.weatherwise.themes.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.interfaces.ViewDetachListener;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;

public class YourThemeIconView extends RelativeLayout{
	
	private NetworkImageView mThemeNetworkImageView;
	private ImageView mThemeImageView;
	private ImageView mDeleteIcon;
	private ImageView mDownloadIcon;
	private ProgressBar mProgressBar;
	private TextView mTextView;
	private ViewDetachListener mViewDetachListener;
	
	public YourThemeIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this two-argument constructor exists, so every instance, including one built from
		// XML, has its children inflated and cached before the constructor returns.
		inflateCompoundView(context);
	}
	
	public void inflateCompoundView(Context context) {
        // Inflating with this view as root and attachToRoot true adds the layout's views as
        // children of this RelativeLayout, so the findViewById calls below must come after it.
        LayoutInflater.from(context).
                inflate(R.layout.view_theme_icon,
                        this, true);
        mThemeNetworkImageView = (NetworkImageView) findViewById(R.id.view_theme_icon_theme_network_image_view);
        mThemeImageView = (ImageView) findViewById(R.id.view_theme_icon_theme_image_view);
        mDeleteIcon = (ImageView) findViewById(R.id.view_theme_icon_delete_badge);
        mDownloadIcon = (ImageView) findViewById(R.id.view_theme_icon_download_icon);
        mProgressBar = (ProgressBar) findViewById(R.id.view_theme_icon_progress_bar);
        mTextView = (TextView) findViewById(R.id.view_theme_icon_text_view);
    }
	
	public TextView getTextView() {
		return mTextView;
	}
	
	public ImageView getThemeImageView() {
		return mThemeImageView;
	}
	
	public NetworkImageView getThemeNetworkImageView() {
		return mThemeNetworkImageView;
	}
	
	public ImageView getDeleteIconImageView() {
		return mDeleteIcon;
	}
	
	public ImageView getDownloadIconImageView() {
		return mDownloadIcon;
	}

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}
	
	public void setViewDetachListener(ViewDetachListener viewDetachListener) {
		mViewDetachListener = viewDetachListener;
	}
	
	public ViewDetachListener getViewDetachListener() {
		return mViewDetachListener;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// The listener is optional; with none set, the detach is still logged and passed to the
		// superclass.
		if (mViewDetachListener!=null) {
			mViewDetachListener.onViewDetachFromWindow(this);
		}
		CrashlyticsHelper.log(Log.DEBUG, "peldalia", "detach from window!");
		
		super.onDetachedFromWindow();
		
	}
	
	@Override
	public void onStartTemporaryDetach() {
		 if (mViewDetachListener!=null) {
				mViewDetachListener.onViewStartTemporaryDetach(this);
			}
		 
		 super.onStartTemporaryDetach();
	}

}
