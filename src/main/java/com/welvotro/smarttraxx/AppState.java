package com.welvotro.smarttraxx;

import android.app.Activity;
import android.app.Application;

public class AppState extends Application {

	// The push registration id of this install
	public String regid;

	// Push registration goes through Firebase alone, which needs no Google Play services on this host
	public boolean checkPlayServices(Activity activity) {
		return true;
	}
}
