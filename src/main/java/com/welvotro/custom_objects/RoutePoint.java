package com.welvotro.custom_objects;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class RoutePoint implements KvmSerializable
{
    public double lat;
    public double lng;

    public RoutePoint()
    {}

    public Object getProperty(int index)
    {
        switch(index)
        {
            case 0:
                return this.lat;
            case 1:
                return this.lng;
        }
        return null;
    }

    public int getPropertyCount()
    {
        return 2;
    }

    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo info)
    {
        switch(index)
        {
            case 0:
                info.type = Double.class;
                info.name = "lat";
                break;
            case 1:
                info.type = Double.class;
                info.name = "lng";
                break;
        }
    }

    public void setProperty(int index, Object value)
    {
        switch(index)
        {
            case 0:
                this.lat = Double.parseDouble(value.toString());
                break;
            case 1:
                this.lng = Double.parseDouble(value.toString());
                break;
        }
    }
}
