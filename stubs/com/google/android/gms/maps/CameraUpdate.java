/*
 * Stand-in for Google Maps (play-services-maps): a move of the camera, worked out from where it is.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate
{
	public abstract CameraPosition apply(CameraPosition current);
}
