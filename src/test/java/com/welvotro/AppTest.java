/*
 * Base class for the app's Robolectric tests. Once per JVM it starts a TransitServer, passing port
 * 0, and points the app at the server's url through the smarttraxx.ws property. Before each test
 * it sets the default zone, makes AsyncTasks run inline and clears the GlobalVariables state;
 * after each test it restores the host zone. The helpers drive the app as a rider would: startApp
 * picks a system, startedActivity waits for the next screen, openMain opens the map,
 * runStartedService runs the queued data service, and openMap chains the three. map, marker and
 * pref read back the results.
 */
package com.welvotro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.welvotro.background.GetAVLSdata;
import com.welvotro.background.GetBusData;
import com.welvotro.smarttraxx.DoubleDrawerActivity;
import com.welvotro.smarttraxx.GlobalVariables;
import com.welvotro.smarttraxx.R;
import com.welvotro.smarttraxx.Transit_Selection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import transitservice.TransitServer;

// Runs the app in its host, Robolectric, against the stand-in transit server on this machine
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static TransitServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The field is static in AppTest, and @BeforeClass runs once per subclass, so the null
        // check keeps a single server for every test class.
        if (server == null) {
            server = TransitServer.start(0);
            System.setProperty("smarttraxx.ws", server.url());
        }
    }

    /**
     * Captured when the class loads, before any test changes the default, so that restoreZone can
     * put it back.
     */
    private static final TimeZone hostZone = TimeZone.getDefault();

    @Before
    public void resetApp() {
        // The app compares times of day ("h:mm a"): keep the device's clock far from midnight
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Chooses the zone whose local hour is about noon. At 03 UTC that is GMT+09:00; at 20 UTC
        // it is GMT-08:00. The %+03d pattern gives a sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        // AsyncTask background work runs on the calling thread as soon as execute is called.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Statics outlive a single test in the same JVM, so each one is reset here to keep one
        // test's system, customer or buses out of the next.
        GlobalVariables.busSystem = "";
        GlobalVariables.busBuzzUsr = "";
        GlobalVariables.busBuzzLink = "";
        GlobalVariables.registrationID = "";
        GlobalVariables.filteredRoutes = "";
        GlobalVariables.currentscreen = "";
        GlobalVariables.shouldLoadBuzz = false;
        GlobalVariables.myCustomer = null;
        GlobalVariables.currentAct = null;
        GlobalVariables.currentFrag = null;
        GlobalVariables.mapFrag = null;
        GlobalVariables.routeDict.clear();
        GlobalVariables.busStopLookup.clear();
        GlobalVariables.stopLookup.clear();
        GlobalVariables.drawRoutes.clear();
        GlobalVariables.routeSegmentList.clear();
        GlobalVariables.stopETAList.clear();
        GlobalVariables.routeBuses.clear();
        GlobalVariables.busLookup.clear();
        GlobalVariables.busETA.clear();
        GlobalVariables.nextStopETA.clear();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(hostZone);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Checks up to 500 times, 20 ms apart (about 10 s). It runs queued main-thread work between
     * checks so that posted results land. A final idle and check fail the test with "timed out" if
     * done never turns true.
     */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    // Transit_Selection from its start; on a first start, taps the named system. Returns the started activity.
    protected static Transit_Selection startApp(String system) throws InterruptedException {
        // setup() takes the activity through create, start and resume.
        final Transit_Selection selection = Robolectric.buildActivity(Transit_Selection.class).setup().get();
        if (system != null) {
            ListView list = (ListView) selection.findViewById(R.id.UniversityList);
            int pos = 0;
            // Matches items with equals, so the name must appear in the list exactly.
            while (!list.getItemAtPosition(pos).equals(system))
                pos++;
            shadowOf(list).performItemClick(pos);
        }
        return selection;
    }

    // The intent the activity asked the host to start, once it has
    protected static Intent startedActivity(final Activity activity) throws InterruptedException {
        // peek leaves the intent in the queue and get then removes it, so each started activity is
        // returned once.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    // The main screen, as the host starts it, with the location permission granted
    protected static DoubleDrawerActivity openMain(Intent intent) throws InterruptedException {
        // Permissions are granted before the activity is built, so it starts with location already
        // allowed.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DoubleDrawerActivity main = Robolectric.buildActivity(DoubleDrawerActivity.class, intent).setup().get();
        idleUntil(() -> shadowOf(main).peekNextStartedService() != null); // the map's first load is done
        return main;
    }

    // Runs the service the activity asked the host to start, as the host would
    protected static void runStartedService(final Activity activity) throws InterruptedException {
        idleUntil(() -> shadowOf(activity).peekNextStartedService() != null);
        Intent intent = shadowOf(activity).getNextStartedService();
        // Chooses the service by the class the intent names. Any service other than GetAVLSdata is
        // run as GetBusData.
        if (intent.getComponent().getClassName().equals(GetAVLSdata.class.getName()))
            Robolectric.buildIntentService(GetAVLSdata.class, intent).create().handleIntent();
        else
            Robolectric.buildIntentService(GetBusData.class, intent).create().handleIntent();
        // Delivers whatever the service posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A first start through to the live map of the named system, with its first bus positions
    protected static DoubleDrawerActivity openMap(String system) throws InterruptedException {
        DoubleDrawerActivity main = openMain(startedActivity(startApp(system)));
        runStartedService(main);
        return main;
    }

    protected static GoogleMap map() {
        // mapFrag is null after resetApp, so call this only once a map screen is open.
        return ((SupportMapFragment) GlobalVariables.mapFrag.getChildFragmentManager().findFragmentById(R.id.map)).getExtendedMap();
    }

    protected static Marker marker(String title) {
        // Returns the first marker whose title matches exactly, or null. Stops and buses are both
        // looked up by title.
        for (Marker m : map().getMarkers()) {
            if (m.getTitle().equals(title))
                return m;
        }
        return null;
    }

    protected static String pref(String key) {
        // Reads the "UserPreferences" file that the map tests also read; null when the key is
        // absent.
        return app().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getString(key, null);
    }
}
