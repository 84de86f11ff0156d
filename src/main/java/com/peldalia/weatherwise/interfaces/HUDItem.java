/*
 * Contract for an item that refreshes, optionally forced, and exposes its refresh Animator.
 */
package com.peldalia.weatherwise.interfaces;

import com.nineoldandroids.animation.Animator;

public interface HUDItem{

    void refresh(boolean force);
    Animator getRefreshAnimator();
}
