/*
 * Working replacement for ksoap2-android (not served here): writes the request SoapObject as a SOAP 1.1
 * envelope (.NET style, as the app sets dotNet: children in the method's namespace, without xsi types) and reads
 * the response body back into SoapObjects (elements with children) and SoapPrimitives (text). An empty
 * element reads as an "anyType" SoapObject with no properties.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	public boolean dotNet;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	public void setOutputSoapObject(Object soapObject)
	{
		bodyOut = soapObject;
	}

	// Complex types are read as SoapObjects and values written as text: the service names no xsi types, and
	// the app sends no Double or Date
	public void addMapping(String namespace, String name, Class clazz)
	{
	}

	public void addMapping(String namespace, String name, Class clazz, Marshal marshal)
	{
	}

	// The result: the first property of the response element
	public Object getResponse() throws SoapFault
	{
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		SoapObject response = (SoapObject) bodyIn;
		return response.getPropertyCount() == 0 ? null : response.getProperty(0);
	}

	public void write(XmlSerializer writer) throws IOException
	{
		SoapObject request = (SoapObject) bodyOut;
		writer.setPrefix("d", xsd);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Header").endTag(ENV, "Header");
		writer.startTag(ENV, "Body");
		writer.setPrefix("", request.getNamespace());
		writer.startTag(request.getNamespace(), request.getName());
		for (int i = 0; i < request.getPropertyCount(); i++)
		{
			String ns = request.getNamespace();
			Object value = request.getProperty(i);
			writer.startTag(ns, request.names.get(i));
			if (value != null)
				writer.text(value.toString());
			writer.endTag(ns, request.names.get(i));
		}
		writer.endTag(request.getNamespace(), request.getName());
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
		writer.flush();
	}

	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		do
		{
			parser.next();
		}
		while (!(parser.getEventType() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())));
		parser.nextTag();
		if ("Fault".equals(parser.getName()))
		{
			SoapObject fault = (SoapObject) read(parser);
			bodyIn = new SoapFault(fault.getProperty("faultcode").toString(), fault.getProperty("faultstring").toString());
		}
		else
		{
			bodyIn = read(parser);
		}
	}

	// Reads the element the parser is on, through its end tag
	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String namespace = parser.getNamespace(), name = parser.getName();
		SoapObject object = null;
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (object == null)
					object = new SoapObject(namespace, name);
				String childName = parser.getName();
				object.addProperty(childName, read(parser));
			}
			else if (parser.getEventType() == XmlPullParser.TEXT)
			{
				text.append(parser.getText());
			}
		}
		if (object != null)
			return object;
		if (text.length() == 0)
			return new SoapObject(namespace, "anyType");
		return new SoapPrimitive(text.toString());
	}
}
