/*
 * Checks the live map after the first load. Each route gets a polyline in its color. A stop served
 * by two routes gets a single marker whose snippet names both routes. Moving buses are shown and a
 * parked one is hidden. The camera is centred on the system and zoomed in, and first ETAs are
 * filled. The second test lets a resume's bus refresh run before the first load and checks that
 * buses still appear.
 */
package com.welvotro.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.Polyline;
import com.google.android.gms.maps.model.CameraPosition;
import com.welvotro.AppTest;
import com.welvotro.background.GetAVLSdata;
import com.welvotro.smarttraxx.DoubleDrawerActivity;
import com.welvotro.smarttraxx.GlobalVariables;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class MapFragmentTest extends AppTest {

    @Test
    public void liveMapShowsRoutesStopsBusesAndFirstEtas() throws Exception {
        openMap("Central University");

        List<Integer> colors = new ArrayList<>();
        for (Polyline line : map().getPolylines())
            colors.add(line.getColor());
        assertEquals(List.of(Color.BLUE, Color.RED, Color.parseColor("#00A000")), colors);

        int unionMarkers = 0;
        for (Marker m : map().getMarkers()) {
            if (m.getTitle().equals("Student Union")) {
                unionMarkers++;
                assertEquals("Blue Line\nRed Line", m.getSnippet());
            }
        }
        // Student Union lies on two routes yet gets exactly one marker.
        assertEquals(1, unionMarkers);

        assertTrue(marker("Blue 1").isVisible());
        assertTrue(marker("Red 1").isVisible());
        assertFalse(marker("Blue 2").isVisible()); // parked

        CameraPosition camera = map().getCameraPosition();
        assertEquals(40.0, camera.target.latitude, 0.01);
        assertEquals(-83.01, camera.target.longitude, 0.01);
        // A zoom above 12 shows that the camera closed in on the system.
        assertTrue(camera.zoom > 12);

        assertEquals("Student Union", GlobalVariables.busLookup.get("Blue 1").getNextStop());
        assertTrue(GlobalVariables.nextStopETA.containsKey("500"));
    }

    // The rider leaves and comes back while the map loads: the return's bus refresh lands first
    @Test
    public void busesShowWhenTheScreenReturnsDuringTheFirstLoad() throws Exception {
        Intent intent = startedActivity(startApp("Central University"));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<DoubleDrawerActivity> main = Robolectric.buildActivity(DoubleDrawerActivity.class, intent).setup();
        idleUntil(() -> shadowOf(main.get()).peekNextStartedService() != null);
        // The first load's intent is taken off the queue but not run, so that it can be run last.
        Intent firstLoad = shadowOf(main.get()).getNextStartedService();

        // Pausing and resuming makes the screen queue another service, which runStartedService
        // runs next.
        main.pause().resume();
        runStartedService(main.get());
        // The held first load runs last, and Blue 1 must still be shown after it.
        Robolectric.buildIntentService(GetAVLSdata.class, firstLoad).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(marker("Blue 1"));
        assertTrue(marker("Blue 1").isVisible());
    }
}
