/*
 * Working replacement for ksoap2-android (not served here): an element that holds only text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive
{
	private final String value;

	public SoapPrimitive(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
