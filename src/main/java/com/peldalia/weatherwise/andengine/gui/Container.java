package com.peldalia.weatherwise.andengine.gui;

import com.peldalia.weatherwise.andengine.extensions.Utils;

import java.util.ArrayList;

import org.andengine.entity.IEntity;
import org.andengine.entity.shape.RectangularShape;

/**
 * Lays out child IMeasurables in a row or column from an anchor corner at x,y. Nested Containers
 * are laid out and attached recursively.
 */
public class Container implements IMeasurable{

    //orientation
    public static final int ORIENTATION_VERTICAL=0;
    public static final int ORIENTATION_HORIZONTAL = 1;
    //alignment
    public static final int ALIGN_LEFT=0;
    public static final int ALIGN_RIGHT=1;
    public static final int ALIGN_CENTER=2;
    public static final int ALIGN_CENTER_H=3;
    public static final int ALIGN_CENTER_W=4;
    //anchor
    public static final int ANCHOR_TOP_LEFT=0;
    public static final int ANCHOR_BOTTOM_LEFT=1;
    // x,y with anchor top right means the upper right corner is at x,y
    // !!!not same as an andengine 0,0
    public static final int ANCHOR_TOP_RIGHT=2;
    public static final int ANCHOR_BOTTOM_RIGHT=3;



    private float x;
    private float y;
    float fixedH=0;
    float fixedW=0;
    boolean isFixedH=false;
    boolean isFixedW=false;
    boolean visible = true;
    private ArrayList<IMeasurable> contents;

    private int orientation;
    private int alignment;
    private int anchor;

    private RectangularShape background = null;

    private Padding padding;

    public Container(
            float x,
            float y,
            int align,
            Padding pad,
            int anch,
            int orient){
        this.x=x;
        this.y=y;
        this.alignment = align;
        this.padding = pad;

        contents = new ArrayList<IMeasurable>();
        this.anchor = anch;
        this.orientation = orient;
    }

    public Container(){
        this(0,0,ALIGN_LEFT,new Padding(0),ANCHOR_TOP_LEFT,ORIENTATION_VERTICAL);
    }

    public Container addChild(IMeasurable m){
        contents.add(m);
        return this;
    }

    public boolean removeChild(IMeasurable m){
        return contents.remove(m);
    }

    // add all sprites and Text objects and call this for each child container
    //  NOTE: user must add the scene itself
    public void addToLayer(IEntity layer){
        if( background != null )
            layer.attachChild(background);
        for (IMeasurable m : contents){
            if (m instanceof IEntity){
                layer.attachChild((IEntity)m);
            }else if (m instanceof Container){
                ((Container)m).addToLayer(layer);
            }
        }
    }
    public void removeFromLayer(IEntity layer){
        if( background != null )
            layer.detachChild(background);
        for (IMeasurable m : contents){
            if (m instanceof IEntity){
                layer.detachChild((IEntity)m);
            }else if (m instanceof Container){
                ((Container)m).removeFromLayer(layer);
            }
        }
    }

