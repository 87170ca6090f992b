/*
 * A SOAP-mappable news item made of an index, a subject and a body. ksoap2 builds it with the
 * empty constructor, fills it index by index through setProperty and reads it back through
 * getProperty. Those three methods and getPropertyCount must agree on the order indx, subject,
 * body.
 */
package com.welvotro.custom_objects;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class News implements KvmSerializable
{
    public long indx;
    public String subject;
    public String body;

    public News()
    {}

    public News(long indx, String subject, String body)
    {
        this.indx = indx;
        this.subject = subject;
        this.body = body;
    }

    @Override
    public Object getProperty(int i)
    {
        switch(i)
        {
            case 0:
                // indx is returned boxed as a Long.
                return this.indx;
            case 1:
                return this.subject;
            case 2:
                return this.body;
            default:
                return null;
        }
    }

    @Override
    public int getPropertyCount()
    {
        return 3;
    }

    /**
     * Unlisted indexes leave info unchanged, and the hashtable is not used.
     */
    @Override
    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo info)
    {
        switch(index)
        {
            case 0:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "indx";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "subject";
                break;
            case 2:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "body";
                break;
        }
    }

    @Override
    public void setProperty(int i, Object o)
    {
        switch(i)
        {
            case 0:
                // Parsed as an int, so an index beyond the int range throws NumberFormatException.
                // A null value throws NullPointerException in any case.
                this.indx = Integer.parseInt(o.toString());
                break;
            case 1:
                this.subject = o.toString();
                break;
            case 2:
                this.body = o.toString();
                break;
        }
    }
}
