/*
 * Tests the system-picking screen against the TransitServer. A first pick saves the system and its
 * short name, loads the customer, routes, stops and segments, and opens DoubleDrawerActivity. A
 * second start loads again without adding segments twice. A saved system skips the tap and loads
 * with its saved route filter. A saved system the server no longer lists is cleared and an error
 * dialog is shown. With no push token, the list stays empty until a token refresh registers one.
 */
package com.welvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welvotro.background.MyFirebaseInstanceIDService;
import com.welvotro.smarttraxx.R;

import com.welvotro.smarttraxx.DoubleDrawerActivity;
import com.welvotro.smarttraxx.GlobalVariables;
import com.welvotro.smarttraxx.Transit_Selection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TransitSelectionTest extends AppTest {

    @Test
    public void pickingASystemLoadsItAndOpensTheMainScreen() throws Exception {
        Transit_Selection selection = startApp("Central University");
        Intent next = startedActivity(selection);

        assertEquals(DoubleDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Central University", pref("system"));
        assertEquals("centralu", pref("busBuzz"));
        assertEquals(101, GlobalVariables.myCustomer.getCustomerID());
        assertEquals(3, GlobalVariables.routeDict.size());
        assertEquals("Student Union", GlobalVariables.busStopLookup.get(500L));
        assertFalse(GlobalVariables.routeSegmentList.isEmpty());
        assertNotNull(GlobalVariables.drawRoutes.get("11"));

        // a later start in the same process holds each segment once
        int segments = GlobalVariables.routeSegmentList.size();
        // startApp(null) taps nothing, so the system saved by the first start drives this second
        // load.
        startedActivity(startApp(null));
        assertEquals(segments, GlobalVariables.routeSegmentList.size());
    }

    private static void saveSystem(String system, String filter) {
        // Writes the prefs of a returning rider: the chosen system, a saved list of systems and a
        // route filter. apply updates the in-memory prefs at once, so the app reads them straight
        // away.
        app().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit()
                .putString("system", system).putString("allSystems", "Central University|centralu|x,Lakeside Transit|")
                .putString("filterRoutes", filter).apply();
    }

    @Test
    public void returningStartOpensTheMainScreenWithTheSavedFilter() throws Exception {
        saveSystem("Central University", "2");
        // A saved system opens the main screen with no tap.
        Intent next = startedActivity(startApp(null));

        assertEquals(DoubleDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", GlobalVariables.filteredRoutes);
        assertEquals("centralu", GlobalVariables.myCustomer.getUsername());
    }

    @Test
    public void aSavedSystemTheServerNoLongerKnowsIsDropped() throws Exception {
        saveSystem("Old Town Shuttle", "");
        Transit_Selection selection = startApp(null);

        // Waiting for the pref to clear ensures the load has finished before checking that no
        // screen was started.
        idleUntil(() -> pref("system") == null);
        assertNull(shadowOf(selection).getNextStartedActivity());

        // The latest dialog becomes the error AlertDialog only after the loading dialog has been
        // dismissed.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing()); // "Loading bus system"
        assertEquals("Unable to load university. Please try again",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aTokenThatArrivesLaterRegistersAndContinuesTheLoad() throws Exception {
        // With the instance id deleted the app has no token, so the system list is never filled
        // and its adapter stays null.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Transit_Selection selection = startApp(null);
        ListView systems = (ListView) selection.findViewById(R.id.UniversityList);
        assertNull(systems.getAdapter());

        // Calls onTokenRefresh directly. After an idle, the token is registered and the list is
        // filled, with Lakeside Transit second.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(FirebaseInstanceId.getInstance().getToken(), GlobalVariables.registrationID);
        assertEquals("Lakeside Transit", systems.getAdapter().getItem(1));
    }
}
