/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: something updated
 * with the time elapsed.
 */
package org.andengine.engine.handler;

public interface IUpdateHandler {
	public void onUpdate(float pSecondsElapsed);

	public void reset();
}
