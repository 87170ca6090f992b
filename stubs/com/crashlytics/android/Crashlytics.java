/*
 * Stand-in for Crashlytics (crash reporting, not served here): it only logs what the app reports.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable)
	{
		Log.w(TAG, "logException", throwable);
	}

	public static void log(int priority, String tag, String msg)
	{
		Log.println(priority, tag, msg);
	}

	public static void setString(String key, String value)
	{
		Log.i(TAG, key + "=" + value);
	}

	public static void setUserName(String name)
	{
		Log.i(TAG, "user=" + name);
	}
}
