package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.CloneUtils;
import org.dmfs.errors.ConversionException;
import org.dmfs.errors.ValidationException;
import org.dmfs.text.StringUtils;

/**
 * DavMethod extends HttpRequestBase and implements HttpEntityEnclosingRequest, thus allowing for body data.
 * It also stores the status code of the response.
 */
public abstract class DavMethod extends HttpRequestBase implements HttpEntityEnclosingRequest
{
	/**
	 * Stores the status code of the response
	 */
	protected int statusCode;
	/**
	 * Holds the request body before sending and, after handleResponse in subclasses, the response
	 * body.
	 */
	protected HttpEntity entity;

	protected abstract HttpEntity getRequestEntity() throws UnsupportedEncodingException, ValidationException, IOException,
		ConversionException;

	public DavMethod(URI uri)
	{
		super();
		setURI(uri);
	}

	/**
	 * Copies the entity as well, so a cloned request does not share its body with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		DavMethod newMethod = (DavMethod) super.clone();
		if (entity != null)
		{
			newMethod.entity = (HttpEntity) CloneUtils.clone(entity);
		}
		return newMethod;

	}

	public abstract boolean hasRequestBody();

	public boolean expectContinue()
	{
		return false;
	}

	public abstract boolean handleResponse(HttpResponse response) throws IOException;

	/**
	 * Makes the request conditional on the given ETag, sent in its quoted form; used by PUT and DELETE.
	 */
	public final void setIfMatchEtag(final String etag)
	{
		setHeader("If-Match", '"' + StringUtils.unquote(etag) + '"');
	}

	public final int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Exceptions from getRequestEntity are swallowed; if it throws or returns null, the last
	 * stored entity is returned instead.
	 */
	@Override
	public HttpEntity getEntity()
	{
		HttpEntity tmpEntity = null;
		try
		{
			tmpEntity = getRequestEntity();
		}
		catch (final UnsupportedEncodingException e)
		{

		}
		catch (final ValidationException e)
		{
			e.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		catch (final ConversionException e)
		{
			e.printStackTrace();
		}
		// A null result never overwrites an entity set earlier through setEntity.
		if (tmpEntity != null)
		{
			entity = tmpEntity;
		}
		return entity;
	}

	@Override
	public void setEntity(final HttpEntity entity)
	{
		this.entity = entity;
	}

}
