/*
 * Callbacks for HUD button clicks, swipes by direction, and area selection.
 */
package com.peldalia.weatherwise.interfaces;

public interface HUDListener {

    void onHUDButtonClicked(int button);
    void onHUDSwipeDetected(int direction);
    void onHUDAreaSelected();
}
