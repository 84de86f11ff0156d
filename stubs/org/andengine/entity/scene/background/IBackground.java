/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: what is shown behind
 * a scene.
 */
package org.andengine.entity.scene.background;

public interface IBackground {
}
