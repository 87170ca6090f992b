/*
 * Holds a route ID and stop order together with an arrival time kept as text. The public fields
 * and the setter/getter pairs reach the same three values, and none of them checks what is stored.
 */
package com.welvotro.custom_objects;

public class BusETA {
		public long _routeID;
		public long _stopOrder;
		public String _arrivalTime;//DateTime
		
		public void set_routeID(long _routeID) {
			this._routeID = _routeID;
		}
		public long get_routeID() {
			return _routeID;
		}
		public void set_stopOrder(long _stopOrder) {
			this._stopOrder = _stopOrder;
		}
		public long get_stopOrder() {
			return _stopOrder;
		}
		public void set_arrivalTime(String _arrivalTime) {
			this._arrivalTime = _arrivalTime;
		}
		public String get_arrivalTime() {
			return _arrivalTime;
		}
}
