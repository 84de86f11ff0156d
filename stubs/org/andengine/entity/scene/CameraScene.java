/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a scene placed
 * relative to the camera.
 */
package org.andengine.entity.scene;

public class CameraScene extends Scene {
}
