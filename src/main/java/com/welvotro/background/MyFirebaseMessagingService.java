/*
 * Applies Firebase data messages to the shared map state. A "Bus Data" payload is one bus record,
 * which is parsed into a BusInfo and handed to the map fragment. An "ETA" payload is a
 * "|"-separated stop event. updateETA projects arrival times from the event time along the route's
 * segments, using the travel and stop times of the route's active time slot. It stores them per
 * bus in busETA and per stop in nextStopETA, and updates the bus's next stop. Errors in either
 * path are swallowed.
 */
package com.welvotro.background;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvotro.custom_objects.BusETA;
import com.welvotro.custom_objects.BusInfo;
import com.welvotro.custom_objects.RouteSegment;
import com.welvotro.mapping.Map_Fragment;
import com.welvotro.smarttraxx.GlobalVariables;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Formats and parses in the device's default zone; it reads event times and writes BusETA
     * arrival times.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
    /**
     * Same pattern as sdf but switched to GMT in updateETA, so its output can be reparsed by sdf
     * to move the current time between zones.
     */
    SimpleDateFormat utc = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);



    /**
     * Payload fields by index after splitting on "|": 1 event type, 2 bus ID, 3 stop ID, 4 route
     * ID, 5 event time in the sdf pattern; field 0 is not read. Nothing is projected when
     * routeBuses is empty, the route is missing from routeDict, getActiveSlot returns -1, or
     * routeBuses has no list for the route.
     */
    private void updateETA(String data){
        Log.d("Dev_Test", data);
        // TimeZone.getTimeZone resolves this ID to GMT, and it would fall back to GMT for an
        // unrecognised ID anyway.
        utc.setTimeZone(TimeZone.getTimeZone("gmt"));
        // routeBuses is filled by the bus poll, so ETA events that arrive before the first poll
        // completes are dropped here.
        if(GlobalVariables.routeBuses.size() != 0)
        {
            // A payload with fewer than six fields or non-numeric IDs throws here, and
            // onMessageReceived swallows the exception.
            String eventType = data.split("[\\|]")[1];
            long routeID = Long.parseLong(data.split("[\\|]")[4]);
            int stopID = Integer.parseInt(data.split("[\\|]")[3]);
            String eventDate = data.split("[\\|]")[5];
            boolean gotEventTime = false;

            long busID = Long.parseLong(data.split("[\\|]")[2]);

            // EXIT removes the stop's stored ETA, since the bus has left that stop.
            if(eventType.toUpperCase().equals("EXIT")){
                if(GlobalVariables.nextStopETA.containsKey("" + stopID)){
                    GlobalVariables.nextStopETA.remove("" + stopID);
                }
            }

            Calendar c = Calendar.getInstance();
            Date d = null;

            // The slot chooses which of the five t1..t5 travel/stop time pairs apply; a slot other
            // than 1 to 5 adds no time at all.
            int timeSlot = -1;
            if(GlobalVariables.routeDict.containsKey(routeID)){
                timeSlot = GlobalVariables.getActiveSlot(GlobalVariables.routeDict.get(routeID));
            }

            if(timeSlot == -1)
                return;

            if(GlobalVariables.routeBuses.containsKey(String.valueOf(routeID))) {
                BusInfo busInfo;
                long stopOrder = -1;
                String key = routeID + "|" + stopID;
                if (GlobalVariables.stopLookup.containsKey(key)) {
                    stopOrder = GlobalVariables.stopLookup.get(key);
                }

                // Get bus
                busInfo = null;
                // If the bus ID is not in the route's list, busInfo stays null; ETAs are still
                // projected, but the next stop and busLookup are not updated.
                for (BusInfo bi : GlobalVariables.routeBuses.get(String.valueOf(routeID))) {
                    if (bi.getBusID() == busID) {
                        busInfo = bi;
                        break;
                    }
                }

                c = Calendar.getInstance();

                // The first pass walks routeSegmentList in its stored order, taking only this
                // route's segments. isNext turns true at the event stop, and isFirst marks the
                // first later stop, which becomes the bus's next stop.
                boolean isNext = false;
                boolean isFirst = true;

                long stopOffset = 0;
                for (RouteSegment rs : GlobalVariables.routeSegmentList) {
                    if (rs.get_routeID() == routeID) {
                        // Each segment after the event stop gets the current value of c as its
                        // ETA, and c is then advanced by that segment's travel and stop time. A
                        // later segment with the event's stop ID takes the else branch instead and
                        // resets c to the event time.
                        if (isNext && rs.get_stopID() != stopID) // This is a stop after the lookup stop
                        {
                            if (isFirst) // First stop after our lookup stop
                            {
                                // The next stop name is set only when busStopLookup knows the
                                // stop, but the next stop ID is always set, and the bus is
                                // republished in busLookup under its name.
                                if (busInfo != null) // we got bus info
                                {
                                    if (GlobalVariables.busStopLookup.containsKey(rs.get_stopID())) {
                                        busInfo.setNextStop(GlobalVariables.busStopLookup.get(rs.get_stopID()));

                                    }
                                    busInfo.setNextStopID(rs.get_stopID());
                                    if(busInfo.busName.equals("Bus 101")){
                                        System.out.println();
                                    }
                                    GlobalVariables.busLookup.put(busInfo.busName, busInfo);
                                    Log.d("Dev_Test",busInfo.getBusID()+"|"+busInfo.getNextStop()+"|"+busInfo.getNextStopID());
                                }

                                isFirst = false;
                            }
                            // Reuses the bus's BusETA whose stop order matches this segment;
                            // otherwise a new BusETA is appended below.
                            boolean hasETA = false;
                            if (GlobalVariables.busETA.containsKey(busID)) {
                                List<BusETA> etaList = GlobalVariables.busETA.get(busID);
                                for (BusETA be : etaList) {
                                    if (be.get_stopOrder() == rs.get_stopOrder()) {
                                        hasETA = true;
                                        // etaStr is the projected time passed through ToLocalTime.
                                        // For nowStr, the current instant is formatted as GMT
                                        // wall-clock text, reparsed by the device-zone sdf, and
                                        // passed through the same ToLocalTime so the two strings
                                        // can be compared. If the reparse fails, nowStr stays as
                                        // the GMT text.
                                        String etaStr = GlobalVariables.ToLocalTime(c.getTime());
                                        String nowStr = utc.format(new Date());

                                        try {
                                            nowStr = GlobalVariables.ToLocalTime(sdf.parse(nowStr));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        // When returnEarlierDate picks nowStr over the stored ETA,
                                        // that ETA is still pending, and the earlier of it and the
                                        // new ETA wins, so a stop keeps its soonest arrival across
                                        // buses. The result is kept only if nowStr is picked over
                                        // it; otherwise the stop's entry is removed.
                                        if (GlobalVariables.nextStopETA.containsKey("" + rs.get_stopID())) {
                                            String curr = GlobalVariables.nextStopETA.get("" + rs.get_stopID());
                                            if (nowStr.equals(GlobalVariables.returnEarlierDate(curr, nowStr))) {
                                                etaStr = GlobalVariables.returnEarlierDate(curr, etaStr);
                                            }
                                            if (nowStr.equals(GlobalVariables.returnEarlierDate(etaStr, nowStr))) {
                                                GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaStr);
                                            } else {
                                                GlobalVariables.nextStopETA.remove("" + rs.get_stopID());
                                            }
                                        } else if (nowStr.equals(GlobalVariables.returnEarlierDate(etaStr, nowStr))) {
                                            if(!etaStr.equals("")) {
                                                GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaStr); // store the first one only.
                                            }
                                        }

                                        // The BusETA keeps the raw projected time in the sdf
                                        // pattern, not the ToLocalTime form used in nextStopETA.
                                        be.set_arrivalTime(sdf.format(c.getTime()));
                                        break;
                                    }
                                }
                                GlobalVariables.busETA.put(busID, etaList);
                            }
                            // The bus's ETA list is created with its first entry, and each later
                            // entry is appended to it.
                            if (!hasETA) {
                                BusETA be = new BusETA();

                                be.set_routeID(routeID);
                                be.set_stopOrder(rs.get_stopOrder());


                                String etaStr = GlobalVariables.ToLocalTime(c.getTime());
                                String nowStr = utc.format(new Date());

                                try {
                                    nowStr = GlobalVariables.ToLocalTime(sdf.parse(nowStr));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                if (GlobalVariables.nextStopETA.containsKey("" + rs.get_stopID())) {
                                    String curr = GlobalVariables.nextStopETA.get("" + rs.get_stopID());
                                    if (nowStr.equals(GlobalVariables.returnEarlierDate(curr, nowStr))) {
                                        etaStr = GlobalVariables.returnEarlierDate(curr, etaStr);
                                    }
                                    if (nowStr.equals(GlobalVariables.returnEarlierDate(etaStr, nowStr))) {
                                        GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaStr);
                                    } else {
                                        GlobalVariables.nextStopETA.remove("" + rs.get_stopID());
                                    }
                                } else if (nowStr.equals(GlobalVariables.returnEarlierDate(etaStr, nowStr))) {
                                    if(!etaStr.equals("")) {
                                        GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaStr); // store the first one only.
                                    }
                                }

                                be.set_arrivalTime(sdf.format(c.getTime()));

                                List<BusETA> etaList = null;
                                if (!GlobalVariables.busETA.containsKey(busID)) {
                                    etaList = new ArrayList<BusETA>();
                                } else {
                                    etaList = GlobalVariables.busETA.get(busID);
                                }
                                etaList.add(be);
                                GlobalVariables.busETA.put(busID, etaList);
                            }

                            // Each segment's travel time is treated as the run to the following
                            // stop. For example, with ENTER at time T at stop B (slot 1, travel
                            // 120 s, stop 30 s), C's ETA is T+150 s. If C has travel 90 s and stop
                            // 20 s, D's ETA is T+260 s.
                            if (timeSlot == 1) {
                                c.add(Calendar.SECOND, (int) rs.get_t1TravelTime());
                                c.add(Calendar.SECOND, (int) rs.get_t1StopTime());
                            } else if (timeSlot == 2) {
                                c.add(Calendar.SECOND, (int) rs.get_t2TravelTime());
                                c.add(Calendar.SECOND, (int) rs.get_t2StopTime());
                            } else if (timeSlot == 3) {
                                c.add(Calendar.SECOND, (int) rs.get_t3TravelTime());
                                c.add(Calendar.SECOND, (int) rs.get_t3StopTime());
                            } else if (timeSlot == 4) {
                                c.add(Calendar.SECOND, (int) rs.get_t4TravelTime());
                                c.add(Calendar.SECOND, (int) rs.get_t4StopTime());
                            } else if (timeSlot == 5) {
                                c.add(Calendar.SECOND, (int) rs.get_t5TravelTime());
                                c.add(Calendar.SECOND, (int) rs.get_t5StopTime());
                            }
                        } else if (rs.get_stopID() == stopID) {
                            isNext = true;
                            if (busInfo != null) {
                                busInfo.setLastStopIndex(rs.get_stopOrder());
                            } else {
                                Log.d("SE-UTILITY", "Missing bus...?");
                            }

                            d = null;
                            try {
                                // On a parse failure c keeps the time taken when this pass began,
                                // and gotEventTime is still set below.
                                d = sdf.parse(eventDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (d != null) {
                                c.setTime(d);
                                if (timeSlot == 1) {
                                    c.add(Calendar.SECOND, (int) rs.get_t1TravelTime());
                                    if (eventType.toUpperCase().equals("ENTER")) {
                                        c.add(Calendar.SECOND, (int) rs.get_t1StopTime());
                                    }
                                } else if (timeSlot == 2) {
                                    c.add(Calendar.SECOND, (int) rs.get_t2TravelTime());
                                    if (eventType.toUpperCase().equals("ENTER")) {
                                        c.add(Calendar.SECOND, (int) rs.get_t2StopTime());
                                    }
                                } else if (timeSlot == 3) {
                                    c.add(Calendar.SECOND, (int) rs.get_t3TravelTime());
                                    if (eventType.toUpperCase().equals("ENTER")) {
                                        c.add(Calendar.SECOND, (int) rs.get_t3StopTime());
                                    }
                                } else if (timeSlot == 4) {
                                    c.add(Calendar.SECOND, (int) rs.get_t4TravelTime());
                                    if (eventType.toUpperCase().equals("ENTER")) {
                                        c.add(Calendar.SECOND, (int) rs.get_t4StopTime());
                                    }
                                } else if (timeSlot == 5) {
                                    c.add(Calendar.SECOND, (int) rs.get_t5TravelTime());
                                    if (eventType.toUpperCase().equals("ENTER")) {
                                        c.add(Calendar.SECOND, (int) rs.get_t5StopTime());
                                    }
                                }

                                if (eventType.toUpperCase().equals("ENTER")) {
                                    // Stop time for ENTER has already been added
                                    eventType = "";
                                }
                            }
                            gotEventTime = true;
                        }
                    }
                }

                if (gotEventTime) // The lookup stop was found on the route
                {
                    // The second pass continues the clock from the end of the route and projects
                    // the next lap, from this route's first segment through the event stop.
                    // isFirst is not reset: if no stop followed the event stop in the first pass,
                    // the route's first stop becomes the bus's next stop here.
                    isNext = false;
                    stopOffset = 0;
                    for (RouteSegment rs : GlobalVariables.routeSegmentList) {
                        if (rs.get_routeID() == routeID) {
                            if (isFirst) {
                                isFirst = false;
                                if (busInfo != null) // we got bus info
                                {
                                    if (GlobalVariables.busStopLookup.containsKey(rs.get_stopID())) {
                                        busInfo.setNextStop(GlobalVariables.busStopLookup.get(rs.get_stopID()));

                                    }
                                    busInfo.setNextStopID(rs.get_stopID());
                                    if(busInfo.busName.equals("Bus 101")){
                                        System.out.println();
                                    }
                                    GlobalVariables.busLookup.put(busInfo.busName, busInfo);
                                    Log.d("Dev_Test",busInfo.getBusID()+"|"+busInfo.getNextStop()+"|"+busInfo.getNextStopID());

                                }
                            }

                            if (rs.get_stopID() == stopID) {
                                isNext = true;
                            }

                            // stopOffset carries the previous segment's stop time, which is added
                            // before this stop's ETA. It starts at 0, so the first segment adds
                            // none, and it is not added for the event stop because isNext is set
                            // just above.
                            if (isNext == false) {
                                c.add(Calendar.SECOND, (int) stopOffset);
                            }

                            if (eventType.toUpperCase().equals("ENTER")) {
                                eventType = "";
                            }

                            boolean hasETA = false;
                            if (GlobalVariables.busETA.containsKey(busID)) {
                                List<BusETA> etaList = GlobalVariables.busETA.get(busID);
                                for (BusETA be : etaList) {
                                    if (be.get_stopOrder() == rs.get_stopOrder()) {
                                        hasETA = true;
                                        String etaStr = GlobalVariables.ToLocalTime(c.getTime());
                                        String nowStr = utc.format(new Date());

                                        try {
                                            nowStr = GlobalVariables.ToLocalTime(sdf.parse(nowStr));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        if (GlobalVariables.nextStopETA.containsKey("" + rs.get_stopID())) {
                                            String curr = GlobalVariables.nextStopETA.get("" + rs.get_stopID());
                                            if (nowStr.equals(GlobalVariables.returnEarlierDate(curr, nowStr))) {
                                                etaStr = GlobalVariables.returnEarlierDate(curr, etaStr);
                                            }
                                            if (nowStr.equals(GlobalVariables.returnEarlierDate(etaStr, nowStr))) {
                                                GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaStr);
                                            } else {
                                                GlobalVariables.nextStopETA.remove("" + rs.get_stopID());
                                            }
                                        } else if (nowStr.equals(GlobalVariables.returnEarlierDate(etaStr, nowStr))) {
                                            if(!etaStr.equals("")) {
                                                GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaStr); // store the first one only.
                                            }
                                        }

                                        be.set_arrivalTime(sdf.format(c.getTime()));
                                        break;
                                    }
                                }
                                GlobalVariables.busETA.put(busID, etaList);
                            }
                            if (!hasETA) {
                                BusETA be = new BusETA();

                                be.set_routeID(routeID);
                                be.set_stopOrder(rs.get_stopOrder());


                                String etaStr = GlobalVariables.ToLocalTime(c.getTime());
                                String nowStr = utc.format(new Date());

                                try {
                                    nowStr = GlobalVariables.ToLocalTime(sdf.parse(nowStr));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                if (GlobalVariables.nextStopETA.containsKey("" + rs.get_stopID())) {
                                    String curr = GlobalVariables.nextStopETA.get("" + rs.get_stopID());
                                    if (nowStr.equals(GlobalVariables.returnEarlierDate(curr, nowStr))) {
                                        etaStr = GlobalVariables.returnEarlierDate(curr, etaStr);
                                    }
                                    if (nowStr.equals(GlobalVariables.returnEarlierDate(etaStr, nowStr))) {
                                        GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaStr);
                                    } else {
                                        GlobalVariables.nextStopETA.remove("" + rs.get_stopID());
                                    }
                                } else if (nowStr.equals(GlobalVariables.returnEarlierDate(etaStr, nowStr))) {
                                    if(!etaStr.equals("")) {
                                        GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaStr); // store the first one only.
                                    }
                                }

                                be.set_arrivalTime(sdf.format(c.getTime()));

                                List<BusETA> etaList = null;
                                if (!GlobalVariables.busETA.containsKey(busID)) {
                                    etaList = new ArrayList<BusETA>();
                                } else {
                                    etaList = GlobalVariables.busETA.get(busID);
                                }
                                etaList.add(be);
                                GlobalVariables.busETA.put(busID, etaList);
                            }

                            // Unlike the first pass, only the travel time is added now; the stop
                            // time is held in stopOffset for the next segment.
                            if (timeSlot == 1) {
                                c.add(Calendar.SECOND, (int) rs.get_t1TravelTime());
                                stopOffset = rs.get_t1StopTime();
                            } else if (timeSlot == 2) {
                                c.add(Calendar.SECOND, (int) rs.get_t2TravelTime());
                                stopOffset = rs.get_t2StopTime();
                            } else if (timeSlot == 3) {
                                c.add(Calendar.SECOND, (int) rs.get_t3TravelTime());
                                stopOffset = rs.get_t3StopTime();
                            } else if (timeSlot == 4) {
                                c.add(Calendar.SECOND, (int) rs.get_t4TravelTime());
                                stopOffset = rs.get_t4StopTime();
                            } else if (timeSlot == 5) {
                                c.add(Calendar.SECOND, (int) rs.get_t5TravelTime());
                                stopOffset = rs.get_t5StopTime();
                            }

                            // The pass ends once the event stop has its ETA, so stops after it are
                            // left with their values from the first pass.
                            if (isNext) {
                                break;
                            }

                        }
                    }
                }
                // Asks the current fragment to refresh its info balloon; any failure, including a
                // current fragment that is not a Map_Fragment, is ignored.
                try {
                    ((Map_Fragment) GlobalVariables.currentFrag).toggleInfoBalloon();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Parses a bus record whose fields are separated by "¿": name, latitude, longitude, report
     * date, speed, status and heading, in that order. A missing field or a bad number drops the
     * message without touching the map.
     */
    private void sendNotification(String data) {
        BusInfo b;
        try {
            String[] busInfo = data.split("¿");
            b = new BusInfo();
            b.busName = busInfo[0];
            b.busLat = Double.parseDouble(busInfo[1]);
            b.busLong = Double.parseDouble(busInfo[2]);
            b.busReportDate = busInfo[3];
            b.busSpeed = Long.parseLong(busInfo[4]);
            b.busStatus = busInfo[5];
            b.busHeading = busInfo[6];
        }
        catch (Exception ex){
            ex.printStackTrace();
            return;
        }

        try {
            ((Map_Fragment)GlobalVariables.currentFrag).updateBus(b);
        }
        catch (Exception ex){
            // Ignored when the map fragment cannot show the bus
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Only data payloads are acted on. "Bus Data" is checked first, so a message that also
        // carries "ETA" never reaches updateETA. Exceptions from either handler are swallowed
        // here.
        if (remoteMessage.getData().size() > 0)
        {
            try
            {
                if (remoteMessage.getData().containsKey("Bus Data")) {
                    sendNotification(remoteMessage.getData().get("Bus Data"));
                }
                else if (remoteMessage.getData().containsKey("ETA")) {
                    updateETA(remoteMessage.getData().get("ETA"));
                }

            }
            catch (Exception e){

            }
        }

        // A notification payload is only logged; no other action is taken for it.
        if (remoteMessage.getNotification() != null)
        {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
