package com.welvotro.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.Polyline;
import com.google.android.gms.maps.model.CameraPosition;
import com.welvotro.AppTest;
import com.welvotro.smarttraxx.GlobalVariables;

import org.junit.Test;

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
        assertEquals(1, unionMarkers);

        assertTrue(marker("Blue 1").isVisible());
        assertTrue(marker("Red 1").isVisible());
        assertFalse(marker("Blue 2").isVisible()); // parked

        CameraPosition camera = map().getCameraPosition();
        assertEquals(40.0, camera.target.latitude, 0.01);
        assertEquals(-83.01, camera.target.longitude, 0.01);
        assertTrue(camera.zoom > 12);

        assertEquals("Student Union", GlobalVariables.busLookup.get("Blue 1").getNextStop());
        assertTrue(GlobalVariables.nextStopETA.containsKey("500"));
    }
}
