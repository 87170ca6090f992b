/*
 * Drives the map screen's jobs after openMap. The refresh button and the timed update put bus
 * markers back or animate them to their reported positions. The location, traffic, show-all,
 * stop-toggle and map-type controls each flip their map setting, and the map type is saved in
 * prefs. Info windows add a next arrival only while it is still ahead, and the ETA drawer lists
 * arrivals for a chosen route and stop and saves the choice. Helpers click toolbar items by title,
 * let the drawer slide open, read adapter items as strings and read the info window's snippet.
 */
package com.welvotro.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.welvotro.AppTest;
import com.welvotro.custom_objects.BusInfo;
import com.welvotro.smarttraxx.DoubleDrawerActivity;
import com.welvotro.smarttraxx.GlobalVariables;
import com.welvotro.smarttraxx.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MapJobsTest extends AppTest {

    @Test
    public void refreshPutsBusesBackAtTheirReportedPositions() throws Exception {
        DoubleDrawerActivity main = openMap("Central University");
        // Moves the marker far away, so only the refresh can bring it back.
        marker("Blue 1").setPosition(new LatLng(0, 0));

        main.findViewById(R.id.refresh).performClick();
        // The wait indicator shows while the queued service is still pending; after the service
        // runs the button returns and the indicator is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.refreshWait).getVisibility());
        runStartedService(main);

        // A tolerance of 1e-9 means the exact reported position.
        assertPosition(40.0004, -83.0128, marker("Blue 1"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.refresh).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.refreshWait).getVisibility());
    }

    @Test
    public void timedUpdateAnimatesBusesToTheirCurrentPositions() throws Exception {
        openMap("Central University");
        // Changes the reported position under the marker, which the timed update should then
        // follow.
        BusInfo blue1 = GlobalVariables.routeBuses.get("1").get(0);
        blue1.busLat = 40.001;
        blue1.busLong = -83.01;

        ShadowChoreographer.setPaused(true); // animation frames advance only with the clock
        // Starts one timed update by hand instead of waiting for its schedule.
        GlobalVariables.mapFrag.new busTimer().execute();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second the marker is still on its way; three more seconds let it reach the
        // target.
        assertNotEquals(40.001, marker("Blue 1").getPosition().latitude, 1e-6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertPosition(40.001, -83.01, marker("Blue 1"));
        assertTrue(marker("Blue 1").isVisible());
    }

    @Test
    public void mapControls() throws Exception {
        DoubleDrawerActivity main = openMap("Central University");

        main.findViewById(R.id.myLoc).performClick();
        // myLoc and showTraffic each flip their setting on every click.
        assertTrue(map().isMyLocationEnabled());
        main.findViewById(R.id.myLoc).performClick();
        assertFalse(map().isMyLocationEnabled());

        main.findViewById(R.id.showTraffic).performClick();
        assertTrue(map().isTrafficEnabled());
        main.findViewById(R.id.showTraffic).performClick();
        assertFalse(map().isTrafficEnabled());

        // Moves the camera far away first, so it is showAll's refit that brings it back to the
        // system.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        main.findViewById(R.id.showAll).performClick();
        assertEquals(40.0, map().getCameraPosition().target.latitude, 0.01);
        assertTrue(map().getCameraPosition().zoom > 12);

        // The stop toggle hides stop markers but leaves bus markers visible.
        clickMenu(main, "Toggle bus stops");
        assertFalse(marker("Student Union").isVisible());
        assertTrue(marker("Blue 1").isVisible());
        clickMenu(main, "Toggle bus stops");
        assertTrue(marker("Student Union").isVisible());

        main.findViewById(R.id.changeMap).performClick();
        ShadowAlertDialog types = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Satellite Map", types.getItems()[0].toString());
        types.clickOnItem(0);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
        // Satellite is saved as true under mapType. A new main screen opened with the same prefs
        // starts in satellite, and map() then reads that screen's map.
        assertTrue(prefs().getBoolean("mapType", false));
        openMain(new Intent(app(), DoubleDrawerActivity.class));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
    }

    @Test
    public void infoWindowsShowUpcomingArrivals() throws Exception {
        openMap("Central University");
        // 11:59 PM is later than any clock reading resetApp allows, since it keeps the device hour
        // near noon.
        GlobalVariables.nextStopETA.put("500", "11:59 PM");

        marker("Student Union").showInfoWindow();
        assertEquals("Blue Line\nRed Line\nNext Estimated Arrival:11:59 PM", infoSnippet());

        marker("Blue 1").showInfoWindow();
        // A bus's window names its route, its next stop and that stop's arrival from nextStopETA.
        assertEquals("Blue Line\nNext Stop:Student Union\nETA:11:59 PM", infoSnippet());

        // 12:00 AM is the earliest time of day, so the arrival counts as past and the line is left
        // out.
        GlobalVariables.nextStopETA.put("500", "12:00 AM"); // already past
        marker("Student Union").showInfoWindow();
        assertEquals("Blue Line\nRed Line", infoSnippet());
    }

    @Test
    public void etaDrawerShowsArrivalsForTheChosenRouteAndStop() throws Exception {
        DoubleDrawerActivity main = openMap("Central University");
        clickMenu(main, "ETA");
        assertTrue(drawerOpen(main));

        Spinner routes = (Spinner) main.findViewById(R.id.routeSpin);
        Spinner stops = (Spinner) main.findViewById(R.id.stopSpin);
        // With the routes listed as Blue, Green, Red, index 2 is Red Line.
        assertEquals(List.of("Blue Line", "Green Loop", "Red Line"), items(routes));
        routes.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("North Residence Halls", "Student Union", "Medical Center"), items(stops));
        stops.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Both spinner positions are saved, under etaRouteSpin and etaStopSpin.
        assertEquals(2, prefs().getInt("etaRouteSpin", -1));
        assertEquals(2, prefs().getInt("etaStopSpin", -1));

        List<String> arrivals = items((AdapterView<?>) main.findViewById(R.id.lvArrivals));
        assertEquals(3, arrivals.size());
        for (String time : arrivals)
            assertTrue(time, time.matches("\\d{1,2}:\\d{2} [AP]M"));

        // The window is closed first, so the refresh is what reopens it. It then shows the chosen
        // stop's first listed arrival.
        marker("Medical Center").hideInfoWindow();
        main.findViewById(R.id.btnRefresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(arrivals, items((AdapterView<?>) main.findViewById(R.id.lvArrivals)));
        assertEquals("Red Line\nNext Estimated Arrival:" + arrivals.get(0), infoSnippet());
    }

    // Green 1 left Recreation Center at its lastStopDate and is back after 4 legs of 120 s and 3 stops of 30 s
    @Test
    public void etaDrawerShowsWhenTheBusIsNextAtTheStop() throws Exception {
        DoubleDrawerActivity main = openMap("Central University");
        SimpleDateFormat gmt = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // lastStopDate is UTC, so parsing it with a UTC formatter gives the true instant the bus
        // left.
        long left = gmt.parse(GlobalVariables.routeBuses.get("3").get(0).getLastStopDate()).getTime();

        // Route index 1 is Green Loop, and stop index 0 is Recreation Center.
        clickMenu(main, "ETA");
        ((Spinner) main.findViewById(R.id.routeSpin)).setSelection(1);
        ((Spinner) main.findViewById(R.id.stopSpin)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Recreation Center", ((Spinner) main.findViewById(R.id.stopSpin)).getSelectedItem());
        // 4 × 120 s + 3 × 30 s = 570 s, which is 570,000 ms after it left.
        String back = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(left + 570_000));
        assertEquals(back, items((AdapterView<?>) main.findViewById(R.id.lvArrivals)).get(0));
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
    }

    private static void clickMenu(DoubleDrawerActivity main, String title) {
        // Items are matched by title, and every match is performed.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle()))
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the drawer slide in as the screen would draw it
    private static boolean drawerOpen(DoubleDrawerActivity main) {
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View drawer = main.findViewById(R.id.right_drawer);
        // Up to 100 frames of 16 ms each, with computeScroll moving the slide on every frame.
        for (int i = 0; i < 100 && !layout.isDrawerOpen(drawer); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
        return layout.isDrawerOpen(drawer);
    }

    private static List<String> items(AdapterView<?> view) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++)
            items.add(view.getItemAtPosition(i).toString());
        return items;
    }

    private static String infoSnippet() {
        // The info window's snippet is found by id inside the map fragment's view.
        View mapView = GlobalVariables.mapFrag.getChildFragmentManager().findFragmentById(R.id.map).getView();
        return ((TextView) mapView.findViewById(R.id.infoSnippet)).getText().toString();
    }

    private static void assertPosition(double lat, double lng, Marker marker) {
        // A tolerance of 1e-9 means the positions must match exactly.
        assertEquals(lat, marker.getPosition().latitude, 1e-9);
        assertEquals(lng, marker.getPosition().longitude, 1e-9);
    }
}
