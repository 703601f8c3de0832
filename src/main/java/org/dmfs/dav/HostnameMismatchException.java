package org.dmfs.dav;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public final class HostnameMismatchException extends SSLException
{
	/**
	 * The host name and certificate are stored for callers, but no getter exposes them here.
	 */
	private final String hostname;
	private final X509Certificate certificate;


	/**
	 * Instantiate new {@link HostnameMismatchException}.
	 * 
	 * @param message
	 *            The message.
	 * @param hostname
	 *            The name of the host whose certificate didn't verify correctly.
	 * @param cause
	 *            An optional cause.
	 */
	public HostnameMismatchException(String message, String hostname, Throwable cause)
	{
		super(message, cause);
		this.hostname = hostname;
		// There is no certificate when the mismatch is detected before a session is available.
		this.certificate = null;
	}


	/**
	 * Instantiate new {@link HostnameMismatchException}.
	 * 
	 * @param message
	 *            The message.
	 * @param hostname
	 *            The name of the host whose certificate didn't verify correctly.
	 * @param certificate
	 *            The {@link X509Certificate} that was returned from the server.
	 * @param cause
	 *            An optional cause.
	 */
	public HostnameMismatchException(String message, String hostname, X509Certificate certificate, Throwable cause)
	{
		super(message, cause);
		this.hostname = hostname;
		this.certificate = certificate;
	}
}
