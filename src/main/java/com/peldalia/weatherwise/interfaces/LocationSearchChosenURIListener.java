/*
 * A single callback that reports the position of a chosen saved location.
 */
package com.peldalia.weatherwise.interfaces;

public interface LocationSearchChosenURIListener {
    void onSavedLocationURISelected(int position);
}
