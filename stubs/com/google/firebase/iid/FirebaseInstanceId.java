/*
 * Stand-in for Firebase Instance ID (the push server is not reachable here). Like the real one, it hands
 * out this install's token; after deleteInstanceId() getToken() answers null once and issues a new token,
 * which the host then announces through FirebaseInstanceIdService.onTokenRefresh().
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance()
	{
		return instance;
	}

	public synchronized String getToken()
	{
		String current = token;
		if (current == null)
			token = UUID.randomUUID().toString();
		return current;
	}

	public synchronized void deleteInstanceId()
	{
		token = null;
	}
}
