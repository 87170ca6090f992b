/*
 * Robolectric tests of Settings_Slide and the About and Feedback screens it opens. openSettings
 * opens the live map of a system, clicks the Settings drawer row and builds Settings_Slide from
 * the intent the main screen started. It also keeps the main screen in the main field for tests
 * that return to it. Rows that open a chooser are driven by choose, and feedback is typed and sent
 * by send, with the test server's stored feedback checked before and after.
 */
package com.welvotro.smarttraxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welvotro.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends AppTest {
    /**
     * Set by openSettings and used by the BusBuzz feedback test to pause and resume the main
     * screen as if coming back from Settings.
     */
    private DoubleDrawerActivity main;

    @Test
    public void settingsShowTheSystemAndSaveMapTypeAndRefreshRate() throws Exception {
        Settings_Slide settings = openSettings("Central University");
        SharedPreferences prefs = app().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        assertEquals("Central University", text(settings, R.id.uniName));
        // These are the defaults before any choice: Standard map type and a refresh rate of 30.
        assertEquals("Standard", text(settings, R.id.map_type2));
        assertEquals("30", text(settings, R.id.refresh_rate2));

        // Entry 0 of the map type chooser is Satellite, saved as mapType true; entry 2 of the
        // refresh chooser is 60, saved as a float.
        choose(settings, R.id.map_type, 0);
        assertTrue(prefs.getBoolean("mapType", false));
        assertEquals("Satellite", text(settings, R.id.map_type2));

        choose(settings, R.id.refresh_rate, 2);
        assertEquals(60f, prefs.getFloat("refreshRate", 0), 0);
        assertEquals("60", text(settings, R.id.refresh_rate2));
    }

    // The "Change transit system" row and the Change button
    @Test
    public void changeSystemForgetsItAndReturnsToTheSelection() throws Exception {
        // Both views must behave the same, so a fresh Settings screen is opened for each; the
        // assert at the start of each pass checks the system is stored again after the previous
        // pass cleared it.
        for (int view : new int[] {R.id.change, R.id.btnChange}) {
            Settings_Slide settings = openSettings("Central University");
            assertEquals("Central University", pref("system"));
            settings.findViewById(view).performClick();
            assertEquals("", pref("system"));
            assertEquals("", GlobalVariables.busSystem);
            assertEquals(Transit_Selection.class.getName(), startedActivity(settings).getComponent().getClassName());
            assertTrue(settings.isFinishing());
        }
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() throws Exception {
        Settings_Slide settings = openSettings("Central University");
        settings.findViewById(R.id.settings_about).performClick();
        // Robolectric does not launch started activities, so About is built from the intent
        // Settings started.
        About about = Robolectric.buildActivity(About.class, startedActivity(settings)).setup().get();
        assertEquals("SmartTraxx", text(about, R.id.appName));
        assertEquals("1.0", text(about, R.id.appVersion));
    }

    // A system without BusBuzz takes feedback in the app
    @Test
    public void feedbackIsSentOnlyWithAText() throws Exception {
        Settings_Slide settings = openSettings("Lakeside Transit");
        settings.findViewById(R.id.settings_feedback).performClick();
        Feedback feedback = Robolectric.buildActivity(Feedback.class, startedActivity(settings)).setup().get();
        // A copy, so the expected list stays as it was before sending.
        List<String> before = new ArrayList<>(server.feedback());

        // Whitespace alone counts as empty: a toast asks for text, nothing reaches the server and
        // the screen stays open.
        send(feedback, "   ");
        assertEquals("Please enter your feedback", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.feedback());
        assertFalse(feedback.isFinishing());

        // Real text is sent unchanged, accented and dash characters included, and then the screen
        // thanks the user and closes.
        send(feedback, "Caf\u00e9 stop \u2013 more buses on game day please");
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        before.add("Caf\u00e9 stop \u2013 more buses on game day please");
        assertEquals(before, server.feedback());
        assertTrue(feedback.isFinishing());
    }

    // A system with BusBuzz takes feedback there
    @Test
    public void feedbackWithBusBuzzShowsBusBuzzOnTheMainScreen() throws Exception {
        Settings_Slide settings = openSettings("Central University");
        settings.findViewById(R.id.settings_feedback).performClick();
        // With BusBuzz, Settings closes without opening Feedback and only sets shouldLoadBuzz for
        // the main screen.
        assertTrue(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(GlobalVariables.shouldLoadBuzz);

        // Pause and resume are called directly on the main screen kept in main, as when Settings
        // finishes and the main screen comes back to the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main); // back from Settings
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Idling lets the resume swap in BusBuzz_Fragment and clear the flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BusBuzz_Fragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        assertFalse(GlobalVariables.shouldLoadBuzz);
    }

    // The live map of the system, then Settings from its drawer
    private Settings_Slide openSettings(String system) throws Exception {
        main = openMap(system);
        // Clicking the Settings row only records the started intent, which the next line uses to
        // build the activity.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(5);
        return Robolectric.buildActivity(Settings_Slide.class, startedActivity(main)).setup().get();
    }

    // Taps a settings row and picks an entry of the chooser it opens
    private static void choose(Settings_Slide settings, int row, int entry) {
        settings.findViewById(row).performClick();
        // Idling lets the chooser dialog show before it is fetched as the latest dialog; after the
        // pick, idling again lets the dialog close.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser.getListView()).performItemClick(entry);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chooser.isShowing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void send(Feedback feedback, String text) {
        ((EditText) feedback.findViewById(R.id.feedbackText)).setText(text);
        feedback.findViewById(R.id.btnSend).performClick();
    }
}
