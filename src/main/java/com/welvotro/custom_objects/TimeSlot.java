package com.welvotro.custom_objects;

// A route's service period: slot number (1 to 5, as t1...t5 of RouteSegment), start and end as "HH:mm" in the customer's zone
public class TimeSlot {
		public int slot;
		public String startTime;
		public String endTime;
}
