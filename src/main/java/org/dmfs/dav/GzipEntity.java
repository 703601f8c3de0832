package org.dmfs.dav;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a gzipped {@link HttpEntity} to deliver its decompressed contents. The return value of {@link HttpEntity#getContentLength()} is set to <code>-1</code>.
 * 
 */
final class GzipEntity extends HttpEntityWrapper
{
	public GzipEntity(HttpEntity wrapped)
	{
		super(wrapped);
	}


	@Override
	public final InputStream getContent()
	{
		try
		{
			// Each call wraps the wrapped entity's stream again, so a repeatable wrapped entity
			// yields a fresh decompressing stream.
			return new GZIPInputStream(wrappedEntity.getContent());
		}
		catch (Throwable t)
		{
			/*
			 * Rethrow the original exception unchanged.
			 */
			throw sneakyThrow(t);
		}
	}


	@Override
	public long getContentLength()
	{
		// The decompressed size is unknown, so the wrapped entity's compressed length must not be
		// reported.
		return -1;
	}


	/**
	 * Throws the given Throwable without the need to declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// The cast is erased at runtime, so any Throwable escapes unchecked; the return type only
		// lets callers write throw.
		throw (T) t;
	}
}
