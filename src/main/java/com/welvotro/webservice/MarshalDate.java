/*
 * Converts between java.util.Date values and XML Schema dateTime text for ksoap2 envelopes, using
 * the kobjects ISO date helper in both directions once registered on an envelope.
 */
package com.welvotro.webservice;

import java.io.IOException;
import java.util.Date;

import org.kobjects.isodate.IsoDate;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalDate implements Marshal {

	/** {@inheritDoc} */
	public Object readInstance(XmlPullParser parser, String namespace,
			String name, PropertyInfo expected) throws IOException,
			XmlPullParserException {
		// Reads the element's full text content and parses it as a date together with its time of
		// day.
		return IsoDate.stringToDate(parser.nextText(), IsoDate.DATE_TIME);
	}

	/** {@inheritDoc} */
	public void register(SoapSerializationEnvelope cm) {
		// Binds the xsd dateTime type to Date, so the envelope routes such elements and values
		// through this marshal.
		cm.addMapping(cm.xsd, "dateTime", Date.class, this);
	}

	/** {@inheritDoc} */
	public void writeInstance(XmlSerializer writer, Object obj)
			throws IOException {
		writer.text(IsoDate.dateToString((Date) obj, IsoDate.DATE_TIME));
	}

}
