package org.dmfs.android.calendarcontent.provider;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple table for pre-built Uris.
 * 
 * @see ProviderUriCache
 */
public final class UriTable
{
	/**
	 * Map of String to pre-built URI.
	 */
	private final Map uris = new HashMap<String, Uri>();

	public final String authority;


	@SuppressWarnings("unchecked")
	UriTable(String authority)
	{
		this.authority = authority;
		// The null key maps to the bare authority Uri, so getUri(null) returns the provider root.
		uris.put(null, Uri.parse("content://" + authority));
	}


	@SuppressWarnings("unchecked")
	final void register(String path)
	{
		uris.put(path, Uri.parse("content://" + authority + "/" + path));
	}


	public final Uri getUri(String path)
	{
		return (Uri) uris.get(path);
	}
}
