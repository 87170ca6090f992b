/*
 * Stand-in for Google Maps (play-services-maps), whose served builds need Google Play services to render:
 * a position in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng
{
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude)
	{
		// Values are kept as given, unlike Google Maps, which clamps latitude to -90..90 and wraps
		// longitude into -180..180.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString()
	{
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
