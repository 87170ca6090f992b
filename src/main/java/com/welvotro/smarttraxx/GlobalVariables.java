/*
 * Keeps the app's process-wide state in static fields: the chosen system, the customer, route and
 * stop lookups, bus positions and arrival times. A few helpers work on that state. Server payloads
 * go through decompress before they are parsed. Times arrive as UTC wall clock, ToLocalTime shows
 * them as device-local "h:mm a", and returnEarlierDate keeps the sooner of two such strings.
 * getActiveSlot reads the customer's zone through getTimeZoneName and compares it with the route's
 * TimeSlots, and isRouteActive wraps it. Nothing here clears the fields, so the tests reset them
 * before each run.
 */
package com.welvotro.smarttraxx;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.google.gson.Gson;
import com.welvotro.custom_objects.BusETA;
import com.welvotro.custom_objects.BusInfo;
import com.welvotro.custom_objects.RouteObject;
import com.welvotro.custom_objects.RoutePoint;
import com.welvotro.custom_objects.RouteSegment;
import com.welvotro.custom_objects.StopETA;
import com.welvotro.custom_objects.TimeSlot;
import com.welvotro.custom_objects.TransitCustomer;
import com.welvotro.mapping.Map_Fragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class GlobalVariables {

	public static String busSystem = "";
	public static List<String> busSystems = new ArrayList<String>();
	public static String busBuzzUsr = "";
	public static String busBuzzLink = "";
	public static String registrationID = "";
	public static String filteredRoutes = "";
	public static String routeString = "";
	public static String currentscreen = "";
	public static String screenRes = "";
	public static String mobileFeedback = "";
	public static String updateProcess = "Real-Time";
	public static boolean isTiny = false;
	public static boolean debugMode = false;
	public static boolean shouldLoadBuzz = false;

	public static long currentRouteID;
	public static long currentOverlayID;
	public static String currentVehIDs = "";

	public static TransitCustomer myCustomer;
	public static Gson gson;

	public static Activity currentAct;
	public static Fragment currentFrag;
	public static Map_Fragment mapFrag;
	public static DoubleDrawerActivity drawer;

	/**
	 * Route ids key routeDict as Long but key drawRoutes and routeBuses as String (1L against
	 * "1"), so a lookup with the other type finds nothing.
	 */
	public static HashMap<Long, RouteObject> routeDict = new HashMap<Long, RouteObject>();
	public static HashMap<Long, String> busStopLookup = new HashMap<Long, String>();
	public static HashMap<String, Long> stopLookup = new HashMap<String, Long>();
	public static HashMap<String, List<RoutePoint>> drawRoutes = new HashMap<String, List<RoutePoint>>();
	public static List<RouteSegment> routeSegmentList = new ArrayList<RouteSegment>();
	public static List<StopETA> stopETAList = new ArrayList<StopETA>();

	public static HashMap<String, List<BusInfo>> routeBuses = new HashMap<String, List<BusInfo>>();
	/**
	 * busLookup is keyed by bus name, such as "Blue 1", while busETA is keyed by the bus's numeric
	 * id.
	 */
	public static HashMap<String, BusInfo> busLookup = new HashMap<String, BusInfo>();
	public static HashMap<Long, List<BusETA>> busETA = new HashMap<Long, List<BusETA>>();
	// stop id -> next arrival, device-local "h:mm a"
	public static HashMap<String, String> nextStopETA = new HashMap<String, String>();

	// The server sends Base64 of gzip
	public static String decompress(String zipText) {
		// Bad Base64 throws IllegalArgumentException and data that is not gzip throws an
		// IOException. Both fall back to returning the input unchanged, so plain text passes
		// through as it is.
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(zipText, Base64.DEFAULT)))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			// The bytes are decoded only after the whole stream is read, so a multi-byte UTF-8
			// character split across two 4096-byte reads stays intact.
			return out.toString("UTF-8");
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			return zipText;
		}
	}

	// A date whose wall clock reads UTC time -> device-local "h:mm a"
	public static String ToLocalTime(Date utcWallClock) {
		// Example: "2:30 PM" UTC, parsed on a device at UTC-5, holds the instant 19:30 UTC. Adding
		// -5 h gives 14:30 UTC, which formats locally as "9:30 AM".
		long utcMillis = utcWallClock.getTime() + TimeZone.getDefault().getOffset(utcWallClock.getTime());
		return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(utcMillis));
	}

	// The earlier of two "h:mm a" times; the other one when a time can't be read
	public static String returnEarlierDate(String first, String second) {
		// Both strings parse to the same epoch day, so only the time of day is compared, and
		// "11:50 PM" counts as later than "12:10 AM".
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
		try {
			Date d1 = sdf.parse(first);
			try {
				// On equal times the first string is returned.
				return sdf.parse(second).before(d1) ? second : first;
			} catch (ParseException e) {
				return first;
			}
		} catch (ParseException e) {
			// When the first string can't be read, the second is returned without being checked,
			// even if it is unreadable too.
			return second;
		}
	}

	// The server's (Windows) zone names -> Java zone ids
	public static String getTimeZoneName(String timeZone) {
		// A null name means the device's own zone.
		if (timeZone == null)
			return TimeZone.getDefault().getID();
		switch (timeZone) {
			case "Eastern Standard Time":
				return "America/New_York";
			case "Central Standard Time":
				return "America/Chicago";
			case "Mountain Standard Time":
				return "America/Denver";
			case "US Mountain Standard Time":
				return "America/Phoenix";
			case "Pacific Standard Time":
				return "America/Los_Angeles";
			case "Alaskan Standard Time":
				return "America/Anchorage";
			case "Hawaiian Standard Time":
				return "Pacific/Honolulu";
			// Any other name, including an id already in Java form, is returned unchanged.
			// TimeZone.getTimeZone gives GMT for an id it doesn't know.
			default:
				return timeZone;
		}
	}

	// The route's time slot (1 to 5) holding the customer's current time; -1 when none
	public static int getActiveSlot(RouteObject route) {
		if (route == null || route.getTimeSlots() == null)
			return -1;
		// The slot follows the customer's local clock, not the device's. Until a customer is
		// loaded, the device zone is used.
		String zone = myCustomer != null ? getTimeZoneName(myCustomer.getTimeZone()) : TimeZone.getDefault().getID();
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone(zone));
		// Minute of the day, from 0 to 1439. For example, 14:05 gives 845.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		for (TimeSlot slot : route.getTimeSlots()) {
			int start = minuteOfDay(slot.startTime);
			int end = minuteOfDay(slot.endTime);
			// Both ends of a slot are inclusive, and a slot whose start is after its end wraps
			// midnight. A 22:00 to 02:00 slot matches 23:30 (1410 >= 1320) and 01:00 (60 <= 120).
			// The first slot in list order that matches wins.
			if (start <= end ? (minute >= start && minute <= end) : (minute >= start || minute <= end))
				return slot.slot;
		}
		return -1;
	}

	/**
	 * Expects "HH:mm". A value with no colon or with non-digits throws, and the exception reaches
	 * the caller.
	 */
	private static int minuteOfDay(String hhmm) {
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	/**
	 * False for a null route, a null slot list or an empty slot list.
	 */
	public static boolean isRouteActive(RouteObject route) {
		return getActiveSlot(route) != -1;
	}

	public static void displayMsg(Activity act, String msg) {
		// A null or finishing activity gets no dialog, because a dialog can't attach to a window
		// that is going away.
		if (act != null && !act.isFinishing()) {
			new AlertDialog.Builder(act).setMessage(msg).setPositiveButton("OK", null).show();
		}
	}
}
