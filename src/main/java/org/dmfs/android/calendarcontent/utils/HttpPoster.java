/*
 * Sends a string body by HTTP POST and reads the whole reply as text. The optional authorization
 * token and any extra headers are added before connecting. The body is then written, and the
 * response is read to its end and wrapped in a PostResponse marked OK. Any IOException is logged
 * and the method returns null instead of throwing.
 */
package org.dmfs.android.calendarcontent.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility for HTTP POST requests.
 * 
 */
public final class HttpPoster
{
	public static PostResponse post(String urlString, String body, String authToken, HttpHeader... header)
	{
		long start = System.currentTimeMillis();

		long dbStart = System.currentTimeMillis();

		try
		{
			URL url = new URL(urlString);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Connecting may take at most 5 seconds, but each read may wait up to 120 seconds for
			// the server.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(120000);

			dbStart = System.currentTimeMillis();

			// Redirects are not followed automatically.
			conn.setInstanceFollowRedirects(false);

			// The token is sent exactly as given in the Authorization header, with no scheme
			// prefix added.
			if (authToken != null)
			{
				conn.addRequestProperty("Authorization", authToken);
			}

			if (header != null)
			{
				for (HttpHeader h : header)
				{
					conn.addRequestProperty(h.name, h.value);
				}
			}

			// open the connection
			conn.connect();

			long connectTime = System.currentTimeMillis();

			/*
			 * post the body now
			 */
			OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
			osw.write(body);
			try
			{
				osw.close();
			}
			catch (IOException e)
			{
				// ignore this
				e.printStackTrace();
			}

			StringBuilder postResponse = new StringBuilder(65536);
			InputStream responseStream = conn.getInputStream();
			InputStreamReader in = new InputStreamReader(responseStream);
			char[] buf = new char[128 * 1024];
			int len = 0;
			try
			{
				// The reader is read until end of stream and closed even when a read fails. That
				// IOException then reaches the catch below.
				while ((len = in.read(buf)) != -1)
				{
					postResponse.append(buf, 0, len);
				}
			}
			finally
			{
				in.close();
			}

			/*
			 * Get the time after the last byte has been read.
			 */
			long lastByteReadTime = System.currentTimeMillis();

			String response = postResponse.toString();

			System.currentTimeMillis();

			System.out.println(response);

			// Only the raw body is filled in, and no decoded text is passed.
			return new PostResponse(response, null, ChangeStatus.OK);
		}
		catch (IOException e)
		{
			Log.d("HttpsPost", "IO Exception Occurred", e);
		}

		return null;
	}
}
