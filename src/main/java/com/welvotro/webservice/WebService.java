/*
 * Builds and runs a SOAP 1.1 call to a transit web service, chosen by method name. InvokeMethod
 * creates the request element, fills its parameters from the shared GlobalVariables state
 * according to the method name, and wraps it in a .NET-style envelope with type mappings and
 * marshals. It then runs the HTTP call on a separate thread while the caller waits on a latch. The
 * fields each method reads, such as myCustomer, currentRouteID or routeString, must be set before
 * the call.
 */
package com.welvotro.webservice;

import android.annotation.SuppressLint;
import android.os.HandlerThread;

import com.welvotro.custom_objects.BusInfo;
import com.welvotro.custom_objects.News;
import com.welvotro.custom_objects.RouteInfo;
import com.welvotro.custom_objects.RoutePoint;
import com.welvotro.smarttraxx.GlobalVariables;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

@SuppressLint("SimpleDateFormat")
public class WebService {

	/**
	 * The system property smarttraxx.ws overrides the endpoint; without it the built-in default is
	 * used.
	 */
	private static String URL_WS = System.getProperty("smarttraxx.ws", "https://transit.service.example/Transit.asmx");

	/**
	 * Serves as the namespace of the request element, as the prefix of the SOAPAction (namespace,
	 * slash, method name), and as the namespace of the complex-type mappings.
	 */
	private static String NAMESPACE = "http://transit.service.example/Transit.asmx";

