package org.dmfs.dav;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * A hostname verifier that checks the host against the certificate's CNs and subject alternative names without strict sub-domain matching.
 * 
 */
public final class CompatHostnameVerifier extends AbstractVerifier
{

	@Override
	public final void verify(final String host, final String[] cns, final String[] subjectAlts) throws HostnameMismatchException
	{
		try
		{
			// The final false selects non-strict matching, so a wildcard can cover more than one
			// sub-domain level.
			verify(host, cns, subjectAlts, false);
		}
		catch (SSLException e)
		{
			// Wrapped so callers can catch a single type that carries the host name.
			throw new HostnameMismatchException("hostname missmatch", host, e);
		}
	}


	@Override
	public final String toString()
	{
		return "DAV_COMPAT";
	}
}
