/*
 * Working replacement for ksoap2-android (not served here): posts a SOAP 1.1 envelope over HTTP and reads
 * the answer (a fault comes back with HTTP 500) into the envelope.
 */
package org.ksoap2.transport;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE
{
	private final String url;
	private String xmlVersionTag = "";

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	public void setXmlVersionTag(String tag)
	{
		xmlVersionTag = tag;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(xmlVersionTag.getBytes("UTF-8"));
		XmlSerializer writer = Xml.newSerializer();
		writer.setOutput(body, "UTF-8");
		envelope.write(writer);

		// No connect or read timeout is set here, so HttpURLConnection waits indefinitely by
		// default; ksoap2's transport applies a 20-second default timeout.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		try
		{
			OutputStream out = connection.getOutputStream();
			body.writeTo(out);
			out.close();
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, "UTF-8");
			envelope.parse(parser);
			in.close();
		}
		finally
		{
			connection.disconnect();
		}
	}
}
