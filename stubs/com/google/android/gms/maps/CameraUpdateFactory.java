/*
 * Stand-in for Google Maps (play-services-maps): the camera moves the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	public static CameraUpdate newLatLng(final LatLng latLng)
	{
		return new CameraUpdate() {
			public CameraPosition apply(CameraPosition current)
			{
				return new CameraPosition(latLng, current.zoom);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom)
	{
		return new CameraUpdate() {
			public CameraPosition apply(CameraPosition current)
			{
				return new CameraPosition(current.target, zoom);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
	{
		return fixed(new CameraPosition(latLng, zoom));
	}

	/**
	 * Padding and view size are ignored here, and the zoom is fitted to a fixed 1024 px view;
	 * Google Maps fits the box inside the given or actual map size less the padding.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
	{
		return fixed(fit(bounds));
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding)
	{
		return fixed(fit(bounds));
	}

	// The closest zoom (256 px tiles on a 1024 px view) at which the whole box is in sight
	private static CameraPosition fit(LatLngBounds bounds)
	{
		double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
				bounds.northeast.longitude - bounds.southwest.longitude);
		float zoom = span <= 0 ? 21 : (float) Math.min(21, Math.log(360 * 4 / span) / Math.log(2));
		return new CameraPosition(bounds.getCenter(), zoom);
	}

	private static CameraUpdate fixed(final CameraPosition position)
	{
		return new CameraUpdate() {
			public CameraPosition apply(CameraPosition current)
			{
				return position;
			}
		};
	}
}
