/*
 * Checks what GetAVLSdata leaves in GlobalVariables after a system's first bus load. It covers a
 * bus's last and next stop, the next stop's arrival worked out from the segment travel time for
 * the route's active slot, and one arrival per stop order. A second test checks that buses are
 * fetched for a route whose id is contained in another route's id.
 */
package com.welvotro.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welvotro.AppTest;
import com.welvotro.custom_objects.BusETA;
import com.welvotro.custom_objects.BusInfo;
import com.welvotro.custom_objects.RouteSegment;
import com.welvotro.smarttraxx.DoubleDrawerActivity;
import com.welvotro.smarttraxx.GlobalVariables;
import com.welvotro.smarttraxx.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GetAVLSdataTest extends AppTest {

    // A bus's next stop is the one after its last stop, due the segment's travel time after it left
    @Test
    public void firstEtaOfTheNextStopIsTheLastStopPlusTheTravelTime() throws Exception {
        openMap("Central University");

        BusInfo blue1 = null;
        for (BusInfo bus : GlobalVariables.routeBuses.get("1")) {
            if (bus.busName.equals("Blue 1"))
                blue1 = bus;
        }
        assertEquals(401, blue1.getLastStopID());
        assertEquals("Student Union", blue1.getNextStop());
        assertEquals(500, blue1.getNextStopID());

        // The travel time is taken for the slot that is active now: t1 for slot 1 and t2 for any
        // other slot.
        int slot = GlobalVariables.getActiveSlot(GlobalVariables.routeDict.get(1L));
        long travel = 0;
        for (RouteSegment segment : GlobalVariables.routeSegmentList) {
            if (segment.get_routeID() == 1 && segment.get_stopID() == 401)
                travel = slot == 1 ? segment.get_t1TravelTime() : segment.get_t2TravelTime();
        }
        // lastStopDate is UTC wall clock parsed in the device zone, which is the form ToLocalTime
        // expects. travel is in seconds, hence the factor of 1000.
        Date lastStop = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).parse(blue1.getLastStopDate());
        String expected = GlobalVariables.ToLocalTime(new Date(lastStop.getTime() + travel * 1000));
        assertEquals(expected, GlobalVariables.nextStopETA.get("500"));

        // one arrival per stop of the route, each under its own stop order
        List<Long> orders = new ArrayList<>();
        for (BusETA eta : GlobalVariables.busETA.get(blue1.getBusID()))
            orders.add(eta.get_stopOrder());
        Collections.sort(orders);
        // Blue 1's route has four stops, ordered 1 to 4.
        assertEquals(List.of(1L, 2L, 3L, 4L), orders);
    }

    // Harbor Route (21) comes after Harbor Express (121), whose id holds its own
    @Test
    public void busesOfEveryRouteAreFetched() throws Exception {
        DoubleDrawerActivity main = openMap("Lakeside Transit");
        assertNotNull(marker("Harbor 1"));

        // The refresh button queues another service run; Harbor Route's buses must be present
        // after that run.
        main.findViewById(R.id.refresh).performClick();
        runStartedService(main);
        assertTrue(GlobalVariables.routeBuses.containsKey("21"));
    }
}
