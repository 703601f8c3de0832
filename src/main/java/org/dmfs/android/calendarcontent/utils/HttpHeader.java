/*
 * Holds one request header name and value that HttpPoster adds to a POST.
 */
package org.dmfs.android.calendarcontent.utils;

public final class HttpHeader
{
	final String name;
	final String value;


	public HttpHeader(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
