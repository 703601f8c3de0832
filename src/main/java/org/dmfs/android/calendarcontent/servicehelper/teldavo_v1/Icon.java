/*
 * Immutable pair of an icon's url and etag; an empty url means no icon.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

public final class Icon
{
	public final String url;
	public final String etag;


	public Icon(String url, String etag)
	{
		this.url = url;
		this.etag = etag;
	}
}
