/*
 * Rebuilds the shared table of buses per route from one web-service poll each time this service
 * handles an intent. First it composes GlobalVariables.routeString, a comma-separated list of
 * distinct route IDs from the customer's route list. When GlobalVariables.filteredRoutes is
 * non-empty, that list holds only the routes named in it. If that list is non-empty, it fetches
 * every bus position in one call and parses the JSON into newRouteBuses. It then swaps the result
 * into GlobalVariables.routeBuses under that map's lock and posts BusDataIsAvailable to the
 * current map fragment on the UI thread.
 */
package com.welvotro.background;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.welvotro.custom_objects.BusInfo;
import com.welvotro.custom_objects.RouteObject;
import com.welvotro.mapping.Map_Fragment;
import com.welvotro.smarttraxx.GlobalVariables;
import com.welvotro.webservice.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetBusData extends IntentService
{
    /**
     * Scratch result for one poll, keyed by route ID as a decimal string; it is cleared on entry
     * so a poll never keeps entries from the previous run.
     */
    HashMap<String, List<BusInfo>> newRouteBuses = new HashMap<>();

    public GetBusData()
    {
        super("GetBusData");
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        newRouteBuses.clear();
        try
        {
            // Rebuilt from empty on every run, so routes no longer on the customer or in the
            // filter drop out of the list.
            GlobalVariables.routeString = "";
            for(RouteObject o : GlobalVariables.myCustomer.getRouteList())
            {
                // An empty filter admits every route; otherwise a route counts only if its ID is a
                // whole token of the comma-separated filter. For example, filter "3,7" with routes
                // 3, 5, 7, 3 yields routeString "3,7".
                if(GlobalVariables.filteredRoutes.equals(""))
                {
                    if(GlobalVariables.routeString.equals(""))
                    {
                        GlobalVariables.routeString += "" + o.getRouteID();
                    }
                    else
                    {
                        // Splitting on commas and matching whole tokens keeps the list free of
                        // duplicates without treating "1" as present inside "12".
                        if(!Arrays.asList(GlobalVariables.routeString.split(",")).contains("" + o.getRouteID()))
                        {
                            GlobalVariables.routeString = GlobalVariables.routeString.concat("," + o.getRouteID());
                        }
                    }
                }
                else
                {
                    if(Arrays.asList(GlobalVariables.filteredRoutes.split(",")).contains("" + o.getRouteID()))
                    {
                            if (GlobalVariables.routeString.equals(""))
                            {
                                GlobalVariables.routeString += "" + o.getRouteID();
                            }
                            else
                            {
                                if(!Arrays.asList(GlobalVariables.routeString.split(",")).contains("" + o.getRouteID()))
                                {
                                    GlobalVariables.routeString = GlobalVariables.routeString.concat("," + o.getRouteID());
                                }
                            }
                    }
                }
            }

            // With no route selected there is no web call, and routeBuses is still replaced below
            // by the empty map.
            if (!GlobalVariables.routeString.equals(""))
            {
                // Get all bus locations in one call
                SoapObject busesString = WebService.InvokeMethod("getBusesString");
                // Returning here skips the swap below, so the buses from the previous poll stay in
                // routeBuses.
                if (busesString == null) return; // an error response ends the poll, as a malformed one does

                if (busesString != null)
                {
                    // Expected to be JSON array text in which each element carries a routeID and a
                    // busList array of bus objects.
                    String rawBusString = busesString.getProperty("getBusesStringResult").toString();

                    // The shared Gson instance is created lazily on first use and then reused.
                    if (GlobalVariables.gson == null)
                    {
                        GlobalVariables.gson = new Gson();
                    }

                    JSONArray jsonArray = null;
                    try
                    {
                        jsonArray = new JSONArray(rawBusString);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        // Unparseable text also ends the poll before routeBuses is touched.
                        return;
                    }

                    if (jsonArray != null)
                    {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each route entry has its own try block, so a malformed entry is
                            // skipped while the other routes are still stored.
                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                List<BusInfo> rBuses = new ArrayList<>();

                                JSONArray jsonItems = jsonObject.getJSONArray("busList");

                                for (int j = 0; j < jsonItems.length(); j++) {
                                    JSONObject bus = jsonItems.getJSONObject(j);
                                    rBuses.add(GlobalVariables.gson.fromJson(bus.toString(), BusInfo.class));
                                }

                                long routeID = jsonObject.getLong("routeID");
                                // Stored under every routeID in the response, whether or not it
                                // appears in routeString; the decimal-string key matches the
                                // String.valueOf(routeID) lookups used by the ETA code.
                                newRouteBuses.put(String.valueOf(routeID), rBuses);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
            // Clearing and refilling under the lock keeps readers that also lock this map from
            // seeing it half replaced. The UI callback is only posted from this worker thread, so
            // it runs later on the main thread, after the map is refilled.
            synchronized(GlobalVariables.routeBuses) {
                GlobalVariables.routeBuses.clear();
                GlobalVariables.routeBuses.putAll(newRouteBuses);
                Runnable updateUi = new Runnable() {
                    @Override
                    public void run() {
                        ((Map_Fragment) GlobalVariables.currentFrag).BusDataIsAvailable();
                    }
                };
                GlobalVariables.currentAct.runOnUiThread(updateUi);
            }

        }
        catch(Exception ex)
        {
            // Any other failure, such as a null customer, is only logged; String.valueOf turns a
            // null message into "null".
            Log.d("SMARTRAXX",String.valueOf(ex.getMessage()));
        }
    }
}
