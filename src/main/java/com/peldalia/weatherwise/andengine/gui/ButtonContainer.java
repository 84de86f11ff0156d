package com.peldalia.weatherwise.andengine.gui;

import org.andengine.entity.scene.ITouchArea;
import org.andengine.input.touch.TouchEvent;

/**
 * Touchable layout container. Hit testing is delegated to the area given in setTouchArea, which
 * must be set before any contains or coordinate call.
 */
public abstract class ButtonContainer
        extends SpriteContainer
        implements org.andengine.entity.scene.ITouchArea, ISpriteButton {

    //default is true
    private boolean enabled = true;
    private ILWButtonListener listener;

    private ITouchArea useForTouchArea;

    private LWRadioGroup group;

    private int id;
    private int gId;

    public void setRadioGroup(LWRadioGroup group){
        this.group = group;
        // The group's index for this button is kept so that onSelect can ask the group to select
        // it.
        this.gId = group.addToRadioGroup(this);
        // ensure we start deselected
        onDeselect();
    }

    public ButtonContainer(
            float x,
            float y,
            int align ,
            Padding pad,
            int anch,
            int orient,
            ILWButtonListener listener,
            int id){
        super(x,y,align,pad,anch,orient);

        this.listener = listener;
        this.id = id;
    }

    public void setEnabled(boolean enabled){
        this.enabled=enabled;
    }

    //pressed or toggled to visual focus
    public abstract void setState(boolean hasFocus);

    public void onSelect(){
        if( group != null){
            // Inside a group, the group handles focus so that only one member is shown selected.
            group.selectButton(gId);
        }else {
            //show focused state
            setState(true);
        }
    }
    // reverse transform
    public void onDeselect(){
        if(group == null) {
            setState(false);
        }
        //otherwise group will deselect
    }
    public void onClick(){
        // in all cases we want to deselect if applicable
        // but if group is present will be deselected by group.
        onDeselect();
        if(listener != null) {
            listener.onClick(id);
        }
    }

    @Override
    public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
                                 final float pTouchAreaLocalX,
                                 final float pTouchAreaLocalY) {
        boolean result = false;
        //if button is enabled and visible
        //then process the click
        if (enabled && visible) {
            // The event is reported as consumed whenever the button is enabled and visible, even
            // for moves and cancels.
            result = true;

            final float touchX = pSceneTouchEvent.getX();
            final float touchY = pSceneTouchEvent.getY();

            switch( pSceneTouchEvent.getAction() ) {
                case TouchEvent.ACTION_DOWN:
                    onSelect();
                    break;
                case TouchEvent.ACTION_UP:
                    // A click fires on ACTION_UP even if the finger has slid off after
                    // ACTION_DOWN.
                    onClick();
                default:
                    break;
            }
        }
        return result;
    }

    public void setOnClickListener(ILWButtonListener obj){
        listener = obj;
    }

    //TODO: WARNING, MUST ENSURE THIS IS SET FOR THIS CLASS!
    public void setTouchArea(org.andengine.entity.scene.ITouchArea touchArea){
        useForTouchArea = touchArea;
    }
    public boolean contains(float px, float py){
        return useForTouchArea.contains(px,py);
    }
    public float[] convertLocalToSceneCoordinates(float px, float py){
        return useForTouchArea.convertLocalToSceneCoordinates(px,py);
    }
    public float[] convertSceneToLocalCoordinates(float px, float py){
        return useForTouchArea.convertSceneToLocalCoordinates(px,py);
    }
}
