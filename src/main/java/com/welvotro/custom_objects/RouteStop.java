/*
 * Gives the position and sequence of a stop on a route: latitude, longitude, stop order, stop
 * index and a customer string. The fields are public and are also reachable through setters and
 * getters that do no checks.
 */
package com.welvotro.custom_objects;

public class RouteStop {
		public double _lat;
		public double _lng;
		public long _stopOrder;
		public long _stopIndex;
		public String _customer;
		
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
		public void set_stopOrder(long _stopOrder) {
			this._stopOrder = _stopOrder;
		}
		public long get_stopOrder() {
			return _stopOrder;
		}
		public void set_stopIndex(long _stopIndex) {
			this._stopIndex = _stopIndex;
		}
		public long get_stopIndex() {
			return _stopIndex;
		}
		public void set_customer(String _customer) {
			this._customer = _customer;
		}
		public String get_customer() {
			return _customer;
		}
}
