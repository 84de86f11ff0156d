/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: changes an entity
 * over time.
 */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public interface IEntityModifier {
	/**
	 * @return the seconds used, at most pSecondsElapsed.
	 */
	public float onUpdate(float pSecondsElapsed, IEntity pEntity);

	public boolean isFinished();

	public void reset();
}
