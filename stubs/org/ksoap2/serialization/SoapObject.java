/*
 * Working replacement for ksoap2-android (not served here): an element with named properties, in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties sit in two parallel lists, so a repeated name is found by its first index only.
 */
public class SoapObject
{
	private final String namespace, name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getName()
	{
		return name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount()
	{
		return values.size();
	}

	public Object getProperty(int index)
	{
		return values.get(index);
	}

	public Object getProperty(String name)
	{
		int index = names.indexOf(name);
		if (index < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(index);
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder(name + "{");
		for (int i = 0; i < values.size(); i++)
			buf.append(names.get(i)).append("=").append(values.get(i)).append("; ");
		return buf.append("}").toString();
	}
}
