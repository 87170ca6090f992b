/*
 * Carries one vehicle's live state for both SOAP exchange and map display. ksoap2 reads it through
 * getPropertyCount, getPropertyInfo and getProperty, and fills it through setProperty, index by
 * index. Those four methods cover only busName through lastStopDate (indexes 0 to 12). Every field
 * is public, so the remaining fields, such as nextStopID, newPos and markerVisibility, are set
 * only through their setters or by direct assignment. No method checks or converts values beyond
 * the parsing in setProperty.
 */
package com.welvotro.custom_objects;

import com.google.android.gms.maps.model.LatLng;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class BusInfo implements KvmSerializable
{
	/**
	 * The fields from busName to lastStopDate form the SOAP property list in this order, and each
	 * field's position matches the index used in every switch below.
	 */
	public String busName;
	public double busLat;
	public double busLong;
	public String busHeading;
	public long busSpeed;
	public String busETA;
	public String busStatus;
	public String busReportDate;
	public String busAddress;
	public String busColor;
	public String busLastStop;
	public long lastStopID;
	public String lastStopDate;
	public long lastStopIndex;
	public long nextStopID;
	public String nextStop;
	public String lastStopArrival;
	public String textToDisplay;
	/**
	 * The map position is held as a LatLng. It is not in the SOAP property list, so
	 * deserialization leaves it null.
	 */
	public LatLng newPos;
	public boolean markerVisibility;
	public String routeColorName;
	public long routeID;
	public boolean isUpdating;
	public long busID;
	
	public void setLastStopID(long lastStopID) {
		this.lastStopID = lastStopID;
	}
	public long getLastStopID() {
		return lastStopID;
	}
	public void setLastStopDate(String lastStopDate) {
		this.lastStopDate = lastStopDate;
	}
	public String getLastStopDate() {
		return lastStopDate;
	}
	public void setLastStopIndex(long lastStopIndex) {
		this.lastStopIndex = lastStopIndex;
	}
	public long getLastStopIndex() {
		return lastStopIndex;
	}
	public void setNextStopID(long nextStopID) {
		this.nextStopID = nextStopID;
	}
	public long getNextStopID() {
		return nextStopID;
	}
	public void setNextStop(String nextStop) {
		this.nextStop = nextStop;
	}
	public String getNextStop() {
		return nextStop;
	}
	public void setTextToDisplay(String textToDisplay) {
		this.textToDisplay = textToDisplay;
	}
	public String getTextToDisplay() {
		return textToDisplay;
	}
	public void setNewPos(LatLng newPos) {
		this.newPos = newPos;
	}
	public LatLng getNewPos() {
		return newPos;
	}
	public void setMarkerVisibility(boolean markerVisibility) {
		this.markerVisibility = markerVisibility;
	}
	public boolean getMarkerVisibility() {
		return markerVisibility;
	}
	public void setRouteColorName(String routeColorName) {
		this.routeColorName = routeColorName;
	}
	public String getRouteColorName() {
		return routeColorName;
	}
	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}
	public long getRouteID() {
		return routeID;
	}
	public void setIsUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
	}
	public boolean getIsUpdating() {
		return isUpdating;
	}
	public void setBusID(long busID) {
		this.busID = busID;
	}
	public long getBusID() {
		return busID;
	}
	public void setLastStopArrival(String lastStopArrival) {
		this.lastStopArrival = lastStopArrival;
	}
	public String getLastStopArrival() {
		return lastStopArrival;
	}
	
	/**
	 * ksoap2 needs this empty constructor because it creates the object first and then fills it
	 * through setProperty. Numeric fields start at zero and strings at null.
	 */
	public BusInfo()
    {}

    /**
     * Sets the thirteen SOAP-mapped fields; the other fields keep their defaults until they are
     * set separately.
     */
    public BusInfo(String busName, double busLat, double busLong, String busHeading, long busSpeed,
                   String busETA, String busStatus, String busReportDate, String busAddress,
                   String busColor, String busLastStop, long lastStopID, String lastStopDate)
    {
        this.busName = busName;
        this.busLat = busLat;
        this.busLong = busLong;
        this.busHeading = busHeading;
        this.busSpeed = busSpeed;
        this.busETA = busETA;
        this.busStatus = busStatus;
        this.busReportDate = busReportDate;
        this.busAddress = busAddress;
        this.busColor = busColor;
        this.busLastStop = busLastStop;
        this.lastStopID = lastStopID;
        this.lastStopDate = lastStopDate;
    }

    /**
     * Returns the value at a SOAP index with primitives boxed, so index 1 yields a Double and
     * index 4 yields a Long. Any index outside 0 to 12 yields null.
     */
    public Object getProperty(int index)
    {
        switch(index)
        {
            case 0:
                return this.busName;
            case 1:
                return this.busLat;
            case 2:
                return this.busLong;
            case 3:
                return this.busHeading;
            case 4:
                return this.busSpeed;
            case 5:
                return this.busETA;
            case 6:
                return this.busStatus;
            case 7:
                return this.busReportDate;
            case 8:
                return this.busAddress;
            case 9:
                   return this.busColor;
            case 10:
                return this.busLastStop;
            case 11:
                   return this.lastStopID;
            case 12:
                return this.lastStopDate;
        }
        return null;
    }

    /**
     * Must equal the number of cases handled in getProperty, getPropertyInfo and setProperty. If
     * it is raised without adding cases, the new indexes read as null and setting them does
     * nothing.
     */
    public int getPropertyCount()
    {
        return 13;
    }

    /**
     * Names and types each index for the SOAP mapping; the hashtable is not used. An index outside
     * 0 to 12 leaves info unchanged.
     */
    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo info)
    {
        switch(index)
        {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "busName";
                break;
            case 1:
                info.type = Double.class;
                info.name = "busLat";
                break;
            case 2:
                info.type = Double.class;
                info.name = "busLong";
                break;
            case 3:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "busHeading";
                break;
            // busSpeed and lastStopID are long fields, but they are declared to ksoap2 with the
            // integer class.
            case 4:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "busSpeed";
                break;
            case 5:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "busETA";
                break;
            case 6:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "busStatus";
                break;
            case 7:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "busReportDate";
                break;
            case 8:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "busAddress";
                break;
            case 9:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "busColor";
                break;
            case 10:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "busLastStop";
                break;
            case 11:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "lastStopID";
                break;
            case 12:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "lastStopDate";
                break;
        }
    }

    /**
     * Stores a value received for a SOAP index by converting it through its string form, so
     * setProperty(1, "41.5") sets busLat to 41.5. A null value throws NullPointerException, and
     * text that does not parse throws NumberFormatException.
     */
    public void setProperty(int index, Object value)
    {
        switch(index)
        {
            case 0:
                this.busName = value.toString();
                break;
            case 1:
                this.busLat = Double.parseDouble(value.toString());
                break;
            case 2:
                this.busLong = Double.parseDouble(value.toString());
                break;
            case 3:
                this.busHeading = value.toString();
                break;
            // Parsed with Integer.parseInt, so a speed outside the int range, or one with a
            // decimal part such as "12.0", throws NumberFormatException even though the field is
            // long.
            case 4:
                this.busSpeed = Integer.parseInt(value.toString());
                break;
            case 5:
                this.busETA = value.toString();
                break;
            case 6:
                this.busStatus = value.toString();
                break;
            case 7:
                this.busReportDate = value.toString();
                break;
            case 8:
                this.busAddress = value.toString();
                break;
            case 9:
                this.busColor = value.toString();
                break;
            case 10:
                this.busLastStop = value.toString();
                break;
            // As with busSpeed, the value is parsed as an int and then widened to long.
            case 11:
                this.lastStopID = Integer.parseInt(value.toString());
                break;
            case 12:
                this.lastStopDate = value.toString();
                break;
            // Unknown indexes are ignored.
            default:
                break;
        }
    }
}
