/*
 * Callbacks SlideDrawer fires when a drawer starts opening, finishes opening, or closes.
 */
package com.peldalia.weatherwise.slidedrawer;

public interface SlideDrawerListener {
	void onDrawerClose();
	void onDrawerBeganOpening(SlideDrawer.DrawerOpenPermissions permission);
	void onDrawerFinishedOpening(SlideDrawer.DrawerOpenPermissions permission);
}
