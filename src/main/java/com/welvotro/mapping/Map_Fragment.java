/*
 * Hosts the transit map screen: it counts unread announcements, loads stop arrival estimates,
 * draws the filtered routes as polylines and stop markers, fits the camera, and keeps bus markers
 * moving from data that background services and a timer provide. On the first resume the work runs
 * as a chain (getAnnouncements, getStopETA, plotOverlays, showAll, then getAVLdata), while later
 * resumes and the refresh button call getStopETA and getBusData directly. Buses arrive through the
 * static GlobalVariables.routeBuses map, and the public callbacks BusDataIsAvailable,
 * DataIsAvailable and updateBus turn it into markers through the plotBuses, updateBus and busTimer
 * tasks. Bus markers are kept in busMap under busName|routeID, so each task moves an existing
 * marker before it adds a new one, and the flags isDoingWork, isDoingStuff, firstTimeAround and
 * hasLoadedBuses decide which step may run next.
 */
package com.welvotro.mapping;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.welvotro.background.GetAVLSdata;
import com.welvotro.background.GetBusData;
import com.welvotro.custom_objects.BusInfo;
import com.welvotro.custom_objects.News;
import com.welvotro.custom_objects.RouteObject;
import com.welvotro.custom_objects.RoutePoint;
import com.welvotro.custom_objects.RouteStop;
import com.welvotro.custom_objects.StopETA;
import com.welvotro.smarttraxx.DoubleDrawerActivity;
import com.welvotro.smarttraxx.GlobalVariables;
import com.welvotro.smarttraxx.R;
import com.welvotro.smarttraxx.Settings_Slide;
import com.welvotro.smarttraxx.Transit_Selection;
import com.welvotro.webservice.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * The map arrives later through onMapReady, which this class receives as the OnMapReadyCallback
 * passed to getExtendedMapAsync in onCreateView. Until then gMap is null. Most fields are read and
 * written from the UI thread, from AsyncTask background threads and from a Timer-driven task.
 */
