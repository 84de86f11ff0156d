/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: runs modifiers one
 * after the other.
 */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class SequenceEntityModifier implements IEntityModifier {

	private final IEntityModifier[] mEntityModifiers;
	private int mCurrent;

	/**
	 * Takes no listener, unlike AndEngine, whose constructors can also take one told when the
	 * sequence finishes.
	 */
	public SequenceEntityModifier(final IEntityModifier... pEntityModifiers) {
		this.mEntityModifiers = pEntityModifiers;
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final IEntity pEntity) {
		float left = pSecondsElapsed;
		while (left > 0 && !this.isFinished()) {
			final IEntityModifier current = this.mEntityModifiers[this.mCurrent];
			left -= current.onUpdate(left, pEntity);
			if (current.isFinished()) {
				this.mCurrent++;
			} else {
				break;
			}
		}
		return pSecondsElapsed - left;
	}

	@Override
	public boolean isFinished() {
		return this.mCurrent >= this.mEntityModifiers.length;
	}

	@Override
	public void reset() {
		this.mCurrent = 0;
		for (final IEntityModifier modifier : this.mEntityModifiers) {
			modifier.reset();
		}
	}
}
