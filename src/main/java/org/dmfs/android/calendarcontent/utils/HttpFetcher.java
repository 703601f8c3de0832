package org.dmfs.android.calendarcontent.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.util.Log;


/**
 * Utility for HTTP GET requests, the GET twin of {@link HttpPoster}.
 */
public final class HttpFetcher
{
	/**
	 * Fetches a resource. With an etag the request is conditional: a 304 answer gives an {@link ChangeStatus#UNCHANGED} response with that etag, a 2xx
	 * answer the body with the response's ETag as decoded text. Returns null on any other answer or an IOException.
	 */
	public static PostResponse fetch(String urlString, String etag, String authToken, StringPair... headers)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
			// Connecting fails after 5 s, but each read may wait 120 s, so a slow body is not cut
			// off early.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(120000);
			if (authToken != null)
			{
				conn.addRequestProperty("Authorization", authToken);
			}
			if (etag != null && etag.length() > 0)
			{
				// The etag is put in quotes here, so callers pass it without quotes.
				conn.addRequestProperty("If-None-Match", "\"" + etag + "\"");
			}
			for (StringPair header : headers)
			{
				conn.addRequestProperty(header.key, header.value);
			}
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				// A 304 carries no body, and the etag that was sent is returned instead of the
				// response's header.
				return new PostResponse(null, etag, ChangeStatus.UNCHANGED);
			}
			// Any status outside 200 to 299, except 304, gives null, the same as an IOException.
			if (status / 100 != 2)
			{
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try
			{
				byte[] buffer = new byte[8192];
				for (int len; (len = in.read(buffer)) != -1;)
				{
					body.write(buffer, 0, len);
				}
			}
			finally
			{
				in.close();
			}
			// The ETag header is returned as the server sent it, quotes included, and is null when
			// absent.
			return new PostResponse(body.toString("UTF-8"), conn.getHeaderField("ETag"), ChangeStatus.OK);
		}
		catch (IOException e)
		{
			Log.d("HttpFetcher", "IO Exception Occurred", e);
		}
		return null;
	}
}
