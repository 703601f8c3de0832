/*
 * Stand-in for Google Cloud Messaging, which can't be had here: register hands back a registration id made from the app's package and the sender
 * ids.
 */
package com.google.android.gms.gcm;

import java.io.IOException;

import android.content.Context;


public final class GoogleCloudMessaging
{
	private final Context context;


	private GoogleCloudMessaging(Context context)
	{
		this.context = context;
	}


	public static GoogleCloudMessaging getInstance(Context context)
	{
		// This stub makes a new object on each call, while the library's getInstance hands back
		// one shared instance.
		return new GoogleCloudMessaging(context);
	}


	public String register(String... senderIds) throws IOException
	{
		if (senderIds.length == 0)
		{
			throw new IOException("no sender id");
		}
		return "registration:" + context.getPackageName() + ":" + String.join(",", senderIds);
	}
}
