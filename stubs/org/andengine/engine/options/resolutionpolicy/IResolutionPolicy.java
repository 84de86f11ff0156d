/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: how the surface is
 * sized on the screen.
 */
package org.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
}
