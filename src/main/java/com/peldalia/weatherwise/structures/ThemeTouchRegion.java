package com.peldalia.weatherwise.structures;

/**
 * A theme's touchable area: x is its centre and y its top edge, both as fractions of the camera
 * size; w and h are its size before scaling; link is where a touch leads.
 */
public class ThemeTouchRegion {
	public float x;
	public float y;
	public int w;
	public int h;
	public String link;

	public ThemeTouchRegion(float x, float y, int w, int h, String link) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.link = link;
	}
}
