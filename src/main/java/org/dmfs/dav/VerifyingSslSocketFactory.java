package org.dmfs.dav;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dmfs.log.DebugLog;

/**
 * A {@link LayeredSocketFactory} to provide TLS/SSL security. This implementation verifies the hostname if a hostname verifier is set.
 * 
 */
public class VerifyingSslSocketFactory implements LayeredSocketFactory
{

	/**
	 * Created lazily on the first socket and reused afterwards, so key managers and the trust
	 * manager are fixed from then on. Trust store changes still apply, because the same
	 * CombinedTrustManager object is used.
	 */
	private SSLContext sslContext = null;
	private final CombinedTrustManager trustManager;
	private KeyManager[] keyManagers;
	private X509HostnameVerifier hostnameVerifier;
	/**
	 * Shared by all factories; CompatHostnameVerifier holds no state.
	 */
	public static final CompatHostnameVerifier defaultVerifier = new CompatHostnameVerifier();


	/**
	 * Create a new {@link VerifyingSslSocketFactory} given a {@link CombinedTrustManager}. This trust manager can have a custom keystore added later on.
	 * 
	 * Instantiate a new ssl socket factory, using default TLS protocol, default key managers, a trust manager given key store and the default hostname
	 * verifier.
	 * 
	 * @param trustManager
	 *            The trust manager to validate server certificates against.
	 */
	public VerifyingSslSocketFactory(CombinedTrustManager trustManager)
	{
		this(trustManager, defaultVerifier);
	}


	/**
	 * Instantiate a new ssl socket factory, using default TLS protocol, default key managers, a trust manager given key store and the given hostname
	 * verifier.
	 * 
	 * @param trustManager
	 *            A {@link TrustManager} that will be used to validate certificates.
	 * @param hostnameVerifier
	 *            The hostname verifier.
	 */
	private VerifyingSslSocketFactory(CombinedTrustManager trustManager, AbstractVerifier hostnameVerifier)
	{
		this.trustManager = trustManager;
		// No client certificates are offered.
		keyManagers = null;
		this.hostnameVerifier = hostnameVerifier;
	}


	/**
	 * Verify the hostname of the given socket.
	 * 
	 * @param hostname
	 * @param socket
	 * @throws IOException
	 */
	private void verifyHostname(String hostname, SSLSocket socket) throws IOException
	{
		// A null verifier skips the host name check entirely.
		if (hostnameVerifier != null)
		{
			try
			{
				hostnameVerifier.verify(hostname, socket);
			}
			catch (HostnameMismatchException e)
			{
				// replace e with exception that has the certificate
				throw new HostnameMismatchException("host name mismatch", hostname, (X509Certificate) socket.getSession().getPeerCertificates()[0], e.getCause());
			}
		}
	}


	/**
	 * Get an {@link SSLContext} for this factory. The {@link SSLContext} is reused for all sockets created through this factory.
	 * 
	 * @return The {@link SSLContext} to be used by this factory.
	 * @throws SSLException
	 */
	private SSLContext getSslContext() throws SSLException
	{
		if (sslContext == null)
		{
			try
			{
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagers, new TrustManager[] { trustManager }, null);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
			catch (KeyManagementException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
		}
		return sslContext;
	}


	/**
	 * Get the currently active {@link CombinedTrustManager} for this factory.
	 * 
	 * @return The {@link CombinedTrustManager} that's used by this socket factory.
	 */
	public final CombinedTrustManager getTrustManager()
	{
		return trustManager;
	}

	/**
	 * Set the custom {@link KeyStore} to obtain trusted certificates from.
	 * 
	 * @see #getTrustManager()
	 */
	public final void setTrustStore(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		this.trustManager.setTrustStore(keyStore);
	}


	/**
	 * Set an {@link X509HostnameVerifier}.
	 * 
	 * @param hostnameVerifier
	 */
	public final void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
	{
		this.hostnameVerifier = hostnameVerifier;
	}


	@Override
	public Socket connectSocket(Socket socket, String remoteHost, int remotePort, InetAddress localAddress, int localPort, HttpParams params)
		throws IOException
	{
		InetSocketAddress remoteAddress = new InetSocketAddress(remoteHost, remotePort);
		// reuse existing or create new socket
		SSLSocket sslSocket = (SSLSocket) (socket != null ? socket : createSocket());

		// The socket is bound only when a local address or a positive port is asked for.
		if ((localAddress != null) || (localPort > 0))
		{
			// we need to bind explicitly
			if (localPort < 0)
			{
				// let the system pick an ephemeral port
				localPort = 0;
			}
			InetSocketAddress localSocketaddress = new InetSocketAddress(localAddress, localPort);
			sslSocket.bind(localSocketaddress);
		}

		// set the SNI host name if the socket supports it
		try
		{
			// SNI has to be set before connect, which starts no handshake yet. A failure here is
			// only logged, so the connection goes on without SNI.
			SniHostnameSetter.setSniHostname(remoteHost, sslSocket);
		}
		catch (Exception e)
		{
			DebugLog.warn("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}

		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		// connect
		sslSocket.connect(remoteAddress, connTimeout);
		// The read timeout is set after connect; the connect itself uses the connection timeout.
		sslSocket.setSoTimeout(soTimeout);

		// and verify
		verifyHostname(remoteHost, sslSocket);

		return sslSocket;
	}


	@Override
	public Socket createSocket() throws IOException
	{
		return getSslContext().getSocketFactory().createSocket();
	}


	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// The layered path wraps an existing, for example proxied, socket.
		SSLSocket sock = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		// set the SNI host name if the socket supports it
		try
		{
			SniHostnameSetter.setSniHostname(host, sock);
		}
		catch (Exception e)
		{
			DebugLog.warn("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}
		if (hostnameVerifier != null)
		{
			// The handshake is forced so that the peer certificate is available for verification.
			// Without a verifier it is left to run on first I/O.
			sock.startHandshake();
			verifyHostname(host, sock);
		}
		return sock;
	}


	@Override
	public boolean equals(Object o)
	{
		// All instances compare equal, whatever their trust manager or verifier, so a connection
		// manager treats them as interchangeable.
		return (o != null && o.getClass().equals(VerifyingSslSocketFactory.class));
	}


	@Override
	public int hashCode()
	{
		return VerifyingSslSocketFactory.class.hashCode();
	}


	@Override
	public boolean isSecure(Socket socket)
	{
		// this socket provides encryption
		return true;
	}

}
