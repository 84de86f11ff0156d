/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: told of accelerometer
 * readings.
 */
package org.andengine.input.sensor.acceleration;

public interface IAccelerationListener {
	public void onAccelerationAccuracyChanged(AccelerationData pAccelerationData);

	public void onAccelerationChanged(AccelerationData pAccelerationData);
}
