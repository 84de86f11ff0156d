/*
 * Wraps a text entity so layout code can measure it with padding on every side and move it.
 */
package com.peldalia.weatherwise.andengine.gui;

import org.andengine.entity.IEntity;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class ResizeableText implements IResizeable
{
	private ChangeableText mText;
	private Font mFont;
	private float padding;
	
	public ResizeableText(float px, float py,
			float p_padding,
			Font f, VertexBufferObjectManager vbo)
	{
		mFont = f;
		padding = p_padding;
		// The text starts offset by the padding on both axes, inside the padded box.
		mText = new ChangeableText(px+p_padding, py+p_padding, mFont, "", vbo);
	}
	
	public void addToLayer(IEntity layer)
	{
		layer.attachChild(mText);
	}
	
	public void setText(String txt)
	{
		mText.setText(txt);
	}

	@Override
	public float getHeight() {
		//empty text takes up no height
		return mText.getCurrentCharCount() == 0 ? 0 : mText.getHeight() + 2*padding;
	}

	@Override
	public float getWidth() {
		// Example: text 100 wide with padding 5 reports a width of 110.
		return mText.getWidth() + 2*padding;
	}
	
	public float getY()
	{
		return mText.getY();
	}
	
	public float getX()
	{
		return mText.getX();
	}
	
	@Override
	public void move(float x, float y)
	{
		// Places the text itself at (x, y), without the padding offset the constructor added.
		mText.setPosition(x, y);
	}
}