@SuppressLint("InflateParams") public class Map_Fragment extends Fragment implements OnMapReadyCallback
{
	//Classes
	private GoogleMap gMap;
	/**
	 * Every bus marker that a plotting task adds. plotBuses with false removes them all from the
	 * map and empties this list before it adds new ones.
	 */
	private List<Marker> busMarkers = new ArrayList<Marker>();
	/**
	 * Stop markers of the current plotStops pass. isOverlappingStop searches it by title, and
	 * showAll adds each marker's position to the camera bounds.
	 */
	private List<Marker> stopMarkers = new ArrayList<Marker>();
	/**
	 * Bounds last built by showAll; the first camera change rebuilds them to fit the view, so it
	 * stays null until showAll has run.
	 */
	LatLngBounds.Builder builder;
	/**
	 * Receives the same route points as totalList while plotOverlays runs, and plotOverlays clears
	 * it again before each plot.
	 */
	List<LatLng> myList = new ArrayList<LatLng>();
	/**
	 * Every point of every polyline drawn by the latest plotOverlays run; showAll includes each
	 * one when it fits the camera.
	 */
	List<LatLng> totalList = new ArrayList<LatLng>();
	/**
	 * Resource id written by getBusIcon and plotStops and read right after the call that set it,
	 * so it works as an out-parameter shared by the plotting tasks.
	 */
	private int drawable;
	/**
	 * isDoingWork stops getBusData from starting a second service while one is pending;
	 * isDoingStuff lets DataIsAvailable act once per initVariables; firstTimeAround picks the
	 * announcement chain in onResume and the first getAVLdata in showAll; hasLoadedBuses holds
	 * back updateBus until plotBuses has finished once.
	 */
	private boolean locOn = false, isDoingWork = false, isDoingStuff = false, firstTimeAround = true, hasLoadedBuses = false;
	/**
	 * Bus marker per bus and route, keyed as busName + "|" + routeID, so bus "12" on route 5 is
	 * stored under "12|5".
	 */
	HashMap<String, Marker> busMap = new HashMap<String, Marker>();
	/**
	 * Host activity, cast in onCreateView; used for the UI thread, shared preferences, dialogs and
	 * starting services.
	 */
	AppCompatActivity me;
	/**
	 * Number of unread announcements, written by getAnnouncements and shown by getStopETA in the
	 * newsCount badge.
	 */
	int newCount = 0;
	/**
	 * The first camera change calls showAll only while canShowAll is false, then sets it to true.
	 * manualRefresh is set by a refresh and cleared in BusDataIsAvailable.
	 */
	boolean canShowAll = false, manualRefresh = false;
	/**
	 * Polyline options of the current plot. If this is still empty after the filtered pass in
	 * plotOverlays, the fallback pass draws every route.
	 */
	List<PolylineOptions> lineOpts = new ArrayList<PolylineOptions>();
	/**
	 * Pattern with a zone field; the plotting tasks format and parse dates through it in the
	 * customer's time zone, which cuts them to whole minutes.
	 */
	SimpleDateFormat dfOriginal = new SimpleDateFormat("MM/dd/yyyy hh:mm a z", java.util.Locale.US);
	/**
	 * Report dates in this minute-precision pattern are read in the customer's time zone.
	 */
	SimpleDateFormat dfNoTZ = new SimpleDateFormat("MM/dd/yyyy hh:mm a", java.util.Locale.US);
	/**
	 * Reads incoming report dates in updateBus, which sets it to UTC first.
	 */
	SimpleDateFormat dfUpdate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US);
	/**
	 * Fallback for dfUpdate when the month or day has a single digit; its zone is not set in the
	 * shown code.
	 */
	SimpleDateFormat dfUpdate2 = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", java.util.Locale.US);
	/**
	 * Same pattern as dfUpdate2; the fallback for dfNoTZ when a report date carries single-digit
	 * fields and seconds.
	 */
	SimpleDateFormat dfNoTZ2 = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", java.util.Locale.US);
	/**
	 * Positions cached per bus name while GlobalVariables.updateProcess is "Cached"; updateBus
	 * fills each queue and plotBuses empties it.
	 */
	HashMap<String, Queue<BusInfo>> busHash = new HashMap<String, Queue<BusInfo>>();
	/**
	 * True until the first camera change that finds builder set; after that the camera listener
	 * only clamps the zoom.
	 */
	boolean firstTime = true;
	/**
	 * Parses text that utc produced, in the device's default zone, for GlobalVariables.ToLocalTime
	 * in the info window.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a", java.util.Locale.US);
	/**
	 * Set to GMT in onCreateView, so it formats the current time as GMT before sdf reads that text
	 * back.
	 */
	SimpleDateFormat utc = new SimpleDateFormat("M/d/yyyy h:mm:ss a", java.util.Locale.US);
	/**
	 * Stop marker whose info window contents were built most recently; updateBus re-shows its
	 * window so the text is rebuilt.
	 */
	Marker selectedStop = null;
	
	//Widgets
	ImageButton myLoc;
	/**
	 * Toggles the traffic layer; its icon follows the map's traffic state.
	 */
	ImageButton traffic;
	/**
	 * Unread-announcement badge, hidden until getStopETA sets its count.
	 */
	Button newsCount;
	/**
	 * Refresh button; it swaps with refreshWait while a load is pending.
	 */
	ImageButton refresh;
	/**
	 * Spinner shown in place of the refresh button while data loads.
	 */
	ProgressBar refreshWait;
	/**
	 * Drives busTimer; null whenever no schedule is running, so setupTimer can create a new one.
	 */
	Timer timer;
	
	/**
	 * Set to this fragment in onCreateView.
	 */
	Fragment currentFrag;
	//Intents
	Intent servIntent;
	
	//Views
	private static View rootView;
	
	/**
	 * Builds or reuses the static root view, registers this fragment in GlobalVariables, asks for
	 * the map and wires every button. The map arrives later in onMapReady, so the button handlers
	 * here run against gMap only once it has been delivered.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Detach the cached view from its previous parent before reusing it
		if (rootView != null)
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // A fresh layout is inflated on each call; if inflation throws InflateException the
        // exception is dropped and rootView keeps the view from the earlier call.
        try
        {
            rootView = inflater.inflate(R.layout.map_frag, container, false);
        }
        catch (InflateException e) {}
			
	    // Screen name, fragment and activity go into static GlobalVariables fields so they can be
	    // reached without a reference to this instance.
	    GlobalVariables.currentscreen = "MAP";
	    currentFrag = this;
	    GlobalVariables.mapFrag = this;
	    
	    me = ((AppCompatActivity) getActivity());
	    GlobalVariables.currentAct = me;
		GlobalVariables.currentFrag = this;
		// Reset so the first camera change after this view is created may call showAll again.
		canShowAll = false;
		
		if (GlobalVariables.busSystem != null)
		{
			// The title is set only when the activity has an action bar and a bus system has been
			// chosen.
			if (me.getSupportActionBar() != null)
				me.getSupportActionBar().setTitle(GlobalVariables.busSystem);
		}

		//Initialize variables
		initVariables();
		
		//Set up map
		if (gMap == null)
		{
			// The map fragment is nested in map_frag, so it is looked up in the child fragment
			// manager; getExtendedMapAsync later calls onMapReady with the map.
			SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
			if (mapFrag != null)
			{
				// Not retained, so the nested map is rebuilt along with this fragment's view.
				mapFrag.setRetainInstance(false);
				mapFrag.getExtendedMapAsync(this);
			}
		}
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			// Hide the transparent overlay image on ICS MR1 and higher
			View tImage = rootView.findViewById(R.id.transp_image); 
			tImage.setVisibility(View.GONE);
		}
		
		// Must be set before any info window opens, because getInfoContents formats the current
		// time with utc.
		utc.setTimeZone(TimeZone.getTimeZone("gmt"));
		
		refreshWait = (ProgressBar)rootView.findViewById(R.id.refreshWait);
		newsCount = (Button)rootView.findViewById(R.id.news_count);
		// Hidden until getStopETA knows the unread count.
		newsCount.setVisibility(View.GONE);
		newsCount.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Index 3 makes moveToScreen switch the drawer activity to the announcements
				// fragment.
				moveToScreen(3);
			}
		});
		newsCount.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
			public boolean onLongClick(View v) {
            	// Singular text only for a count of "1"; any other count uses the plural.
            	if (newsCount.getText().equals("1"))
            		Toast.makeText(me, newsCount.getText() + " unread announcement", Toast.LENGTH_SHORT).show();
            	else
            		Toast.makeText(me, newsCount.getText() + " unread announcements", Toast.LENGTH_SHORT).show();
            	// Returning false reports the long press as not consumed.
            	return false;
            }
         });
		
		refresh = (ImageButton)rootView.findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Clearing isDoingWork first lets getBusData start a new service even while an
				// earlier request is unanswered. getStopETA fetches ETAs synchronously here and
				// then starts plotOverlays, while getBusData starts the bus service.
				refresh.setImageResource(R.drawable.navigation_refresh_white_on);
				isDoingWork = false;
				manualRefresh = true;
				getStopETA(); //getRouteStopETA
				getBusData();
			}
		});
		refresh.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
			public boolean onLongClick(View v) {
                    Toast toast= Toast.makeText(me, "Refresh", Toast.LENGTH_SHORT);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                    return false;
            }
        });
		
		myLoc = (ImageButton)rootView.findViewById(R.id.myLoc);
		myLoc.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
			public boolean onLongClick(View v) {
                    Toast toast= Toast.makeText(me, "Current Location", Toast.LENGTH_SHORT);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                    return false;
            }
        });
		myLoc.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				
				// locOn mirrors the my-location layer: each tap flips it, swaps the icon and
				// passes the new state to the map.
				if (locOn)
				{
					myLoc.setImageResource(R.drawable.location_white);
					locOn = false;
				}
				else
				{
					myLoc.setImageResource(R.drawable.location_white_on);
					locOn = true;
				}
				
				gMap.setMyLocationEnabled(locOn);
			}
		});
		
		traffic = (ImageButton)rootView.findViewById(R.id.showTraffic);
		traffic.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// The icon is chosen from the map's own traffic state after toggling, so it
				// matches the map.
				gMap.setTrafficEnabled(!gMap.isTrafficEnabled());
		 		
		 		if (gMap.isTrafficEnabled())
		 			traffic.setImageResource(R.drawable.car_on);
		 		else
		 			traffic.setImageResource(R.drawable.car);
			}
		});
		traffic.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
			public boolean onLongClick(View v) {
                    Toast toast= Toast.makeText(me, "Show Traffic", Toast.LENGTH_SHORT);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                    return false;
            }
        });
		
		rootView.findViewById(R.id.changeMap).setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Opens the dialog that switches between satellite and standard maps and saves the
				// choice.
				mapTypes();
			}
		});
		rootView.findViewById(R.id.changeMap).setOnLongClickListener(new View.OnLongClickListener(){
            @Override
			public boolean onLongClick(View v) {
                    Toast toast= Toast.makeText(me, "Map Type", Toast.LENGTH_SHORT);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                    return false;
            }
        });
		
		rootView.findViewById(R.id.showAll).setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Fits the camera to every route point and stop marker.
				showAll();
			}
		});
		rootView.findViewById(R.id.showAll).setOnLongClickListener(new View.OnLongClickListener(){
            @Override
			public boolean onLongClick(View v) {
                    Toast toast= Toast.makeText(me, "Show All", Toast.LENGTH_SHORT);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                    return false;
            }
        });

			// The view starts with the refresh button visible; onResume swaps in the spinner on
			// first load.
			refresh.setVisibility(View.VISIBLE);
			refreshWait.setVisibility(View.GONE);
		
		return rootView;
	}
	
	/**
	 * Hiding and showing the open info window makes the map call getInfoContents again, so the
	 * window picks up new ETA values. The work is posted to the UI thread, where the map must be
	 * used, and any failure is only printed.
	 */
	public void toggleInfoBalloon()
	{
		me.runOnUiThread(new Runnable(){
			public void run()
			{         
				try{
					Marker m = gMap.getMarkerShowingInfoWindow();
					
					if (m != null)
					{
						m.hideInfoWindow();
						m.showInfoWindow();
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Flips each stop marker's visibility on its own, so all stops change together only if they
	 * started in the same state; exceptions are ignored.
	 */
	public void toggleBusStops()
	{
		try
		{
			for (Marker m : stopMarkers)
			{
				m.setVisible(!m.isVisible());
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Resets per-view state before a new map is requested. gMap becomes null so onCreateView asks
	 * for the map again; hasLoadedBuses, firstTime and the timer are not touched here.
	 */
	private void initVariables()
	{
		isDoingStuff = false;
		firstTimeAround = true;
		isDoingWork = false;
		busMarkers.clear();
		stopMarkers.clear();
		totalList.clear();
		lineOpts.clear();
		busMap.clear();
		myList.clear();
		locOn = false;
		newCount = 0;
		gMap = null;
	}
	
	/**
	 * Creates the timer only when none is running. The Handler is created on the calling thread,
	 * the UI thread in onResume, so every busTimer is started from that thread. The first run
	 * comes after 60000 ms (one minute) and the rest every 180000 ms (three minutes); onPause
	 * cancels the timer and sets it to null.
	 */
	private void setupTimer()
	{
		if (timer == null)
		{
			final Handler handler = new Handler();
			timer = new Timer();
			TimerTask doAsynchronousTask = new TimerTask() {       
			@Override
			public void run() {
				handler.post(new Runnable() {    
					@SuppressWarnings("unchecked")
					public void run() {       
						 new busTimer().execute();
					}
				});
			}};
			timer.schedule(doAsynchronousTask, 60000, 180000);
		}
	}
	 
	/**
	 * Stops the timer and removes the nested map fragment through the activity's fragment manager
	 * when findFragmentByTag cannot find it by its tag. Any exception here, such as a missing map
	 * fragment, is ignored.
	 */
	@Override
    public void onDestroyView() 
	{
        super.onDestroyView();
        try
        {
	        if (timer != null)
	        {
		        timer.cancel();
		        timer = null;
	        }

		    //Cleanup map
	        Fragment f = getFragmentManager().findFragmentById(R.id.map);
	        FragmentTransaction ft = me.getSupportFragmentManager().beginTransaction();

	        if (getFragmentManager().findFragmentByTag(f.getTag()) == null) {
	            ft.remove(f);
	        }
	        ft.commit();
        }
        catch (Exception e) {}
    }
	
	@Override 
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * Cancels the timer so no busTimer starts while the screen is hidden, then calls the web
	 * method deleteClientRow, which pairs with insertTransitClientRow in onResume.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (timer != null)
		{
	        timer.cancel();
	        timer = null;
		}
		
		//Remove client from webservice when Map is exited
		WebService.InvokeMethod("deleteClientRow");
	}
	
	/**
	 * Restarts the timer and calls insertTransitClientRow. The first time, it shows the spinner
	 * and runs the announcement chain on a new thread; later it repeats the refresh-button steps.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		try
		{
			setupTimer();
			//Invoke web service
			WebService.InvokeMethod("insertTransitClientRow");
			
			//getAnnouncements
			if (firstTimeAround)
			{
				refresh.setVisibility(View.GONE);
				refreshWait.setVisibility(View.VISIBLE);
				final Runnable r = new Runnable() 
				{		
						public void run() {
							getAnnouncements();
						}
					};
				// getAnnouncements and getStopETA make blocking web calls, so the first load runs
				// them off the UI thread; getStopETA posts its UI work back to the UI thread
				// itself.
				new Thread(r).start();
			}
			else
			{
				refresh.setImageResource(R.drawable.navigation_refresh_white_on);
				isDoingWork = false;
				manualRefresh = true;
				getStopETA(); //getRouteStopETA
				getBusData();
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Counts announcements not yet marked as read and then always continues to getStopETA, also
	 * after an exception, so the rest of the load chain still runs. Read entries are kept in the
	 * "readNews" preference as busSystem|index items joined by "±". Example: readNews "X|3±X|5"
	 * with busSystem "X" and announcements 3, 4 and 5 gives newCount 1.
	 */
	private void getAnnouncements()
	{
		try
		{
			//Get news
			SoapObject news = WebService.InvokeMethod("getAnnouncements");
			String readNew = me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getString("readNews", "");
			String[] readNewArr;
			
			//Determine if the ± is in the string
			if (readNew.contains("±"))
				readNewArr = readNew.split("±");
			else
				readNewArr = new String[]{readNew};
			
			// Local count that shadows the field; the field is set once the loop has finished.
			int newCount = 0;
			
			// A null response or an empty "anyType{}" response builds a placeholder News that is
			// not stored anywhere, and the count stays 0.
			if (news == null)
			{
				//Static placeholder news
				News newz = new News();
				newz.subject = "Info";
				newz.body = "No announcements available";
			}
			else if (news.toString().equals("anyType{}"))
			{
				//Static placeholder news
				News newz = new News();
				newz.subject = "Info";
				newz.body = "No announcements available";
			}
			else
			{
				// Each property is one announcement, with its index at position 0, subject at 1
				// and body at 2.
				for (int i=0; i<=news.getPropertyCount() - 1; i++)
				{
					SoapObject x = (SoapObject)news.getProperty(i);
					News newz = new News();
					// A non-numeric index throws into the outer catch, which skips setting the
					// field but still calls getStopETA.
					newz.indx = Integer.parseInt(x.getProperty(0).toString());
					newz.subject = x.getProperty(1).toString();
					newz.body = x.getProperty(2).toString();
					boolean isFound = false;
					
					for (String s : readNewArr)
					{
						// An announcement counts as read only when the stored entry matches both
						// the current bus system and the index.
						if (s.equals(GlobalVariables.busSystem + "|" + newz.indx))
						{
							isFound = true;
							break;
						}
					}
					
					if (!isFound)
						newCount++;
				}
			}
			
			// Published to the field so that the UI runnable in getStopETA can show it.
			this.newCount = newCount;
			//Get stop eta
			getStopETA();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			getStopETA();
		}
	}
	
	/**
	 * Calls getRouteStopETA, decompresses property 0 into a JSON array and turns each element into
	 * a StopETA with the shared Gson. Entries are appended to GlobalVariables.stopETAList, which
	 * this method does not clear. Whatever happens there, it then posts the badge update and a new
	 * plotOverlays run to the UI thread.
	 */
	private void getStopETA()
	{
		//getRouteStopETA
		try
		{
			SoapObject sos = WebService.InvokeMethod("getRouteStopETA");
			if (sos != null)
			{
				String uncMsg = GlobalVariables.decompress(sos.getProperty(0).toString());
				JSONArray jArr = null;
				
				if (GlobalVariables.gson == null)
					GlobalVariables.gson = new Gson(); //Only instantiate once
				
				try {
					// A malformed payload leaves jArr null and the loop below is skipped.
					jArr = new JSONArray(uncMsg);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				if (jArr != null)
				{
					for (int x=0; x<jArr.length(); x++)
					{	
						// Each element is parsed on its own, so one bad element is skipped without
						// losing the rest.
						try {
							JSONObject json = jArr.getJSONObject(x);
							StopETA stop = GlobalVariables.gson.fromJson(json.toString(), StopETA.class);
							GlobalVariables.stopETAList.add(stop);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// r.run() runs on the calling thread, which may be the announcement thread, so everything
		// that touches views is inside runOnUiThread.
		final Runnable r = new Runnable() 
		{		
			public void run() {
				me.runOnUiThread(new Runnable(){
					public void run()
					{         
						try
						{
							// A zero or negative count hides the badge; the text is set in both
							// cases.
							if (newCount <= 0)
								newsCount.setVisibility(View.GONE);
							else
								newsCount.setVisibility(View.VISIBLE);
							
							newsCount.setText(String.valueOf(newCount));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						// The AsyncTask is started from inside the UI-thread runnable.
						new plotOverlays().execute("");
					}
				});
			}
		};
		r.run();
	}
	
	/**
	 * Starts the GetBusData service unless a request is already pending. routeBuses is cleared
	 * first, so BusDataIsAvailable plots only what the service loads afterwards.
	 */
	public void getBusData()
	{
		if (!isDoingWork)
		{
			refresh.setVisibility(View.GONE);
			refreshWait.setVisibility(View.VISIBLE);
			isDoingWork = true;
			if (GlobalVariables.routeBuses != null)
				GlobalVariables.routeBuses.clear();
			
			servIntent = new Intent(me, GetBusData.class);
			me.startService(servIntent);
		}
	}
	
	/**
	 * Plots only when a getBusData request is pending and routeBuses holds data, so a call with
	 * empty data keeps the spinner up. plotBuses with true updates markers in place without
	 * removing old ones.
	 */
	public void BusDataIsAvailable()
	{
		if (GlobalVariables.routeBuses != null && GlobalVariables.routeBuses.size() > 0 && isDoingWork)
		{
			//Plot buses
			new plotBuses().execute(true);
			refresh.setVisibility(View.VISIBLE);
			refreshWait.setVisibility(View.GONE);
			isDoingWork = false;
			manualRefresh = false;
		}
	}
	
	/**
	 * Unlike getBusData, this does not check isDoingWork; it marks work as pending, hides the
	 * refresh button, clears routeBuses and starts the GetAVLSdata service.
	 */
	public void getAVLdata()
	{
		isDoingWork = true;
		refresh.setVisibility(View.GONE);
		if (GlobalVariables.routeBuses != null)
			GlobalVariables.routeBuses.clear();
		
		//Start service
		Intent intent = new Intent(me, GetAVLSdata.class);
		me.startService(intent);
	}
	
	/**
	 * Runs once until initVariables resets isDoingStuff: it draws the stops, rebuilds all bus
	 * markers with plotBuses(false) and fits the camera again so the stops are inside the view.
	 */
	public void DataIsAvailable()
	{
		if (GlobalVariables.routeBuses != null && GlobalVariables.routeBuses.size() > 0 && !isDoingStuff)
		{
			try
			{
				isDoingStuff = true;
				
				//Plot stops
				plotStops();
				
				//Plot buses
				new plotBuses().execute(false);
				refresh.setVisibility(View.VISIBLE);
				refreshWait.setVisibility(View.GONE);
				showAll();
			}
			catch (Exception e)
			{
				Log.d("SMARTTRAXX", String.valueOf(e.getMessage()));
			}
		}
	}
	
    //Plotting
    public class plotOverlays extends AsyncTask <String, PolylineOptions, Void>
	{
    	/**
    	 * Runs on the UI thread before the background work, so polylines from an earlier plot are
    	 * gone and totalList holds only this plot's points.
    	 */
    	@Override
    	protected void onPreExecute()
    	{
    		//Replace the lines and points of an earlier plot
    		myList.clear();
    		totalList.clear();
    		lineOpts.clear();
    		if (gMap != null)
    		{
    			for (Polyline line : gMap.getPolylines())
    				line.remove();
    		}
    	}
    	
    	/**
    	 * filteredRoutes is a comma-separated list of route IDs, and an empty string means every
    	 * route. With "4,7" only routes 4 and 7 are drawn. Points come from drawRoutes under the
    	 * route's overlay ID as a string, and each finished polyline is handed to the UI thread
    	 * through publishProgress.
    	 */
    	@Override
        protected Void doInBackground(String... params)
    	{ 
			try
			{
				for (RouteObject r : GlobalVariables.myCustomer.getRouteList())
				{
					if (Arrays.asList(GlobalVariables.filteredRoutes.split(",")).contains(r.getRouteID()+"") || GlobalVariables.filteredRoutes.equals(""))
					{
						List<RoutePoint> routePts = GlobalVariables.drawRoutes.get(String.valueOf(r.getOverlayID()));
						// A route with no stored points is skipped.
						if (routePts != null)
						{
							PolylineOptions lineOpt = new PolylineOptions();
							
							for (RoutePoint point : routePts)
							{
								LatLng latLng = new LatLng(point.lat, point.lng);
								myList.add(latLng);
								totalList.add(latLng);
								lineOpt.add(latLng);
							}

							lineOpt.width(5);
							// The route color is a hex string without "#", so "FF0000" becomes
							// red; a value parseColor rejects throws into the catch and ends the
							// loop for the remaining routes.
							lineOpt.color(Color.parseColor("#" + r.getRouteColor()));
							lineOpts.add(lineOpt);
							publishProgress(lineOpt);
						}
					}
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			try
			{
				//Check to see if any routes were selected
				if (lineOpts.size() == 0)
				{
					//No routes selected; add all routes
					GlobalVariables.filteredRoutes = "";
					
					for (RouteObject r : GlobalVariables.myCustomer.getRouteList())
					{
						List<RoutePoint> routePts = GlobalVariables.drawRoutes.get(String.valueOf(r.getOverlayID()));
						PolylineOptions lineOpt = new PolylineOptions();
						
						for (RoutePoint point : routePts)
						{
							LatLng latLng = new LatLng(point.lat, point.lng);
							myList.add(latLng);
							totalList.add(latLng);
							lineOpt.add(latLng);
						}

						lineOpt.width(5);
						lineOpt.color(Color.parseColor("#" + r.getRouteColor()));
						lineOpts.add(lineOpt);
						publishProgress(lineOpt);
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
            return null;
    	}
    	
		/**
		 * Adds each polyline as it is built, only while the fragment is attached and the map
		 * exists.
		 */
		@Override
		protected void onProgressUpdate(PolylineOptions... val)
		{
			super.onProgressUpdate(val);
			
			if (isAdded() && gMap != null)
			{
				gMap.addPolyline(val[0]).setZIndex(0);
			}
		}
 
        /**
         * Both branches move the camera to the same fixed point at zoom 3 and then call showAll,
         * which fits the view to the points just plotted.
         */
        @Override
        protected void onPostExecute(Void result)
        {
        	if (gMap != null)
        	{
        			//Move to first point
        			if (GlobalVariables.filteredRoutes.split(",").length <= 1 && !GlobalVariables.filteredRoutes.equals(""))
            		{
        				final LatLng center = new LatLng(38.68551, -96.397476);
            	    	CameraUpdate cp = CameraUpdateFactory.newLatLng(center);
            	    	gMap.moveCamera(cp);
            	    	gMap.moveCamera(CameraUpdateFactory.zoomTo(3));
        				showAll();
            		}
            		else
            		{
            			final LatLng center = new LatLng(38.68551, -96.397476);
            	    	CameraUpdate cp = CameraUpdateFactory.newLatLng(center);
            	    	gMap.moveCamera(cp);
            	    	gMap.moveCamera(CameraUpdateFactory.zoomTo(3));
            			showAll();
            		}
        	}
        }
	}
    
    /**
     * Fits the camera to every route point and stop marker. Example: points (10,20) and (12,25)
     * give bounds from (10,20) to (12,25). With nothing to include, build() throws
     * IllegalStateException, and the catch returns before getAVLdata; a null map also ends in that
     * catch. On the first fit, with no request pending, it starts getAVLdata.
     */
    public void showAll()
    {
		refresh.setVisibility(View.VISIBLE);
		refreshWait.setVisibility(View.GONE);
		
    	try
		{
			//ZOOM OUT
			builder = new LatLngBounds.Builder();
			for (int x = 0; x < totalList.size(); x++)
			{
				LatLng latLng = totalList.get(x);
				builder.include(latLng);
			}
			
			if (stopMarkers != null)
			{
				if (stopMarkers.size() > 0)
				{
					for(Marker m : stopMarkers)
					{
						builder.include(m.getPosition());
					}
				}
			}
			
			LatLngBounds bounds = builder.build();
			// A 50-pixel padding version that needs the map view to have been laid out; if it
			// throws, the method returns without the second move.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);

			gMap.moveCamera(cu);
			if (firstTimeAround)
			{
				firstTimeAround = false;
				if (!isDoingWork)
					getAVLdata();
			}
		}
		catch (Exception e) { System.out.println(e.getMessage()); return; }
		
		try
		{
			// Moves again using the screen width and height as the view size and 30 pixels of
			// padding, so this result replaces the first move.
			final LatLngBounds b = builder.build();
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b, 
        		getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels,
                30);
			
			gMap.moveCamera(cu);
			if (firstTimeAround)
			{
				firstTimeAround = false;
				if (!isDoingWork)
					getAVLdata();
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}
    
    /**
     * Stops the GetBusData service if one was started, then switches screens: 3 asks the drawer
     * activity for fragment 2, 1 opens Transit_Selection and 4 opens Settings_Slide, finishing the
     * current activity. Other indexes leave intentM null.
     */
    public void moveToScreen(int index)
    {
    	if (servIntent != null)
    		me.stopService(servIntent);
    	
    	if (index == 3)
    	{
    		//Announcements_Slide
    		((DoubleDrawerActivity)me).changeFragment(2);
    	}
    	else
    	{
	        Intent intentM = null;
	        switch (index)
	        {
	            case 1:
	        		intentM = new Intent(me, Transit_Selection.class);
	                break;
	            case 4:
	            	intentM = new Intent(me, Settings_Slide.class);
	            	break;
	        }
	        
	        startActivity(intentM);
	        me.finish();
    	}
    }
    
	/**
	 * Opens the info window of the first stop marker with the given title. An open window is
	 * hidden first so that showing it again rebuilds its contents.
	 */
	public void openStopInfoBalloon(String value)
	{
		for (Marker marker : stopMarkers)
		{
			if (marker.getTitle().equals(value))
			{
				if (marker.isInfoWindowShown())
			    {
					marker.hideInfoWindow();
			    }
			    
				marker.showInfoWindow(); 
				
				break;
			}
		}
		
	}
    
    /**
     * Replaces all stop markers with one per stop of each filtered route. Every route after the
     * first one drawn goes through isOverlappingStop, which merges a stop of the same name into
     * one marker with a combined color and all route names in the snippet. Each marker stores
     * routeID|stopIndex as data, and the info window uses that to find ETAs.
     */
    public void plotStops()
    {
        drawable = R.drawable.white;
        
    	//Clear stops
		for(Marker m : stopMarkers)
		{
			m.remove();
		}
		stopMarkers.clear();
	
		// Stays true until the first filtered route has been drawn, so stops inside that first
		// route are not checked against each other.
		boolean isFirstTime = true;
		
		for (RouteObject route : GlobalVariables.myCustomer.getRouteList())
		{	
			try
			{
				if (Arrays.asList(GlobalVariables.filteredRoutes.split(",")).contains(route.getRouteID()+"") || GlobalVariables.filteredRoutes.equals(""))
				{
					if (route.getRouteStops() != null)
					{
						for (RouteStop stop : route.getRouteStops())
						{
							LatLng latlng = new LatLng(stop._lat, stop._lng);
							String colorStr = route.getRouteColorName();
							// A one-element array so that isOverlappingStop can add the names of
							// merged routes to it.
							String[] routeStr = new String[]{route.getRouteName()};
							
							//Check to see that the stop does not overlap.
							if (!isFirstTime)
							{
								colorStr = isOverlappingStop(stop._customer, colorStr, routeStr);
							}
							
							// Maps a single or combined color name to a stop icon; combined names
							// are the sorted color names joined by "_", as isOverlappingStop
							// builds them.
							switch (colorStr)
							{
							case "blue":
								drawable = R.drawable.blue;
								break;
							case "purple":
								drawable = R.drawable.purple;
								break;
							case "darkyellow":
								drawable = R.drawable.dark_yellow;
								break;
							case "green":
								drawable = R.drawable.green;
								break;
							case "darkpurple":
								drawable = R.drawable.dark_purple;
								break;
							case "darkred":
								drawable = R.drawable.dark_red;
								break;
							case "red":
								drawable = R.drawable.red;
								break;
							case "darkorange":
								drawable = R.drawable.dark_orange;
								break;
							case "darkblue":
								drawable = R.drawable.dark_blue;
								break;
							case "darkgray":
								drawable = R.drawable.dark_gray;
								break;
							case "gray":
								drawable = R.drawable.light_gray;
								break;
							case "darkgreen":
								drawable = R.drawable.dark_green;
								break;
							case "yellow":
								drawable = R.drawable.yellow;
								break;
							case "orange":
								drawable = R.drawable.orange;
								break;
							case "green_lightgray":
								drawable = R.drawable.green_lightgray;
								break;
							case "lightgray":
								drawable = R.drawable.light_gray;
								break;
							case "darkred_orange":
								drawable = R.drawable.darkred_orange;
								break;
							case "darkred_purple":
								drawable = R.drawable.darkred_purple;
								break;
							case "darkgreen_darkred":
								drawable = R.drawable.darkgreen_darkred;
								break;
							case "darkorange_darkpurple":
								drawable = R.drawable.darkorange_darkpurple;
								break;
							case "darkgreen_orange":
								drawable = R.drawable.darkgreen_orange;
								break;	
							case "blue_darkorange_darkred":
								drawable = R.drawable.blue_darkorange_darkred;
								break;	
							case "blue_red":
								drawable = R.drawable.blue_red;
								break;
							case "darkorange_darkred":
								drawable = R.drawable.darkorange_darkred;
								break;
							case "darkorange_darkred_green":
								drawable = R.drawable.darkorange_darkred_green;
								break;
							case "darkorange_darkyellow_green":
								drawable = R.drawable.darkorange_darkyellow_green;
								break;
							case "darkorange_green":
								drawable = R.drawable.darkorange_green;
								break;
							case "darkyellow_green":
								drawable = R.drawable.darkyellow_green;
								break;
							case "blue_darkorange":
								drawable = R.drawable.blue_darkorange;
								break;
							case "blue_darkpurple":
								drawable = R.drawable.blue_darkpurple;
								break;
							case "blue_darkpurple_red":
								drawable = R.drawable.blue_darkpurple_red;
								break;
							case "blue_darkyellow":
								drawable = R.drawable.blue_darkyellow;
								break;
							case "blue_darkyellow_darkorange_red":
								drawable = R.drawable.blue_darkyellow_darkorange_red;
								break;
							case "blue_darkyellow_red":
								drawable = R.drawable.blue_darkyellow_red;
								break;
							case "blue_green":
								drawable = R.drawable.blue_green;
								break;
							case "blue_purple":
								drawable = R.drawable.blue_purple;
								break;
							case "blue_purple_darkgray":
								drawable = R.drawable.blue_purple_darkgray;
								break;
							case "blue_red_darkorange":
								drawable = R.drawable.blue_red_darkorange;
								break;
							case "darkblue_darkorange":
								drawable = R.drawable.darkblue_darkorange;
								break;
							case "darkblue_darkorange_darkyellow":
								drawable = R.drawable.darkblue_darkorange_darkyellow;
								break;
							case "darkblue_darkorange_darkyellow_green":
								drawable = R.drawable.darkblue_darkorange_darkyellow_green;
								break;
							case "darkblue_darkorange_green":
								drawable = R.drawable.darkblue_darkorange_green;
								break;
							case "darkblue_darkyellow":
								drawable = R.drawable.darkblue_darkyellow;
								break;
							case "darkblue_darkyellow_green":
								drawable = R.drawable.darkblue_darkyellow_green;
								break;
							case "darkblue_green":
								drawable = R.drawable.darkblue_green;
								break;
							case "darkblue_green_darkorange":
								drawable = R.drawable.darkblue_green_darkorange;
								break;
							case "darkgray_purple":
								drawable = R.drawable.darkgray_purple;
								break;
							case "darkgray_purple_red":
								drawable = R.drawable.darkgray_purple_red;
								break;
							case "darkgray_red":
								drawable = R.drawable.darkgray_red;
								break;
							case "darkgreen_red":
								drawable = R.drawable.darkgreen_red;
								break;
							case "darkorange_darkyellow":
								drawable = R.drawable.darkorange_darkyellow;
								break;
							case "darkorange_darkyellow_blue":
								drawable = R.drawable.darkorange_darkyellow_blue;
								break;
							case "darkorange_darkyellow_red":
								drawable = R.drawable.darkorange_darkyellow_red;
								break;
							case "darkorange_green_darkyellow":
								drawable = R.drawable.darkorange_green_darkyellow;
								break;
							case "darkorange_red":
								drawable = R.drawable.darkorange_red;
								break;
							case "darkorange_red_darkyellow":
								drawable = R.drawable.darkorange_red_darkyellow;
								break;
							case "darkpurple_red":
								drawable = R.drawable.darkpurple_red;
								break;
							case "darkred_green":
								drawable = R.drawable.darkred_green;
								break;
							case "darkyellow_red":
								drawable = R.drawable.darkyellow_red;
								break;
							case "green_red":
								drawable = R.drawable.green_red;
								break;
							case "green_red_orange":
								drawable = R.drawable.green_red_orange;
								break;
							case "purple_red":
								drawable = R.drawable.purple_red;
								break;
							case "blue_darkblue":
								drawable = R.drawable.blue_darkblue;
								break;
							case "blue_darkred":
								drawable = R.drawable.blue_darkred;
								break;
							case "darkblue_red":
								drawable = R.drawable.darkblue_red;
								break;
							case "darkblue_purple":
								drawable = R.drawable.darkblue_purple;
								break;
							case "darkblue_darkgray":
								drawable = R.drawable.darkblue_darkgray;
								break;
							case "darkgray_darkred":
								drawable = R.drawable.darkgray_darkred;
								break;
							case "darkgray_darkyellow":
								drawable = R.drawable.darkgray_darkyellow;
								break;
							case "darkgray_darkgreen":
								drawable = R.drawable.darkgray_darkgreen;
								break;
							case "darkgray_yellow":
								drawable = R.drawable.darkgray_yellow;
								break;
							case "darkgreen_yellow":
								drawable = R.drawable.darkgreen_yellow;
								break;
							case "darkpurple_yellow":
								drawable = R.drawable.darkpurple_yellow;
								break;
							case "darkyellow_purple":
								drawable = R.drawable.darkyellow_purple;
								break;
							case "darkorange_purple":
								drawable = R.drawable.darkorange_purple;
								break;
							case "green_purple":
								drawable = R.drawable.green_purple;
								break;
							case "darkblue_darkred":
								drawable = R.drawable.darkblue_darkred;
								break;
							case "darkblue_darkgreen":
								drawable = R.drawable.darkblue_darkgreen;
								break;
							case "darkgreen_darkorange":
								drawable = R.drawable.darkgreen_darkorange;
								break;
							// An unknown color is logged and the stop gets the white icon.
							default:
								Log.d("SMARTTRAXX", "Missing color: " + colorStr);
								drawable = R.drawable.white;
								break;
							}
							
							//Prevent drawable does not exist crash
							Drawable d;
							// A color whose drawable is missing at runtime also falls back to
							// white.
							try {
								d = ResourcesCompat.getDrawable(getResources(), drawable, null);
							} catch (Resources.NotFoundException e) {
								drawable = R.drawable.white;
								d = ResourcesCompat.getDrawable(getResources(), drawable, null);
							}
							
							try
							{
								// The icon must be a BitmapDrawable; a failed cast or a missing
								// map throws into this catch and skips only this stop.
								Bitmap markerIcon = ((BitmapDrawable) d).getBitmap();
								Marker m = gMap.addMarker(new MarkerOptions()
										.position(latlng)
										.title(stop._customer)
										.data(route.getRouteID() + "|" + stop.get_stopIndex())
										.snippet(routeStr[0])
										.icon(BitmapDescriptorFactory.fromBitmap(markerIcon))
										);
								// The snippet holds the route names joined by newlines, which
								// isOverlappingStop searches when a later route shares the stop.
								m.setSnippet(routeStr[0]);
								stopMarkers.add(m);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					
					isFirstTime = false;
				}
			}
			catch (Exception e) { }
		}
    }
    
    /**
     * Finds the first stop marker whose title equals sName. Within it, it finds the first filtered
     * route whose name appears in the marker's snippet, removes that marker, takes that route's
     * color and puts that route's name before routeStr[0]. Example: a "blue" marker for Main St
     * with snippet "Route 1", then route "Route 2" in "red": the marker is removed, routeStr[0]
     * becomes "Route 1\nRoute 2" and the result is "blue_red". The same color, or no match,
     * returns originalColor unchanged.
     */
    public String isOverlappingStop(String sName, String originalColor, String routeStr[])
    {
    	List<Marker> markRemove = new ArrayList<Marker>();
    	String c = "";
    	
    	for (Marker m : stopMarkers)
    	{
    		// The outer break below means only the first marker with this title is examined.
    		if (m.getTitle().equals(sName))
    		{
    			//Remove the overlapped marker and merge its route name
    			for (RouteObject markerRoute : GlobalVariables.myCustomer.getRouteList())
    			{	
    				if (Arrays.asList(GlobalVariables.filteredRoutes.split(",")).contains(markerRoute.getRouteID()+"") || GlobalVariables.filteredRoutes.equals(""))
    				{
    					String snippet = m.getSnippet();
    					
    					if (snippet.contains(markerRoute.getRouteName()))
    					{
    						m.remove();
    						// c takes the color of one route only, so the combined name joins at
    						// most two colors.
    						c = markerRoute.getRouteColorName();
    						markRemove.add(m);
    						
    						routeStr[0] = markerRoute.getRouteName() + "\n" + routeStr[0];
							
    						break;
    					}
    				}
    			}
    			
    			//Only the first stop with this name is checked
    			break;
    		}
    	}

    	//Delete the overlapped markers
    	stopMarkers.removeAll(markRemove);
		
		//CREATE COMBINED COLOR NAME
		if (!originalColor.equals(c) && !c.equals(""))
		{
			//Create sorted color representation
			List<String> colors = new ArrayList<String>();
			colors.add(originalColor);
			colors.add(c);
			
			//Sort colors
			Collections.sort(colors);
			
			//Create combined color
			originalColor = colors.get(0) + "_" + colors.get(1);
		}
    	
    	return originalColor;
    }
    
    /**
     * Writes the bus icon id into the drawable field rather than returning it. A speed below 2
     * picks the color's stationary icon; otherwise one of eight compass headings picks a
     * directional icon, and any other heading falls back to the stationary one. Example: speed 15,
     * "Northeast", "red" gives x = 4 and bus_red_ne. An unknown color is logged and gets
     * bus_black.
     */
    public void getBusIcon(int speed, String heading, String color) 
	{ 
		try
		{
			// If a switch below throws, for example on a null color or heading, drawable keeps
			// this value and the catch only prints the inputs; callers turn an id that cannot be
			// found into bus_black.
			drawable = 1;
			int x;
			
			switch (color)
			{
			case "blue":
				if (speed < 2)
					drawable = (R.drawable.bus_blue);
				else
				{
					// The numbers only select a case in the next switch: South is 0, North 1, East
					// 2, West 3 and the diagonals 4 to 7.
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_blue_s;
						break;
					case 1:
						drawable = R.drawable.bus_blue_n;
						break;
					case 2:
						drawable = R.drawable.bus_blue_e;
						break;
					case 3:
						drawable = R.drawable.bus_blue_w;
						break;
					case 4:
						drawable = R.drawable.bus_blue_ne;
						break;
					case 5:
						drawable = R.drawable.bus_blue_nw;
						break;
					case 6:
						drawable = R.drawable.bus_blue_se;
						break;
					case 7:
						drawable = R.drawable.bus_blue_sw;
						break;
					default:
						drawable = R.drawable.bus_blue;
						break;
					}
				}
				break;
			case "darkblue":
				if (speed < 2)
					drawable = (R.drawable.bus_dkblue);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_dkblue_s;
						break;
					case 1:
						drawable = R.drawable.bus_dkblue_n;
						break;
					case 2:
						drawable = R.drawable.bus_dkblue_e;
						break;
					case 3:
						drawable = R.drawable.bus_dkblue_w;
						break;
					case 4:
						drawable = R.drawable.bus_dkblue_ne;
						break;
					case 5:
						drawable = R.drawable.bus_dkblue_nw;
						break;
					case 6:
						drawable = R.drawable.bus_dkblue_se;
						break;
					case 7:
						drawable = R.drawable.bus_dkblue_sw;
						break;
					default:
						drawable = R.drawable.bus_dkblue;
						break;
					}
				}
				break;
			case "darkgray":
				if (speed < 2)
					drawable = (R.drawable.bus_dkgray);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_dkgray_s;
						break;
					case 1:
						drawable = R.drawable.bus_dkgray_n;
						break;
					case 2:
						drawable = R.drawable.bus_dkgray_e;
						break;
					case 3:
						drawable = R.drawable.bus_dkgray_w;
						break;
					case 4:
						drawable = R.drawable.bus_dkgray_ne;
						break;
					case 5:
						drawable = R.drawable.bus_dkgray_nw;
						break;
					case 6:
						drawable = R.drawable.bus_dkgray_se;
						break;
					case 7:
						drawable = R.drawable.bus_dkgray_sw;
						break;
					default:
						drawable = R.drawable.bus_dkgray;
						break;
					}
				}
				break;
			case "darkgreen":
				if (speed < 2)
					drawable = (R.drawable.bus_dkgreen);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_dkgreen_s;
						break;
					case 1:
						drawable = R.drawable.bus_dkgreen_n;
						break;
					case 2:
						drawable = R.drawable.bus_dkgreen_e;
						break;
					case 3:
						drawable = R.drawable.bus_dkgreen_w;
						break;
					case 4:
						drawable = R.drawable.bus_dkgreen_ne;
						break;
					case 5:
						drawable = R.drawable.bus_dkgreen_nw;
						break;
					case 6:
						drawable = R.drawable.bus_dkgreen_se;
						break;
					case 7:
						drawable = R.drawable.bus_dkgreen_sw;
						break;
					default:
						drawable = R.drawable.bus_dkgreen;
						break;
					}
				}
				break;
			case "darkorange":
				if (speed < 2)
					drawable = (R.drawable.bus_dkorange);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_dkorange_s;
						break;
					case 1:
						drawable = R.drawable.bus_dkorange_n;
						break;
					case 2:
						drawable = R.drawable.bus_dkorange_e;
						break;
					case 3:
						drawable = R.drawable.bus_dkorange_w;
						break;
					case 4:
						drawable = R.drawable.bus_dkorange_ne;
						break;
					case 5:
						drawable = R.drawable.bus_dkorange_nw;
						break;
					case 6:
						drawable = R.drawable.bus_dkorange_se;
						break;
					case 7:
						drawable = R.drawable.bus_dkorange_sw;
						break;
					default:
						drawable = R.drawable.bus_dkorange;
						break;
					}
				}
				break;
			case "darkpurple":
				if (speed < 2)
					drawable = (R.drawable.bus_dkpurple);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_dkpurple_s;
						break;
					case 1:
						drawable = R.drawable.bus_dkpurple_n;
						break;
					case 2:
						drawable = R.drawable.bus_dkpurple_e;
						break;
					case 3:
						drawable = R.drawable.bus_dkpurple_w;
						break;
					case 4:
						drawable = R.drawable.bus_dkpurple_ne;
						break;
					case 5:
						drawable = R.drawable.bus_dkpurple_nw;
						break;
					case 6:
						drawable = R.drawable.bus_dkpurple_se;
						break;
					case 7:
						drawable = R.drawable.bus_dkpurple_sw;
						break;
					default:
						drawable = R.drawable.bus_dkpurple;
						break;
					}
				}
				break;
			case "darkred":
				if (speed < 2)
					drawable = (R.drawable.bus_dkred);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_dkred_s;
						break;
					case 1:
						drawable = R.drawable.bus_dkred_n;
						break;
					case 2:
						drawable = R.drawable.bus_dkred_e;
						break;
					case 3:
						drawable = R.drawable.bus_dkred_w;
						break;
					case 4:
						drawable = R.drawable.bus_dkred_ne;
						break;
					case 5:
						drawable = R.drawable.bus_dkred_nw;
						break;
					case 6:
						drawable = R.drawable.bus_dkred_se;
						break;
					case 7:
						drawable = R.drawable.bus_dkred_sw;
						break;
					default:
						drawable = R.drawable.bus_dkred;
						break;
					}
				}
				break;
			case "darkyellow":
				if (speed < 2)
					drawable = (R.drawable.bus_dkyellow);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_dkyellow_s;
						break;
					case 1:
						drawable = R.drawable.bus_dkyellow_n;
						break;
					case 2:
						drawable = R.drawable.bus_dkyellow_e;
						break;
					case 3:
						drawable = R.drawable.bus_dkyellow_w;
						break;
					case 4:
						drawable = R.drawable.bus_dkyellow_ne;
						break;
					case 5:
						drawable = R.drawable.bus_dkyellow_nw;
						break;
					case 6:
						drawable = R.drawable.bus_dkyellow_se;
						break;
					case 7:
						drawable = R.drawable.bus_dkyellow_sw;
						break;
					default:
						drawable = R.drawable.bus_dkyellow;
						break;
					}
				}
				break;
			case "gray":
				if (speed < 2)
					drawable = (R.drawable.bus_gray);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_gray_s;
						break;
					case 1:
						drawable = R.drawable.bus_gray_n;
						break;
					case 2:
						drawable = R.drawable.bus_gray_e;
						break;
					case 3:
						drawable = R.drawable.bus_gray_w;
						break;
					case 4:
						drawable = R.drawable.bus_gray_ne;
						break;
					case 5:
						drawable = R.drawable.bus_gray_nw;
						break;
					case 6:
						drawable = R.drawable.bus_gray_se;
						break;
					case 7:
						drawable = R.drawable.bus_gray_sw;
						break;
					default:
						drawable = R.drawable.bus_gray;
						break;
					}
				}
				break;
			case "green":
				if (speed < 2)
					drawable = (R.drawable.bus_green);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_green_s;
						break;
					case 1:
						drawable = R.drawable.bus_green_n;
						break;
					case 2:
						drawable = R.drawable.bus_green_e;
						break;
					case 3:
						drawable = R.drawable.bus_green_w;
						break;
					case 4:
						drawable = R.drawable.bus_green_ne;
						break;
					case 5:
						drawable = R.drawable.bus_green_nw;
						break;
					case 6:
						drawable = R.drawable.bus_green_se;
						break;
					case 7:
						drawable = R.drawable.bus_green_sw;
						break;
					default:
						drawable = R.drawable.bus_green;
						break;
					}
				}
				break;
			case "orange":
				if (speed < 2)
					drawable = (R.drawable.bus_orange);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_orange_s;
						break;
					case 1:
						drawable = R.drawable.bus_orange_n;
						break;
					case 2:
						drawable = R.drawable.bus_orange_e;
						break;
					case 3:
						drawable = R.drawable.bus_orange_w;
						break;
					case 4:
						drawable = R.drawable.bus_orange_ne;
						break;
					case 5:
						drawable = R.drawable.bus_orange_nw;
						break;
					case 6:
						drawable = R.drawable.bus_orange_se;
						break;
					case 7:
						drawable = R.drawable.bus_orange_sw;
						break;
					default:
						drawable = R.drawable.bus_orange;
						break;
					}
				}
				break;
			case "purple":
				if (speed < 2)
					drawable = (R.drawable.bus_purple);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_purple_s;
						break;
					case 1:
						drawable = R.drawable.bus_purple_n;
						break;
					case 2:
						drawable = R.drawable.bus_purple_e;
						break;
					case 3:
						drawable = R.drawable.bus_purple_w;
						break;
					case 4:
						drawable = R.drawable.bus_purple_ne;
						break;
					case 5:
						drawable = R.drawable.bus_purple_nw;
						break;
					case 6:
						drawable = R.drawable.bus_purple_se;
						break;
					case 7:
						drawable = R.drawable.bus_purple_sw;
						break;
					default:
						drawable = R.drawable.bus_purple;
						break;
					}
				}
				break;
			case "red":
				if (speed < 2)
					drawable = (R.drawable.bus_red);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_red_s;
						break;
					case 1:
						drawable = R.drawable.bus_red_n;
						break;
					case 2:
						drawable = R.drawable.bus_red_e;
						break;
					case 3:
						drawable = R.drawable.bus_red_w;
						break;
					case 4:
						drawable = R.drawable.bus_red_ne;
						break;
					case 5:
						drawable = R.drawable.bus_red_nw;
						break;
					case 6:
						drawable = R.drawable.bus_red_se;
						break;
					case 7:
						drawable = R.drawable.bus_red_sw;
						break;
					default:
						drawable = R.drawable.bus_red;
						break;
					}
				}
				break;
			case "white":
				if (speed < 2)
					drawable = (R.drawable.bus_white);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_white_s;
						break;
					case 1:
						drawable = R.drawable.bus_white_n;
						break;
					case 2:
						drawable = R.drawable.bus_white_e;
						break;
					case 3:
						drawable = R.drawable.bus_white_w;
						break;
					case 4:
						drawable = R.drawable.bus_white_ne;
						break;
					case 5:
						drawable = R.drawable.bus_white_nw;
						break;
					case 6:
						drawable = R.drawable.bus_white_se;
						break;
					case 7:
						drawable = R.drawable.bus_white_sw;
						break;
					default:
						drawable = R.drawable.bus_white;
						break;
					}
				}
				break;
			case "yellow":
				if (speed < 2)
					drawable = (R.drawable.bus_yellow);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_yellow_s;
						break;
					case 1:
						drawable = R.drawable.bus_yellow_n;
						break;
					case 2:
						drawable = R.drawable.bus_yellow_e;
						break;
					case 3:
						drawable = R.drawable.bus_yellow_w;
						break;
					case 4:
						drawable = R.drawable.bus_yellow_ne;
						break;
					case 5:
						drawable = R.drawable.bus_yellow_nw;
						break;
					case 6:
						drawable = R.drawable.bus_yellow_se;
						break;
					case 7:
						drawable = R.drawable.bus_yellow_sw;
						break;
					default:
						drawable = R.drawable.bus_yellow;
						break;
					}
				}
				break;
			// "lightgray" buses reuse the gray icons.
			case "lightgray":
				if (speed < 2)
					drawable = (R.drawable.bus_gray);
				else
				{
					switch (heading) {
					case "North": x = 1; break;
					case "South": x = 0; break;
					case "East": x = 2; break;
					case "West": x = 3; break;
					case "Northeast": x = 4; break;
					case "Northwest": x = 5; break;
					case "Southeast": x = 6; break;
					case "Southwest": x = 7; break;
					default: x = -1; break;
					}
					switch (x)
					{
					case 0:
						drawable = R.drawable.bus_gray_s;	
						break;
					case 1:
						drawable = R.drawable.bus_gray_n;
						break;
					case 2:
						drawable = R.drawable.bus_gray_e;
						break;
					case 3:
						drawable = R.drawable.bus_gray_w;
						break;
					case 4:
						drawable = R.drawable.bus_gray_ne;
						break;
					case 5:
						drawable = R.drawable.bus_gray_nw;
						break;
					case 6:
						drawable = R.drawable.bus_gray_se;
						break;
					case 7:
						drawable = R.drawable.bus_gray_sw;
						break;
					default:
						drawable = R.drawable.bus_gray;
						break;
					}
				}
				break;
			// Colors without bus icons, including combined names, get the black bus.
			default:
				Log.d("SMARTTRAXX", "Missing route bus: " + color);
				drawable = R.drawable.bus_black;
				break;
			}
		}
		catch (Exception e)
		{
			System.out.println("Speed: " + speed + "|" + "Heading: " + heading + "|" + "Route: " + color);
		}
	}  
    
    /**
     * Entry point for one live bus update. When attached, it re-shows the selected stop's open
     * info window on the UI thread so its ETA text is rebuilt, then starts an updateBus task with
     * the new data.
     */
    public void updateBus(BusInfo bus)
    {
    	if (isAdded())
        {
    		me.runOnUiThread(new Runnable(){
    			public void run()
    			{         
					if (selectedStop != null)
					{
						if (selectedStop.isInfoWindowShown())
						{
							selectedStop.showInfoWindow();
						}
					}
    			}
    		});
    		
	    	new updateBus().execute(bus);
        }
    }
    
    public class updateBus extends AsyncTask <BusInfo, BusInfo, Void>
	{
    	@Override 
    	protected void onPreExecute()
    	{
    	}
    	
    	@Override
        protected Void doInBackground(BusInfo... data)
    	{   
    		// Updates are dropped until plotBuses has finished once, because markers and busMap
    		// entries are created there.
    		if (hasLoadedBuses) //Wait for normal bus load before updating
    		{
	    		// For every filtered route holding a bus with the incoming name, it copies the new
	    		// values into the stored BusInfo and publishes it, or caches it, according to
	    		// updateProcess.
	    		drawable = R.drawable.bus_black;
	    		
	    		for (RouteObject route : GlobalVariables.myCustomer.getRouteList())
	    		{	
	    			if (Arrays.asList(GlobalVariables.filteredRoutes.split(",")).contains(route.getRouteID()+"") || GlobalVariables.filteredRoutes.equals(""))
	    			{
	    				//Check if the route is active
	    	        	boolean showBus = GlobalVariables.isRouteActive(route);
	    	        	
	    				try
						{
		    				if (GlobalVariables.routeBuses.containsKey(String.valueOf(route.getRouteID())))
		    				{
			    				for (BusInfo info : GlobalVariables.routeBuses.get(String.valueOf(route.getRouteID())))
			            	  	{
			    					if (data[0].busName.equals(info.busName))
			    					{
			    						//Update values from incoming data
								        info.busHeading = data[0].busHeading;
								        info.busLat = data[0].busLat;
								        info.busLong = data[0].busLong;
								        info.busSpeed = data[0].busSpeed;
								        info.busStatus = data[0].busStatus;
								        info.busLastStop = data[0].busLastStop;
										
								        try
								        {
				    		            	LatLng latlng = new LatLng(data[0].busLat, data[0].busLong);
				    		            	
						            		Date dateStart = null;
						            		Date dateStart2 = null;
						            		TimeZone tz = TimeZone.getTimeZone("UTC");
						            		// The UTC setting is overwritten for dfNoTZ and
						            		// dfOriginal below, so only dfUpdate reads in UTC.
						            		dfUpdate.setTimeZone(tz);
						            		dfOriginal.setTimeZone(tz);
						            		dfNoTZ.setTimeZone(tz);
				
						            		TimeZone tzFinal = TimeZone.getTimeZone(GlobalVariables.getTimeZoneName(GlobalVariables.myCustomer.getTimeZone()));
							            	dfNoTZ.setTimeZone(tzFinal);
							            	dfOriginal.setTimeZone(tzFinal);
						            		
						            		try
						            		{
						            			// dateStart is the new report time; dateStart2 is
						            			// the stored time, read before busReportDate is
						            			// replaced further down. If the fallback formats
						            			// also fail, dfOriginal reads the new date into
						            			// dateStart2 and dateStart stays null.
						            			dateStart = dfUpdate.parse(data[0].busReportDate);
								            	dateStart2 = dfNoTZ.parse(info.busReportDate);
						            		}
						            		catch (ParseException eq)
						            		{
						            			try
						            			{
						            				dateStart = dfUpdate2.parse(data[0].busReportDate);
						            				dateStart2 = dfNoTZ2.parse(info.busReportDate);
						            			}
						            			catch (Exception ez)
						            			{
								            		try {
														dateStart2 = dfOriginal.parse(data[0].busReportDate);
													} catch (ParseException e1) {
														e1.printStackTrace();
														dateStart2 = null;
													}
						            			}
						            		}
						            		
						            		//Sort variables prior to use
						            		long mCurrent = 0l; //minutes since created
						            		if (dateStart != null)
								            {
								            	// Whole minutes since the new report. Example:
								            	// report at 10:00 UTC and now 10:25 UTC gives 25,
								            	// which hides the marker below.
								            	mCurrent = (((new Date()).getTime() - dateStart.getTime()) / 1000) / 60;
								            }
								            
						            		String sb = "" + route.getRouteName(); //add custom string
						            		
						            		info.busSpeed = data[0].busSpeed;
						            		info.busHeading = data[0].busHeading;
						            		info.newPos = latlng;
						            		info.textToDisplay = sb;
						            		info.routeColorName = route.getRouteColorName();
						            		info.routeID = route.getRouteID();

						            		//2 refers to time in minutes
						            		try
						            		{
						            			Calendar cal = Calendar.getInstance();
								            	Calendar cal2 = Calendar.getInstance();
								            	// With either date missing, both calendars keep
								            	// their time of creation, the difference is about 0
								            	// and the marker animates.
								            	if (dateStart2 != null && dateStart != null)
								            	{
					            					cal.setTime(dateStart2);
								            		cal2.setTime(dateStart);
								            	}
					            				long diff = (cal2.getTimeInMillis() - cal.getTimeInMillis());
								            	// Minutes between the stored and the new report.
								            	// Example: 10:00:00 then 10:01:30 gives 90000 ms,
								            	// that is 1 minute, so the marker animates; 10:00
								            	// then 10:05 gives 5 and it jumps.
								            	long minutes = diff / (60 * 1000);
								            	
								            	if (minutes <= 2)
								            		info.isUpdating = true;
								            	else
								            		info.isUpdating = false;
										    }
					            		    catch (Exception e) { info.isUpdating = true; }
						            		
					            		    // Replaced only after the difference has been taken,
					            		    // so the next update compares against this report.
					            		    info.busReportDate = data[0].busReportDate;
						            		
						            		// Shown only when the route is active, the bus is not
						            		// "Parked" and the report is under 20 minutes old.
						            		info.markerVisibility = showBus && !data[0].busStatus.equals("Parked") && mCurrent < 20;
			    		            		
			    		            		//Process data
			    		            		if (GlobalVariables.updateProcess.equals("Cached"))
			    		            		{
			    		            			//Add hash, if hash exist
			    		            			if (busHash.containsKey(info.busName)) {
			    		            				Queue<BusInfo> b = busHash.get(info.busName);
			    		            				b.add(info);

			    		            				//Publish all cached positions once more than two are queued
			    		            				if (b.size() > 2)
			    		            				{
			    		            					while (b.size() != 0)
			    		            					{
			    		            						BusInfo tmpInfo = b.poll();
			    		            						publishProgress(tmpInfo);
			    		            					}
			    		            				}
			    		            				
			    		            			} else {
			    		            				Queue<BusInfo> b = new PriorityQueue<BusInfo>();
			    		            				b.add(info);
			    		            				busHash.put(info.busName, b);
			    		            			}
			    		            		}
			    		            		else if (GlobalVariables.updateProcess.equals("Real-Time"))
			    		            		{
			    		            			publishProgress(info);
			    		            		}
			    		            		
			    		            		// Stops at the first matching bus in this route; later
			    		            		// routes are still searched.
			    		            		break;
								        }
								        catch (Exception e)
								        {
								        	System.out.println(info.busName);
								        	break;
								        }
			    					}
			            		}
		    				}
	    				}
	    	    		catch (Exception e) { System.out.println(route.getRouteName()); }
	    			}
	    		}
    		}
			
            return null;
    	}
		   			
		/**
		 * Runs on the UI thread: it picks the icon and moves or creates the marker stored under
		 * busName|routeID. Speed goes through its string form, so a value that is not a plain
		 * integer makes parseInt throw.
		 */
		@Override
		protected void onProgressUpdate(BusInfo... val)
		{
			super.onProgressUpdate(val);
			
			if (isAdded())
			{
				BusInfo info = val[0];
				//Get Bus Icon
				int sped = Integer.parseInt(String.valueOf(info.busSpeed));
				getBusIcon(sped, info.busHeading, info.routeColorName);
				
				//Prevent drawable does not exist crash
				Drawable d;
				try {
					d = ResourcesCompat.getDrawable(getResources(), drawable, null);
				} catch (Resources.NotFoundException e) {
					drawable = R.drawable.bus_black;
					d = ResourcesCompat.getDrawable(getResources(), drawable, null);
				}
				
				if (d != null)
				{
					Bitmap markerIcon = ((BitmapDrawable) d).getBitmap();
					
					//Animate marker
					LatLngInterpolator mLatLngInterpolator = new LatLngInterpolator.LinearFixed();
					
	            	//Create and add bus marker
	       		 	if (busMap.containsKey(info.busName + "|" + info.routeID))
	       		 	{
	       		 		Marker m = busMap.get(info.busName + "|" + info.routeID);
	       		 		// The info window's state is read before the marker changes so it can be
	       		 		// reopened with the new snippet.
	       		 		boolean infoWindow = m.isInfoWindowShown();
	       		 		m.setVisible(info.markerVisibility);
	       		 		m.setSnippet(info.textToDisplay);
	
						// Updates less than three minutes apart animate the marker; larger gaps
						// move it at once.
						if (info.isUpdating)
						{
							MarkerAnimation.animateMarkerToICS(m, info.newPos, mLatLngInterpolator);
						}
						else
						{
							m.setPosition(info.newPos);
						}
	       		 		m.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon));

	       		 		if (infoWindow)
	       		 			m.showInfoWindow();
	       		 	}
	       		 	else
	       		 	{
	       		 		Marker m = gMap.addMarker(new MarkerOptions()
	           		 			.position(info.newPos)
	           		 			.title(info.busName)
	           		 			.snippet(info.textToDisplay)
	           		 			.icon(BitmapDescriptorFactory.fromBitmap(markerIcon))
	           		 			);
	           		 			m.setVisible(info.markerVisibility);
	           		 			busMarkers.add(m);
	           		 			busMap.put(info.busName + "|" + info.routeID, m);
	       		 	}
				}
			}
		}
		
        @Override
        protected void onPostExecute(Void result)
        {
        	// Clears the pending flag so getBusData can start a new request.
        	isDoingWork = false;
        }
	}
    
    /**
     * With true, it updates or creates markers for every bus of each filtered route and moves them
     * without animation. With false, it removes all bus markers first and, in Cached mode, uses
     * the top cached position of each bus. Ages are cut to whole minutes by formatting and parsing
     * through dfOriginal. Example: report 09:50:40 and now 10:10:05 become 09:50 and 10:10, giving
     * 20, which hides the bus.
     */
    public class plotBuses extends AsyncTask <Boolean, BusInfo, Void>
   	{
       	@Override 
       	protected void onPreExecute()
       	{
       	}
       	
       	@Override
           protected Void doInBackground(Boolean... mockRoute)
       	{  
       		try
       		{
       			drawable = R.drawable.bus_black;
           		
           		if (mockRoute[0])
           		{
	           		for (RouteObject r : GlobalVariables.myCustomer.getRouteList())
	            	{
	            		if (Arrays.asList(GlobalVariables.filteredRoutes.split(",")).contains(r.getRouteID()+"") || GlobalVariables.filteredRoutes.equals(""))
	        			{
	            			//Check if the route is active
	            			boolean showBus = GlobalVariables.isRouteActive(r);
	            			
	            			try
	            			{
		            			if (GlobalVariables.routeBuses.containsKey(String.valueOf(r.getRouteID())))
		            			{
		    		            	for (BusInfo info : GlobalVariables.routeBuses.get(String.valueOf(r.getRouteID())))
		    		            	{
			    		            	try
			    		            	{
			    				            LatLng latlng = new LatLng(info.busLat, info.busLong);
			    				            Calendar cal = Calendar.getInstance();
			    				            Date dateStart = null;
			    				            
			    				            TimeZone tz = TimeZone.getTimeZone(GlobalVariables.getTimeZoneName(GlobalVariables.myCustomer.getTimeZone()));
				    		            	dfNoTZ.setTimeZone(tz);
				    		            	dfOriginal.setTimeZone(tz);
				    		            	
			    		            		try
			    		            		{
			    		            			// Report dates are read in the customer's time zone,
			    		            			// with dfNoTZ2 as the fallback for single-digit
			    		            			// fields with seconds.
			    		            			dateStart = dfNoTZ.parse(info.busReportDate);
			    		            		}
			    		            		catch (ParseException eq)
			    		            		{
			    		            			try
			    		            			{
			    		            				dateStart = dfNoTZ2.parse(info.busReportDate);
			    		            			}
			    		            			catch (ParseException eq2)
			    		            			{
			    		            				eq2.printStackTrace();
			    		            			}
			    		            		}
			    		            		
			    				            //Convert time to local timezone
			    		            		Date dateNow = cal.getTime();
			    		            		try {
			    		            			// Both times go through the same minute-precision
			    		            			// round trip so their difference counts whole
			    		            			// minutes.
			    		            			dateStart = dfOriginal.parse(dfOriginal.format(dateStart));
												dateNow = dfOriginal.parse(dfOriginal.format(dateNow));
											} catch (ParseException e1) {
												e1.printStackTrace();
											}
			    				            
			    				            //Sort variables prior to use
			    				            long mCurrent = 0l;
			    				            if (dateStart != null)
			    				            	mCurrent = (((dateNow.getTime() - dateStart.getTime()) / 1000) / 60);
			    				            String sb = "" + r.getRouteName(); //add custom string
			    				            
			    				            info.newPos = latlng;
			    				            info.textToDisplay = sb;
			    				            info.routeColorName = r.getRouteColorName();
			    				            info.routeID = r.getRouteID();
			    				            info.isUpdating = false;
			    				            
			    				            //Bus is still in range for less than 20 minutes
			    				            info.markerVisibility = showBus && !info.busStatus.equals("Parked") && mCurrent < 20;
			    				            
			    		            		publishProgress(info);
			    		            	}
			    		            	catch (Exception e)
			    		            	{
			    		            		System.out.println(info.busName);
			    		            	}
		    		            	}
		            			}
	            			}
	            			catch (Exception e) { System.out.println(r.getRouteName()); }
	        			}
	            	}
           		}
           		else
           		{
           			//Remove existing bus markers, on the UI thread before any new one is published
           			me.runOnUiThread(new Runnable() {
           				public void run() {
           					for (Marker m : busMarkers)
           					{
           						m.remove();
           					}
           					busMarkers.clear();
           					busMap.clear();
           				}
           			});
           			
           			for (RouteObject r : GlobalVariables.myCustomer.getRouteList())
	            	{
           				try
           				{
		            		if ((Arrays.asList(GlobalVariables.filteredRoutes.split(",")).contains(r.getRouteID()+"") || GlobalVariables.filteredRoutes.equals(""))
		            				&& GlobalVariables.routeBuses.containsKey(String.valueOf(r.getRouteID())))
		        			{
	    		            	for (BusInfo info : GlobalVariables.routeBuses.get(String.valueOf(r.getRouteID())))
	    		            	{
	    		            		try
	    		            		{
	    		            			boolean is30Seconds = false;
	    		            			
		    		            		//Use the newest cached position for this bus
		    		            		if (GlobalVariables.updateProcess.equals("Cached") && busHash.containsKey(info.busName))
		    		            		{
		    		            			// Orders a copy of the cached queue in reverse so peek
		    		            			// returns the greatest entry by BusInfo's natural
		    		            			// ordering, then empties the cache so the next cycle
		    		            			// starts fresh.
		    		            			Queue<BusInfo> b = busHash.get(info.busName);
		    		            			
		    		            			if (b.size() > 0)
		    		            			{
			    		    		            PriorityQueue<BusInfo> mQ = new PriorityQueue<BusInfo>(b.size(), Collections.reverseOrder());
			    		    		            mQ.addAll(b);
			    		    		            info = mQ.peek();
			    		    		            	
			    		    		            //Clear Cache and then rebuild it
			    		    		            while (b.size() != 0)
				    		    		        {
				    		    		            b.poll();
				    		    		        } 
			    		    		            	
			    		    		            busHash.put(info.busName, b);
			    		    		            	
			    		    		            // A position taken from the cache animates the
			    		    		            // marker; a plain routeBuses entry jumps.
			    		    		            is30Seconds = true;
		    		            			}
		    		            		}
		    		            		
		    				            LatLng latlng = new LatLng(info.busLat, info.busLong);
		    				            Calendar cal = Calendar.getInstance();
		    				            TimeZone tz = TimeZone.getTimeZone(GlobalVariables.getTimeZoneName(GlobalVariables.myCustomer.getTimeZone()));
		    				            dfNoTZ.setTimeZone(tz);
		    				            dfOriginal.setTimeZone(tz);
		    				            Date dateStart = null;
		    				            
			    		            	try
			    		            	{
		    		            			dateStart = dfNoTZ.parse(info.busReportDate);
			    		            	}
		    				            catch (ParseException eq)
		    				            {
			    		            		try
			    		            		{
			    		            			dateStart = dfNoTZ2.parse(info.busReportDate);
			    		            		}
			    		            		catch (ParseException eq2)
			    		            		{
			    		            			eq2.printStackTrace();
			    		            		}
		    				            }
		    				            
		    				            //Convert time to local timezone
		    		            		Date dateNow = cal.getTime();
		    		            		
		    		            		try {
		    		            			dateStart = dfOriginal.parse(dfOriginal.format(dateStart));
											dateNow = dfOriginal.parse(dfOriginal.format(dateNow));
										} catch (ParseException e1) {
											e1.printStackTrace();
										}
		    		            		
		    				            //Sort variables prior to use
		    				            long mCurrent = 0l;
		    				            if (dateStart != null)
		    				            	mCurrent = (((dateNow.getTime() - dateStart.getTime()) / 1000) / 60);
		    				            String sb = "" + r.getRouteName(); //add custom string
		    				            
		    				            info.newPos = latlng;
		    				            info.textToDisplay = sb;
		    				            info.routeColorName = r.getRouteColorName();
		    				            info.routeID = r.getRouteID();
		    				            info.isUpdating = is30Seconds;
		    				            
		    				            //Bus is still in range for less than 20 minutes
		    				            info.markerVisibility = !info.busStatus.equals("Parked") && mCurrent < 20;
		    				            
		    		            		publishProgress(info);
	    		            		}
	    		            		catch (Exception e) {}
	    		            	}
		        			}
           				}
           				catch (Exception e) {}
	            	}
           		}
       		}
       		catch (Exception e) {}
       			
               return null;
       	}
       	   
       	/**
       	 * Picks the icon and updates or adds the marker under busName|routeID; any failure is
       	 * printed and only that update is lost.
       	 */
       	@Override
   		protected void onProgressUpdate(BusInfo... val)
   		{
   			super.onProgressUpdate(val);
   			try
   			{
	   			if (isAdded())
	   			{
		   			BusInfo info = val[0];
		   			
		   			//Get Bus Icon
		   			drawable = R.drawable.bus_black;
					int sped = Integer.parseInt(String.valueOf(info.busSpeed));
					getBusIcon(sped, info.busHeading, info.routeColorName);
					
					//Prevent drawable does not exist crash
					Drawable d;
					try {
						d = ResourcesCompat.getDrawable(getResources(), drawable, null);
					} catch (Resources.NotFoundException e) {
						drawable = R.drawable.bus_black;
						d = ResourcesCompat.getDrawable(getResources(), drawable, null);
					}
					
					if (d != null)
					{
						Bitmap markerIcon = ((BitmapDrawable) d).getBitmap();
						
						//Animate marker
						LatLngInterpolator mLatLngInterpolator = new LatLngInterpolator.LinearFixed();
						
		            	//Create and add bus marker
		       		 	if (busMap.containsKey(info.busName + "|" + info.routeID))
		       		 	{
		       		 		Marker m = busMap.get(info.busName + "|" + info.routeID);
		
		       		 		boolean infoWindow = m.isInfoWindowShown();
		       		 		m.setVisible(info.markerVisibility);
		       		 		m.setSnippet(info.textToDisplay);
			       		    m.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon));
			       		    
		       		 		// Picks the animation helper for the running SDK level; below
		       		 		// GINGERBREAD_MR1 the marker simply jumps.
		       		 		if (info.isUpdating)
		       		 		{
			            		//Pick the animation supported by the running SDK
				            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
				            		m.setPosition(info.newPos);
				            	} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				            		MarkerAnimation.animateMarkerToGB(m, info.newPos, mLatLngInterpolator);
				            	} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				            		MarkerAnimation.animateMarkerToHC(m, info.newPos, mLatLngInterpolator);
				            	} else {
				            		MarkerAnimation.animateMarkerToICS(m, info.newPos, mLatLngInterpolator);
				            	}
		       		 		}
		       		 		else
		       		 		{
		       		 			m.setPosition(info.newPos);
		       		 		}
	
		            		if (infoWindow)
		            			m.showInfoWindow(); 
		       		 	}
		       		 	else
		       		 	{		     
		       		 		Marker m = gMap.addMarker(new MarkerOptions()
			       		 			.position(info.newPos)
			       		 			.title(info.busName)
			       		 			.snippet(info.textToDisplay)
			       		 			.icon(BitmapDescriptorFactory.fromBitmap(markerIcon))
			       		 			);
		
			       		 	m.setVisible(info.markerVisibility);
			       		 	busMarkers.add(m);
			       		 	busMap.put(info.busName + "|" + info.routeID, m);
		       		 	}
					}
	   			}
   			}
   			catch (Exception e) { e.printStackTrace(); }
   		}
   		
         @Override
         protected void onPostExecute(Void result)
         {
        	isDoingWork = false;
        	// From now on updateBus may apply live updates to the markers.
        	hasLoadedBuses = true;
         }
   	}
    
    /**
     * Started by the timer every three minutes. It redraws every filtered bus from the current
     * routeBuses without requesting new data, animating markers that already exist. The null
     * checks let it run before a customer has loaded.
     */
    public class busTimer extends AsyncTask <Void, BusInfo, Void>
   	{
    	@Override 
       	protected void onPreExecute()
       	{
       	}
       	
       	@Override
           protected Void doInBackground(Void... blank)
       	{  
       		if (GlobalVariables.myCustomer != null && GlobalVariables.myCustomer.getRouteList() != null)
       		{
       			drawable = R.drawable.bus_black;
           		
           		for (RouteObject r : GlobalVariables.myCustomer.getRouteList())
            	{
            		if (Arrays.asList(GlobalVariables.filteredRoutes.split(",")).contains(r.getRouteID()+"") || GlobalVariables.filteredRoutes.equals(""))
        			{
        				//Check if the route is active
        	        	boolean showBus = GlobalVariables.isRouteActive(r);
        	        	
        	        	try
        	        	{
	            			if (GlobalVariables.routeBuses.containsKey(String.valueOf(r.getRouteID())))
	            			{
	    	            		for (BusInfo info : GlobalVariables.routeBuses.get(String.valueOf(r.getRouteID())))
	    	            		{
	    		            		try
	    		            		{
	    		            			//Update bus pos and data
	    				            	LatLng latlng = new LatLng(info.busLat, info.busLong);
	    				            	TimeZone tz = TimeZone.getTimeZone(GlobalVariables.getTimeZoneName(GlobalVariables.myCustomer.getTimeZone()));
	    				            	dfNoTZ.setTimeZone(tz);
	    				            	dfOriginal.setTimeZone(tz);
	    				            	Date dateStart = null;
	    				            	
	    		            			try
	    		            			{
		    		            			dateStart = dfNoTZ.parse(info.busReportDate);
	    		            			}
	    				            	catch (ParseException eq)
	    				            	{
	    		            				try
	    		            				{
	    		            					dateStart = dfNoTZ2.parse(info.busReportDate);
	    		            				}
	    		            				catch (ParseException eq2)
	    		            				{
	    		            					eq2.printStackTrace();
	    		            				}
	    				            	}
	    				            	
	    				            	//Convert time to local timezone
	    		            			Date dateNow = (new Date());
	    		            			
	    		            			try {
	    		            				dateStart = dfOriginal.parse(dfOriginal.format(dateStart));
											dateNow = dfOriginal.parse(dfOriginal.format(dateNow));
										} catch (ParseException e1) {
											e1.printStackTrace();
										}
										
	    				            	//Sort variables prior to use
	    				            	long mCurrent = 0l;
	    				            	if (dateStart != null)
	    				            		mCurrent = (((dateNow.getTime() - dateStart.getTime()) / 1000) / 60);
	    				            	
	    				            	String sb = "" + r.getRouteName(); //add custom string
	    				            	info.newPos = latlng;
	    				            	info.textToDisplay = sb;
	    				            	info.routeColorName = r.getRouteColorName();
						            	info.routeID = r.getRouteID();
						            	// Always marked as updating, so existing markers animate
						            	// to the stored position.
						            	info.isUpdating = true;
							            	
		    		            		//Bus is still in range for less than 20 minutes
		    		            		info.markerVisibility = showBus && !info.busStatus.equals("Parked") && mCurrent < 20;
	    						        	            		
	    		            		publishProgress(info);
	        		            	}
	        		            	catch (Exception e)
	        		            	{
	        		            		System.out.println(info.busName);
	        		            	}
	    		            	}
	            			}
        	        	}
        	        	catch (Exception e) { System.out.println(r.getRouteName()); }
        			}
            	}
       		}
       			
               return null;
       	}
       	   
       	/**
       	 * Unlike plotBuses, there is no try here, and the info window is not reopened after the
       	 * marker changes.
       	 */
       	@Override
   		protected void onProgressUpdate(BusInfo... val)
   		{
   			super.onProgressUpdate(val);
   			
   			if (isAdded())
   			{
	   			BusInfo info = val[0];
	   			
	   			//Get Bus Icon
				int sped = Integer.parseInt(String.valueOf(info.busSpeed));
				getBusIcon(sped, info.busHeading, info.routeColorName);
				
				//Prevent drawable does not exist crash
				Drawable d;
				try {
					d = ResourcesCompat.getDrawable(getResources(), drawable, null);
				} catch (Resources.NotFoundException e) {
					drawable = R.drawable.bus_black;
					d = ResourcesCompat.getDrawable(getResources(), drawable, null);
				}
				
				if (d != null)
				{
					Bitmap markerIcon = ((BitmapDrawable) d).getBitmap();
					
					//Animate marker
					LatLngInterpolator mLatLngInterpolator = new LatLngInterpolator.LinearFixed();
					
	            	//Create and add bus marker
	       		 	if (busMap.containsKey(info.busName + "|" + info.routeID))
	       		 	{
	       		 		Marker m = busMap.get(info.busName + "|" + info.routeID);
	       		 		
		       		 	if (info.isUpdating)
		       		 	{
		       		 		MarkerAnimation.animateMarkerToICS(m, info.newPos, mLatLngInterpolator);
			            }
		       		 	else
		       		 	{
		       		 		m.setPosition(info.newPos);
		       		 	}
	       		 		
	       		 		m.setSnippet(info.textToDisplay);
	       		 		m.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon));
	       		 		m.setVisible(info.markerVisibility);
	       		 	}
	       		 	else
	       		 	{
	       		 		Marker m = gMap.addMarker(new MarkerOptions()
		       		 			.position(info.newPos)
		       		 			.title(info.busName)
		       		 			.snippet(info.textToDisplay)
		       		 			.icon(BitmapDescriptorFactory.fromBitmap(markerIcon))
		       		 			);
	
		       		 	m.setVisible(info.markerVisibility);
		       		 	busMarkers.add(m);
		       		 	busMap.put(info.busName + "|" + info.routeID, m);
	       		 	}
				}
   			}
   		}
   		
         @Override
         protected void onPostExecute(Void result)
         {
        	// Clears the pending flag so getBusData can start a new request.
        	isDoingWork = false;
         }
   	}
    
    /**
     * Offers two map types; item 0 sets satellite and item 1 standard. The choice is saved as the
     * "mapType" boolean that onMapReady reads back.
     */
    private void mapTypes() 
    {
        final String mapTypeStr[] = new String[] { "Satellite Map", "Standard Map" };

        AlertDialog.Builder builder = new AlertDialog.Builder(me);
        builder.setTitle("Map Types");
        builder.setCancelable(true);
        builder.setItems(mapTypeStr, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
          switch (which){
            case 0:
            	 gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            	 me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("mapType", true).apply();
              break;
            case 1:
            	gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            	me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("mapType", false).apply();
              break;
          }
        }
        });
        
        // The dialog is not shown while the activity is finishing.
        if (!me.isFinishing())
        	builder.show();
    }

	/**
	 * Stores the map, restores the saved map type and clears anything already drawn. It then
	 * installs an info window that adds ETA lines, and a camera listener that makes the first fit
	 * and then caps the zoom at 18.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) 
	{
		gMap = googleMap;
		
		try
		{
			//Assign map type
			if (me.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getBoolean("mapType", false))
				gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			else
				gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			
			gMap.clear();
    		
    		//Info window showing stop and bus arrival estimates
    		gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null keeps the default window frame and uses getInfoContents for
                    // the body.
                    return null;
                }
        
                @Override
                public View getInfoContents(Marker marker) {

                    View v = me.getLayoutInflater().inflate(R.layout.info_window, null);

                    TextView tvTitle = (TextView) v.findViewById(R.id.infoTitle);
                    TextView tvSnippet = (TextView) v.findViewById(R.id.infoSnippet);
                   
                    tvTitle.setText(marker.getTitle());
                    String snippetStr = marker.getSnippet();
            		String nextArrival = "Next Estimated Arrival";

            		// The character class matches a literal "|", so data "5|12" splits into "5"
            		// and "12" and the stop index "12" is the ETA key.
            		final String regexStr = "[\\|]";
            		
                	try
                	{
                		// Only stop markers are created with data, so a marker without data is
                		// treated as a bus and looked up by its title.
                		if (marker.getData() != null)
                		{
                			selectedStop = marker;
                			String sc = marker.getData().toString();
                			
                			if (!snippetStr.contains(nextArrival) && (GlobalVariables.nextStopETA.containsKey(sc.split(regexStr)[1])))
                			{
                				String getNext = GlobalVariables.nextStopETA.get(sc.split(regexStr)[1]);
                				// The current time is formatted in GMT, read back in the device
                				// zone by sdf and converted with GlobalVariables.ToLocalTime so it
                				// can be compared with the ETA text.
                				String disTime = utc.format(new Date());
                				try
            		            {
                					disTime = GlobalVariables.ToLocalTime(sdf.parse(disTime));
            		            }
            		            catch (ParseException e)
            		            {
            		                e.printStackTrace();
            		            }
                				String finalTime = GlobalVariables.returnEarlierDate(disTime, getNext);
                				// The ETA is added only when returnEarlierDate returns disTime
                				// unchanged and the ETA is not empty.
                				if (disTime.equals(finalTime))
                				{
                					if (!getNext.equals(""))
                						snippetStr = snippetStr + "\n" + nextArrival + ":" + getNext;
                				}
                			}
                		}
                		else
                		{
                			String busName = marker.getTitle();
                    		
                    		if (GlobalVariables.busLookup.containsKey(busName))
                    		{
                    			BusInfo info = GlobalVariables.busLookup.get(busName);
                    			
                    			if (info.getNextStop() != null && !info.getNextStop().equals(""))
	                    		{
	                	    		snippetStr = snippetStr + "\nNext Stop:" + info.getNextStop();
	                    		}
                    			// The next stop ID is cast to int and turned into a string to
                    			// match the keys of nextStopETA.
                    			int sID = (int)info.getNextStopID();
	                			if (GlobalVariables.nextStopETA.containsKey(sID+""))
	                			{
	                				String getNext = GlobalVariables.nextStopETA.get(sID+"");
	                				String disTime = utc.format(new Date());
	                				
            		            	try
                		            {
                		                disTime = GlobalVariables.ToLocalTime(sdf.parse(disTime));
                		            }
                		            catch (ParseException e)
                		            {
                		                e.printStackTrace();
                		            }
            		            	
	                				String finalTime = GlobalVariables.returnEarlierDate(disTime, getNext);
	                				if (disTime.equals(finalTime))
	                				{
	                					if (!getNext.equals(""))
	                            			snippetStr = snippetStr + "\nETA:" + getNext;
	                				}
	                			}
                    		}
                		}
                	}
                	catch (Exception e)
                	{
                		e.printStackTrace();
                	}
                    
                	tvSnippet.setText(snippetStr);
                    return v;
                }
            });
    		
			// The first camera change that finds builder set fits the view with 30 pixels of
			// padding and calls showAll once; if builder is still null, firstTime stays true and a
			// later change tries again.
			gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					if (firstTime)
					{
						if (builder != null)
						{	
							firstTime = false;
							
							try
							{
								LatLngBounds bounds = builder.build();
								gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
								
								if (!canShowAll)
									showAll();
								
								canShowAll = true;
							}
							catch (Exception e) { }
						}
					}
					else
					{
					    CameraPosition cp=gMap.getCameraPosition();

					    float currentZoom = cp.zoom;
					    float maxZoom = 18;
					    
					    // Zoom is capped at 18: a zoom of 19.5 is moved back to 18 at the same
					    // target.
					    if (currentZoom > maxZoom)
					        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cp.target, maxZoom));
					}
				}
			});
		}
		catch (Exception e) { e.printStackTrace(); }
        
	}
}
