/*
 * Stand-in for android-maps-extensions: a line on the map (kept, not drawn).
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Polyline
{
	private final PolylineOptions options;
	private float zIndex;

	Polyline(PolylineOptions options)
	{
		this.options = options;
	}

	public List<LatLng> getPoints()
	{
		return options.points;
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
