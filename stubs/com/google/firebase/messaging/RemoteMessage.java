/*
 * Stand-in for Firebase Cloud Messaging's message: a data-only push message built from its data map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage
{
	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data)
	{
		this.data = data;
	}

	public Map<String, String> getData()
	{
		return data;
	}

	// Data messages carry no notification part
	public Notification getNotification()
	{
		return null;
	}

	public static class Notification
	{
		private String body;

		public String getBody()
		{
			return body;
		}
	}
}
