/*
 * Working replacement for ksoap2-android (not served here): a SOAP 1.1 envelope.
 */
package org.ksoap2;

public class SoapEnvelope
{
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public Object bodyIn;
	public Object bodyOut;
	public String xsd = XSD;

	public SoapEnvelope(int version)
	{
	}
}
