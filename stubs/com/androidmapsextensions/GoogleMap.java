/*
 * Stand-in for android-maps-extensions' GoogleMap over Google Maps (no Google Play services here): it keeps
 * markers, lines, camera, map type, traffic and my-location, and shows a marker's info window by asking the
 * InfoWindowAdapter for its view and putting that view in the map's own view. Nothing is drawn.
 */
package com.androidmapsextensions;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Getters hand back copies of the marker and line lists, and moveCamera applies the update to the
 * kept position before calling the listener in the same call. An info window clears the fragment
 * view's children first, so at most one is attached; before the view exists only the marker is
 * recorded.
 */
public class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	private final SupportMapFragment fragment;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled, myLocationEnabled;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;
	private Marker infoWindowMarker;

	GoogleMap(SupportMapFragment fragment)
	{
		this.fragment = fragment;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers()
	{
		return new ArrayList<Marker>(markers);
	}

	void remove(Marker marker)
	{
		marker.hideInfoWindow();
		markers.remove(marker);
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline line = new Polyline(this, options);
		polylines.add(line);
		return line;
	}

	void remove(Polyline line)
	{
		polylines.remove(line);
	}

	public List<Polyline> getPolylines()
	{
		return new ArrayList<Polyline>(polylines);
	}

	public void clear()
	{
		showInfoWindow(null);
		markers.clear();
		polylines.clear();
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update.apply(camera);
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(camera);
	}

	public CameraPosition getCameraPosition()
	{
		return camera;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		cameraChangeListener = listener;
	}

	public int getMapType()
	{
		return mapType;
	}

	public void setMapType(int type)
	{
		mapType = type;
	}

	public boolean isTrafficEnabled()
	{
		return trafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled)
	{
		trafficEnabled = enabled;
	}

	public boolean isMyLocationEnabled()
	{
		return myLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		myLocationEnabled = enabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		infoWindowAdapter = adapter;
	}

	public Marker getMarkerShowingInfoWindow()
	{
		return infoWindowMarker;
	}

	void showInfoWindow(Marker marker)
	{
		infoWindowMarker = marker;
		ViewGroup mapView = (ViewGroup) fragment.getView();
		if (mapView == null)
			return;
		mapView.removeAllViews();
		if (marker != null && infoWindowAdapter != null)
		{
			View window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null)
				window = infoWindowAdapter.getInfoContents(marker);
			if (window != null)
				mapView.addView(window);
		}
	}
}
