/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: where new particles
 * appear.
 */
package org.andengine.entity.particle.emitter;

public interface IParticleEmitter {
	/**
	 * Puts the x and y of a new particle into pOffset.
	 */
	public void getPositionOffset(float[] pOffset);
}
