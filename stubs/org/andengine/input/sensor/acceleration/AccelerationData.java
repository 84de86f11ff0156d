/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: one reading of the
 * accelerometer.
 */
package org.andengine.input.sensor.acceleration;

public class AccelerationData {

	private final float mX, mY, mZ;

	public AccelerationData(final float pX, final float pY, final float pZ) {
		this.mX = pX;
		this.mY = pY;
		this.mZ = pZ;
	}

	public float getX() {
		return this.mX;
	}
}
