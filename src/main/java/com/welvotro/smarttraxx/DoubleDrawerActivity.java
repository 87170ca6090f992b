/*
 * Hosts the app's main screens in one content frame, picked from a left menu drawer, and uses a
 * right drawer to show the next three arrival times for a chosen route and stop. onCreate sets the
 * layout and toolbar, and onStart wires the drawers and spinners once. The location permission
 * check then leads to startLogic, which picks the screen through selectItem. Opening the right
 * drawer calls loadETAInfo to fill the route spinner; a route choice runs routeSelectionChange,
 * which builds the per-stop ETA maps from shared GlobalVariables data. A stop choice runs
 * stopSelectionChange, which turns those maps into the arrival list and writes the first time back
 * into GlobalVariables.nextStopETA.
 */
package com.welvotro.smarttraxx;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;
import com.welvotro.MarshmallowPermissions;
import com.welvotro.custom_objects.BusETA;
import com.welvotro.custom_objects.BusInfo;
import com.welvotro.custom_objects.RouteObject;
import com.welvotro.custom_objects.RoutePoint;
import com.welvotro.custom_objects.RouteSegment;
import com.welvotro.custom_objects.RouteStop;
import com.welvotro.mapping.Map_Fragment;
import com.welvotro.webservice.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fields below are shared among the lifecycle methods, the drawer and spinner callbacks and
 * the ETA methods, so one method's output is another's input; no method here synchronizes, so all
 * work assumes the UI thread.
 */
public class DoubleDrawerActivity extends AppCompatActivity {

    /**
     * Holds both drawers; it is null until the first onStart, and onStart uses that null to tell a
     * first start from a restart.
     */
    private DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Built in onStart from title, subtitle and icon; row positions go straight into selectItem,
     * so row order must match its switch cases.
     */
    MenuListAdapter mMenuAdapter;
    /**
     * The right ETA drawer; onStart may detach it from mDrawerLayout, but the field keeps the
     * reference, so the open, close and isDrawerOpen calls still receive this view.
     */
    private View mRightDrawerView;

    /**
     * One instance of each screen lives as long as this activity; selectItem reuses them, and
     * startLogic finds the screen on display by comparing object identity against this set.
     */
    Fragment mapFragment = new Map_Fragment();
    Fragment routeFragment = new Route_Fragment();
    Fragment alertFragment = new Alert_Fragment();
    Fragment schedFragment = new Schedule_Fragment();
    Fragment busbuzzFragment = new BusBuzz_Fragment();
    /**
     * Position last passed to selectItem, or -1 before the first one; onPrepareOptionsMenu adds
     * the map-only items only while this is 0.
     */
    int currentPos = -1;

    /**
     * title and icon hold seven entries each, in the same order as the selectItem cases 0 to 6;
     * all three arrays are filled in onStart.
     */
    String[] title;
    String[] subtitle;
    int[] icon;
    /**
     * Set to this activity in onStart and used as the Context for adapters, dialogs and menu
     * invalidation, so the methods that use it must run after onStart.
     */
    AppCompatActivity me;

    Spinner routeSpin;
    Spinner stopSpin;
    ListView lvArrivals;
    /**
     * Assigned in onStart; the refresh button and stopSelectionChange show and hide it around each
     * ETA rebuild.
     */
    ProgressBar arrivalProgress = null;
    /**
     * Parses server arrival strings written as month/day/year followed by a 12-hour time with
     * seconds and an AM/PM marker; routeSelectionChange sets its zone to GMT before each parse, so
     * those strings are read as UTC.
     */
    SimpleDateFormat sdfFull = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
    /**
     * Stop name to future arrival Dates for the selected route; routeSelectionChange clears and
     * refills it, and stopSelectionChange sorts its lists in place.
     */
    HashMap<String, List<Date>> etaDict = new HashMap<String, List<Date>>();
    /**
     * Length of one full trip around the selected route, used as seconds in Calendar.SECOND
     * additions; 0 means not yet computed, and routeSelectionChange resets it so it is summed
     * again for a new route.
     */
    long routeCycleDuration = 0;
    /**
     * Set by the drawer callbacks and the ETA menu item to follow whether the right drawer is
     * open.
     */
    boolean rightDrawerOpened = false;
    /**
     * Set to true at the start of each selection method and reset in its finally block.
     */
    boolean isDoingETA = false;
    /**
     * Stop name to "routeID|stopIndex"; the part after the pipe is parsed as the stop ID used as a
     * key into GlobalVariables.nextStopETA.
     */
    HashMap<String, String> stopIDlookup = new HashMap<String, String>();
    /**
     * Stop name to a list with one past arrival; this is used when a stop has no future ETA, so
     * times can still be projected forward by the cycle length.
     */
    HashMap<String, List<Date>> oldEtaDict = new HashMap<String, List<Date>>();
    /**
     * Set by routeSelectionChange, so the first stopSelectionChange after a route change also
     * records the next ETA of the first stop that has predictions.
     */
    boolean doOnce = true;
    Button refreshETA;
    Menu myMenu;
    /**
     * Guards loadETAInfo so the route spinner's adapter is built only once per activity instance.
     */
    boolean stopETAloaded = false;

