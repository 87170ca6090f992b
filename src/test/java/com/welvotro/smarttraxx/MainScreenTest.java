/*
 * Robolectric tests of the main screen, DoubleDrawerActivity, for a chosen transit system. They
 * cover the unread-announcement badge with its long-press and tap, the registration row on the
 * test server that exists only while the activity is resumed, and the location-permission flow
 * with request code 56. Most tests reach the live map through openMap. The permission tests use
 * openMainWithoutPermission instead, so the activity starts before the location permissions are
 * granted and the result callback is driven by hand.
 */
package com.welvotro.smarttraxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.welvotro.AppTest;
import com.welvotro.mapping.Map_Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    /**
     * Both permissions are granted or reported together;
     * coarseLocationAloneStillAsksForFineLocation shows that coarse alone does not stop the
     * request.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void newsBadgeCountsUnreadAnnouncementsAndOpensAlerts() throws Exception {
        DoubleDrawerActivity main = openMap("Central University");
        TextView badge = (TextView) main.findViewById(R.id.news_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // With no readNews preference stored, both of the system's announcements count as unread.
        assertEquals("2", badge.getText().toString());

        badge.performLongClick();
        // Long-pressing explains the number, with plural wording for 2 and singular for 1.
        assertEquals("2 unread announcements", ShadowToast.getTextOfLatestToast());

        badge.performClick();
        // The fragment swap is posted to the main looper, so it runs only once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Alert_Fragment);
    }

    @Test
    public void readAnnouncementsOfThisSystemAreNotCounted() throws Exception {
        // readNews holds entries joined by ±, each a system name, '|' and a number; only the
        // Central University entry changes this badge, which drops from 2 to 1.
        app().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit()
                .putString("readNews", "Lakeside Transit|2±Central University|1").apply();
        DoubleDrawerActivity main = openMap("Central University");
        TextView badge = (TextView) main.findViewById(R.id.news_count);
        assertEquals("1", badge.getText().toString());

        badge.performLongClick();
        assertEquals("1 unread announcement", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverKnowsThisInstallOnlyWhileTheMapIsShown() throws Exception {
        Intent intent = startedActivity(startApp("Central University"));
        // Granted before the activity is built, so setup goes on to the map instead of asking for
        // permission.
        shadowOf(app()).grantPermissions(LOCATION);
        ActivityController<DoubleDrawerActivity> main = Robolectric.buildActivity(DoubleDrawerActivity.class, intent).setup();
        // The registration is checked only after the activity has started a service.
        idleUntil(() -> shadowOf(main.get()).peekNextStartedService() != null);
        // The server row is keyed by this install's registration id.
        assertEquals(Long.valueOf(101), server.clientRows().get(GlobalVariables.registrationID));

        // Pausing removes the row, and resuming adds it back with the same value.
        main.pause();
        assertFalse(server.clientRows().containsKey(GlobalVariables.registrationID));

        main.resume();
        assertEquals(Long.valueOf(101), server.clientRows().get(GlobalVariables.registrationID));
    }

    @Test
    public void refusedLocationPermissionLeadsToTheAppSettings() throws Exception {
        DoubleDrawerActivity main = openMainWithoutPermission();
        assertEquals(56, shadowOf(main).getLastRequestedPermission().requestCode);
        // Until permission is given, nothing is placed in the content frame.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));

        // The result is delivered by hand because Robolectric only records the permission request
        // and does not answer it.
        main.onRequestPermissionsResult(56, LOCATION, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You must Allow Location permission to proceed",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The positive button of the refusal dialog sends the user to this app's details page in
        // system settings.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.welvotro.smarttraxx", settings.getDataString());
    }

    @Test
    public void grantedLocationPermissionOpensTheMap() throws Exception {
        DoubleDrawerActivity main = openMainWithoutPermission();

        // The shadow grant comes first so that any permission check the activity repeats while
        // handling the result also passes.
        shadowOf(app()).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(56, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idleUntil(() -> shadowOf(main).peekNextStartedService() != null);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Map_Fragment);
        assertEquals(3, map().getPolylines().size());
    }

    @Test
    public void coarseLocationAloneStillAsksForFineLocation() throws Exception {
        // Holding coarse location alone is not enough, and the request with code 56 is still made.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DoubleDrawerActivity main = openMainWithoutPermission();
        assertEquals(56, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    // The main screen as the host starts it before the location permission is granted
    private static DoubleDrawerActivity openMainWithoutPermission() throws InterruptedException {
        // No permissions are granted here, so setup stops at the permission request; idling lets
        // posted work settle before the test inspects the screen.
        Intent intent = startedActivity(startApp("Central University"));
        DoubleDrawerActivity main = Robolectric.buildActivity(DoubleDrawerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
