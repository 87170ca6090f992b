/*
 * Feeds push messages straight into MyFirebaseMessagingService.onMessageReceived and checks the
 * state they change. A "Bus Data" push carries a bus's name, position, UTC report time and further
 * fields, separated by "¿". An "ETA" push carries "|"-separated fields: an event, the bus, stop
 * and route ids, and a UTC time. The tests cover a moved marker, the following stops recomputed
 * from an enter event, and the rules for exits, arrivals already past and routes outside service
 * hours.
 */
package com.welvotro.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.welvotro.AppTest;
import com.welvotro.smarttraxx.GlobalVariables;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PushTest extends AppTest {

    @Test
    public void busDataPushMovesTheBus() throws Exception {
        openMap("Central University");
        // The report time is the current instant, formatted in UTC with a two-digit hour.
        String reported = utc("MM/dd/yyyy hh:mm:ss a", System.currentTimeMillis());

        push("Bus Data", "Blue 1¿40.001¿-83.01¿" + reported + "¿20¿Moving¿East");
        // Four seconds of main-looper time let the marker update finish before its position is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(40.001, marker("Blue 1").getPosition().latitude, 1e-9);
        assertEquals(-83.01, marker("Blue 1").getPosition().longitude, 1e-9);
        assertTrue(marker("Blue 1").isVisible());
    }

    // Blue 1 entered Student Union two minutes ago; each leg is 120 s travel + 30 s at the stop
    @Test
    public void etaPushRecomputesTheFollowingStops() throws Exception {
        openMap("Central University");
        long entered = System.currentTimeMillis() - 120_000;

        assertEquals("Student Union", GlobalVariables.busLookup.get("Blue 1").getNextStop());

        push("ETA", blue1At500("ENTER", entered));

        assertEquals("Engineering Hall", GlobalVariables.busLookup.get("Blue 1").getNextStop());
        // Entered 120 s ago, so 402 is due 150 s after entry (one leg) and 403 is due 300 s after
        // entry (two legs).
        assertEquals(local(entered + 150_000), GlobalVariables.nextStopETA.get("402"));
        assertEquals(local(entered + 300_000), GlobalVariables.nextStopETA.get("403"));
    }

    @Test
    public void etaPushRules() throws Exception {
        openMap("Central University");
        long now = System.currentTimeMillis();

        // a bus leaving a stop drops the arrival the stop was waiting for
        GlobalVariables.nextStopETA.put("500", local(now));
        push("ETA", blue1At500("EXIT", now - 480_000));
        assertNotEquals(local(now), GlobalVariables.nextStopETA.get("500"));

        // an arrival already past is not listed
        push("ETA", blue1At500("ENTER", now - 1_200_000));
        assertFalse(GlobalVariables.nextStopETA.containsKey("402"));

        // a route outside its service hours is left as it is
        GlobalVariables.routeDict.get(1L).setTimeSlots(new ArrayList<>());
        // A copy, so the later comparison doesn't check the map against itself.
        Map<String, String> before = new HashMap<>(GlobalVariables.nextStopETA);
        String nextStop = GlobalVariables.busLookup.get("Blue 1").getNextStop();
        push("ETA", blue1At500("ENTER", now - 120_000));
        assertEquals(before, GlobalVariables.nextStopETA);
        assertEquals(nextStop, GlobalVariables.busLookup.get("Blue 1").getNextStop());
    }

    private static void push(String key, String value) {
        Map<String, String> data = new HashMap<>();
        data.put(key, value);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Blue 1 (bus 1001) entering or leaving Student Union (stop 500) on the Blue Line (route 1)
    private static String blue1At500(String event, long millis) {
        return "x|" + event + "|1001|500|1|" + utc("M/d/yyyy h:mm:ss a", millis);
    }

    private static String utc(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Device-local "h:mm a", the form in which nextStopETA stores times.
     */
    private static String local(long millis) {
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(millis));
    }
}
