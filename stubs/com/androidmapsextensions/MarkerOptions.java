/*
 * Stand-in for android-maps-extensions: what a new marker is to be.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * Unset fields stay null when a Marker copies them.
 */
public class MarkerOptions
{
	LatLng position;
	String title, snippet;
	BitmapDescriptor icon;
	Object data;

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet)
	{
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		this.icon = icon;
		return this;
	}

	public MarkerOptions data(Object data)
	{
		this.data = data;
		return this;
	}
}
