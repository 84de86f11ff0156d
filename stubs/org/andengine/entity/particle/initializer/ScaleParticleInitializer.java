/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: gives each new
 * particle a scale picked between the given bounds.
 */
package org.andengine.entity.particle.initializer;

import org.andengine.entity.IEntity;
import org.andengine.entity.particle.Particle;

public class ScaleParticleInitializer<T extends IEntity> implements IParticleInitializer<T> {

	private final float mMin, mMax;

	public ScaleParticleInitializer(final float pMin, final float pMax) {
		this.mMin = pMin;
		this.mMax = pMax;
	}

	@Override
	public void onInitializeParticle(final Particle<T> pParticle) {
		pParticle.getEntity().setScale(this.mMin + (float) Math.random() * (this.mMax - this.mMin));
	}
}
