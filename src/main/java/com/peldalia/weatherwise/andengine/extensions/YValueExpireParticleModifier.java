/*
 * Particle modifier that expires a particle once its entity's Y leaves the band from fromY to toY,
 * checked on every update; initialization does nothing. The bounds are inclusive: with 0 and 480,
 * a particle at y=480 lives and one at 481 expires.
 */
package com.peldalia.weatherwise.andengine.extensions;

import org.andengine.entity.particle.Particle;
import org.andengine.entity.particle.modifier.IParticleModifier;
import org.andengine.entity.shape.RectangularShape;

/**
 * Expire a particle once its Y value leaves the range between fromY and toY
 */
public class YValueExpireParticleModifier<T extends RectangularShape> implements IParticleModifier<T> {

    final float fromY;
    final float toY;

    public YValueExpireParticleModifier(float pFromY, float pToY){
        this.fromY = pFromY;
        this.toY = pToY;
    }

    @Override
    public void onInitializeParticle(Particle<T> pParticle) {

    }

    @Override
    public void onUpdateParticle(Particle<T> pParticle) {

        final float y = pParticle.getEntity().getY();

        if(y > toY || y < fromY)
            pParticle.setExpired(true);
    }
}