    /**
     * Positions the background and every child from the current x,y. The bottom anchors read
     * contents.get(0), so an empty container throws there.
     */
    public void layoutChildren(){
        float totalW = getWidth();
        float totalH = getHeight();
        float tX=x, tY = y;

        // subtract out padding from the total size
        float tH = totalH - padding.getTop() - padding.getBottom();
        float tW = totalW - padding.getLeft() - padding.getRight();

        // shift tracking x and y based on
        // desired anchor

        float opY;
        switch (anchor){
            case ANCHOR_TOP_LEFT:
                tY=y+padding.getTop();
                // Y is up-down, starting at the top so
                //  use positive y to go downwards
                opY=1;
                break;
            case ANCHOR_BOTTOM_LEFT:
                // Starts one first-child height above y, so the first child's bottom edge sits at
                // the padded bottom.
                tY=y-contents.get(0).getHeight() - padding.getBottom();
                // Y is up-down, starting at bottom, so
                //  use negative y to go upwards
                opY=-1;
                break;
            case ANCHOR_BOTTOM_RIGHT:
                // x,y is the LOWER RIGHT CORNER so
                //  we must always subtract out
                //  the total layout width!
                // Y is reversed, so we also subtract
                //  out the first child's height
                tX = x - totalW;

                tY=y-contents.get(0).getHeight() - padding.getBottom();

                // Y is up-down, starting at bottom, so
                //  use negative y to go upwards
                opY=-1;
                break;
            case ANCHOR_TOP_RIGHT:
            default:
                // x,y is the UPPER RIGHT CORNER so
                //  we must always subtract out
                //  the total layout width!
                tX = x - totalW;

                tY=y+padding.getTop();
                // Y is up-down, starting at the top so
                //  use positive y to go downwards
                opY=1;
                break;
        }


        if(background != null){
            // The background covers the laid-out area, so bottom-anchored layouts draw it upward
            // from y.
            float bgY = (anchor == ANCHOR_BOTTOM_LEFT || anchor == ANCHOR_BOTTOM_RIGHT) ? y - totalH : y;
            setBackgroundXYWH(tX,bgY,totalW,totalH);
        }

        if(orientation == ORIENTATION_VERTICAL){

                // Equal vertical slot per child, used only by ALIGN_CENTER. An empty list gives
                // infinity but no iterations.
                float step = tH / contents.size();

            // TODO: how do we achieve various combinations of ALIGN and ANCHOR?
                for (IMeasurable o : contents) {
                    switch (alignment) {
                        case ALIGN_RIGHT:
                            o.setPosition(tX + totalW - o.getWidth(), tY);
                            tY += o.getHeight() * opY;
                            break;
                        case ALIGN_CENTER:
                            o.setPosition(padding.getLeft() + tX + Utils.center(tW, o.getWidth()), tY);
                            // Center alignment steps down by the equal slot and ignores opY, so it
                            // always runs downward.
                            tY += step;
                            break;
                        case ALIGN_CENTER_W:
                            o.setPosition(Utils.center(totalW, o.getWidth()) + tX, tY);
                            tY += o.getHeight() * opY;
                            break;
                        case ALIGN_LEFT:
                        default:
                            o.setPosition(padding.getLeft() + tX, tY);
                            tY += o.getHeight() * opY;
                            break;
                    }
                }
        }else{

            // Equal horizontal slot per child, e.g. 300 width over 3 children gives 100 each, with
            // each child centered in its slot.
            float step = tW / contents.size();
            tX += padding.getLeft();

            if(alignment == ALIGN_CENTER &&
                    (anchor == ANCHOR_TOP_RIGHT || anchor == ANCHOR_BOTTOM_RIGHT)){
                // Resets tX because these branches add x - totalW back in themselves when
                // computing nX.
                tX = 0;
            }

            for (IMeasurable o: contents){
                switch (alignment) {
                    case ALIGN_CENTER:
                        float nX;
                        float nY;

                        if(anchor == ANCHOR_BOTTOM_LEFT) {
                            nX=tX + Utils.center(step, o.getWidth());
                            nY= padding.getTop() + tY + Utils.center(tH, o.getHeight());
                        }else if(anchor == ANCHOR_TOP_LEFT){
                            nX=tX + Utils.center(step, o.getWidth());
                            nY= padding.getTop() + tY+ Utils.center(tH, o.getHeight());
                        }else { //if anchor is right
                            nX = x - totalW + padding.getLeft() + tX
                                    + Utils.center(step, o.getWidth());
                            nY = y + padding.getTop()
                                    + Utils.center(tH, o.getHeight());
                        }

                        o.setPosition(nX,nY);

                        tX += step;
                        break;
                    case ALIGN_RIGHT:
                        o.setPosition(tX, tY);
                        tX += o.getWidth();
                        break;
                    case ALIGN_CENTER_H:
                        // Vertically centers against the full height from this.y, so it includes
                        // padding and ignores the anchor.
                        o.setPosition(tX, this.y + Utils.center(totalH, o.getHeight()));
                        tX += o.getWidth();
                        break;
                    case ALIGN_LEFT:
                    default:
                        o.setPosition(tX, tY);
                        tX += o.getWidth();
                        break;
                }
            }
        }
    }
    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setFixedHeight(boolean fixed, float height){
        this.isFixedH = fixed;
        this.fixedH = height;
    }
    public void setFixedWidth(boolean fixed, float width){
        this.isFixedW = fixed;
        this.fixedW = width;
    }

    /**
     * A fixed height wins even when hidden. A hidden, unfixed container measures 0, so siblings
     * close the gap.
     */
    public float getHeight(){
        float sum=0;
        if( isFixedH ){
            sum=fixedH;
        }else if( !isVisibile() ){
            sum=0;
        }else {
            sum = padding.getTop() + padding.getBottom();
            if (orientation == ORIENTATION_VERTICAL) {
                for (IMeasurable o : contents) {
                    sum += o.getHeight();
                }
            } else {
                // if horizontal we want
                // the HEIGHT TO BE THE TALLEST
                // child element
                float max = 0;
                for (IMeasurable o : contents) {
                    float temp = o.getHeight();
                    if (temp > max) {
                        max = temp;
                    }
                }
                sum += max;
            }
        }
        return sum;
    }

    public float getWidth(){
        float sum=0;
        if( isFixedW ){
            sum=fixedW;
        }else if( !isVisibile() ){
            sum=0;
        }else {
            sum = padding.getLeft() + padding.getRight();
            if (orientation == ORIENTATION_HORIZONTAL) {
                for (IMeasurable o : contents) {
                    sum += o.getWidth();
                }
            } else {
                // vertical, return widest child
                float max = 0;
                for (IMeasurable o : contents) {
                    float temp = o.getWidth();
                    if (temp > max) {
                        max = temp;
                    }
                }
                sum += max;
            }
        }
        return sum;
    }

    /**
     * Each move triggers a full relayout of the children.
     */
    public void setPosition(float x, float y){
        this.x=x;
        this.y=y;
        layoutChildren();
    }

    // before layout we must have one child
    // with the expected size!!!
    public void setBackground(RectangularShape s){
        background = s;
    }

    public RectangularShape getBackground(){
        return background;
    }

    // if layout() occurs this will be resized / layed out
    public void setBackgroundXYWH(float x, float y, float w, float h){
        background.setPosition(x,y);
        background.setWidth(w);
        background.setHeight(h);
    }

    public void setVisible(boolean visible){
        // Visibility is pushed to children only on a change, so a child toggled directly can fall
        // out of step with its container.
        if(this.visible != visible) {
            for (IMeasurable o : contents) {
                o.setVisible(visible);
            }
            if (background != null) {
                background.setVisible(visible);
            }
            this.visible = visible;
        }
    }
    public boolean isVisibile(){
        return visible;
    }
    public int getAlignment(){
        return alignment;
    }

    /**
     * Reset alignment for existing container
     * @param a
     */
    public void setAlignment(int a){
        alignment = a;
    }

}
