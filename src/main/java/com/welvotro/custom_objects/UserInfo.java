/*
 * Per-user settings exchanged over SOAP: zoom level, initial latitude and longitude, username,
 * customer ID, a connection string and a time zone. ksoap2 reads and writes the seven fields by
 * index through getProperty, getPropertyInfo and setProperty, and getPropertyCount reports seven,
 * so the four methods must keep the same order.
 */
package com.welvotro.custom_objects;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class UserInfo implements KvmSerializable
{
    public long zoomLevel;
    public double initialLat;
    public double initialLng;
    public String username;
    public long custID;
    public String custConn;
    public String timeZone;

    /**
     * ksoap2 creates the object through this constructor before filling it. Numbers start at zero
     * and strings at null.
     */
    public UserInfo()
    {}

    public UserInfo(long zoomLevel, double initialLat, double initialLng, String username, long custID,
                    String custConn, String timeZone)
    {
        this.zoomLevel = zoomLevel;
        this.initialLat = initialLat;
        this.initialLng = initialLng;
        this.username = username;
        this.custID = custID;
        this.custConn = custConn;
        this.timeZone = timeZone;
    }

    /**
     * Primitives come back boxed, with zoomLevel and custID as Long and the coordinates as Double.
     * Indexes outside 0 to 6 return null.
     */
    public Object getProperty(int index)
    {
        switch(index)
        {
            case 0:
                return this.zoomLevel;
            case 1:
                return this.initialLat;
            case 2:
                return this.initialLng;
            case 3:
                return this.username;
            case 4:
                   return this.custID;
            case 5:
                return this.custConn;
            case 6:
                return this.timeZone;
        }
        return null;
    }

    public int getPropertyCount()
    {
        return 7;
    }

    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo info)
    {
        switch(index)
        {
            case 0:
                // zoomLevel and custID are long fields declared to ksoap2 with the integer class,
                // while the coordinates use Double.
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "zoomLevel";
                break;
            case 1:
                info.type = Double.class;
                info.name = "initialLat";
                break;
            case 2:
                info.type = Double.class;
                info.name = "initialLng";
                break;
            case 3:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "username";
                break;
            case 4:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "custID";
                break;
            case 5:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "custConn";
                break;
            case 6:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "timeZone";
                break;
        }
    }

    /**
     * Each value is converted through its string form, so setProperty(1, "-33.9") sets initialLat
     * to -33.9. A null value throws NullPointerException, and unknown indexes are ignored.
     */
    public void setProperty(int index, Object value)
    {
        switch(index)
        {
            case 0:
                // Parsed with Integer.parseInt, as custID is too. A value outside the int range,
                // or one written with a decimal point, throws NumberFormatException.
                this.zoomLevel = Integer.parseInt(value.toString());
                break;
            case 1:
                this.initialLat = Double.parseDouble(value.toString());
                break;
            case 2:
                this.initialLng = Double.parseDouble(value.toString());
                break;
            case 3:
                this.username = value.toString();
                break;
            case 4:
                this.custID = Integer.parseInt(value.toString());
                break;
            case 5:
                this.custConn = value.toString();
                break;
            case 6:
                this.timeZone = value.toString();
                   break;
        }
    }
}
