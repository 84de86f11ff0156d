/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: the callback of a
 * TimerHandler.
 */
package org.andengine.engine.handler.timer;

public interface ITimerCallback {
	public void onTimePassed(TimerHandler pTimerHandler);
}
