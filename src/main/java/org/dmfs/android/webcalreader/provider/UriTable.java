package org.dmfs.android.webcalreader.provider;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Table of content URIs built by appending paths to an authority.
 * 
 */
public final class UriTable
{
	public final String authority;

	/**
	 * The null key maps to the bare authority URI.
	 */
	private final Map uris = new HashMap();


	UriTable(String authority)
	{
		this.authority = authority;
		uris.put(null, Uri.parse("content://" + authority));
	}


	final void addPath(String path)
	{
		uris.put(path, Uri.parse("content://" + authority + "/" + path));
	}


	public Uri getUri(String key)
	{
		// Returns null for a path that was never added.
		return (Uri) uris.get(key);
	}
}
