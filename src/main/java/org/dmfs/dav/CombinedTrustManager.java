package org.dmfs.dav;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A X509TrustManager implementation that checks either against the system's trust store, a custom trust store or a set of additionally trusted
 * certificates.
 * 
 */
public final class CombinedTrustManager implements X509TrustManager
{
	// the trust manager used for the systems default trust store
	private X509TrustManager systemTrustManager = null;
	// the trust manager used for the custom trust store (if there is any)
	private X509TrustManager customTrustManager = null;
	// a combined list of all accepted issuers
	private X509Certificate[] acceptedIssuers;
	// a set of certificates to additionally trust
	private Set trustedCertificates = new HashSet<X509Certificate>();


	/**
	 * The system store must be loaded first, because setTrustStore reads its issuers.
	 */
	public CombinedTrustManager() throws KeyStoreException, NoSuchAlgorithmException
	{
		// use the default trust manager
		systemTrustManager = createTrustManager(null);
		setTrustStore(null);
	}


	/**
	 * Create an {@link X509TrustManager} from given {@link KeyStore}.
	 * 
	 * @param keyStore
	 *            A key store
	 * @return The instantiated {@link X509TrustManager}.
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	private static X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		TrustManager[] trustManagers = tmf.getTrustManagers();
		// The first X509TrustManager the factory returns wins; a factory without one is reported
		// as a missing algorithm.
		for (int i = 0, count = trustManagers.length; i < count; ++i)
		{
			if (trustManagers[i] instanceof X509TrustManager)
			{
				return (X509TrustManager) trustManagers[i];
			}
		}
		throw new NoSuchAlgorithmException("no X509TrustManager found");
	}


	/**
	 * Set a custom {@link KeyStore} to check certificates against.
	 * 
	 * @param keyStore
	 *            The trust store to check certificates against.
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	public final void setTrustStore(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		// The accepted issuers are rebuilt on each call, so a store set earlier is dropped, and
		// null leaves only the system issuers.
		List<X509Certificate> issuers = new ArrayList<>();
		issuers.addAll(Arrays.asList(systemTrustManager.getAcceptedIssuers()));

		if (keyStore != null)
		{
			customTrustManager = createTrustManager(keyStore);
			issuers.addAll(Arrays.asList(customTrustManager.getAcceptedIssuers()));
		}
		else
		{
			customTrustManager = null;
		}

		acceptedIssuers = issuers.toArray(new X509Certificate[issuers.size()]);
	}


	/**
	 * Add a certificate to trust in addition to the trust stores. The server certificate must be an exact match of given certificate.
	 * 
	 * @param certificate
	 *            The certificate that must exactly match the one presented by the server.
	 */
	public final void addTrustedCertificate(X509Certificate certificate)
	{
		trustedCertificates.add(certificate);
	}


	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// Client certificates are checked against the system store only.
		systemTrustManager.checkClientTrusted(chain, authType);
	}


	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		try
		{
			// The order is system store, then custom store, then exact pinned certificates; any
			// single match accepts the chain.
			systemTrustManager.checkServerTrusted(chain, authType);
		}
		catch (CertificateException e)
		{
			if (customTrustManager != null)
			{
				try
				{
					customTrustManager.checkServerTrusted(chain, authType);
					return;
				}
				catch (CertificateException e2)
				{
					// continue
				}
			}

			// the certificate is not valid, check whether the exact certificate was added as trusted
			X509Certificate serverCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(chain[0].getEncoded()));
			// Only the leaf certificate is compared. It is re-parsed so that equality goes by the
			// encoded form, not by the chain's implementation class. If nothing matches, the
			// original system exception is rethrown.
			if (!trustedCertificates.contains(serverCertificate))
			{
				// the server certificate wasn't manually trusted, throw a certificate exception
				throw e;
			}
		}

	}


	@Override
	public final X509Certificate[] getAcceptedIssuers()
	{
		return acceptedIssuers;
	}
}
