/*
 * A customer profile holding a username, customer ID, schedule text and name, a time zone, and the
 * customer's routes both as a list of RouteObject and as a string. All state is private behind
 * setter/getter pairs.
 */
package com.welvotro.custom_objects;

import java.util.List;

public class TransitCustomer {
		private String username;
		private long customerID;
		private String busSchedule;
		private String busScheduleName;
		private String timeZone;
		private List<RouteObject> routeList;
		private String routeListStr;
		
		public void setUsername(String username) {
			this.username = username;
		}
		public String getUsername() {
			return username;
		}
		public void setCustomerID(long customerID) {
			this.customerID = customerID;
		}
		public long getCustomerID() {
			return customerID;
		}
		public void setBusSchedule(String busSchedule) {
			this.busSchedule = busSchedule;
		}
		public String getBusSchedule() {
			return busSchedule;
		}
		public void setBusScheduleName(String busScheduleName) {
			this.busScheduleName = busScheduleName;
		}
		public String getBusScheduleName() {
			return busScheduleName;
		}
		public void setTimeZone(String timeZone) {
			this.timeZone = timeZone;
		}
		public String getTimeZone() {
			return timeZone;
		}
		/**
		 * routeList and routeListStr are set independently, and nothing here keeps one in step
		 * with the other. The list is stored by reference.
		 */
		public void setRouteList(List<RouteObject> routeList) {
			this.routeList = routeList;
		}
		public List<RouteObject> getRouteList() {
			return routeList;
		}
		public void setRouteListStr(String routeListStr) {
			this.routeListStr = routeListStr;
		}
		public String getRouteListStr() {
			return routeListStr;
		}
		
}
