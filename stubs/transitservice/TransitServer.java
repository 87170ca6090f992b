/*
 * Stand-in for the SmartTraxx transit web service (Transit.asmx): a small SOAP 1.1 server
 * over the JDK's HTTP server, serving the sample data in transit-data.json. Not the real service.
 *
 * Run from the repo root:  java -cp <classes>:<gson jar> transitservice.TransitServer [port]
 * The data file is read from system property "transit.data"
 * (default stubs/transitservice/transit-data.json).
 */
package transitservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Requests are matched by regex rather than parsed: the first element inside Body names the
 * method, and each later element holding only text, or self-closing, becomes a parameter under its
 * local name, a repeated name keeping its last value. call answers from the JSON systems,
 * deep-copying entries before turning minute offsets into dates counted from now, and matches()
 * lets a blank or missing customer id select every system. Customer, segment and ETA answers are
 * gzipped then Base64-encoded; any exception becomes a soap:Server fault with status 500.
 * Registrations and feedback stay in memory, and the accessors return those live collections.
 */
public class TransitServer
{
	private static final String NS = "http://transit.service.example/Transit.asmx";
	private static final String ENV_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
	private static final String ENV_END = "</soap:Body></soap:Envelope>";
	private static final Pattern METHOD = Pattern.compile(
			"<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)[^>]*>", Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile(
			"<((?:[\\w.-]+:)?([\\w.-]+))(?:\\s[^>]*)?(?:/>|>([^<]*)</\\1\\s*>)");
	private static final DateTimeFormatter REPORT_FMT = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US);
	private static final DateTimeFormatter GMT_FMT = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US);

	private final HttpServer server;
	private final List<JsonObject> systems = new ArrayList<JsonObject>();
	private final Map<String, Long> clientRows = new ConcurrentHashMap<String, Long>();
	private final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());

	private TransitServer(HttpServer server, JsonObject data)
	{
		this.server = server;
		for (JsonElement e : data.getAsJsonArray("systems"))
		{
			systems.add(e.getAsJsonObject());
		}
	}

	public static TransitServer start(int port) throws IOException
	{
		String path = System.getProperty("transit.data", "stubs/transitservice/transit-data.json");
		String json = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final TransitServer ts = new TransitServer(http, JsonParser.parseString(json).getAsJsonObject());
		http.createContext("/Transit.asmx", ex -> ts.handle(ex));
		http.start();
		return ts;
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/Transit.asmx";
	}

	public Map<String, Long> clientRows()
	{
		return clientRows;
	}

	public List<String> feedback()
	{
		return feedback;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		TransitServer ts = start(port);
		System.out.println(ts.url());
	}

	private void handle(HttpExchange ex) throws IOException
	{
		int status = 200;
		String xml;
		try
		{
			String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher m = METHOD.matcher(req);
			if (!m.find())
			{
				throw new IllegalArgumentException("No method in request");
			}
			String method = m.group(1);
			Map<String, String> params = new HashMap<String, String>();
			Matcher p = PARAM.matcher(req.substring(m.end()));
			while (p.find())
			{
				params.put(p.group(2), p.group(3) == null ? "" : unescape(p.group(3)));
			}
			String inner = call(method, params);
			xml = ENV_START + "<" + method + "Response xmlns=\"" + NS + "\">"
					+ (inner.isEmpty() ? "<" + method + "Result />"
							: "<" + method + "Result>" + inner + "</" + method + "Result>")
					+ "</" + method + "Response>" + ENV_END;
		}
		catch (Exception e)
		{
			status = 500;
			xml = ENV_START + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
					+ escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>" + ENV_END;
		}
		byte[] out = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Returns the Result's inner XML (already escaped). */
	private String call(String method, Map<String, String> p) throws IOException
	{
		switch (method)
		{
		case "getSmartTraxxSystems":
			StringBuilder sb = new StringBuilder();
			for (JsonObject s : systems)
			{
				if (sb.length() > 0)
				{
					sb.append(',');
				}
				sb.append(str(s, "name")).append('|');
				if (!str(s, "busBuzzUsr").isEmpty())
				{
					sb.append(str(s, "busBuzzUsr")).append('|').append(str(s, "busBuzzLink"));
				}
			}
			return escape(sb.toString());
		case "getTransitCustomer2":
			for (JsonObject s : systems)
			{
				if (str(s, "name").equals(p.get("transitName")))
				{
					JsonObject c = s.getAsJsonObject("customer").deepCopy();
					c.addProperty("busSchedule", str(s, "schedule"));
					StringBuilder ids = new StringBuilder();
					for (JsonElement r : c.getAsJsonArray("routeList"))
					{
						ids.append(ids.length() > 0 ? "," : "").append(r.getAsJsonObject().get("routeID").getAsLong());
					}
					c.addProperty("routeListStr", ids.toString());
					return compress(c.toString());
				}
			}
			throw new IllegalArgumentException("Unknown transit system");
		case "getRouteSegments":
		case "getRouteStopETA":
			JsonArray list = new JsonArray();
			for (JsonObject s : systems)
			{
				if (matches(s, p.get("custID")))
				{
					for (JsonElement e : s.getAsJsonArray(method.equals("getRouteSegments") ? "segments" : "stopEtas"))
					{
						JsonObject o = e.getAsJsonObject().deepCopy();
						if (o.has("etaMinutesAhead"))
						{
							long ahead = o.remove("etaMinutesAhead").getAsLong();
							o.addProperty("_gmtArrivalTime", ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(ahead).format(GMT_FMT));
						}
						list.add(o);
					}
				}
			}
			return compress(list.toString());
		case "getBusesString":
			return escape(buses(p.get("cID"), p.get("routeIDs")).toString());
		case "getAnnouncements":
			StringBuilder news = new StringBuilder();
			for (JsonObject s : systems)
			{
				if (matches(s, p.get("cID")))
				{
					for (JsonElement e : s.getAsJsonArray("news"))
					{
						JsonObject n = e.getAsJsonObject();
						news.append("<News><indx>").append(n.get("indx").getAsLong()).append("</indx><subject>")
								.append(escape(str(n, "subject"))).append("</subject><body>")
								.append(escape(str(n, "body"))).append("</body></News>");
					}
				}
			}
			return news.toString();
		case "insertTransitClientRow":
			String cust = p.getOrDefault("custID", "").trim();
			String reg = p.getOrDefault("registrationID", "");
			if (cust.isEmpty() || reg.isEmpty())
			{
				return "false";
			}
			clientRows.put(reg, Long.parseLong(cust));
			return "true";
		case "deleteClientRow":
			clientRows.remove(p.getOrDefault("registrationID", ""));
			return "true";
		case "sendFeedback":
			feedback.add(p.getOrDefault("feedbackStr", ""));
			return "true";
		case "getBusSchedule2":
			for (JsonObject s : systems)
			{
				if (customerId(s).equals(p.getOrDefault("custID", "").trim()))
				{
					return escape(str(s, "schedule"));
				}
			}
			throw new IllegalArgumentException("Unknown customer");
		default:
			throw new IllegalArgumentException("Unknown method " + method);
		}
	}

	/** [{"routeID":1,"busList":[BusInfo…]}, …] for the asked routes of customer cID, with dates computed for now. */
	private JsonArray buses(String cID, String routeIDs)
	{
		JsonArray result = new JsonArray();
		for (JsonObject s : systems)
		{
			if (!matches(s, cID) || routeIDs == null)
			{
				continue;
			}
			JsonObject c = s.getAsJsonObject("customer");
			ZoneId zone = zone(str(c, "timeZone"));
			for (String id : routeIDs.split(","))
			{
				id = id.trim();
				if (!hasRoute(c, id))
				{
					continue;
				}
				JsonArray busList = new JsonArray();
				JsonArray data = s.getAsJsonObject("buses").getAsJsonArray(id);
				for (int i = 0; data != null && i < data.size(); i++)
				{
					JsonObject b = data.get(i).getAsJsonObject().deepCopy();
					long report = b.remove("reportMinutesAgo").getAsLong();
					long last = b.remove("lastStopMinutesAgo").getAsLong();
					b.addProperty("busReportDate", ZonedDateTime.now(zone).minusMinutes(report).format(REPORT_FMT));
					b.addProperty("lastStopDate", ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(last).format(GMT_FMT));
					busList.add(b);
				}
				JsonObject r = new JsonObject();
				r.addProperty("routeID", Long.parseLong(id));
				r.add("busList", busList);
				result.add(r);
			}
		}
		return result;
	}

	private static boolean hasRoute(JsonObject customer, String id)
	{
		for (JsonElement r : customer.getAsJsonArray("routeList"))
		{
			if (String.valueOf(r.getAsJsonObject().get("routeID").getAsLong()).equals(id))
			{
				return true;
			}
		}
		return false;
	}

	/** True when custID is absent/empty or equals the system's customer id. */
	private static boolean matches(JsonObject system, String custID)
	{
		return custID == null || custID.trim().isEmpty() || customerId(system).equals(custID.trim());
	}

	private static String customerId(JsonObject system)
	{
		return String.valueOf(system.getAsJsonObject("customer").get("customerID").getAsLong());
	}

	private static ZoneId zone(String windowsName)
	{
		switch (windowsName)
		{
		case "Eastern Standard Time":
			return ZoneId.of("America/New_York");
		case "Central Standard Time":
			return ZoneId.of("America/Chicago");
		case "Mountain Standard Time":
			return ZoneId.of("America/Denver");
		case "Pacific Standard Time":
			return ZoneId.of("America/Los_Angeles");
		default:
			return ZoneId.of(windowsName);
		}
	}

	private static String str(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** UTF-8 → gzip → Base64 (basic encoder, no line breaks). */
	private static String compress(String text) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(text.getBytes(StandardCharsets.UTF_8));
		gz.close();
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unescape(String s)
	{
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
