/*
 * Runs the app end to end against the server named by -Dsmarttraxx.ws and prints what it loaded
 * instead of asserting. It prints each system, taps the one named by -Dsystem or else the first,
 * and waits for the main screen's intent. It then opens that screen with location granted, runs
 * GetAVLSdata with the queued service intent, and idles for about two seconds. Finally it prints
 * the system's route count, every map marker and the next-arrival map.
 */
package com.welvotro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.welvotro.background.GetAVLSdata;
import com.welvotro.smarttraxx.DoubleDrawerActivity;
import com.welvotro.smarttraxx.GlobalVariables;
import com.welvotro.smarttraxx.R;
import com.welvotro.smarttraxx.Transit_Selection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app in its host, Robolectric, against the transit server named by -Dsmarttraxx.ws (see README):
// Transit_Selection lists the systems, picks -Dsystem (default: the first), and the live map opens.
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Transit_Selection selection = Robolectric.buildActivity(Transit_Selection.class).setup().get();
        ListView list = (ListView) selection.findViewById(R.id.UniversityList);
        ListAdapter systems = list.getAdapter();
        int pick = 0;
        for (int i = 0; i < systems.getCount(); i++) {
            System.out.println("System: " + systems.getItem(i));
            // Without -Dsystem, getProperty returns null, no item matches, and pick stays 0. If
            // two items match, the last one wins.
            if (systems.getItem(i).equals(System.getProperty("system")))
                pick = i;
        }
        shadowOf(list).performItemClick(pick);
        Intent main = null;
        // Polls 500 times, 20 ms apart, which is about 10 s, for the screen the tap starts.
        for (int i = 0; i < 500 && main == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            main = shadowOf(selection).getNextStartedActivity();
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DoubleDrawerActivity activity = Robolectric.buildActivity(DoubleDrawerActivity.class, main).setup().get();
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedService() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The queued intent is handed to GetAVLSdata whatever class it names.
        Robolectric.buildIntentService(GetAVLSdata.class, shadowOf(activity).getNextStartedService()).create().handleIntent();
        // A fixed 100 rounds of idling, about 2 s, let posted map updates land before anything is
        // printed.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Map of " + GlobalVariables.busSystem + ": " + GlobalVariables.myCustomer.getRouteList().size() + " routes");
        // A marker with no data is printed as a bus and one with data as a stop; hidden markers
        // are flagged.
        for (Marker m : ((SupportMapFragment) GlobalVariables.mapFrag.getChildFragmentManager().findFragmentById(R.id.map)).getExtendedMap().getMarkers())
            System.out.println((m.getData() == null ? "Bus " : "Stop ") + m.getTitle() + " at " + m.getPosition() + (m.isVisible() ? "" : " (hidden)"));
        System.out.println("Next arrivals by stop id: " + GlobalVariables.nextStopETA);
    }
}
