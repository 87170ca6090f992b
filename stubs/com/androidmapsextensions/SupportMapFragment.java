/*
 * Stand-in for android-maps-extensions' SupportMapFragment: a blank view that holds the stand-in map and
 * the info window it shows. Nothing is drawn.
 */
package com.androidmapsextensions;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment
{
	private final GoogleMap map = new GoogleMap(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new FrameLayout(inflater.getContext());
	}

	public void getExtendedMapAsync(final OnMapReadyCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				callback.onMapReady(map);
			}
		});
	}

	public GoogleMap getExtendedMap()
	{
		return map;
	}
}
