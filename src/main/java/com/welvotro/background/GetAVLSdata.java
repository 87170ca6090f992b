/*
 * Polls bus positions for the customer's routes and turns them into per-stop arrival estimates in
 * GlobalVariables. Each intent builds the comma-separated route ID string, fetches the bus list
 * over SOAP and parses it into a fresh route-to-buses map and a bus-name lookup. It then swaps
 * that map into routeBuses, runs calculateInitialETA to fill busETA and nextStopETA from each
 * bus's last reported stop, and tells the current map fragment on the UI thread that data is
 * ready. A null SOAP reply or unparsable JSON returns early, keeping the previous data and sending
 * no notice.
 */
package com.welvotro.background;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.welvotro.custom_objects.BusETA;
import com.welvotro.custom_objects.BusInfo;
import com.welvotro.custom_objects.RouteObject;
import com.welvotro.custom_objects.RouteSegment;
import com.welvotro.mapping.Map_Fragment;
import com.welvotro.smarttraxx.GlobalVariables;
import com.welvotro.webservice.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * As an IntentService, start requests are handled one at a time on a single worker thread. The
 * instance fields below are therefore reused from one poll to the next within the same service
 * instance.
 */
public class GetAVLSdata extends IntentService {
    /**
     * Uses the same pattern as each bus's lastStopDate. No zone is set on it, so it reads and
     * writes in the device's default zone; every BusETA arrivalTime is written with it.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
    /**
     * Same pattern, but switched to GMT on each poll before use. It renders the current instant as
     * GMT wall-clock text, which sdf then reads back.
     */
    SimpleDateFormat utc = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
    /**
     * Staging map from route ID string to that route's buses. It is built during parsing and
     * copied into GlobalVariables.routeBuses only after the fetch step, so an early return leaves
     * the shared map as it was.
     */
    HashMap<String, List<BusInfo>> newRouteBuses = new HashMap<String, List<BusInfo>>();


