/*
 * Lets callers ask whether a left or right swipe is allowed, and perform it.
 */
package com.peldalia.weatherwise.interfaces;

public interface SceneSwipeListener {

    boolean canSwipeLeft();
    boolean canSwipeRight();

    void swipeLeft();
    void swipeRight();
}
