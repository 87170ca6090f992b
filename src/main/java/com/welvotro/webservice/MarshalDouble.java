/*
 * ksoap2 marshal that maps xsd:double to java.lang.Double. It reads the value by parsing the
 * element text and writes it as its toString text, once register has been called on an envelope.
 */
package com.welvotro.webservice;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalDouble implements Marshal {

	/** {@inheritDoc} */
	public Object readInstance(XmlPullParser parser, String namespace,
			String name, PropertyInfo expected) throws IOException,
			XmlPullParserException {
		// Element text that is not a number makes parseDouble throw NumberFormatException.
		return Double.parseDouble(parser.nextText());
	}

	/** {@inheritDoc} */
	public void register(SoapSerializationEnvelope cm) {
		cm.addMapping(cm.xsd, "double", Double.class, this);
	}

	/** {@inheritDoc} */
	public void writeInstance(XmlSerializer writer, Object obj)
			throws IOException {
		writer.text(obj.toString());
	}

}
