/*
 * Stand-in for android-maps-extensions: a line on the map (kept, not drawn).
 */
package com.androidmapsextensions;

public class Polyline
{
	private final PolylineOptions options;
	private float zIndex;

	Polyline(PolylineOptions options)
	{
		this.options = options;
	}

	public int getColor()
	{
		return options.color;
	}

	public void setZIndex(float zIndex)
	{
		this.zIndex = zIndex;
	}
}
