/*
 * Holds one stop's place on a route, given by route ID, stop ID and stop order, together with five
 * numbered pairs of stop time and travel time, t1 through t5. All thirteen fields are public longs
 * that default to zero. Each has a plain setter and getter, so code may read or write them either
 * way.
 */
package com.welvotro.custom_objects;

public class RouteSegment {
		public long _routeID;
		public long _stopID;
		public long _stopOrder;
		/**
		 * The five pairs share one layout, with _tNStopTime followed by _tNTravelTime. Nothing
		 * here relates one pair to another or enforces a range, so a zero value cannot be told
		 * apart from an unset one.
		 */
		public long _t1StopTime;
		public long _t1TravelTime;
		public long _t2StopTime;
		public long _t2TravelTime;
		public long _t3StopTime;
		public long _t3TravelTime;
		public long _t4StopTime;
		public long _t4TravelTime;
		public long _t5StopTime;
		public long _t5TravelTime;
		
		/**
		 * No equals or hashCode is defined, so two segments with equal fields are still different
		 * keys in a set or map.
		 */
		public void set_routeID(long _routeID) {
			this._routeID = _routeID;
		}
		public long get_routeID() {
			return _routeID;
		}
		public void set_stopID(long _stopID) {
			this._stopID = _stopID;
		}
		public long get_stopID() {
			return _stopID;
		}
		public void set_stopOrder(long _stopOrder) {
			this._stopOrder = _stopOrder;
		}
		public long get_stopOrder() {
			return _stopOrder;
		}
		public void set_t1StopTime(long _t1StopTime) {
			this._t1StopTime = _t1StopTime;
		}
		public long get_t1StopTime() {
			return _t1StopTime;
		}
		public void set_t1TravelTime(long _t1TravelTime) {
			this._t1TravelTime = _t1TravelTime;
		}
		public long get_t1TravelTime() {
			return _t1TravelTime;
		}
		public void set_t2StopTime(long _t2StopTime) {
			this._t2StopTime = _t2StopTime;
		}
		public long get_t2StopTime() {
			return _t2StopTime;
		}
		public void set_t2TravelTime(long _t2TravelTime) {
			this._t2TravelTime = _t2TravelTime;
		}
		public long get_t2TravelTime() {
			return _t2TravelTime;
		}
		public void set_t3StopTime(long _t3StopTime) {
			this._t3StopTime = _t3StopTime;
		}
		public long get_t3StopTime() {
			return _t3StopTime;
		}
		public void set_t3TravelTime(long _t3TravelTime) {
			this._t3TravelTime = _t3TravelTime;
		}
		public long get_t3TravelTime() {
			return _t3TravelTime;
		}
		public void set_t4StopTime(long _t4StopTime) {
			this._t4StopTime = _t4StopTime;
		}
		public long get_t4StopTime() {
			return _t4StopTime;
		}
		public void set_t4TravelTime(long _t4TravelTime) {
			this._t4TravelTime = _t4TravelTime;
		}
		public long get_t4TravelTime() {
			return _t4TravelTime;
		}
		public void set_t5StopTime(long _t5StopTime) {
			this._t5StopTime = _t5StopTime;
		}
		public long get_t5StopTime() {
			return _t5StopTime;
		}
		public void set_t5TravelTime(long _t5TravelTime) {
			this._t5TravelTime = _t5TravelTime;
		}
		public long get_t5TravelTime() {
			return _t5TravelTime;
		}
}
