/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: an entity with a
 * shape, which can be touched.
 */
package org.andengine.entity.shape;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;

public interface IShape extends IEntity, ITouchArea {
	public void setBlendFunction(int pBlendFunctionSource, int pBlendFunctionDestination);
}
