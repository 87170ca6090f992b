/*
 * A route description exchanged over SOAP: name, color, color name, route and overlay IDs, and the
 * vehicle and stop ID lists, each held as a single string. ksoap2 reads the seven fields through
 * getProperty and getPropertyInfo and writes them through setProperty, all keyed by the same index
 * order, while getPropertyCount reports seven. Nothing here splits vehicleIDs or stopIDs into
 * separate IDs.
 */
package com.welvotro.custom_objects;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class RouteInfo implements KvmSerializable
{
    public String routeName;
    public String routeColor;
    public long routeID;
    public long overlayID;
    public String vehicleIDs;
    public String stopIDs;
    public String routeColorName;

    /**
     * ksoap2 needs this constructor because it creates the object first and then calls setProperty
     * for each index.
     */
    public RouteInfo()
    {}

    public RouteInfo(String routeName, String routeColor, long routeID, long overlayID,
                     String vehicleIDs, String stopIDs, String routeColorName)
    {
        this.routeName = routeName;
        this.routeColor = routeColor;
        this.routeID = routeID;
        this.overlayID = overlayID;
        this.vehicleIDs = vehicleIDs;
        this.stopIDs = stopIDs;
        this.routeColorName = routeColorName;
    }

    /**
     * Indexes 2 and 3 return boxed Longs, and any index outside 0 to 6 returns null.
     */
    public Object getProperty(int index)
    {
        switch(index)
        {
            case 0:
                return this.routeName;
            case 1:
                return this.routeColor;
            case 2:
                return this.routeID;
            case 3:
                return this.overlayID;
            case 4:
                   return this.vehicleIDs;
            case 5:
                   return this.stopIDs;
            case 6:
                return this.routeColorName;
        }
        return null;
    }

    /**
     * Keep this in step with the switch cases, since each of the other three methods handles
     * indexes 0 to 6.
     */
    public int getPropertyCount()
    {
        return 7;
    }

    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo info)
    {
        switch(index)
        {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "routeName";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "routeColor";
                break;
            // routeID and overlayID are long fields declared to ksoap2 as integers.
            case 2:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "routeID";
                break;
            case 3:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "overlayID";
                break;
            case 4:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "vehicleIDs";
                break;
            case 5:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "stopIDs";
                break;
            case 6:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "routeColorName";
                break;
        }
    }

    /**
     * Converts each incoming value through toString, so setProperty(2, "17") sets routeID to 17. A
     * null value throws NullPointerException, and an ID that is not an int-range integer throws
     * NumberFormatException. Indexes outside 0 to 6 are ignored.
     */
    public void setProperty(int index, Object value)
    {
        switch(index)
        {
            case 0:
                this.routeName = value.toString();
                break;
            case 1:
                this.routeColor = value.toString();
                break;
            case 2:
                this.routeID = Integer.parseInt(value.toString());
                break;
            case 3:
                this.overlayID = Integer.parseInt(value.toString());
                break;
            case 4:
                this.vehicleIDs = value.toString();
                break;
            case 5:
                this.stopIDs = value.toString();
                   break;
            case 6:
                this.routeColorName = value.toString();
                break;
        }
    }
}
