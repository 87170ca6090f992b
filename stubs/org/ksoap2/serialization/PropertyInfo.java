/*
 * Working replacement for ksoap2-android (not served here): a property's name and type.
 */
package org.ksoap2.serialization;

public class PropertyInfo
{
	public static final Class STRING_CLASS = String.class;
	public static final Class INTEGER_CLASS = Integer.class;

	public String name;
	public Object type;
}
