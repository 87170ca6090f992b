/*
 * Working replacement for ksoap2-android (not served here): an element that holds only text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive
{
	private final String namespace, name, value;

	public SoapPrimitive(String namespace, String name, String value)
	{
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
