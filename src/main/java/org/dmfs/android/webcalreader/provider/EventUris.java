package org.dmfs.android.webcalreader.provider;

import android.content.Context;
import android.net.Uri;

import java.net.URI;

/**
 * Helper class to create event URIs.
 * 
 */
public final class EventUris
{
	public static Uri buildEventUri(Context context, URI webcalUri)
	{
		// The feed URL becomes one path segment; appendPath encodes it, keeping slashes and colons
		// inside that segment.
		Uri.Builder builder = ProviderUris.getInstance(context).getUri("events").buildUpon();
		builder.appendPath(webcalUri.toString());

		// set max age to 1 minute
		builder.appendQueryParameter("max_age", Integer.toString(60 * 1000));

		return builder.build();
	}
}
