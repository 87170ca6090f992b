/*
 * Robolectric tests of the screens reached from the main screen's left drawer: route filtering on
 * the map, announcements and the read state behind the badge, the schedule, the BusBuzz page,
 * Settings and Exit. Each test opens the live map of a system and then drives the drawer through
 * pick. pick clicks a row, idles the main looper and, for the map, waits for its first load before
 * returning the fragment now in the content frame. List rows are read through texts and the badge
 * through badge, while static fields of GlobalVariables and the UserPreferences file are set or
 * checked directly.
 */
package com.welvotro.smarttraxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.Polyline;
import com.welvotro.AppTest;
import com.welvotro.mapping.Map_Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ScreensTest extends AppTest {

    @Test
    public void drawerListsTheScreensAndPickingOneShowsIt() throws Exception {
        DoubleDrawerActivity main = openMap("Central University");
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer rows in order: positions 0 to 4 swap fragments, 5 opens Settings as its own
        // activity, and 6 exits.
        assertEquals(List.of("Map", "Routes", "Alerts", "Schedule", "BusBuzz", "Settings", "Exit"), texts(drawer, R.id.title));

        Class<?>[] screens = {Map_Fragment.class, Route_Fragment.class, Alert_Fragment.class, Schedule_Fragment.class, BusBuzz_Fragment.class};
        // Visits the map last so that each position indexes screens directly and the drawer ends
        // where it started; every fragment shown must also be resumed.
        for (int pos : new int[] {1, 2, 3, 4, 0}) {
            Fragment shown = pick(main, pos);
            assertEquals(screens[pos], shown.getClass());
            assertTrue(shown.isResumed());
        }
        pick(main, 5);
        assertEquals(Settings_Slide.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routesScreenChoosesTheRoutesShownOnTheMap() throws Exception {
        DoubleDrawerActivity main = openMap("Central University");
        // An empty filter means every route is shown and checked.
        GlobalVariables.filteredRoutes = ""; // no choice: all routes
        ListView routes = (ListView) pick(main, 1).getView().findViewById(R.id.routeList);
        assertEquals(List.of("Blue Line", "Red Line", "Green Loop"), texts(routes, android.R.id.text1));
        for (int i = 0; i < 3; i++)
            assertTrue(routes.isItemChecked(i));

        shadowOf(routes).performItemClick(1); // Red Line off
        assertFalse(routes.isItemChecked(1));
        // Turning Red Line off leaves "1,3" in both GlobalVariables and the filterRoutes
        // preference.
        assertEquals("1,3", GlobalVariables.filteredRoutes);
        assertEquals("1,3", pref("filterRoutes"));

        pick(main, 0);
        // After the started service is run, only the Blue Line and Green Loop colors remain, in
        // list order.
        runStartedService(main);
        List<Integer> colors = new ArrayList<>();
        for (Polyline line : map().getPolylines())
            colors.add(line.getColor());
        assertEquals(List.of(Color.BLUE, Color.parseColor("#00A000")), colors);
        // Science Park keeps its marker, while North Residence Halls and Medical Center lose
        // theirs along with Red Line.
        assertNotNull(marker("Science Park"));
        assertNull(marker("North Residence Halls"));
        assertNull(marker("Medical Center"));
    }

    @Test
    public void readingAnAnnouncementMarksItReadOnTheMapBadge() throws Exception {
        // Only a Lakeside Transit entry is stored, so both Central University announcements still
        // count as unread.
        app().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("readNews", "Lakeside Transit|1").apply();
        DoubleDrawerActivity main = openMap("Central University");
        assertEquals("2", badge(main));

        ListView alerts = (ListView) pick(main, 2).getView().findViewById(R.id.alertList);
        assertEquals(List.of("Welcome back!", "Stadium stop closed Saturday"), texts(alerts, android.R.id.text1));
        // Opening the first announcement shows its full text and records it as read, appending a
        // Central University entry after the existing Lakeside one.
        shadowOf(alerts).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Fall shuttle service starts Monday. Buses run every 10 minutes from 7 AM to midnight.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Lakeside Transit|1±Central University|1", pref("readNews"));

        dialog.dismiss();
        // Returning to the map recounts the badge, leaving one unread.
        pick(main, 0);
        assertEquals("1", badge(main));
    }

    @Test
    public void alertsSayWhenASystemHasNoAnnouncements() throws Exception {
        DoubleDrawerActivity main = openMap("Lakeside Transit");
        // A system with no announcements hides the badge, and the list shows one placeholder row
        // instead of being empty.
        assertNull(badge(main));
        ListView alerts = (ListView) pick(main, 2).getView().findViewById(R.id.alertList);
        assertEquals(List.of("No announcements available"), texts(alerts, android.R.id.text1));
    }

    @Test
    public void scheduleShowsTheSystemsSchedule() throws Exception {
        View schedule = pick(openMap("Central University"), 3).getView();
        assertEquals("Fall Shuttle Schedule", ((TextView) schedule.findViewById(R.id.scheduleTitle)).getText().toString());
        String text = ((TextView) schedule.findViewById(R.id.scheduleText)).getText().toString();
        // The text starts with the title line and the Blue Line entry and ends with the holiday
        // note; the message argument prints the full text on failure.
        assertTrue(text, text.startsWith("Fall Shuttle Schedule\nBlue Line: Mon-Fri 7:00 AM - 12:00 AM, every 10 min\n"));
        assertTrue(text, text.endsWith("\nNo service on university holidays."));
    }

    @Test
    public void busBuzzLoadsTheSystemsBusBuzzPage() throws Exception {
        WebView web = (WebView) pick(openMap("Central University"), 4).getView().findViewById(R.id.busBuzzWeb);
        assertEquals("https://busbuzz.example/centralu", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void exitForgetsTheSystemAndReturnsToTheSelection() throws Exception {
        DoubleDrawerActivity main = openMap("Central University");
        assertEquals(Long.valueOf(101), server.clientRows().get(GlobalVariables.registrationID));

        // Exit unregisters the install on the server, clears the system and route filter in both
        // preferences and GlobalVariables, opens Transit_Selection and finishes the main screen.
        pick(main, 6);
        assertFalse(server.clientRows().containsKey(GlobalVariables.registrationID));
        assertEquals("", pref("system"));
        assertEquals("", pref("filterRoutes"));
        assertEquals("", GlobalVariables.busSystem);
        assertEquals("", GlobalVariables.filteredRoutes);
        assertEquals(Transit_Selection.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    // A chosen route whose id holds another's (121 holds 21)
    @Test
    public void onlyTheChosenRouteIsShown() throws Exception {
        // Stored before the map opens so its first load applies the filter; one polyline and only
        // Navy Pier's marker show that id 121 was matched whole.
        app().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("filterRoutes", "121").apply();
        openMap("Lakeside Transit");
        assertEquals(1, map().getPolylines().size());
        assertNotNull(marker("Navy Pier"));
        assertNull(marker("Harbor Terminal"));
    }

    private static Fragment pick(final DoubleDrawerActivity main, int pos) throws InterruptedException {
        // The click only queues the fragment swap, and idling the looper runs it.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(pos);
        shadowOf(Looper.getMainLooper()).idle();
        if (pos == 0)
            idleUntil(() -> shadowOf(main).peekNextStartedService() != null); // the map's first load is done
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    // The text of each row of a list, as the list shows it
    private static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Asks the adapter for each row's view with no recycled view, so rows that are not laid
        // out on screen are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return texts;
    }

    // The unread count on the map, null when hidden
    private static String badge(DoubleDrawerActivity main) {
        TextView badge = (TextView) main.findViewById(R.id.news_count);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }
}
