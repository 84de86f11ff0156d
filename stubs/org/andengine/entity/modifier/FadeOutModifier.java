/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: lowers the alpha from
 * 1 to 0.
 */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class FadeOutModifier extends SpanEntityModifier {

	public FadeOutModifier(final float pDuration) {
		super(pDuration, 1, 0);
	}

	@Override
	protected void onSetValue(final IEntity pEntity, final float pValue) {
		pEntity.setAlpha(pValue);
	}
}
