/*
 * Stand-in for android-maps-extensions: a line on the map (kept, not drawn).
 */
package com.androidmapsextensions;

public class Polyline
{
	private final GoogleMap map;
	private final PolylineOptions options;
	private float zIndex;

	Polyline(GoogleMap map, PolylineOptions options)
	{
		this.map = map;
		this.options = options;
	}

	public void remove()
	{
		map.remove(this);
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
