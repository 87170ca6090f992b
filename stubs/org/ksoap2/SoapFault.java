/*
 * Working replacement for ksoap2-android (not served here): a SOAP fault sent back by the server.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException
{
	public SoapFault(String faultcode, String faultstring)
	{
		super(faultcode + ": " + faultstring);
	}
}
