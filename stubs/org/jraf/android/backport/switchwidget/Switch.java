/*
 * Small working replacement for the android-switch-backport library's Switch
 * (org.jraf.android.backport.switchwidget), which no package registry serves. The framework's own
 * android.widget.Switch, present since API 14, does the work.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

	/**
	 * No Context-only constructor here, unlike the library.
	 */
	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
