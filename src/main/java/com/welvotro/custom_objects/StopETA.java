/*
 * Describes an expected arrival at one stop: its order and ID, a customer string, the route ID,
 * coordinates, an interval, a lateness value and an arrival time kept as a string. Every field is
 * public and paired with a setter and getter that store or return it unchanged.
 */
package com.welvotro.custom_objects;

public class StopETA {
		public long _stopOrder;
		public long _stopId;
		public String _customer;
		public long _interval;
		public long _routeID;
		public double _lat;
		public double _lng;
		/**
		 * Held as text and not parsed here, so its format is whatever the caller stores. It is
		 * null until set.
		 */
		public String _gmtArrivalTime;
		public long _lateness;
		
		public void set_stopOrder(long _stopOrder) {
			this._stopOrder = _stopOrder;
		}
		public long get_stopOrder() {
			return _stopOrder;
		}
		public void set_stopId(long _stopId) {
			this._stopId = _stopId;
		}
		public long get_stopId() {
			return _stopId;
		}
		public void set_customer(String _customer) {
			this._customer = _customer;
		}
		public String get_customer() {
			return _customer;
		}
		public void set_gmtArrivalTime(String _gmtArrivalTime) {
			this._gmtArrivalTime = _gmtArrivalTime;
		}
		public String get_gmtArrivalTime() {
			return _gmtArrivalTime;
		}
		public void set_interval(long _interval) {
			this._interval = _interval;
		}
		public long get_interval() {
			return _interval;
		}
		public void set_lateness(long _lateness) {
			this._lateness = _lateness;
		}
		public long get_lateness() {
			return _lateness;
		}
		public void set_routeID(long _routeID) {
			this._routeID = _routeID;
		}
		public long get_routeID() {
			return _routeID;
		}
		public void set_lat(double _lat) {
			this._lat = _lat;
		}
		public double get_lat() {
			return _lat;
		}
		public void set_lng(double _lng) {
			this._lng = _lng;
		}
		public double get_lng() {
			return _lng;
		}
}
