/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: gives each new
 * particle a acceleration picked between the given bounds on each axis.
 */
package org.andengine.entity.particle.initializer;

import org.andengine.entity.IEntity;
import org.andengine.entity.particle.Particle;

public class AccelerationParticleInitializer<T extends IEntity> implements IParticleInitializer<T> {

	private final float mMinX, mMaxX, mMinY, mMaxY;

	public AccelerationParticleInitializer(final float pMinX, final float pMaxX, final float pMinY, final float pMaxY) {
		this.mMinX = pMinX;
		this.mMaxX = pMaxX;
		this.mMinY = pMinY;
		this.mMaxY = pMaxY;
	}

	@Override
	public void onInitializeParticle(final Particle<T> pParticle) {
		pParticle.setAcceleration(this.mMinX + (float) Math.random() * (this.mMaxX - this.mMinX), this.mMinY + (float) Math.random() * (this.mMaxY - this.mMinY));
	}
}
