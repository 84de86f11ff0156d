package com.peldalia.weatherwise.andengine.gui;

/**
 * Space a Container keeps inside its edges, in the order left, right, top, bottom.
 */
public class Padding
{
	private float left, right, top, bottom;

	/**
	 * The same space on all four sides.
	 */
	public Padding(float all)
	{
		this(all, all, all, all);
	}

	/**
	 * Arguments run left, right, top, bottom, not the left, top, right, bottom order of
	 * View.setPadding.
	 */
	public Padding(float left, float right, float top, float bottom)
	{
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	public float getLeft()
	{
		return left;
	}

	public float getRight()
	{
		return right;
	}

	public float getTop()
	{
		return top;
	}

	public float getBottom()
	{
		return bottom;
	}
}
