package org.dmfs.dav;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.dmfs.mimedir.Profile;

/**
 * A wrapper that streams a {@link Profile} to a connection.
 * 
 */
public final class StreamingHttpEntity implements HttpEntity
{
	private final Profile producer;
	/**
	 * Zero means the length is not counted yet, so an empty profile is re-counted on every call.
	 */
	private int contentLength = 0;


	public StreamingHttpEntity(Profile producer)
	{
		this.producer = producer;
	}


	@Override
	public final boolean isChunked()
	{
		return false;
	}


	@Override
	public final boolean isRepeatable()
	{
		// Repeatable because the profile is written afresh by each writeTo, which also allows the
		// counting pass.
		return true;
	}


	@Override
	public final long getContentLength()
	{
		if (contentLength == 0)
		{
			// we need to count the output first
			ByteCountingStream out = new ByteCountingStream(this);
			try
			{
				// Counting writes the whole profile once before the real send. If that fails, the
				// length reported is 0.
				producer.writeTo(out);
				contentLength = out.count;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return contentLength;

	}


	@Override
	public final Header getContentType()
	{
		return new BasicHeader("Content-type", producer.getProfileName());
	}


	@Override
	public final Header getContentEncoding()
	{
		return null;
	}


	@Override
	public final InputStream getContent()
	{
		// this request does not return any data
		return null;
	}


	@Override
	public final void writeTo(OutputStream outstream) throws IOException
	{
		producer.writeTo(outstream);
	}


	@Override
	public final boolean isStreaming()
	{
		return false;
	}


	@Override
	public final void consumeContent()
	{
		// this request does not return any data
	}
}
