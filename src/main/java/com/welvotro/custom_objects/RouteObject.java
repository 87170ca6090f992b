/*
 * A mutable aggregate for one route: its identity, colors, vehicle ID string, list of stops,
 * overlay string, active flag and time slots. Unlike RouteInfo it is not SOAP-mapped. All state is
 * private and reached only through setter/getter pairs, which neither validate nor copy.
 */
package com.welvotro.custom_objects;

import java.util.List;

public class RouteObject {
		private String routeName;
		private long routeID;
		private long overlayID;
		private String routeColor;
		private String routeColorName;
		private String vehicleIDs;
		private List<RouteStop> routeStops;
		private String routeOverlay;
		private boolean isActive;
		private List<TimeSlot> timeSlots;
		
		public void setRouteName(String routeName) {
			this.routeName = routeName;
		}
		public String getRouteName() {
			return routeName;
		}
		public void setRouteID(long routeID) {
			this.routeID = routeID;
		}
		public long getRouteID() {
			return routeID;
		}
		public void setOverlayID(long overlayID) {
			this.overlayID = overlayID;
		}
		public long getOverlayID() {
			return overlayID;
		}
		public void setRouteColor(String routeColor) {
			this.routeColor = routeColor;
		}
		public String getRouteColor() {
			return routeColor;
		}
		public void setRouteColorName(String routeColorName) {
			this.routeColorName = routeColorName;
		}
		public String getRouteColorName() {
			return routeColorName;
		}
		public void setVehicleIDs(String vehicleIDs) {
			this.vehicleIDs = vehicleIDs;
		}
		public String getVehicleIDs() {
			return vehicleIDs;
		}
		/**
		 * Stores the list reference itself, so any later change the caller makes to that list
		 * shows through getRouteStops. Null is accepted and returned as is.
		 */
		public void setRouteStops(List<RouteStop> routeStops) {
			this.routeStops = routeStops;
		}
		public List<RouteStop> getRouteStops() {
			return routeStops;
		}
		public void setRouteOverlay(String routeOverlay) {
			this.routeOverlay = routeOverlay;
		}
		public String getRouteOverlay() {
			return routeOverlay;
		}
		public void setIsActive(boolean isActive) {
			this.isActive = isActive;
		}
		public boolean getIsActive() {
			return isActive;
		}
		/**
		 * Works like routeStops: the list is kept by reference and may be null, which is also the
		 * default until it is set.
		 */
		public void setTimeSlots(List<TimeSlot> timeSlots) {
			this.timeSlots = timeSlots;
		}
		public List<TimeSlot> getTimeSlots() {
			return timeSlots;
		}
				
}
