/*
 * Callbacks for choosing a saved location by position, or the current location.
 */
package com.peldalia.weatherwise.interfaces;

public interface LocationSearchChosenItemListener {
    void onSavedLocationSelected(int position);
    void onCurrentLocationSelected();
}
