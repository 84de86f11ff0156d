/*
 * Button that shows focus by dimming its sprite to 30% alpha and restoring full opacity otherwise.
 * The sprite is whatever setTouchArea receives, cast to Sprite, and that call also turns on
 * standard alpha blending so the alpha change is drawn.
 */
package com.peldalia.weatherwise.andengine.gui;

import android.opengl.GLES20;

import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.sprite.Sprite;

public class AlphaButton extends ButtonContainer{

    private Sprite image;

    public AlphaButton(
            float x,
            float y,
            int align ,
            Padding pad,
            int anch,
            int orient,
            ILWButtonListener listener,
            int id){

        super(x,y,align,pad,anch,orient,listener,id);

    }

    /**
     * ButtonContainer reaches this through onSelect, onDeselect and setRadioGroup, so setTouchArea
     * must run before any of them or image is still null.
     */
    public void setState(boolean hasFocus){
        if (hasFocus) {
            image.setAlpha(0.3f);
        } else {
            image.setAlpha(1.0f);
        }
    }

    // must be called explicitly outside of class
    public void setTouchArea(ITouchArea area){
        super.setTouchArea(area);
        image = (Sprite)area;
        image.setBlendFunction(GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

}
