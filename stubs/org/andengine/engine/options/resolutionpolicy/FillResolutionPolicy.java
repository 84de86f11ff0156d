/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: the surface fills the
 * whole screen.
 */
package org.andengine.engine.options.resolutionpolicy;

public class FillResolutionPolicy implements IResolutionPolicy {
}
