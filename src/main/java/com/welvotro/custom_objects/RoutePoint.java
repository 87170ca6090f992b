/*
 * A latitude and longitude pair held as plain, mutable public fields.
 */
package com.welvotro.custom_objects;

public class RoutePoint
{
    public double lat;
    public double lng;
}
