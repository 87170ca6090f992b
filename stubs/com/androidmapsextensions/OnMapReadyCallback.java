/*
 * Stand-in for android-maps-extensions over Google Maps (no Google Play services here): told when the map is ready.
 */
package com.androidmapsextensions;

public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap map);
}
