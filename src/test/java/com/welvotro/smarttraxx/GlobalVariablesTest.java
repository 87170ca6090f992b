/*
 * Unit tests of the static helpers in GlobalVariables. They cover picking a route's time slot by
 * the customer's clock, choosing the earlier of two clock-time strings, shifting a UTC wall clock
 * into the device zone, and unpacking Base64 gzip text. Tests that change the JVM-wide default
 * zone rely on restoreZone to put it back after each test. zoneWhereItIs builds zone ids from the
 * current UTC minute, so the clock reads a chosen time whenever the test runs.
 */
package com.welvotro.smarttraxx;

import static org.junit.Assert.assertEquals;

import com.welvotro.AppTest;
import com.welvotro.custom_objects.RouteObject;
import com.welvotro.custom_objects.TimeSlot;
import com.welvotro.custom_objects.TransitCustomer;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

public class GlobalVariablesTest extends AppTest {
    /**
     * Captured when JUnit builds the instance for each test, before the test body changes the
     * default.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // TimeZone.setDefault is process-wide, so without this a zone set in one test would leak
        // into every later test in the same JVM.
        TimeZone.setDefault(deviceZone);
    }

    // The slot holding the customer's time, in the customer's zone, not the device's
    @Test
    public void activeSlotHoldsTheCustomersCurrentTime() {
        RouteObject route = new RouteObject();
        // Slot 2 runs from 22:00 past midnight to 02:00, so it must match both 23:30 and 01:00.
        route.setTimeSlots(List.of(slot(1, "06:00", "12:00"), slot(2, "22:00", "02:00")));
        GlobalVariables.myCustomer = new TransitCustomer();

        // The device clock reads 11:30, inside slot 1, so getting 2 and then -1 below shows the
        // customer's zone was used and not the device's.
        TimeZone.setDefault(TimeZone.getTimeZone(zoneWhereItIs(11, 30)));
        GlobalVariables.myCustomer.setTimeZone(zoneWhereItIs(23, 30));
        assertEquals(2, GlobalVariables.getActiveSlot(route)); // before midnight
        GlobalVariables.myCustomer.setTimeZone(zoneWhereItIs(1, 0));
        assertEquals(2, GlobalVariables.getActiveSlot(route)); // after midnight
        GlobalVariables.myCustomer.setTimeZone(zoneWhereItIs(9, 0));
        assertEquals(1, GlobalVariables.getActiveSlot(route));
        GlobalVariables.myCustomer.setTimeZone(zoneWhereItIs(16, 0));
        assertEquals(-1, GlobalVariables.getActiveSlot(route));
    }

    @Test
    public void earlierDateComparesClockTimes() {
        // A plain string comparison would call "10:00 AM" earlier because '1' sorts before '9';
        // these cases need parsing as 12-hour times, with 12 PM as noon and 12 AM as just after
        // midnight.
        assertEquals("9:05 AM", GlobalVariables.returnEarlierDate("10:00 AM", "9:05 AM"));
        assertEquals("9:05 AM", GlobalVariables.returnEarlierDate("9:05 AM", "10:00 AM"));
        assertEquals("11:59 AM", GlobalVariables.returnEarlierDate("12:01 PM", "11:59 AM"));
        assertEquals("12:10 AM", GlobalVariables.returnEarlierDate("12:10 AM", "1:00 AM"));
        // A side that is empty or not a time loses, whichever position it is in.
        assertEquals("2:00 PM", GlobalVariables.returnEarlierDate("", "2:00 PM"));
        assertEquals("2:00 PM", GlobalVariables.returnEarlierDate("2:00 PM", "soon"));
    }

    // A Date whose wall clock reads UTC, shown on the device's clock
    @Test
    public void localTimeShiftsAUtcWallClockIntoTheDeviceZone() throws Exception {
        SimpleDateFormat wallClock = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // SimpleDateFormat fixes its zone when built, so it is reset to the new default; the
        // parsed Date then reads 5:30 PM on the device's clock.
        wallClock.setTimeZone(TimeZone.getDefault());
        // 5:30 PM taken as UTC is 12:30 PM in New York in January (UTC-5) and 1:30 PM in July
        // under daylight time (UTC-4).
        assertEquals("12:30 PM", GlobalVariables.ToLocalTime(wallClock.parse("1/15/2024 5:30:00 PM")));
        assertEquals("1:30 PM", GlobalVariables.ToLocalTime(wallClock.parse("7/15/2024 5:30:00 PM"))); // summer time
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        wallClock.setTimeZone(TimeZone.getDefault());
        // Kolkata is UTC+5:30, so 10:00 PM UTC becomes 3:30 AM the next day.
        assertEquals("3:30 AM", GlobalVariables.ToLocalTime(wallClock.parse("1/15/2024 10:00:00 PM")));
    }

    @Test
    public void decompressTurnsBase64GzipBackIntoText() throws Exception {
        // The accented letter and ± need multi-byte UTF-8, and the long run of x makes the text
        // far larger than its compressed form.
        String text = "[{\"_customer\":\"Café Union ±\"}]" + "x".repeat(10000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are taken only after the try
        // block.
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(text, GlobalVariables.decompress(Base64.getEncoder().encodeToString(bytes.toByteArray())));
    }

    /**
     * Builds a TimeSlot through its public fields, with times written as 24-hour "HH:mm" strings.
     */
    private static TimeSlot slot(int number, String start, String end) {
        TimeSlot slot = new TimeSlot();
        slot.slot = number;
        slot.startTime = start;
        slot.endTime = end;
        return slot;
    }

    // A zone id ("GMT+hh:mm") whose clock reads about hour:minute now
    private static String zoneWhereItIs(int hour, int minute) {
        // For example, at 10:00 UTC (minute 600), asking for 23:30 (1410) gives floorMod(1410 -
        // 600 + 720, 1440) - 720 = -630, which is GMT-10:30. The twelve-hour shift keeps offsets
        // between -12:00 and +11:59. The time is only about right because the minute may roll over
        // before the code under test reads the clock.
        long utcMinute = System.currentTimeMillis() / 60000 % (24 * 60);
        long offset = Math.floorMod(hour * 60 + minute - utcMinute + 12 * 60, 24 * 60) - 12 * 60;
        return String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
    }
}
