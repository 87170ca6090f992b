/*
 * Moves a map marker from its current position to a target over a fixed three-second span, in
 * three ways that each hand the in-between points to a LatLngInterpolator. The GB variant drives
 * its own frames by re-posting a Runnable on a Handler about every 16 ms. The HC variant uses a
 * ValueAnimator and its update listener. The ICS variant uses an ObjectAnimator on the marker's
 * position property. Each reads the start position when called, and new Handler() binds to the
 * calling thread's Looper, so the GB variant needs a thread that has one.
 */
package com.welvotro.mapping;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.LatLng;

// Moves a marker from where it is to a new position
public class MarkerAnimation
{
	/**
	 * Animation length in milliseconds, shared by all three variants.
	 */
	static final int DURATION = 3000;

	public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator)
	{
		final LatLng startPosition = marker.getPosition();
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Elapsed time as a fraction clamped to 1; e.g. 1500 ms in gives t = 0.5, and the
				// accelerate-decelerate curve maps 0.5 to 0.5 before interpolating.
				float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) DURATION);
				marker.setPosition(latLngInterpolator.interpolate(interpolator.getInterpolation(t), startPosition, finalPosition));
				// Re-posting stops once t reaches 1, so the last frame is drawn with fraction 1.
				if (t < 1) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	public static void animateMarkerToHC(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator)
	{
		final LatLng startPosition = marker.getPosition();
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// getAnimatedFraction already includes ValueAnimator's default
				// accelerate-decelerate easing, so this eases the same way as the Handler variant.
				marker.setPosition(latLngInterpolator.interpolate(animation.getAnimatedFraction(), startPosition, finalPosition));
			}
		});
		valueAnimator.setDuration(DURATION);
		valueAnimator.start();
	}

	public static void animateMarkerToICS(Marker marker, LatLng finalPosition, final LatLngInterpolator latLngInterpolator)
	{
		TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
			@Override
			public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
				return latLngInterpolator.interpolate(fraction, startValue, endValue);
			}
		};
		// Property.of finds the marker's getPosition and setPosition by the name "position"; with
		// only an end value given, the animator reads the start value from the getter when it
		// starts.
		Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
		ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
		animator.setDuration(DURATION);
		animator.start();
	}
}
