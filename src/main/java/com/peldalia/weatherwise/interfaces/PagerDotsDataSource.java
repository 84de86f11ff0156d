/*
 * Supplies the dot count, the selected index, and whether the current location is selected.
 */
package com.peldalia.weatherwise.interfaces;

public interface PagerDotsDataSource {

    int getNumberOfDots();

    int getSelectedDotIndex();

    boolean hasSelectedCurrentLocation();
}
