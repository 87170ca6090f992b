/*
 * Stand-in for android-maps-extensions: a marker on the map (kept, not drawn).
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * Setters only change fields; removal first hides this marker's info window, if shown, through the
 * map.
 */
public class Marker
{
	private final GoogleMap map;
	private LatLng position;
	private String title, snippet;
	private BitmapDescriptor icon;
	private Object data;
	private boolean visible = true;

	Marker(GoogleMap map, MarkerOptions options)
	{
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		data = options.data;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public void setPosition(LatLng position)
	{
		this.position = position;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSnippet()
	{
		return snippet;
	}

	public void setSnippet(String snippet)
	{
		this.snippet = snippet;
	}

	public void setIcon(BitmapDescriptor icon)
	{
		this.icon = icon;
	}

	public Object getData()
	{
		return data;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void remove()
	{
		map.remove(this);
	}

	public boolean isInfoWindowShown()
	{
		return map.getMarkerShowingInfoWindow() == this;
	}

	public void showInfoWindow()
	{
		map.showInfoWindow(this);
	}

	public void hideInfoWindow()
	{
		if (isInfoWindowShown())
			map.showInfoWindow(null);
	}
}
