/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a scene laid over the
 * camera (heads-up display).
 */
package org.andengine.engine.camera.hud;

import org.andengine.entity.scene.CameraScene;

public class HUD extends CameraScene {
}
