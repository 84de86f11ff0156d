/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: sets up each new
 * particle.
 */
package org.andengine.entity.particle.initializer;

import org.andengine.entity.IEntity;
import org.andengine.entity.particle.Particle;

public interface IParticleInitializer<T extends IEntity> {
	public void onInitializeParticle(Particle<T> pParticle);
}
