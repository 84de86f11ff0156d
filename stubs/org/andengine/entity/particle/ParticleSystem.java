/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: spawns particles at
 * its emitter at a rate between a minimum and a maximum per second (at most a maximum alive), runs
 * the initializers on each new one and the modifiers on each update, and drops the expired ones.
 */
package org.andengine.entity.particle;

import java.util.ArrayList;
import java.util.Iterator;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.particle.emitter.IParticleEmitter;
import org.andengine.entity.particle.initializer.IParticleInitializer;
import org.andengine.entity.particle.modifier.IParticleModifier;

public abstract class ParticleSystem<T extends IEntity> extends Entity {

	private final IParticleEmitter mParticleEmitter;
	private final float mRateMinimum;
	private final float mRateMaximum;
	private final int mParticlesMaximum;
	private final ArrayList<IParticleInitializer<T>> mParticleInitializers = new ArrayList<IParticleInitializer<T>>();
	private final ArrayList<IParticleModifier<T>> mParticleModifiers = new ArrayList<IParticleModifier<T>>();
	private final ArrayList<Particle<T>> mParticles = new ArrayList<Particle<T>>();
	private final float[] mPosition = new float[2];
	private boolean mParticlesSpawnEnabled = true;
	private float mParticlesDue;

	public ParticleSystem(final IParticleEmitter pParticleEmitter, final float pRateMinimum, final float pRateMaximum, final int pParticlesMaximum) {
		this.mParticleEmitter = pParticleEmitter;
		this.mRateMinimum = pRateMinimum;
		this.mRateMaximum = pRateMaximum;
		this.mParticlesMaximum = pParticlesMaximum;
	}

	protected abstract T onCreateEntity(float pX, float pY);

	public void addParticleInitializer(final IParticleInitializer<T> pParticleInitializer) {
		this.mParticleInitializers.add(pParticleInitializer);
	}

	public void addParticleModifier(final IParticleModifier<T> pParticleModifier) {
		this.mParticleModifiers.add(pParticleModifier);
	}

	public void setParticlesSpawnEnabled(final boolean pParticlesSpawnEnabled) {
		this.mParticlesSpawnEnabled = pParticlesSpawnEnabled;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		final Iterator<Particle<T>> it = this.mParticles.iterator();
		while (it.hasNext()) {
			final Particle<T> particle = it.next();
			particle.onUpdate(pSecondsElapsed);
			for (final IParticleModifier<T> modifier : this.mParticleModifiers) {
				modifier.onUpdateParticle(particle);
			}
			if (particle.isExpired()) {
				// Expired particles are dropped rather than kept for reuse, as AndEngine's
				// particle system does.
				it.remove();
			}
		}
		if (this.mParticlesSpawnEnabled) {
			final float rate = this.mRateMinimum + (float) Math.random() * (this.mRateMaximum - this.mRateMinimum);
			this.mParticlesDue += rate * pSecondsElapsed;
			while (this.mParticlesDue >= 1) {
				this.mParticlesDue--;
				// When the system is full, a due particle is dropped here; AndEngine's particle
				// system keeps it owed and spawns it once space frees up.
				if (this.mParticles.size() < this.mParticlesMaximum) {
					this.spawnParticle();
				}
			}
		}
	}

	private void spawnParticle() {
		this.mParticleEmitter.getPositionOffset(this.mPosition);
		final Particle<T> particle = new Particle<T>(this.onCreateEntity(this.mPosition[0], this.mPosition[1]));
		for (final IParticleInitializer<T> initializer : this.mParticleInitializers) {
			initializer.onInitializeParticle(particle);
		}
		for (final IParticleModifier<T> modifier : this.mParticleModifiers) {
			modifier.onInitializeParticle(particle);
		}
		this.mParticles.add(particle);
	}
}