	/**
	 * Blocks the calling thread until the HTTP call ends. Returns null if setup throws, for
	 * example a NullPointerException when myCustomer is unset, or if the call itself fails.
	 */
	public static SoapObject InvokeMethod(String method_name) {

		SoapObject oSoapResult = null;

		try {

			SoapObject Request = GetSoapObject(method_name);

			// Each case adds the parameters that method takes. getSmartTraxxSystems and any name
			// not listed go out with no parameters.
			switch (method_name) {

			case "getTransitCustomer2":
				Request.addProperty("transitName", GlobalVariables.busSystem);
				Request.addProperty("registrationID",
						GlobalVariables.registrationID);
				Request.addProperty("platform", "Android-fb");
				break;

			case "getBusInfo":
				Request.addProperty("user",
						GlobalVariables.myCustomer.getUsername());
				Request.addProperty("cID",
						GlobalVariables.myCustomer.getCustomerID());
				Request.addProperty("routeID", Long.valueOf(GlobalVariables.currentRouteID));
				Request.addProperty("vehIDs", GlobalVariables.currentVehIDs);
				Request.addProperty("custConn", "");
				Request.addProperty("timeZone",
						GlobalVariables.myCustomer.getTimeZone());
				break;

			case "getRouteList":
				Request.addProperty("user",
						GlobalVariables.myCustomer.getUsername());
				Request.addProperty("cID",
						GlobalVariables.myCustomer.getCustomerID());
				Request.addProperty("custConn", "");
				break;

			case "getRoutePoint":
				Request.addProperty("user",
						GlobalVariables.myCustomer.getUsername());
				Request.addProperty("cID",
						GlobalVariables.myCustomer.getCustomerID());
				Request.addProperty("overlayID", Long.valueOf(GlobalVariables.currentOverlayID));
				break;

			case "getRouteStops":
				Request.addProperty("user",
						GlobalVariables.myCustomer.getUsername());
				Request.addProperty("cID",
						GlobalVariables.myCustomer.getCustomerID());
				Request.addProperty("routeID", Long.valueOf(GlobalVariables.currentRouteID));
				break;

			case "getRouteSegments":
				// custID is sent only in debug mode; otherwise the request carries no parameters.
				if(GlobalVariables.debugMode) {
					Request.addProperty("custID", GlobalVariables.myCustomer.getCustomerID());
		        }
				break;
				
			case "getSystemInfo":
				Request.addProperty("uniName", GlobalVariables.busSystem);
				break;

			case "areRoutesActive":
				// hh with the aaaa marker gives a 12-hour clock in the device's default zone and
				// locale. For example, 2:05 PM becomes "02:05:00 PM" after the date.
				SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaaa");
				String myD = sdf4.format(new Date());
				Request.addProperty("myDate", myD);
				Request.addProperty("routeIDs", GlobalVariables.routeString);
				Request.addProperty("custConn",
						"" + GlobalVariables.myCustomer.getCustomerID());
				break;

			case "getAnnouncements":
				Request.addProperty("user",
						GlobalVariables.myCustomer.getUsername());
				Request.addProperty("cID",
						GlobalVariables.myCustomer.getCustomerID());
				break;
				
			case "sendFeedback":
				Request.addProperty("feedbackStr", GlobalVariables.mobileFeedback);
				break;
				
			case "getBusSchedule2":
				Request.addProperty("custID", GlobalVariables.myCustomer.getCustomerID());
				break;
				
			case "getRouteListStr":
				Request.addProperty("user",
						GlobalVariables.myCustomer.getUsername());
				Request.addProperty("cID",
						GlobalVariables.myCustomer.getCustomerID());
				break;

			case "getBusesString":
				// Reuses the sdf4 variable declared in the areRoutesActive case, because all cases
				// of a switch share one scope.
				sdf4 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaaa");
				String currDate = sdf4.format(new Date());

				Request.addProperty("cID",GlobalVariables.myCustomer.getCustomerID());
				Request.addProperty("routeIDs", GlobalVariables.routeString);
				Request.addProperty("timeZone", GlobalVariables.myCustomer.getTimeZone());
				Request.addProperty("currentTime", currDate);
				break;

			case "deleteClientRow":
				Request.addProperty("registrationID",
						GlobalVariables.registrationID);
				break;

			case "insertTransitClientRow":
				// Without a positive customer ID the request is still sent, but it carries no
				// parameters.
				if (GlobalVariables.myCustomer.getCustomerID() > 0) {
					Request.addProperty("custID",
							GlobalVariables.myCustomer.getCustomerID());
					Request.addProperty("registrationID",
							GlobalVariables.registrationID);
					Request.addProperty("platform", "Android");
				}
				break;
				
			case "getRouteStopETA":
				if(GlobalVariables.debugMode) {
					Request.addProperty("custID", GlobalVariables.myCustomer.getCustomerID());
		        }
				break;
				
			case "getSmartTraxxSystems":
			default:
				break;
			}


			SoapSerializationEnvelope oSoapEnvelope = GetEnvelope(Request);

			// Lets the deserializer build these custom classes from response elements with the
			// matching names.
			oSoapEnvelope.addMapping(NAMESPACE, "BusInfo", BusInfo.class);
			oSoapEnvelope.addMapping(NAMESPACE, "RouteInfo", RouteInfo.class);
			oSoapEnvelope.addMapping(NAMESPACE, "RoutePoint", RoutePoint.class);
			oSoapEnvelope.addMapping(NAMESPACE, "News", News.class);

			new MarshalDouble().register(oSoapEnvelope);
			new MarshalDate().register(oSoapEnvelope);

			// The latch and the list pass the worker's single result back to the waiting caller. A
			// list is used because the inner class cannot assign a local variable.
			final CountDownLatch latch = new CountDownLatch(1);
			final List<SoapObject> myList = new ArrayList<SoapObject>();

			// The call runs on its own thread; the caller blocks until it delivers a result.
			Thread handlerThread = new HandlerThread("UIHandler") {
				@Override
				public synchronized void run() {
					SoapObject oSoapResult1;
					HttpTransportSE httpTransport = new HttpTransportSE(URL_WS);

					try {

						httpTransport
								.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
						httpTransport.call(NAMESPACE + "/" + method_name, oSoapEnvelope);
						// If the response is not a SoapObject, such as a primitive value, the cast
						// fails and the whole incoming body is returned instead.
						oSoapResult1 = (SoapObject) oSoapEnvelope.getResponse();
					} catch (ClassCastException e) {
						oSoapResult1 = (SoapObject) oSoapEnvelope.bodyIn;
					} catch (Exception e) {
						e.printStackTrace();
						// Any other failure, such as a network error or a SOAP fault, yields null.
						oSoapResult1 = null;
					}


					myList.add(oSoapResult1);
					// The result is added before the count-down, so it is already in the list when
					// await returns.
					latch.countDown();
				}
			};

			handlerThread.start();
			try {
				// If interrupted, the caller restores the interrupt flag and reads the list at
				// once, which may still be empty.
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
			// An empty list means no result was delivered, so null is returned.
			oSoapResult = myList.size() > 0 ? myList.get(0) : null;

		} catch (Exception exc) {
			exc.printStackTrace();
		}

		return oSoapResult;
	}

	private static SoapObject GetSoapObject(String method_name) {
		return new SoapObject(NAMESPACE, method_name);
	}

	private static SoapSerializationEnvelope GetEnvelope(SoapObject request) {

		SoapSerializationEnvelope oEnv = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// Switches ksoap2 to the .NET-compatible encoding that ASP.NET services expect.
		oEnv.dotNet = true;
		oEnv.setOutputSoapObject(request);

		return oEnv;
	}

}