    /**
     * Only sets the layout, toolbar, status bar and refresh button; drawer and spinner wiring is
     * in onStart, which runs after this.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the toolbar can't become the action bar, the stack trace is printed and setup carries
        // on without an action bar, which is why the next block checks for null.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        refreshETA = (Button) findViewById(R.id.btnRefresh);
        // Change status bar color for lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_green));
        }

        // Refresh rebuilds the route maps first, so etaDict, oldEtaDict and the stop spinner are
        // current before stopSelectionChange reads them; swapping the two calls would show times
        // from the previous build.
        refreshETA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                arrivalProgress.setVisibility(View.VISIBLE);
                routeSelectionChange();
                stopSelectionChange();
            }
        });

    }

    /**
     * When location access is already granted, startLogic runs at once; otherwise a request goes
     * out with code 56, and the answer comes back through onRequestPermissionsResult.
     */
    private void checkPermisstionMap() {
        MarshmallowPermissions ms = new MarshmallowPermissions(me);
        if (ms.checkPermissionForLocation()) {
            startLogic();
        } else {
            ms.requestPermissionForLocation(56);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 56:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (grantResults.length > 0) {
                        // permission was granted, yay!
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            startLogic();
                        } else {
                            // When the system says an explanation is due, the request is sent
                            // again through checkPermisstionMap; otherwise the user can only grant
                            // it from settings, so a dialog points there.
                            if (shouldShowRequestPermissionRationale(permissions[0])) {

                                checkPermisstionMap();
                            } else {


                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(DoubleDrawerActivity.this);

                                alertDialog.setTitle("Alert");
                                alertDialog.setMessage("You must Allow Location permission to proceed");
                                alertDialog.setPositiveButton("yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                // The "package:" URI with this app's package name
                                                // makes the settings intent open this app's own
                                                // details page.
                                                Uri uri = Uri.parse("package:" + me.getPackageName());
                                                i.setData(uri);
                                                startActivity(i);
                                            }
                                        });

                                alertDialog.setNegativeButton("No",
                                        null);
                                // The dialog is shown only while the activity is not finishing, so
                                // it is not attached to a window that is being torn down.
                                if (!me.isFinishing()) {
                                    alertDialog.show();
                                }

                            }

                        }
                    } else {

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DoubleDrawerActivity.this);
                        alertDialog.setTitle("Alert");
                        alertDialog.setMessage("You must Allow Location permission to proceed");
                        alertDialog.setPositiveButton("yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.parse("package:" + me.getPackageName());
                                        i.setData(uri);
                                        startActivity(i);
                                    }
                                });

                        alertDialog.setNegativeButton("No",
                                null);
                        if (!me.isFinishing()) {
                            alertDialog.show();

                        }
                    }
                }
                break;
        }
    }

    /**
     * Reselects the screen already in content_frame; for example, with schedFragment shown,
     * indexOf gives 3, so selectItem(3) runs; with nothing shown, indexOf gives -1 and Math.max
     * turns it into 0, the map.
     */
    private void startLogic() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        selectItem(Math.max(0, Arrays.asList(mapFragment, routeFragment, alertFragment, schedFragment, busbuzzFragment).indexOf(shown))); // select the screen shown, else the first fragment in the list

        // When the shared current-screen value is "Settings", a second selectItem runs after the
        // first and replaces that screen with the fragment at position 4.
        if (GlobalVariables.currentscreen.equals("Settings"))
            selectItem(4);

        // Publishes this activity in shared state, so code holding GlobalVariables.drawer can
        // reach methods such as changeFragment.
        GlobalVariables.drawer = this;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On a restart all four drawer objects already exist, so wiring is skipped and only the
        // permission check, and through it startLogic, runs again.
        if (mDrawerLayout != null && mDrawerList != null && mRightDrawerView != null && mDrawerToggle != null) {
            checkPermisstionMap();
            return;
        }

        me = this;

        // The entries in title are the left drawer rows, and row position n is handed unchanged to
        // selectItem(n).
        title = new String[]{"Map", "Routes", "Alerts", "Schedule", "BusBuzz", "Settings", "Exit"};
        subtitle = new String[]{"Subtitle Fragment 1", "Subtitle Fragment 2", "Subtitle Fragment 3"};
        icon = new int[]{R.drawable.map_icon, R.drawable.route_icon, R.drawable.alert_icon, R.drawable.schedule_icon, R.drawable.busbuzz_icon, R.drawable.action_settings, R.drawable.exit_icon};

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mRightDrawerView = findViewById(R.id.right_drawer);
        routeSpin = (Spinner) findViewById(R.id.routeSpin);
        stopSpin = (Spinner) findViewById(R.id.stopSpin);
        lvArrivals = (ListView) findViewById(R.id.lvArrivals);
        arrivalProgress = (ProgressBar) findViewById(R.id.arrivalProgress);

        // Each route choice stores its position under "etaRouteSpin" before rebuilding, so
        // loadETAInfo can restore it the next time the drawer opens.
        routeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // save preference
                SharedPreferences prefs = getSharedPreferences("UserPreferences", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("etaRouteSpin", position).apply();

                routeSelectionChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Each stop choice stores its position under "etaStopSpin", which routeSelectionChange
        // reads back when it refills this spinner.
        stopSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // save preference
                SharedPreferences prefs = getSharedPreferences("UserPreferences", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("etaStopSpin", position).apply();

                stopSelectionChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With no route segments, either null or empty, there is nothing to compute a cycle from,
        // so the right drawer is taken out of the layout; onPrepareOptionsMenu hides the ETA item
        // under the same condition.
        if (GlobalVariables.routeSegmentList != null) {
            if (GlobalVariables.routeSegmentList.size() <= 0) {
                mDrawerLayout.removeView(mRightDrawerView);
            }
        } else {
            mDrawerLayout.removeView(mRightDrawerView);
        }

        mMenuAdapter = new MenuListAdapter(this, title, subtitle, icon);
        mDrawerList.setAdapter(mMenuAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // One toggle serves both drawers; the callbacks tell them apart by comparing the view with
        // mDrawerList.
        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close
        ) {
            public void onDrawerClosed(View view) {

                // Closing the left drawer refreshes the options menu and the toggle icon; closing
                // the right drawer only clears rightDrawerOpened.
                if (view.equals(mDrawerList)) {

                    DoubleDrawerActivity.this.supportInvalidateOptionsMenu();
                    mDrawerToggle.syncState();
                } else {
                    rightDrawerOpened = false;
                }
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            // Opening the right drawer by swipe loads ETA data, just as the ETA menu item does
            // when it opens it.
            public void onDrawerOpened(View view) {

                if (view.equals(mDrawerList)) {
                    rightDrawerOpened = false;
                    DoubleDrawerActivity.this.supportInvalidateOptionsMenu();
                    mDrawerToggle.syncState();
                } else {
                    rightDrawerOpened = true;
                    loadETAInfo();
                }
            }
        };
        // The toggle must be registered as a listener, or its open and close callbacks never fire.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // code to allow map fragment last location
        checkPermisstionMap();
    }

    /**
     * Rebuilds etaDict, oldEtaDict and stopIDlookup for the route whose name matches the route
     * spinner, and then refills the stop spinner; stopSelectionChange depends on all of these.
     */
    private void routeSelectionChange() {
        isDoingETA = true;
        doOnce = true;
        try {
            List<String> newDataList = new ArrayList<>();
            HashMap<Long, List<Date>> results = new HashMap<Long, List<Date>>();
            HashMap<Long, List<Date>> oldResults = new HashMap<Long, List<Date>>();
            etaDict.clear();
            oldEtaDict.clear();
            routeCycleDuration = 0;

            // Arrival strings are read as UTC, so the parsed Dates compare directly with the UTC
            // calendar built below.
            sdfFull.setTimeZone(TimeZone.getTimeZone("gmt"));
            for (RouteObject route : GlobalVariables.myCustomer.getRouteList()) {
                // Routes are matched by display name, and the break at the end of the block stops
                // at the first match.
                if (route.getRouteName().equals(routeSpin.getSelectedItem().toString())) {
                    if (GlobalVariables.routeBuses.containsKey(String.valueOf(route.getRouteID()))) {
                        for (BusInfo bus : GlobalVariables.routeBuses.get(String.valueOf(route.getRouteID()))) {
                            // if bus is in bus eta list, else leave it
                            if (GlobalVariables.busETA.containsKey(bus.getBusID())) {
                                for (BusETA bETA : GlobalVariables.busETA.get(bus.getBusID())) {
                                    Log.d("SE-ETA-list", "Route:" + route.getRouteName() + "|Stop Order:" + bETA.get_stopOrder() + "|Bus:" + bus.getBusID() + "|Time:" + bETA.get_arrivalTime());
                                    // add to the stop order hashmap of each stop
                                    List<Date> stopOrderList = new ArrayList<Date>();

                                    if (results.containsKey(bETA.get_stopOrder())) {
                                        stopOrderList = results.get(bETA.get_stopOrder());
                                    }

                                    Date etaDate = null;
                                    String etaTime = bETA.get_arrivalTime();
                                    // An unparseable arrival string is printed and skipped,
                                    // because etaDate stays null.
                                    try {
                                        etaDate = sdfFull.parse(etaTime);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    if (etaDate != null) {

                                        // The cutoff is the current instant with its seconds set
                                        // to zero; for example, at 10:15:42 the cutoff is
                                        // 10:15:00, so an arrival at 10:15:20 still counts as
                                        // upcoming.
                                        Calendar systemtime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                        Calendar arrivalTime = Calendar.getInstance();
                                        arrivalTime.setTime(etaDate);

                                        // set both seconds to zero...
                                        arrivalTime.set(Calendar.SECOND, 0);
                                        systemtime.set(Calendar.SECOND, 0);

                                        if (etaDate.after(systemtime.getTime())) {
                                            stopOrderList.add(etaDate);
                                            results.put(bETA.get_stopOrder(), stopOrderList);
                                        } else {

                                            // For past arrivals only the first one met for each
                                            // stop order is kept, as a one-element list, which is
                                            // why oldEtaDict lists hold exactly one Date.
                                            if (!oldResults.containsKey(bETA.get_stopOrder())) {
                                                List<Date> stoporderList = new ArrayList<>();
                                                stoporderList.add(etaDate);
                                                oldResults.put(bETA.get_stopOrder(), stoporderList);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // match stop id to its order, so when a stop is selected then its ETA is associated with it via the id
                    stopIDlookup.clear();
                    // iterate and return into hash map
                    for (RouteStop rStop : route.getRouteStops()) {
                        // When two stops share a name, only the first one's stop order supplies
                        // its ETA lists and its lookup entry.
                        if (!etaDict.containsKey(rStop.get_customer())) {
                            if (results.containsKey(rStop.get_stopOrder())) {
                                etaDict.put(rStop.get_customer(), results.get(rStop.get_stopOrder()));
                            }
                        }

                        if (!oldEtaDict.containsKey(rStop.get_customer())) {
                            if (oldResults.containsKey(rStop.get_stopOrder())) {
                                oldEtaDict.put(rStop.get_customer(), oldResults.get(rStop.get_stopOrder()));
                            }
                        }

                        if (!stopIDlookup.containsKey(rStop.get_customer())) {
                            // The key pairs the route ID with the stop index, so "12|4" later
                            // yields stop ID 4.
                            stopIDlookup.put(rStop.get_customer(), route.getRouteID() + "|" + rStop.get_stopIndex());
                        }

                        // Every stop goes into the spinner in route order, duplicates included, so
                        // spinner positions follow route order.
                        newDataList.add(rStop.get_customer());
                    }
                    // Only the first route with a matching name is processed.
                    break;
                }
            }

            // refresh spinner stops
            // load saved stop position
            SharedPreferences prefs = getSharedPreferences("UserPreferences", MODE_PRIVATE);
            // The saved stop position is applied only when it fits the new list; for example, a
            // saved 7 with 5 stops leaves the spinner's default choice.
            int pos = prefs.getInt("etaStopSpin", 0);

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(me, R.layout.spinner_item_icon, newDataList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            stopSpin.setAdapter(dataAdapter);

            if (newDataList.size() > 0) {
                if (stopSpin.getCount() > pos)
                    stopSpin.setSelection(pos);
            }

        } catch (Exception ex) {
            Crashlytics.logException(ex);
        } finally {
            isDoingETA = false;
        }
    }

    /**
     * Fills lvArrivals with three "h:mm a" times for the selected stop from one of three sources,
     * tried in order: future ETAs in etaDict, a past ETA in oldEtaDict projected forward, or the
     * time already stored in GlobalVariables.nextStopETA.
     */
    private void stopSelectionChange() {
        isDoingETA = true;
        try {
            List<String> newDataList = new ArrayList<String>();

            // If the shared map fragment has been set, its info balloon opens on the chosen stop.
            if (GlobalVariables.mapFrag != null) {
                GlobalVariables.mapFrag.openStopInfoBalloon(stopSpin.getSelectedItem().toString());
            }

            // update eta for this stop to the map...
            String currentStop = stopSpin.getSelectedItem().toString();

            // store the next time of the first stop that has predictions in "GlobalVariables.nextStopETA"
            if (doOnce) {
                doOnce = false;

                // iterate through the stops until one with predictions is found
                for (int i = 0; i < stopSpin.getCount(); i++) {
                    // get the name of the stop
                    String busstop = stopSpin.getItemAtPosition(i).toString();
                    if (etaDict.containsKey(busstop)) {
                        List<Date> predictedTimesList = etaDict.get(busstop);
                        // The sort happens in place, so the lists held in etaDict stay ordered
                        // after this call.
                        Collections.sort(predictedTimesList); // list is now in order oldest to newest...
                        SimpleDateFormat redableTime = new SimpleDateFormat("h:mm a", Locale.US);
                        redableTime.setTimeZone(Calendar.getInstance().getTimeZone());

                        long stopID = -1;
                        // The pipe is escaped as a regex character class; splitting "12|4" gives
                        // index 1 = "4", the stop ID.
                        if (stopIDlookup.containsKey(busstop))
                            stopID = Long.parseLong(stopIDlookup.get(busstop).split("[\\|]")[1]);

                        // With fewer than three predictions, the missing times are filled in by
                        // adding whole route cycles to the known ones.
                        if (predictedTimesList.size() < 3) {
                            // then we haven't saved three predictions yet so we need to check to mutiply last prediction against cycle duration
                            // if cycle duration is zero then we need to set it first
                            if (routeCycleDuration == 0) {
                                for (RouteObject ro : GlobalVariables.myCustomer.getRouteList()) {
                                    if (ro.getRouteName().equals(routeSpin.getSelectedItem().toString())) {
                                        int activeSlot = -1;
                                        if (GlobalVariables.routeDict.containsKey(ro.getRouteID()))
                                            activeSlot = GlobalVariables.getActiveSlot(GlobalVariables.routeDict.get(ro.getRouteID()));

                                        if (activeSlot != -1) {
                                            for (RouteSegment segment : GlobalVariables.routeSegmentList) {
                                                if (segment.get_routeID() == ro.getRouteID()) {
                                                    if (activeSlot == 1) {
                                                        routeCycleDuration += segment.get_t1StopTime() + segment.get_t1TravelTime();
                                                    } else if (activeSlot == 2) {
                                                        routeCycleDuration += segment.get_t2StopTime() + segment.get_t2TravelTime();
                                                    } else if (activeSlot == 3) {
                                                        routeCycleDuration += segment.get_t3StopTime() + segment.get_t3TravelTime();
                                                    } else if (activeSlot == 4) {
                                                        routeCycleDuration += segment.get_t4StopTime() + segment.get_t4TravelTime();
                                                    } else if (activeSlot == 5) {
                                                        routeCycleDuration += segment.get_t5StopTime() + segment.get_t5TravelTime();
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }

                            // With one prediction t the times are t, t+D and t+2D; for example,
                            // 2:05 PM with D = 600 gives 2:05, 2:15 and 2:25.
                            if (predictedTimesList.size() == 1) {

                                Calendar c1 = Calendar.getInstance();
                                c1.setTime(predictedTimesList.get(0));
                                c1.add(Calendar.SECOND, (int) routeCycleDuration);
                                newDataList.add(redableTime.format(predictedTimesList.get(0)));
                                newDataList.add(redableTime.format(c1.getTime()));
                                c1.add(Calendar.SECOND, (int) routeCycleDuration);
                                newDataList.add(redableTime.format(c1.getTime()));

                            } else {

                                // With two predictions, the third time is one cycle after the
                                // second.
                                Calendar c1 = Calendar.getInstance();
                                c1.setTime(predictedTimesList.get(1));
                                c1.add(Calendar.SECOND, (int) routeCycleDuration);
                                newDataList.add(redableTime.format(predictedTimesList.get(0)));
                                newDataList.add(redableTime.format(predictedTimesList.get(1)));
                                newDataList.add(redableTime.format(c1.getTime()));
                            }
                        } else {
                            // With three or more predictions, the first three in sorted order are
                            // shown as they are.
                            newDataList.add(redableTime.format(predictedTimesList.get(0)));
                            newDataList.add(redableTime.format(predictedTimesList.get(1)));
                            newDataList.add(redableTime.format(predictedTimesList.get(2)));
                        }

                        // set to hash map at least first item
                        if (stopID != -1)
                            GlobalVariables.nextStopETA.put("" + stopID, newDataList.get(0));
                        break;
                    }
                }
            }
            // The list is emptied, so what is shown below comes only from the selected stop.
            newDataList.clear();

            // Primary source: future predictions for the selected stop, handled by the same rules
            // as the scan above.
            if (etaDict.containsKey(currentStop)) {


                List<Date> predictedTimesList = etaDict.get(currentStop);
                Collections.sort(predictedTimesList); // list is now in order oldest to newest...
                SimpleDateFormat redableTime = new SimpleDateFormat("h:mm a", Locale.US);
                redableTime.setTimeZone(Calendar.getInstance().getTimeZone());

                long stopID = -1;
                if (stopIDlookup.containsKey(currentStop))
                    stopID = Long.parseLong(stopIDlookup.get(currentStop).split("[\\|]")[1]);

                if (predictedTimesList.size() < 3) {
                    // then we haven't saved three predictions yet so we need to check to mutiply last prediction against cycle duration
                    // if cycle duration is zero then we need to set it first
                    if (routeCycleDuration == 0) {
                        for (RouteObject ro : GlobalVariables.myCustomer.getRouteList()) {
                            if (ro.getRouteName().equals(routeSpin.getSelectedItem().toString())) {
                                int activeSlot = -1;
                                if (GlobalVariables.routeDict.containsKey(ro.getRouteID()))
                                    activeSlot = GlobalVariables.getActiveSlot(GlobalVariables.routeDict.get(ro.getRouteID()));

                                if (activeSlot != -1) {
                                    for (RouteSegment segment : GlobalVariables.routeSegmentList) {
                                        if (segment.get_routeID() == ro.getRouteID()) {
                                            if (activeSlot == 1) {
                                                routeCycleDuration += segment.get_t1StopTime() + segment.get_t1TravelTime();
                                            } else if (activeSlot == 2) {
                                                routeCycleDuration += segment.get_t2StopTime() + segment.get_t2TravelTime();
                                            } else if (activeSlot == 3) {
                                                routeCycleDuration += segment.get_t3StopTime() + segment.get_t3TravelTime();
                                            } else if (activeSlot == 4) {
                                                routeCycleDuration += segment.get_t4StopTime() + segment.get_t4TravelTime();
                                            } else if (activeSlot == 5) {
                                                routeCycleDuration += segment.get_t5StopTime() + segment.get_t5TravelTime();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }

                    if (predictedTimesList.size() == 1) {

                        Calendar c1 = Calendar.getInstance();
                        c1.setTime(predictedTimesList.get(0));
                        c1.add(Calendar.SECOND, (int) routeCycleDuration);
                        newDataList.add(redableTime.format(predictedTimesList.get(0)));
                        newDataList.add(redableTime.format(c1.getTime()));
                        c1.add(Calendar.SECOND, (int) routeCycleDuration);
                        newDataList.add(redableTime.format(c1.getTime()));

                    } else {

                        Calendar c1 = Calendar.getInstance();
                        c1.setTime(predictedTimesList.get(1));
                        c1.add(Calendar.SECOND, (int) routeCycleDuration);
                        newDataList.add(redableTime.format(predictedTimesList.get(0)));
                        newDataList.add(redableTime.format(predictedTimesList.get(1)));
                        newDataList.add(redableTime.format(c1.getTime()));
                    }
                } else {
                    newDataList.add(redableTime.format(predictedTimesList.get(0)));
                    newDataList.add(redableTime.format(predictedTimesList.get(1)));
                    newDataList.add(redableTime.format(predictedTimesList.get(2)));
                }

                // set to hash map at least first item
                if (stopID != -1) {
                    GlobalVariables.nextStopETA.put("" + stopID, newDataList.get(0));
                    if (GlobalVariables.mapFrag != null) {
                        GlobalVariables.mapFrag.openStopInfoBalloon(currentStop);
                    }
                }

            } else if (oldEtaDict.containsKey(currentStop)) {

                List<Date> predictedTimesList = oldEtaDict.get(currentStop);
                Collections.sort(predictedTimesList); // list is now in order oldest to newest...
                SimpleDateFormat redableTime = new SimpleDateFormat("h:mm a", Locale.US);
                redableTime.setTimeZone(Calendar.getInstance().getTimeZone());

                long stopID = -1;
                if (stopIDlookup.containsKey(currentStop))
                    stopID = Long.parseLong(stopIDlookup.get(currentStop).split("[\\|]")[1]);

                // Lists built by routeSelectionChange hold a single Date, so this size check
                // passes for them.
                if (predictedTimesList.size() < 3) {
                    // then we haven't saved three predictions yet so we need to check to mutiply last prediction against cycle duration
                    // if cycle duration is zero then we need to set it first
                    if (routeCycleDuration == 0) {
                        for (RouteObject ro : GlobalVariables.myCustomer.getRouteList()) {
                            if (ro.getRouteName().equals(routeSpin.getSelectedItem().toString())) {
                                int activeSlot = -1;
                                if (GlobalVariables.routeDict.containsKey(ro.getRouteID()))
                                    activeSlot = GlobalVariables.getActiveSlot(GlobalVariables.routeDict.get(ro.getRouteID()));

                                if (activeSlot != -1) {
                                    for (RouteSegment segment : GlobalVariables.routeSegmentList) {
                                        if (segment.get_routeID() == ro.getRouteID()) {
                                            if (activeSlot == 1) {
                                                routeCycleDuration += segment.get_t1StopTime() + segment.get_t1TravelTime();
                                            } else if (activeSlot == 2) {
                                                routeCycleDuration += segment.get_t2StopTime() + segment.get_t2TravelTime();
                                            } else if (activeSlot == 3) {
                                                routeCycleDuration += segment.get_t3StopTime() + segment.get_t3TravelTime();
                                            } else if (activeSlot == 4) {
                                                routeCycleDuration += segment.get_t4StopTime() + segment.get_t4TravelTime();
                                            } else if (activeSlot == 5) {
                                                routeCycleDuration += segment.get_t5StopTime() + segment.get_t5TravelTime();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }

                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(predictedTimesList.get(0));
                    c1.add(Calendar.SECOND, (int) routeCycleDuration);
                    newDataList.add(redableTime.format(c1.getTime()));
                    c1.add(Calendar.SECOND, (int) routeCycleDuration);
                    newDataList.add(redableTime.format(c1.getTime()));
                    c1.add(Calendar.SECOND, (int) routeCycleDuration);
                    newDataList.add(redableTime.format(c1.getTime()));

                }

                // set to hash map at least first item
                if (stopID != -1) {
                    GlobalVariables.nextStopETA.put("" + stopID, newDataList.get(0));
                    if (GlobalVariables.mapFrag != null) {
                        GlobalVariables.mapFrag.openStopInfoBalloon(currentStop);
                    }
                }

            } else {

                int stopID = -1;
                if (stopIDlookup.containsKey(currentStop))
                    stopID =  (int) Long.parseLong(stopIDlookup.get(currentStop).split("[\\|]")[1]);

                if (GlobalVariables.nextStopETA.containsKey("" + stopID)) {
                    // get ETA from hashmap
                    SimpleDateFormat longForm = new SimpleDateFormat("M/d/yyyy", Locale.US);
                    SimpleDateFormat parseForm = new SimpleDateFormat("M/d/yyyy h:mm a", Locale.US);
                    SimpleDateFormat readableForm = new SimpleDateFormat("h:mm a", Locale.US);
                    readableForm.setTimeZone(Calendar.getInstance().getTimeZone());

                    if (routeCycleDuration == 0) {
                        for (RouteObject ro : GlobalVariables.myCustomer.getRouteList()) {
                            if (ro.getRouteName().equals(routeSpin.getSelectedItem().toString())) {
                                int activeSlot = -1;
                                if (GlobalVariables.routeDict.containsKey(ro.getRouteID()))
                                    activeSlot = GlobalVariables.getActiveSlot(GlobalVariables.routeDict.get(ro.getRouteID()));

                                if (activeSlot != -1) {
                                    for (RouteSegment segment : GlobalVariables.routeSegmentList) {
                                        if (segment.get_routeID() == ro.getRouteID()) {
                                            if (activeSlot == 1) {
                                                routeCycleDuration += segment.get_t1StopTime() + segment.get_t1TravelTime();
                                            } else if (activeSlot == 2) {
                                                routeCycleDuration += segment.get_t2StopTime() + segment.get_t2TravelTime();
                                            } else if (activeSlot == 3) {
                                                routeCycleDuration += segment.get_t3StopTime() + segment.get_t3TravelTime();
                                            } else if (activeSlot == 4) {
                                                routeCycleDuration += segment.get_t4StopTime() + segment.get_t4TravelTime();
                                            } else if (activeSlot == 5) {
                                                routeCycleDuration += segment.get_t5StopTime() + segment.get_t5TravelTime();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // The stored string holds only a time, so today's date in the device zone is
                    // put before it to make a full "M/d/yyyy h:mm a" value to parse.
                    String fullDate = longForm.format(new Date()) + " " + GlobalVariables.nextStopETA.get("" + stopID);
                    Date formatable = null;
                    try {
                        formatable = parseForm.parse(fullDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Calendar arrivalTime = Calendar.getInstance();
                    arrivalTime.setTime(formatable);

                    // A stored time already in the past starts the list one cycle later; for
                    // example, stored 2:05 PM at 2:07 with D = 600 gives 2:15, 2:25 and 2:35,
                    // while a future stored time is shown first.
                    if (new Date().after(arrivalTime.getTime())) {

                        arrivalTime.add(Calendar.SECOND, (int) routeCycleDuration);
                        newDataList.add(readableForm.format(arrivalTime.getTime()));
                        arrivalTime.add(Calendar.SECOND, (int) routeCycleDuration);
                        newDataList.add(readableForm.format(arrivalTime.getTime()));
                        arrivalTime.add(Calendar.SECOND, (int) routeCycleDuration);
                        newDataList.add(readableForm.format(arrivalTime.getTime()));
                    } else {
                        newDataList.add(readableForm.format(arrivalTime.getTime()));
                        arrivalTime.add(Calendar.SECOND, (int) routeCycleDuration);
                        newDataList.add(readableForm.format(arrivalTime.getTime()));
                        arrivalTime.add(Calendar.SECOND, (int) routeCycleDuration);
                        newDataList.add(readableForm.format(arrivalTime.getTime()));
                    }
                }
            }
            // When no source gave times, a placeholder row is shown instead of an empty list.
            if (newDataList.size() == 0)
                newDataList.add("Calculating ETA...");

            ArrayAdapter<String> adapter = new ArrayAdapter<>(me, R.layout.spinner_item, newDataList);
            lvArrivals.setAdapter(adapter);
            arrivalProgress.setVisibility(View.GONE);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        } finally {
            isDoingETA = false;
            // The spinner is also hidden here, so it is hidden even when an exception skips the
            // line above.
            arrivalProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Public route into selectItem for code that holds this activity, for example through
     * GlobalVariables.drawer.
     */
    public void changeFragment(int pos) {
        selectItem(pos);
    }

    /**
     * Positions 0 to 4 swap the fragment in content_frame, 5 opens the settings activity, and 6
     * signs out; every path commits the transaction, an empty one for 5, 6 and unknown positions,
     * then marks the row and closes both drawers.
     */
    private void selectItem(int pos) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        currentPos = pos;
        // currentPos is set before the menu is invalidated, so onPrepareOptionsMenu sees the new
        // screen.
        me.invalidateOptionsMenu();

        switch (pos) {
            case 0:
                ft.replace(R.id.content_frame, mapFragment);
                break;
            case 1:
                ft.replace(R.id.content_frame, routeFragment);
                break;
            case 2:
                ft.replace(R.id.content_frame, alertFragment);
                break;
            case 3:
                ft.replace(R.id.content_frame, schedFragment);
                break;
            case 4:
                ft.replace(R.id.content_frame, busbuzzFragment);
                break;
            case 5:
                Intent settings = new Intent(this, Settings_Slide.class);
                settings.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(settings);
                break;
            // Sign-out removes the client's server row, clears the chosen system and route filter
            // in memory and in preferences, then opens Transit_Selection and finishes this
            // activity.
            case 6:
                // remove their row in the database here...
                WebService.InvokeMethod("deleteClientRow");

                // then clear their system
                GlobalVariables.busSystem = "";
                GlobalVariables.filteredRoutes = "";
                // also clear their prefs
                SharedPreferences prefs = getSharedPreferences("UserPreferences", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("filterRoutes", "").putString("system", "").apply();

                Intent exit = new Intent(this, Transit_Selection.class);
                startActivity(exit);
                finish();
                break;
            default:
                break;
        }
        ft.commit();
        mDrawerList.setItemChecked(pos, true);
        mDrawerLayout.closeDrawer(mDrawerList);
        mDrawerLayout.closeDrawer(mRightDrawerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (GlobalVariables.shouldLoadBuzz) {
            GlobalVariables.shouldLoadBuzz = false;
            selectItem(4);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        myMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        MenuItem mainSettings = menu.getItem(0);
        mainSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                selectItem(5);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (currentPos == 0 && menu.size() == 1) {

            MenuItem busStopToggle = menu.add("Toggle bus stops");
            busStopToggle.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Relies on GlobalVariables.mapFrag being set while the map screen is shown.
                    GlobalVariables.mapFrag.toggleBusStops();
                    return true;
                }
            });

            MenuItem etaSettings = menu.add("ETA");

            // The ETA item is visible only when route segments exist, the same condition under
            // which onStart keeps the right drawer.
            if (GlobalVariables.routeSegmentList != null) {
                if (GlobalVariables.routeSegmentList.size() > 0) {
                    etaSettings.setVisible(true);
                } else {
                    etaSettings.setVisible(false);
                }
            } else {
                etaSettings.setVisible(false);
            }
            etaSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            etaSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Toggles the right drawer, loading ETA data when it opens, and then closes
                    // the left drawer if it is open so the two don't overlap.
                    if (mDrawerLayout.isDrawerOpen(mRightDrawerView)) {
                        mDrawerLayout.closeDrawer(mRightDrawerView);
                        rightDrawerOpened = false;
                    } else {
                        mDrawerLayout.openDrawer(mRightDrawerView);
                        loadETAInfo();
                        rightDrawerOpened = true;
                    }

                    if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                        mDrawerLayout.closeDrawer(mDrawerList);
                    }

                    return true;
                }
            });


        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns early until the customer and its route list exist; the first successful call fills
     * the route spinner, and each call then restores the saved route choice.
     */
    private void loadETAInfo() {
        if (GlobalVariables.myCustomer != null) {
            if (GlobalVariables.myCustomer.getRouteList() == null)
                return; // route list wasn't ready!
        }
        else
            return; // customer wasn't ready!

        List<String> names = new ArrayList<>();
        if (!stopETAloaded) {
            stopETAloaded = true;

            for (RouteObject route : GlobalVariables.myCustomer.getRouteList()) {
                List<RoutePoint> coords = GlobalVariables.drawRoutes.get(String.valueOf(route.getOverlayID()));
                boolean isAdded = false;

                // An empty filter means every route with drawable coordinates is offered;
                // otherwise, for example, the filter "3,7" with routes 3, 5 and 7 offers only 3
                // and 7.
                if (GlobalVariables.filteredRoutes.length() > 0) {
                    if (coords != null) { // if the latlng doesn't exist, don't let the user choose it
                        if (Arrays.asList(GlobalVariables.filteredRoutes.split(",")).contains(String.valueOf(route.getRouteID()))) {
                            isAdded = true;
                        }
                    }
                } else {
                    // if user hasn't specified some routes to track, then use all routes for them
                    if (coords != null) {
                        isAdded = true;
                    }
                }

                if (isAdded) {
                    names.add(route.getRouteName());
                }
            }
            // Route names are sorted alphabetically, so saved spinner positions refer to this
            // sorted order.
            Collections.sort(names);

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_icon, names);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            routeSpin.setAdapter(dataAdapter);
        }

        // The saved route position is restored only when there is more than one route, and only if
        // it fits the list.
        if (routeSpin.getAdapter().getCount() > 1) {
            routeSpin.setSelection(-1);

            // load saved route position
            SharedPreferences prefs = getSharedPreferences("UserPreferences", MODE_PRIVATE);
            int pos = prefs.getInt("etaRouteSpin", 0);
            if (routeSpin.getCount() > pos)
                routeSpin.setSelection(pos);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        if (item.getItemId() == android.R.id.home) {

            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
                if (mDrawerLayout.isDrawerOpen(mRightDrawerView)) {
                    mDrawerLayout.closeDrawer(mRightDrawerView);
                }
            }
        }
        else if (item.getItemId() == R.id.menu_settings) {
            selectItem(4);
        }
        return super.onOptionsItemSelected(item);
    }

    // Drawer click listener
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }
}
