/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: raises the alpha from
 * 0 to 1.
 */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class FadeInModifier extends SpanEntityModifier {

	public FadeInModifier(final float pDuration) {
		super(pDuration, 0, 1);
	}

	@Override
	protected void onSetValue(final IEntity pEntity, final float pValue) {
		pEntity.setAlpha(pValue);
	}
}
