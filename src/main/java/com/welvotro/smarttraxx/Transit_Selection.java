/*
 * Acts as the launch screen, taking the app from start-up to the map. onCreate classifies the
 * display size into GlobalVariables, then doGCM fetches a Firebase token and, only if it gets one,
 * calls continueLoad. continueLoad fetches the system list and either lets the user pick a system
 * or reuses the saved one; both paths end in SelectedSystem. SelectedSystem shows a progress
 * dialog and runs this class's run() on a new thread, which loads the customer's routes and the
 * route segments into GlobalVariables. It then signals the static handler, which opens
 * DoubleDrawerActivity through moveToMap. The static fields me and progress let the handler and
 * moveToMap reach the current instance.
 */
package com.welvotro.smarttraxx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.welvotro.custom_objects.RouteObject;
import com.welvotro.custom_objects.RoutePoint;
import com.welvotro.custom_objects.RouteSegment;
import com.welvotro.custom_objects.RouteStop;
import com.welvotro.custom_objects.TransitCustomer;
import com.welvotro.webservice.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class Transit_Selection extends AppCompatActivity implements Runnable {
	ImageView myLogo;
	/**
	 * Static so that the static handler and moveToMap can reach the live instance; it is assigned
	 * in onCreate.
	 */
	static Activity me;
	private static ProgressDialog progress;
	List<String> myList, busBuzzList;
	ListView universities;
	/**
	 * Set by run() when the customer load fails, and read in its finally block to choose between
	 * opening the map and showing an error.
	 */
	boolean wrongSystem = false;
	/**
	 * run() sends an empty message here from its worker thread; the handler closes the progress
	 * dialog and opens the map.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (progress != null && progress.isShowing())
					progress.dismiss();
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			moveToMap();

		}
	};
	AppState mApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Diagonal size in inches: 1080 px / 480 dpi = 2.25 and 1920 / 480 = 4.0, so sqrt(5.0625 +
		// 16) is about 4.59.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);

		System.out.println("Screen inches: " + screenInches);

		int iHeight = dm.heightPixels;
		// Heights of 426 px or less match no branch and leave screenRes unchanged.
		if (iHeight > 960) {
			GlobalVariables.screenRes = "XLarge";

		} else if (iHeight > 640) {
			GlobalVariables.screenRes = "Large";

		} else if (iHeight > 470) {
			GlobalVariables.screenRes = "Normal";

		} else if (iHeight > 426) {
			GlobalVariables.screenRes = "Small";
		}

		// These checks run after the height buckets and override them: a 1080 px wide, 4.59 inch
		// screen becomes "Tablet" instead of "XLarge".
		if (dm.widthPixels >= 720 && screenInches > 4.5) {
			// This is a tablet 
			GlobalVariables.screenRes = "Tablet";
		} else if (dm.widthPixels >= 600 && screenInches > 4.5) {
			GlobalVariables.screenRes = "SmallTablet";
		}

		if (screenInches < 1.4) {
			GlobalVariables.isTiny = true;
		}

		mApplication = (AppState) getApplicationContext();

		setContentView(R.layout.main);
		myLogo = (ImageView) findViewById(R.id.logo);
		me = this;
		GlobalVariables.currentAct = me;

		doGCM();

	}
	
	public void doGCM() {

		// If the Play Services check fails and regid stays null, continueLoad is never called and
		// loading stops at the logo.
		if (mApplication.checkPlayServices(me)) {
			mApplication.regid = FirebaseInstanceId.getInstance().getToken();
		}

		if (mApplication.regid != null) {
			GlobalVariables.registrationID = mApplication.regid;
			try {
				// A failure here is only logged, and loading continues.
				WebService.InvokeMethod("deleteClientRow");
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			continueLoad();
		}

	}

	public void continueLoad() {
		try {

			// Runs on the UI thread because it touches views; loadSystems is called from inside
			// this runnable.
			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					SharedPreferences preferences = me.getSharedPreferences(
							"UserPreferences", MODE_PRIVATE);

					String preSystem = preferences.getString("system", "");
					String busBuzzUsr = preferences.getString("busBuzz", "");
					GlobalVariables.filteredRoutes = preferences.getString("filterRoutes", "");
					loadSystems();

					// With no saved system the logo is hidden and the list is shown; row positions
					// line up with busBuzzList because loadSystems fills both lists in the same
					// loop.
					if (preSystem.equals("")) {
						myLogo.setVisibility(View.GONE);

						if (myList != null && myList.size() > 0) {
							universities = (ListView) findViewById(R.id.UniversityList);
							universities.setAdapter(new ArrayAdapter<String>(
									me, R.layout.row_arrow, R.id.myText, myList));
							universities
									.setOnItemClickListener(new ListView.OnItemClickListener() {
										public void onItemClick(
												AdapterView<?> prnt, View view,
												int pos, long id) {

											GlobalVariables.busSystem = universities
													.getItemAtPosition(pos)
													.toString();
											GlobalVariables.busBuzzUsr = busBuzzList
													.get(pos);

											// Both values are persisted, so the next launch takes
											// the else branch and skips the list.
											getSharedPreferences(
													"UserPreferences",
													MODE_PRIVATE)
													.edit()
													.putString("busBuzz",
															GlobalVariables.busBuzzUsr)
													.putString(
															"system",
															GlobalVariables.busSystem)
													.apply();

											SelectedSystem();
										}
									});

						}

					} else {
						GlobalVariables.busBuzzUsr = busBuzzUsr;

						String allSystems = preferences.getString("allSystems",
								"");

						// A saved system rebuilds busSystems from the "allSystems" string cached
						// by loadSystems.
						String[] strArray = allSystems.split(",");
						myList = new ArrayList<String>();
						Collections.addAll(myList, strArray);
						GlobalVariables.busSystems = myList;

						GlobalVariables.busSystem = preSystem;
						SelectedSystem();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SelectedSystem() {
		// The dialog is skipped while the activity is finishing; the loading thread starts in
		// either case.
		if (!me.isFinishing()) {
			progress = ProgressDialog.show(this, "Please wait...",
					"Loading bus system", true, false);
		}

		new Thread(this).start();

	}

	public static void moveToMap() {

		if (!me.isFinishing()) {
			if (progress != null && progress.isShowing())
				progress.hide();
		}

		Intent intent = new Intent(me, DoubleDrawerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		me.startActivity(intent);
	}

	public void loadSystems() {
		try {

			SoapObject so = WebService.InvokeMethod("getSmartTraxxSystems");
			if (so != null) {

				// The reply is a comma list of "name|buzz|link" entries: "A|x|y" gives name A,
				// buzz x and link y, while "B|" gives an empty buzz. An entry with no "|" at all
				// throws at index 1, and the catch below reports the failure.
				String systems = so.getProperty(0).toString();
				String[] strArray = systems.split(",");

				myList = new ArrayList<String>();
				busBuzzList = new ArrayList<String>();

				for (String s : strArray) {
					myList.add(s.split("[\\|]")[0]);

					if (s.endsWith("|")) {
						busBuzzList.add("");
					} else {
						busBuzzList.add(s.split("[\\|]")[1]);
						if (s.split("[\\|]").length == 3) {
							// Each three-part entry overwrites busBuzzLink, so the last one in the
							// list wins.
							GlobalVariables.busBuzzLink = s.split("[\\|]")[2];
						}
					}
				}

				GlobalVariables.busSystems = myList;

				SharedPreferences preferences = getSharedPreferences(
						"UserPreferences", MODE_PRIVATE);

				// The raw string is cached for the saved-system path in continueLoad.
				preferences.edit().putString("allSystems", systems).apply();

			} else {
				GlobalVariables
						.displayMsg(me, "Unable to load university. Please try again");
			}
		} catch (Exception e) {
			Log.d("SMARTTRAXX", String.valueOf(e.getMessage()));
			GlobalVariables
					.displayMsg(me, "Unable to load university. Please try again");
		}
	}

	public void run() {

		try {
			SoapObject so = WebService
					.InvokeMethod("getTransitCustomer2");
			if (so != null) {
				String myJSON = so.getProperty(0).toString();
				myJSON = GlobalVariables.decompress(myJSON);

				GlobalVariables.myCustomer = new Gson().fromJson(myJSON,
						TransitCustomer.class);
				Crashlytics.log(Log.VERBOSE, "Customer",
						GlobalVariables.myCustomer.getUsername());
				Crashlytics.setString("transit_customer",
						GlobalVariables.myCustomer.getUsername());
				Crashlytics.setUserName(GlobalVariables.myCustomer.getUsername());
				this.wrongSystem = false;

				boolean isAllRoutes = false;

				// An empty filter means nothing was saved; it is then built from the IDs of active
				// routes, for example "3,7".
				if (GlobalVariables.filteredRoutes.equals(""))
					isAllRoutes = true;

				// Only busStopLookup is cleared; routeDict, stopLookup and drawRoutes keep their
				// earlier entries, and the containsKey checks let the first write for a key win.
				GlobalVariables.busStopLookup.clear();

				for (RouteObject ro : GlobalVariables.myCustomer.getRouteList()) {
					if (isAllRoutes && GlobalVariables.isRouteActive(ro)) {
						if (GlobalVariables.filteredRoutes.equals(""))
							GlobalVariables.filteredRoutes = "" + ro.getRouteID();
						else {
							GlobalVariables.filteredRoutes += "," + ro.getRouteID();
						}
					}

					if (!GlobalVariables.routeDict.containsKey(ro.getRouteID())) {
						GlobalVariables.routeDict.put(ro.getRouteID(), ro);
					}
					for (RouteStop stop : ro.getRouteStops()) {
						// Keys look like "12|4": route ID, then stop index.
						String key = ro.getRouteID() + "|" + stop.get_stopIndex();
						if (!GlobalVariables.busStopLookup.containsKey(stop
								.get_stopIndex())) {
							GlobalVariables.busStopLookup.put(
									stop.get_stopIndex(), stop.get_customer());
						}

						if (!GlobalVariables.stopLookup.containsKey(key)) {
							GlobalVariables.stopLookup.put(key,
									stop.get_stopOrder());
						}
					}

					List<RoutePoint> overlayList = new ArrayList<RoutePoint>();

					// The overlay is "lat,lng|lat,lng", for example "40.1,-111.6|40.2,-111.7",
					// which gives two RoutePoints. The list stored in drawRoutes is the same
					// object that keeps filling, so it ends up with every point. It is stored only
					// for the first route carrying a given overlay ID.
					String[] points = ro.getRouteOverlay().split("[\\|]");

					for (String p : points) {
						RoutePoint rp = new RoutePoint();
						rp.lat = Double.parseDouble(p.split(",")[0]);
						rp.lng = Double.parseDouble(p.split(",")[1]);
						overlayList.add(rp);

						if (!GlobalVariables.drawRoutes.containsKey(ro
								.getOverlayID() + "")) {
							GlobalVariables.drawRoutes.put(
									String.valueOf(ro.getOverlayID()),
									overlayList);
						}
					}
				}

			} else {
				// Removing the saved system makes the next launch offer the list again.
				getSharedPreferences("UserPreferences", MODE_PRIVATE).edit()
						.remove("system").apply();
				this.wrongSystem = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			getSharedPreferences("UserPreferences", MODE_PRIVATE).edit()
					.remove("system").apply();
			this.wrongSystem = true;
		}

		// Segments are loaded whether or not the customer load succeeded.
		try {
			SoapObject so = WebService
					.InvokeMethod("getRouteSegments");
			if (so != null) {
				String myJSON = so.getProperty(0).toString();
				myJSON = GlobalVariables.decompress(myJSON);
				if (GlobalVariables.gson == null) {
					GlobalVariables.gson = new Gson();
				}

				JSONArray routeSegmentArray = null;
				try {
					// Unparsable JSON leaves the array null, and the existing segment list is kept
					// as it was.
					routeSegmentArray = new JSONArray(myJSON);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (routeSegmentArray != null) {
					GlobalVariables.routeSegmentList.clear(); // a later start loads the segments anew
					for (int i = 0; i < routeSegmentArray.length(); i++) {
						try {
							JSONObject segment = routeSegmentArray
									.getJSONObject(i);
							RouteSegment routeSegment = GlobalVariables.gson
									.fromJson(segment.toString(),
											RouteSegment.class);

							GlobalVariables.routeSegmentList.add(routeSegment);
						} catch (Exception e) {
							// A bad element is skipped and the remaining elements are still added.
							e.printStackTrace();
						}
					}
				}
			}

		} catch (Exception ex) {
			Crashlytics.logException(ex);
			// The finally block still runs after this return, so the user gets either the map or
			// the error message.
			return;
		} finally {
			if (!this.wrongSystem) {
				handler.sendEmptyMessage(0);
			} else {
				// run() is on a worker thread, so the dialog and the message are posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						if (progress != null && progress.isShowing())
							progress.dismiss();
						GlobalVariables
								.displayMsg(me, "Unable to load university. Please try again");
					}
				});
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving this screen finishes it, so pressing back from the map does not return here.
		this.finish();
	}

}