    public GetAVLSdata() {
        super("GetAVLSdata");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared first because the field outlives a single intent. Without this, leftovers from
        // the previous poll would be copied into routeBuses again whenever the fetch is skipped.
        newRouteBuses.clear();
        try{
            // Rebuilt from scratch on every poll, so routes dropped from the customer's list or
            // from the filter disappear from it.
            GlobalVariables.routeString = "";

            // build routeString
            for (RouteObject ro : GlobalVariables.myCustomer.getRouteList()) {
                // An empty filteredRoutes means no filter and every customer route is taken.
                // Otherwise only routes whose ID appears as a token in the filter list are taken.
                if (GlobalVariables.filteredRoutes.equals("")) {
                    if (GlobalVariables.routeString.equals("")) {
                        GlobalVariables.routeString = "" + ro.getRouteID();
                    } else {
                        // Splitting and comparing whole tokens avoids substring hits and
                        // duplicates. With routeString "3,12", route 1 gives tokens [3, 12] and no
                        // match, so it becomes "3,12,1"; a second route 12 is skipped.
                        if(!Arrays.asList(GlobalVariables.routeString.split(",")).contains("" + ro.getRouteID())){
                            GlobalVariables.routeString += "," + ro.getRouteID();
                        }
                    }
                } else {
                    // Filter membership uses the same whole-token test, so a filter of "12" does
                    // not admit route 1.
                    if (Arrays.asList(GlobalVariables.filteredRoutes.split(",")).contains("" + ro.getRouteID())) {
                        if (GlobalVariables.routeString.equals("")) {
                            GlobalVariables.routeString = "" + ro.getRouteID();
                        } else {
                            if(!Arrays.asList(GlobalVariables.routeString.split(",")).contains("" + ro.getRouteID())) {
                                GlobalVariables.routeString += "," + ro.getRouteID();
                            }
                        }
                    }
                }
            }

            // With no routes selected the fetch is skipped, but the code after this block still
            // runs. That leaves routeBuses empty, runs the ETA pass over nothing and still
            // notifies the fragment.
            if (!GlobalVariables.routeString.equals("")) {
                SoapObject itemserver = WebService.InvokeMethod("getBusesString");
                if(itemserver == null) return; // an error response ends the poll, as a malformed one does
                if(itemserver != null){
                    // The result property carries the whole payload as JSON text: an array of
                    // route objects, each with a routeID and a busList array.
                    String result = itemserver.getProperty("getBusesStringResult").toString();

                    // The shared Gson is created lazily on first use and reused by later polls.
                    if(GlobalVariables.gson == null){
                        GlobalVariables.gson = new Gson();
                    }

                    JSONArray jsonBusLocInfo = null;
                    try {
                        jsonBusLocInfo = new JSONArray(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Returning here skips the copy into routeBuses, the ETA pass and the UI
                        // notice, so the map keeps showing the previous poll.
                        return;
                    }

                    if (jsonBusLocInfo != null) {
                        // busLookup is emptied only once the payload has parsed as an array, and
                        // is then refilled from this response alone.
                        GlobalVariables.busLookup.clear();

                        // organize results into jsonRouteBusObject
                        // and store the jsonRouteBusObject into a map
                        for (int i = 0; i < jsonBusLocInfo.length(); i++) {
                            // Each route object has its own try, so a malformed entry drops only
                            // that route while the rest still load.
                            try {
                                JSONObject jsonRouteBusObject = jsonBusLocInfo.getJSONObject(i);
                                List<BusInfo> rbList = new ArrayList<BusInfo>();
                                JSONArray jsonBusArray = jsonRouteBusObject.getJSONArray("busList");

                                for (int j = 0; j < jsonBusArray.length(); j++) {
                                    JSONObject jsonBusObject = jsonBusArray.getJSONObject(j);
                                    BusInfo li = GlobalVariables.gson.fromJson(jsonBusObject.toString(), BusInfo.class);

                                    rbList.add(li);

                                    // add bus info to the busLookup hashmap
                                    if(!GlobalVariables.busLookup.containsKey(li.busName)) {
                                        GlobalVariables.busLookup.put(li.busName, li);
                                    }
                                }

                                // routeID is read after the buses. If it is missing, getLong
                                // throws and the route never reaches newRouteBuses, although its
                                // buses already sit in busLookup. The key is the decimal string of
                                // the ID, which matches the String.valueOf(ro.getRouteID())
                                // lookups in calculateInitialETA.
                                long rbName = jsonRouteBusObject.getLong("routeID");
                                newRouteBuses.put(String.valueOf(rbName), rbList);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Pinning utc to GMT must happen before calculateInitialETA, which formats the current
            // time through it.
            utc.setTimeZone(TimeZone.getTimeZone("gmt"));

            // Entries are copied rather than the map being shared. Clearing newRouteBuses at the
            // start of the next poll therefore does not empty the shared map.
            GlobalVariables.routeBuses.clear();
            for (Map.Entry<String, List<BusInfo>> entry : newRouteBuses.entrySet()) {
                GlobalVariables.routeBuses.put(entry.getKey(), entry.getValue());
            }

            // ETA failures are only logged, so the fragment is still notified with the fresh bus
            // positions.
            try {
                calculateInitialETA();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When no fragment is current the notice is dropped. The cast assumes that
            // currentFrag, when set, is a Map_Fragment.
            Runnable updateUI = new Runnable() {
                @Override
                public void run() {
                    Map_Fragment frag = (Map_Fragment) GlobalVariables.currentFrag;
                    if(frag != null) {
                        frag.DataIsAvailable();
                    }
                }
            };

            // Posting through currentAct moves the callback onto the main thread. If currentAct is
            // null, the resulting exception lands in the catch below and no notice is sent.
            GlobalVariables.currentAct.runOnUiThread(updateUI);

        } catch (Exception e) {
            // Any failure in the poll is reduced to one debug log line. String.valueOf turns a
            // null message into the text "null" instead of throwing.
            Log.d("SMARTTRAXX", String.valueOf(e.getMessage()));
        }
    }

    /**
     * It calculates arrival times of each bus base on stops defined in routeSegments
     */
    private void calculateInitialETA() {
        // Works entirely from the shared state just refreshed: routeBuses for positions, routeDict
        // for the active time slot, and routeSegmentList for stops with per-slot travel and dwell
        // seconds. It writes into busETA, busLookup and nextStopETA, and walks segments in list
        // order, treating that as stop order along the route.
        for (RouteObject ro : GlobalVariables.myCustomer.getRouteList()) {
            // Copied into entryExit for each bus. The extra stop seconds below are added only when
            // this value equals ENTER, compared case-insensitively.
            String routeDirection = "EXIT";


            if (GlobalVariables.routeBuses.containsKey(String.valueOf(ro.getRouteID()))) {
                for (BusInfo b : GlobalVariables.routeBuses.get(String.valueOf(ro.getRouteID()))) { // for each bus on current route
                    String entryExit = routeDirection;
                    long routeID = ro.getRouteID();
                    int lastStopID = (int) b.getLastStopID();
                    // Buses with a last stop ID of 0 are skipped and get no estimates.
                    if (lastStopID != 0) {
                        String lastArrivalTime = b.getLastStopDate(); // main object that controls the eta
                        long busID = b.getBusID();
                        int timeSlot = -1;

                        // timeSlot stays -1 unless routeDict knows the route. Only slots 1 to 5
                        // select travel and stop times below; any other value except -1 still
                        // passes validation but adds no seconds.
                        if (GlobalVariables.routeDict.containsKey(routeID)) {
                            RouteObject offsetSlot = GlobalVariables.routeDict.get(routeID);
                            timeSlot = GlobalVariables.getActiveSlot(offsetSlot);
                        }

                        boolean valid = true;

                        if (timeSlot == -1) {
                            valid = false;
                        }

                        if (!GlobalVariables.routeBuses.containsKey(String.valueOf(routeID))) {
                            valid = false;
                        }

                        if (valid) {
                            long stopOrder = -1;

                            String stopKey = routeID + "|" + lastStopID;
                            if (GlobalVariables.stopLookup.containsKey(stopKey)) {
                                stopOrder = GlobalVariables.stopLookup.get(stopKey);
                            }

                            boolean gotValidStop = false;

                            // endOfAllDate is the running clock for this bus. It starts at the
                            // last stop's reported time and advances segment by segment, and its
                            // value on reaching a stop becomes that stop's estimate. If the time
                            // fails to parse, it keeps the current time from getInstance, so
                            // estimates count from now.
                            Calendar endOfAllDate = Calendar.getInstance();
                            Date validDate = null;
                            // Ensures only the first stop reached after the last stop becomes the
                            // bus's next stop. The wrap-around pass reuses this flag when no stop
                            // followed.
                            boolean firstRun = true;

                            for (RouteSegment rs : GlobalVariables.routeSegmentList) {
                                if (rs.get_routeID() == routeID) {

                                    // Segments before the matching stop are passed over while
                                    // gotValidStop is false. From the match on, every later
                                    // segment of this route gets an estimate.
                                    if(rs.get_stopID() == lastStopID){
                                        gotValidStop = true;
                                        b.setLastStopIndex(rs.get_stopOrder());

                                        try {
                                            // sdf reads lastStopDate in the device's zone. A parse
                                            // failure leaves validDate null, and this segment adds
                                            // no time.
                                            validDate = sdf.parse(lastArrivalTime);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        if (validDate != null) {
                                            endOfAllDate.setTime(validDate);

                                            // Adds the travel seconds of the last stop's own
                                            // segment, leaving the clock at arrival at the
                                            // following stop. For example, with the last stop
                                            // reached at 8:00:00 AM, slot 2 and t2TravelTime 120,
                                            // the next stop is due at 8:02:00 AM.
                                            if (timeSlot == 1) {
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t1TravelTime());

                                                if (entryExit.toUpperCase().equals("ENTER")) {
                                                    endOfAllDate.add(Calendar.SECOND, (int) rs.get_t1StopTime());
                                                }
                                            } else if (timeSlot == 2) {
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t2TravelTime());

                                                if (entryExit.toUpperCase().equals("ENTER")) {
                                                    endOfAllDate.add(Calendar.SECOND, (int) rs.get_t2StopTime());
                                                }
                                            } else if (timeSlot == 3) {
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t3TravelTime());

                                                if (entryExit.toUpperCase().equals("ENTER")) {
                                                    endOfAllDate.add(Calendar.SECOND, (int) rs.get_t3StopTime());
                                                }
                                            } else if (timeSlot == 4) {
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t4TravelTime());

                                                if (entryExit.toUpperCase().equals("ENTER")) {
                                                    endOfAllDate.add(Calendar.SECOND, (int) rs.get_t4StopTime());
                                                }
                                            } else if (timeSlot == 5) {
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t5TravelTime());

                                                if (entryExit.toUpperCase().equals("ENTER")) {
                                                    endOfAllDate.add(Calendar.SECOND, (int) rs.get_t5StopTime());
                                                }
                                            }

                                            // Clearing entryExit keeps its extra dwell from being
                                            // applied again for this bus.
                                            if(entryExit.toUpperCase().equals("ENTER")){
                                                entryExit = "";
                                            }
                                        }
                                    }else{
                                        if(gotValidStop){

                                            // The first segment after the last stop is the bus's
                                            // next stop. The bus is put back into busLookup so
                                            // lookups by name see its next stop.
                                            if(firstRun){
                                                firstRun = false;

                                                if (GlobalVariables.busStopLookup.containsKey(rs.get_stopID())) {
                                                    b.setNextStop(GlobalVariables.busStopLookup.get(rs.get_stopID()));
                                                }
                                                b.setNextStopID(rs.get_stopID());
                                                GlobalVariables.busLookup.put(b.busName, b);
                                            }

                                            boolean foundEntry = false;

                                            // An existing list for this bus is searched for an
                                            // entry with the same stop order. A match is updated
                                            // in place; otherwise a new BusETA is appended further
                                            // down.
                                            if(GlobalVariables.busETA.containsKey(busID)){
                                                List<BusETA> busETA = GlobalVariables.busETA.get(busID);

                                                for(BusETA be : busETA){
                                                    if(be.get_stopOrder() == rs.get_stopOrder()){
                                                        foundEntry = true;

                                                        // Both the estimate and the current time pass
                                                        // through ToLocalTime, so returnEarlierDate below
                                                        // compares strings made the same way.
                                                        String etaDate = GlobalVariables.ToLocalTime(endOfAllDate.getTime());

                                                        // Now is formatted as GMT wall-clock text and read
                                                        // back by sdf in the device's zone. If that parse
                                                        // fails, currentDate stays the raw GMT text.
                                                        String currentDate = utc.format(new Date());
                                                        try {
                                                            currentDate = GlobalVariables.ToLocalTime(sdf.parse(currentDate));
                                                        } catch (ParseException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // if current calculation bus arrival time proves itself faster than current time,
                                                        // bus arrival time should be discarded.

                                                        if(GlobalVariables.nextStopETA.containsKey("" + rs.get_stopID())){
                                                            // nextStopETA keeps one time per stop ID across all
                                                            // buses. A stored time that returnEarlierDate places
                                                            // after now competes with this bus's estimate, and
                                                            // the earlier one wins; a stored time already before
                                                            // now is ignored. The winner is stored if it is not
                                                            // before now; otherwise the entry is removed. For
                                                            // example, at 8:00, a stored 8:05 and a new 8:03
                                                            // leave 8:03, and a stored 7:55 with a new 8:03
                                                            // gives 8:03.
                                                            String getPreviousEarlyTime = GlobalVariables.nextStopETA.get("" + rs.get_stopID());

                                                            String getEarlierTime = GlobalVariables.returnEarlierDate(getPreviousEarlyTime, currentDate);

                                                            if(currentDate.equals(getEarlierTime)){
                                                                etaDate = GlobalVariables.returnEarlierDate(getPreviousEarlyTime, etaDate);
                                                            }

                                                            if(currentDate.equals(GlobalVariables.returnEarlierDate(etaDate, currentDate))){
                                                                GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaDate); // stopID, arrivalTime
                                                                Log.d("iOS-Test", rs.get_stopID() + "|" + etaDate);
                                                            }else{
                                                                GlobalVariables.nextStopETA.remove("" + rs.get_stopID());
                                                            }

                                                        }else if(currentDate.equals(GlobalVariables.returnEarlierDate(etaDate, currentDate)) && !etaDate.equals("")){
                                                            // With no stored time, this bus's estimate is
                                                            // recorded only when returnEarlierDate picks now
                                                            // over it and the estimate is not empty. A new 7:58
                                                            // at 8:00 is therefore not recorded.
                                                            GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaDate); // stopID, arrivalTime
                                                            Log.d("iOS-Test", rs.get_stopID() + "|" + etaDate);
                                                        }

                                                        // The per-bus list keeps the raw calendar time in
                                                        // the sdf pattern, unlike nextStopETA, which holds
                                                        // ToLocalTime strings.
                                                        be.set_arrivalTime(sdf.format(endOfAllDate.getTime()));
                                                        Log.d("SE-initial-ETA", "Route:" + ro.getRouteName() + "|Bus:" + busID + "|Stop:" + rs.get_stopOrder() + "|Time:" + be.get_arrivalTime());
                                                        // Stop orders are treated as unique within a bus's
                                                        // list, so the search stops at the first match.
                                                        break;
                                                    }
                                                }

                                                if(foundEntry){
                                                    GlobalVariables.busETA.put(busID, busETA);
                                                }
                                            }

                                            // The first sighting of this stop order for the bus
                                            // creates an entry tagged with its route and stop
                                            // order.
                                            if(!foundEntry){
                                                BusETA be = new BusETA();
                                                be.set_routeID(routeID);
                                                be.set_stopOrder(rs.get_stopOrder());

                                                String eta = GlobalVariables.ToLocalTime(endOfAllDate.getTime());

                                                String currentDate = utc.format(new Date());

                                                try{
                                                    currentDate = GlobalVariables.ToLocalTime(sdf.parse(currentDate));
                                                }catch (ParseException e){
                                                    e.printStackTrace();
                                                }

                                                // if current calculation bus arrival time proves itself faster than current time,
                                                // bus arrival time should be discarded.

                                                if(GlobalVariables.nextStopETA.containsKey("" + rs.get_stopID())){
                                                    // Same earliest-future merge as in the update
                                                    // branch, applied here to the new entry's estimate.
                                                    String getEarlyTime = GlobalVariables.nextStopETA.get("" + rs.get_stopID());

                                                    String getPreviousEarlyTime = GlobalVariables.returnEarlierDate(getEarlyTime, currentDate);
                                                    if(currentDate.equals(getPreviousEarlyTime)){
                                                        eta = GlobalVariables.returnEarlierDate(getEarlyTime, eta);
                                                    }

                                                    if(currentDate.equals(GlobalVariables.returnEarlierDate(eta, currentDate))){
                                                        GlobalVariables.nextStopETA.put("" + rs.get_stopID(), eta); // stopID, arrivalTime
                                                        Log.d("iOS-Test", rs.get_stopID() + "|" + eta);
                                                    }else{
                                                        GlobalVariables.nextStopETA.remove("" + rs.get_stopID());
                                                    }

                                                }else if(currentDate.equals(GlobalVariables.returnEarlierDate(eta, currentDate)) && !eta.equals("")){
                                                    GlobalVariables.nextStopETA.put("" + rs.get_stopID(), eta); // stopID, arrivalTime
                                                    Log.d("iOS-Test", rs.get_stopID() + "|" + eta);
                                                }

                                                be.set_arrivalTime(sdf.format(endOfAllDate.getTime()));

                                                List<BusETA> busEtaList = null;

                                                // The bus gets a new list with its first estimate;
                                                // later estimates are appended to that list.
                                                if(!GlobalVariables.busETA.containsKey(busID)){
                                                    busEtaList = new ArrayList<BusETA>();
                                                }else{
                                                    busEtaList = GlobalVariables.busETA.get(busID);
                                                }

                                                busEtaList.add(be);
                                                Log.d("SE-initial-ETA", "Route:" + ro.getRouteName() + "|Bus:" + busID + "|Stop:" + rs.get_stopOrder() + "|Time:" + be.get_arrivalTime());
                                                GlobalVariables.busETA.put(busID, busEtaList);
                                            }

                                            // get time for each bus based on slots.
                                            if (timeSlot == 1) {
                                                // Each stop passed adds its segment's travel and
                                                // dwell seconds for the active slot. For example,
                                                // continuing at 8:02:00 AM with t2TravelTime 300 and
                                                // t2StopTime 30, the following stop is due at
                                                // 8:07:30 AM.
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t1TravelTime());
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t1StopTime());

                                            } else if (timeSlot == 2) {
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t2TravelTime());
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t2StopTime());
                                            } else if (timeSlot == 3) {
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t3TravelTime());
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t3StopTime());
                                            } else if (timeSlot == 4) {
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t4TravelTime());
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t4StopTime());
                                            } else if (timeSlot == 5) {
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t5TravelTime());
                                                endOfAllDate.add(Calendar.SECOND, (int) rs.get_t5StopTime());
                                            }
                                        }
                                    }
                                }
                            }

                            // Runs only when the last stop was found. The route is walked again
                            // from its first segment, as a loop, so stops before the last stop get
                            // estimates for the bus's next pass, ending at the last stop itself.
                            if (gotValidStop) {
                                // Holds the previous segment's dwell, which is added on arrival at
                                // the next stop. It starts at 0 because the clock left by the
                                // first pass already counts as arrival at the route's first stop.
                                long intStopTime = 0;
                                boolean foundStop = false;

                                // wrap around from the start of the route up to the last stop
                                for (RouteSegment rs : GlobalVariables.routeSegmentList) {

                                    if (rs.get_routeID() == routeID) {
                                        // firstRun is still true only when no segment followed the
                                        // last stop in the first pass. In that case the route's
                                        // first stop becomes the next stop.
                                        if(firstRun){
                                            firstRun = false;


                                            if (GlobalVariables.busStopLookup.containsKey(rs.get_stopID())) {
                                                b.setNextStop(GlobalVariables.busStopLookup.get(rs.get_stopID()));
                                            }
                                            b.setNextStopID(rs.get_stopID());
                                            GlobalVariables.busLookup.put(b.busName, b);
                                        }

                                        // At the last stop, the preceding segment's dwell is left
                                        // out, and the loop breaks after this segment's estimate.
                                        if(rs.get_stopID() == lastStopID){
                                            foundStop = true;
                                        }

                                        // For example, with slot 1, a previous t1StopTime of 45
                                        // and the clock at 9:10:00 AM, this stop is estimated at
                                        // 9:10:45 AM.
                                        if(!foundStop){
                                            endOfAllDate.add(Calendar.SECOND, (int)intStopTime);
                                        }

                                        if(entryExit.toUpperCase().equals("ENTER")){
                                            entryExit = "";
                                        }

                                        boolean foundEntry = false;

                                        if(GlobalVariables.busETA.containsKey(busID)){
                                            List<BusETA> busETA = GlobalVariables.busETA.get(busID);

                                            for(BusETA be : busETA){
                                                if(be.get_stopOrder() == rs.get_stopOrder()){
                                                    foundEntry = true;

                                                    // From here, the update and insert steps match the
                                                    // first pass: an earliest-future merge into
                                                    // nextStopETA, and the sdf-formatted arrival stored
                                                    // per bus and stop order.
                                                    String etaDate = GlobalVariables.ToLocalTime(endOfAllDate.getTime());
                                                    String currentDate = utc.format(new Date());
                                                    try{
                                                        currentDate = GlobalVariables.ToLocalTime(sdf.parse(currentDate));
                                                    }catch (ParseException e){
                                                        e.printStackTrace();
                                                    }

                                                    // if current calculation bus arrival time proves itself faster than current time,
                                                    // bus arrival time should be discarded.

                                                    if(GlobalVariables.nextStopETA.containsKey("" + rs.get_stopID())){
                                                        String getPreviousEarlyTime = GlobalVariables.nextStopETA.get("" + rs.get_stopID());

                                                        String getEarlierTime = GlobalVariables.returnEarlierDate(getPreviousEarlyTime, currentDate);
                                                        if(currentDate.equals(getEarlierTime)){
                                                            etaDate = GlobalVariables.returnEarlierDate(getPreviousEarlyTime, etaDate);
                                                        }

                                                        if(currentDate.equals(GlobalVariables.returnEarlierDate(etaDate, currentDate))){
                                                            GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaDate); // stopID, arrivalTime
                                                            Log.d("iOS-Test", rs.get_stopID() + "|" + etaDate);
                                                        }else{
                                                            GlobalVariables.nextStopETA.remove("" + rs.get_stopID());
                                                        }

                                                    }else if(currentDate.equals(GlobalVariables.returnEarlierDate(etaDate, currentDate)) && !etaDate.equals("")){
                                                        GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaDate); // stopID, arrivalTime
                                                        Log.d("iOS-Test", rs.get_stopID() + "|" + etaDate);
                                                    }

                                                    be.set_arrivalTime(sdf.format(endOfAllDate.getTime()));
                                                    Log.d("SE-initial-ETA", "Route:" + ro.getRouteName() + "|Bus:" + busID + "|Stop:" + rs.get_stopOrder() + "|Time:" + be.get_arrivalTime());
                                                    break;
                                                }
                                            }

                                            if(foundEntry){
                                                GlobalVariables.busETA.put(busID, busETA);
                                            }
                                        }

                                        if(!foundEntry){
                                            BusETA be = new BusETA();
                                            be.set_routeID(routeID);
                                            be.set_stopOrder(rs.get_stopOrder());

                                            String currentDate = utc.format(new Date());
                                            try{
                                                currentDate = GlobalVariables.ToLocalTime(sdf.parse(currentDate));
                                            }catch (ParseException e){
                                                e.printStackTrace();
                                            }
                                            // Building the estimate string after the current time
                                            // does not change the comparison, since both come from
                                            // fixed values at this point.
                                            String etaDate = GlobalVariables.ToLocalTime(endOfAllDate.getTime());

                                            // if current calculation bus arrival time proves itself faster than current time,
                                            // bus arrival time should be discarded.

                                            if(GlobalVariables.nextStopETA.containsKey("" + rs.get_stopID())){
                                                String getPreviousEarlyTime = GlobalVariables.nextStopETA.get("" + rs.get_stopID());

                                                String getEarlierTime = GlobalVariables.returnEarlierDate(getPreviousEarlyTime, currentDate);
                                                if(currentDate.equals(getEarlierTime)){
                                                    etaDate = GlobalVariables.returnEarlierDate(getPreviousEarlyTime, etaDate);
                                                }

                                                if(currentDate.equals(GlobalVariables.returnEarlierDate(etaDate, currentDate))){
                                                    GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaDate); // stopID, arrivalTime
                                                    Log.d("iOS-Test", rs.get_stopID() + "|" + etaDate);
                                                }else{
                                                    GlobalVariables.nextStopETA.remove("" + rs.get_stopID());
                                                }

                                            }else if(currentDate.equals(GlobalVariables.returnEarlierDate(etaDate, currentDate)) && !etaDate.equals("")){
                                                GlobalVariables.nextStopETA.put("" + rs.get_stopID(), etaDate); // stopID, arrivalTime
                                                Log.d("iOS-Test", rs.get_stopID() + "|" + etaDate);
                                            }

                                            be.set_arrivalTime(sdf.format(endOfAllDate.getTime()));

                                            List<BusETA> busEtaList = null;

                                            if(!GlobalVariables.busETA.containsKey(busID)){
                                                busEtaList = new ArrayList<BusETA>();
                                            }else{
                                                busEtaList = GlobalVariables.busETA.get(busID);
                                            }

                                            busEtaList.add(be);
                                            Log.d("SE-initial-ETA", "Route:" + ro.getRouteName() + "|Bus:" + busID + "|Stop:" + rs.get_stopOrder() + "|Time:" + be.get_arrivalTime());
                                            GlobalVariables.busETA.put(busID, busEtaList);
                                        }

                                        // get time for each bus based on slots.
                                        if (timeSlot == 1) {
                                            // Unlike the first pass, only travel is added now. The
                                            // dwell waits in intStopTime until the next segment,
                                            // which lets the last stop's estimate leave it out.
                                            endOfAllDate.add(Calendar.SECOND, (int) rs.get_t1TravelTime());
                                            intStopTime = rs.get_t1StopTime();

                                        } else if (timeSlot == 2) {
                                            endOfAllDate.add(Calendar.SECOND, (int) rs.get_t2TravelTime());
                                            intStopTime = rs.get_t2StopTime();
                                        } else if (timeSlot == 3) {
                                            endOfAllDate.add(Calendar.SECOND, (int) rs.get_t3TravelTime());
                                            intStopTime = rs.get_t3StopTime();
                                        } else if (timeSlot == 4) {
                                            endOfAllDate.add(Calendar.SECOND, (int) rs.get_t4TravelTime());
                                            intStopTime = rs.get_t4StopTime();
                                        } else if (timeSlot == 5) {
                                            endOfAllDate.add(Calendar.SECOND, (int) rs.get_t5TravelTime());
                                            intStopTime = rs.get_t5StopTime();
                                        }

                                        // Breaking after the last stop means segments beyond it,
                                        // already estimated in the first pass, are not
                                        // overwritten.
                                        if(foundStop){
                                            break;
                                        }
                                    }

                                }
                            }
                        }

                    }
                }
            }
        }

        // After all routes are processed, each stop's earliest estimate is written to the debug
        // log.
        if(GlobalVariables.nextStopETA.size() > 0){
            for(Map.Entry<String, String> entry : GlobalVariables.nextStopETA.entrySet()){
                Log.d("Sam__Test", entry.getKey() + "|" + entry.getValue());
            }
        }
     }
}
