/*
 * Holds a POST reply made of a raw body, an unquoted decoded text and a ChangeStatus.
 */
package org.dmfs.android.calendarcontent.utils;

import org.dmfs.text.StringUtils;

public final class PostResponse
{
	private String body;
	private String decodedText;
	public final ChangeStatus status;


	public PostResponse(String body, String decodedText, ChangeStatus status)
	{
		this.body = body;
		// The decoded text is stored after StringUtils.unquote is applied.
		this.decodedText = StringUtils.unquote(decodedText);
		this.status = status;
	}


	public final String getBody()
	{
		return body;
	}


	public final String getDecodedText()
	{
		return decodedText;
	}
}
