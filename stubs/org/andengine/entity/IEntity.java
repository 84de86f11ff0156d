/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a thing in a scene.
 */
package org.andengine.entity;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;

/**
 * Declares far fewer members than AndEngine's IEntity, which also has, for example, getRotation
 * and sortChildren.
 */
public interface IEntity {
	public float getX();

	public float getY();

	public void setPosition(float pX, float pY);

	public boolean isVisible();

	public void setVisible(boolean pVisible);

	public void setAlpha(float pAlpha);

	public void setColor(float pRed, float pGreen, float pBlue);

	public void setRotation(float pRotation);

	public void setScale(float pScale);

	public void setZIndex(int pZIndex);

	public void setUserData(Object pUserData);

	public IEntity getParent();

	public void setParent(IEntity pParent);

	public int getChildCount();

	public IEntity getChildByIndex(int pIndex);

	public void attachChild(IEntity pEntity);

	public boolean detachChild(IEntity pEntity);

	public boolean detachSelf();

	public void registerEntityModifier(IEntityModifier pEntityModifier);

	public boolean unregisterEntityModifier(IEntityModifier pEntityModifier);

	public void clearEntityModifiers();

	public void registerUpdateHandler(IUpdateHandler pUpdateHandler);

	public void onUpdate(float pSecondsElapsed);
}
