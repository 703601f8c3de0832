/*
 * Holds a key and value string, readable only within this package.
 */
package org.dmfs.android.calendarcontent.utils;

public final class StringPair
{
	final String key;
	final String value;


	public StringPair(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
}
