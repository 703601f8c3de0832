package org.dmfs.dav;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.dmfs.android.authenticator.http.ClientConfigurator;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dav.errors.DavUnknownException;
import org.dmfs.dav.methods.DavMethod;
import org.dmfs.log.DebugLog;

/**
 * This is the main class of the DAV client library. It provides basic services, like executing HTTP methods, handling redirects, authentication etc.
 * 
 */
public abstract class DavClient
{
	/**
	 * The shared HttpClient object.
	 */
	protected final DefaultHttpClient httpClient;

	/**
	 * Map of Dav Properties.
	 */
	protected final Map properties;

	/**
	 * A map that stores property values.
	 */
	protected final Map propertyValues;

	/**
	 * The Client's current baseUri.
	 */
	protected URI baseUri;

	private final HttpContext httpContext;

	/**
	 * This flag is set if preemptive authentication is enabled for this client.
	 */
	private boolean preemptiveAuthEnabled = false;

	/**
	 * HttpRequestInterceptor for preemptive Authentication. It is set when the AuthScheme is set.
	 */
	private HttpRequestInterceptor authInterceptor;

	protected String userAgent = null;

	/**
	 * Indicates if this DavClient refuses to send requests that have a request body. This is the default.
	 */
	protected boolean readOnly = true;

	/**
	 * HttpRequestInterceptor that adds gzip encoding to ongoing requests.
	 * */
	HttpRequestInterceptor acceptEncodingInterceptor;

	HttpResponseInterceptor responseInterceptor;
	
	HttpResponseInterceptor responseCodeInterceptor;

	/**
	 * Http Methods which will not get "Accept-Encoding: gzip" header from client.
	 * */
	static final Set/* <String> */GZIP_EXCLUDED_METHODS;

	static
	{
		String[] methods =
		{ "OPTIONS", "HEAD", "DELETE", "PUT" };
		// Methods named here never get the gzip header, since their responses carry little or no
		// body.
		GZIP_EXCLUDED_METHODS = new HashSet(Arrays.asList(methods));
	}

	/**
	 * The trust manager used by the SSL socket factory.
	 */
	private CombinedTrustManager trustManager;

	/**
	 * The HttpParams object used for out HttpClient.
	 */
	private HttpParams httpParams;

	/**
	 * All URLs this client was already redirected to to detect redirect cycles.
	 */
	private final Set/* <String> */redirectedUrls = new HashSet();

	/**
	 * The number of redirects left before giving up.
	 */
	private int redirectsLeft = 5;

	/**
	 * List of pending requests.
	 */
	protected List/* <DavMethod> */pendingRequests = new ArrayList();

	/**
	 * The minimum allowed interval between two requests issued by this client in ms.
	 */
	private long minRequestInterval = 0L;

	/**
	 * The time of the last request is millis (System uptime)
	 */
	private long lastRequestTime = 0L;

	/**
	 * An array of possible paths that may be used for auto discovery.
	 */
	protected static final String[] WELL_KNOWN_PATHS =
	{ "/.well-known/carddav/", "/", "/SOGo/dav/", "/groupdav.php/", "/.well-known/caldav/", "/dav/" };


	/**
	 * Creates a new Client, with sane defaults.
	 * 
	 * @param baseUrl
	 *            The client's base URL. This is used as the default for Methods that do not specify another URL.
	 */
	public DavClient(String baseUrl)
	{
		// One context is shared across all requests so authentication state persists between them;
		// getAuthSchemeName reads from it.
		httpContext = new BasicHttpContext();
		properties = new HashMap();
		propertyValues = new HashMap();

		// The interceptors are built before the client exists and are registered only further
		// down.
		acceptEncodingInterceptor = new AcceptEncodingInterceptor(this);
		responseInterceptor = new AuthResponseInterceptor(this);
		responseCodeInterceptor = new MobileMeAuthHeaderInterceptor(this);

		SchemeRegistry reg = new SchemeRegistry();

		try
		{
			trustManager = new CombinedTrustManager();
			VerifyingSslSocketFactory sslSocketFactory = new VerifyingSslSocketFactory(this.trustManager);
			Scheme scheme = new Scheme("https", sslSocketFactory, 443);
			// If the TLS setup fails, only http is registered, and https requests then fail to
			// find a scheme.
			reg.register(scheme);
		}
		catch (NoSuchAlgorithmException e)
		{
			/*
			 * ignored, no https scheme is registered in this case
			 */
		}
		catch (KeyStoreException e)
		{
			/*
			 * ignored, no https scheme is registered in this case
			 */
		}
		reg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		httpParams = new BasicHttpParams();
		// A single-connection manager means this client serves one request at a time.
		SingleClientConnManager mgr = new SingleClientConnManager(httpParams, reg);
		httpClient = new DefaultHttpClient(mgr, httpParams);
		/*
		 * set the socket timeout to 60s
		 */
		HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
		/*
		 * set the connection timeout to 30s
		 */
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);

		/*
		 * set the charset of authentication headers to UTF-8. It defaults to US-ASCII
		 */
		AuthParams.setCredentialCharset(httpParams, "UTF-8");

		// A trailing slash is ensured so relative method paths resolve under the base path instead
		// of replacing its last segment.
		if (!baseUrl.endsWith("/"))
		{
			baseUrl += "/";
		}
		baseUri = URI.create(baseUrl);

		// Redirects are turned off in HttpClient so execute can follow them itself, with its loop
		// and count checks.
		httpClient.setRedirectHandler(new NoRedirectHandler(this));

		// register the supported auth schemes
		AuthSchemeRegistry authSchemes = new AuthSchemeRegistry();

		authSchemes.register("Basic", new BasicSchemeFactory());
		authSchemes.register("Digest", new DigestSchemeFactory());

		/*
		 * Don't use gzip encoding for secureserver.net hosts.
		 */
		boolean isApplyGzipInterceptor = !baseUri.getHost().endsWith("secureserver.net" );
		// For these hosts, both the gzip request header and the response interceptor that goes
		// with it are skipped.
		if(isApplyGzipInterceptor) {
			httpClient.addRequestInterceptor(acceptEncodingInterceptor);
			httpClient.addResponseInterceptor(responseInterceptor);
		}
		
		// This response interceptor is added for every host, including those without gzip.
		httpClient.addResponseInterceptor(responseCodeInterceptor);
		
		// set our custom AuthSchemes on the client
		httpClient.setAuthSchemes(authSchemes);

		/*
		 * Limit the connection rate for yahoo.com hosts and use preemptive authentication.
		 */
		if(baseUri.getHost().endsWith("yahoo.com"))
		{
			// 2800 ms spaces requests at least 2.8 s apart. The first request also waits, because
			// lastRequestTime is set below.
			minRequestInterval = 2800L;
			
			lastRequestTime = SystemClock.elapsedRealtime();
			DebugLog.info("org.dmfs.dav.Dav", "enabling connection rate limiting for Yahoo");
			// This has an effect only if an auth scheme was already set; authInterceptor is still
			// null in the constructor.
			setPreemptiveAuth(true);

		}
	}


	/**
	 * Executes a WebDAV or HTTP method, acquiring a connection and closing it afterwards. It automatically handles redirects and authentication. Redirects are
	 * limited to 5 and redirection cycles are detected.
	 * 
	 * @param davMethod
	 *            The method to execute. If it contains a request body, it will be consumed by this call.
	 * 
	 * @return The result of the method's response handling, or <code>false</code> if the authentication failed. An IOException is thrown in case of an Error.
	 */
	public final boolean execute(DavMethod davMethod)
	{
		try
		{
			// Each request gets its own redirect limit and loop detection.
			redirectsLeft = 5;
			redirectedUrls.clear();
			while (true)
			{
				// This is checked on every pass of the loop, including after redirects and the
				// preemptive-auth retry.
				if (readOnly && davMethod.hasRequestBody())
				{
					throw new DavSyntaxException("dav client is set to read only");
				}
				HttpResponse response = executeWithRetry(davMethod);
				int status = response.getStatusLine().getStatusCode();

				/*
				 * now that we have a response, check the status code and take appropriate action
				 */
				if (status == HttpStatus.SC_UNAUTHORIZED)
				{
					/*
					 * 401 status code
					 */
					String reason = response.getStatusLine().getReasonPhrase();
					// A 401 whose reason phrase contains "Not Found" falls through to the auth
					// handling below; any other 401 throws right away.
					if (reason.contains("Not Found"))
					{
						/*
						 * "Not Found" reason phrases are handled below
						 */
					}
					else
					{
						HttpEntity entity = response.getEntity();
						if (entity != null)
						{
							// The body is consumed before leaving because the single connection
							// must be released before the next request.
							entity.consumeContent();
						}
						throw new DavUnknownException();
					}
				}

				if (status == HttpStatus.SC_UNAUTHORIZED && !preemptiveAuthEnabled)
				{
					/*
					 * workaround for CommuniGate Pro Authentication bug: enable preemptive authentication and try again
					 */
					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						entity.consumeContent();
					}
					DebugLog.warn("org.dmfs.dav.Dav", "CommuniGate Pro authentication Bug triggered - using preemptive authentication");
					setPreemptiveAuth(true);
					if (!preemptiveAuthEnabled)
					{
						// no auth scheme is set, so nothing can answer the challenge
						return false;
					}
					// Retried once: the next 401 takes the preemptive branch and returns false, so
					// this cannot loop.
					continue;
				}
				else if (status == HttpStatus.SC_UNAUTHORIZED && preemptiveAuthEnabled)
				{
					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						entity.consumeContent();
					}
					return false;
				}

				if (status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY || status == 307 /* redirect */)
				{
					/*
					 * handle any redirects, limiting their number and protecting against redirection loops
					 */
					// The body is consumed first, so the single connection is released even when
					// the redirect is refused.
					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						entity.consumeContent();
					}
					if ((redirectsLeft--) <= 0)
					{
						throw new ClientProtocolException("too many redirects");
					}

					// A redirect without a Location header makes getFirstHeader return null and
					// throws NullPointerException.
					String newTarget = response.getFirstHeader("Location").getValue();
					if (redirectedUrls.contains(newTarget))
					{
						throw new ClientProtocolException("redirect loop detected");
					}
					/*
					 * no redirect loop, so change the method's URI and try again.
					 */
					redirectedUrls.add(newTarget);
					// A relative Location is resolved against the current request URI.
					davMethod.setURI(davMethod.getURI().resolve(newTarget));
					DebugLog.debug("org.dmfs.dav.Dav", "following redirect to " + davMethod.getURI().toString());
				}
				else
				{
					/*
					 * executed request, without the need of a redirect or authentication
					 */
					return davMethod.handleResponse(response);
				}
			}
		}
		catch (Throwable t)
		{
			// The checked IOExceptions of the HTTP layer pass to callers without being declared.
			throw sneakyThrow(t);
		}
	}


	private HttpResponse executeWithRetry(DavMethod davMethod)
	{
		try
		{
			// At most 3 attempts are made; each failure below rethrows only when retry has reached
			// 1.
			int retry = 3;
			while (true)
			{
				if (minRequestInterval > 0L) {
					/*
					 * only wait if minRequestInterval is positive and this isn't the first request
					 */
					if (minRequestInterval > 0L && lastRequestTime != 0L)
					{
						long now = SystemClock.elapsedRealtime();
						if (now - lastRequestTime < minRequestInterval)
						{
							DebugLog.info("org.dmfs.dav.Dav", "limiting connection rate!");
							/*
							 * ...sleep a bit if needed
							 */
							SystemClock.sleep(minRequestInterval - now + lastRequestTime);
						}
					}
					// The time is stamped before sending, so the interval is measured between
					// request starts.
					lastRequestTime = SystemClock.elapsedRealtime();
				}

				try
				{
					// A request body is consumed on the first attempt, so a retry of a
					// body-bearing method may resend an empty or used entity.
					return httpClient.execute(davMethod, httpContext);
				}
				catch (ConnectTimeoutException e)
				{
					if (retry <= 1)
					{
						throw e;
					}
				}
				catch (SocketTimeoutException e)
				{
					if (retry <= 1)
					{
						throw e;
					}
				}
				catch (SocketException e)
				{
					if (retry <= 1)
					{
						DebugLog.error("org.dmfs.dav.Dav", "SSL Errro 3", e);
						throw e;
					}
				}
				catch (UnknownHostException e)
				{
					if (retry <= 1)
					{
						throw e;
					}
				}
				catch (SSLProtocolException protEx)
				{
					// This catch must come before SSLException, and SSLException before
					// IOException, because the more specific types are subclasses.
					if (retry <= 1)
					{
						DebugLog.error("org.dmfs.dav.Dav", "SSL Errro2 ", protEx);
						throw protEx;
					}
				}
				catch (SSLException e)
				{
					// Certificate failures are not retried, since another attempt would get the
					// same certificate.
					if (retry <= 1 || e.getCause() instanceof CertificateException)
					{
						DebugLog.error("org.dmfs.dav.Dav", "SSL Errro ", e);
						throw e;
					}
				}
				catch (IOException e)
				{
					if (retry <= 1)
					{
						throw e;
					}
				}
				DebugLog.warn("org.dmfs.dav.Dav", "connection error - trying again");
				// The counter is decreased only after a caught failure; a success returns straight
				// out of the loop.
				--retry;
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}


	/**
	 * Returns the scheme that was used for the last successful authentication.
	 * 
	 * @return The name of the successful scheme (the AuthScheme's <code>getSchemeName</code> <code>value</code>), or <code>null</code> if the client hasn't seen
	 *         an authentication.
	 */
	public final String getAuthSchemeName()
	{
		AuthState state = (AuthState) httpContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
		if (state != null)
		{
			AuthScheme authScheme = state.getAuthScheme();
			if (authScheme != null)
			{
				return authScheme.getSchemeName();
			}
		}
		return null;
	}


	/**
	 * Allow this client to send requests that have a request body.
	 */
	public final void setWritable()
	{
		readOnly = false;
	}


	/**
	 * Set the socket timeout for this client.
	 * 
	 * @param timeoutInSeconds
	 *            The timeout in seconds.
	 */
	public final void setSocketTimeout(int timeoutInSeconds)
	{
		// Values outside 1..9999 seconds are ignored, which also keeps timeoutInSeconds * 1000
		// within int range.
		if (timeoutInSeconds <= 0 || timeoutInSeconds >= 10 * 1000)
		{
			/*
			 * The upper limit is 10000 s, which is 166 minutes. We ignore the value if it is an invalid value
			 */
			DebugLog.info("org.dmfs.dav.Dav", "ignoring new socket timeout value: " + timeoutInSeconds);
		}
		else
		{
			HttpConnectionParams.setSoTimeout(httpParams, timeoutInSeconds * 1000);
		}
	}


	public final void setUserAgent(Context context, String userAgent)
	{
		String replacedUA = userAgent;
		
		try
		{
			PackageManager packageManager = context.getPackageManager();
			// strangely the packageInfo does not contain the app's human readable name, so we'll have to use the applicationInfo for that.
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

			// replace constants
			replacedUA = replacedUA.replaceAll("\\{AppVersion\\}", packageInfo.versionName);
			// replaceAll treats the replacement as a regex replacement, so a '$' or '\' in a
			// substituted value is interpreted, not copied literally.
			replacedUA = replacedUA.replaceAll("\\{AppVersionCode\\}", Integer.toString(packageInfo.versionCode));
			replacedUA = replacedUA.replaceAll("\\{AppPackage\\}", packageInfo.packageName);
			CharSequence appName = packageManager.getApplicationLabel(context.getApplicationInfo());
			// The package name is used when the app has no label.
			replacedUA = replacedUA.replaceAll("\\{AppName\\}", appName != null ? appName.toString() : packageInfo.packageName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// constants can't be fetched
		}

		// android version
		replacedUA = replacedUA.replaceAll("\\{AndroidSDKLevel\\}", Integer.toString(Build.VERSION.SDK_INT));

		// device model and manufacturer
		replacedUA = replacedUA.replaceAll("\\{DeviceModel\\}", Build.MODEL);
		replacedUA = replacedUA.replaceAll("\\{DeviceManufacturer\\}", Build.MANUFACTURER);

		// Language
		Locale locale = Locale.getDefault();
		replacedUA = replacedUA.replaceAll("\\{Language\\}", locale.getLanguage());
		replacedUA = replacedUA.replaceAll("\\{Country\\}", locale.getCountry());

		HttpParams params = httpClient.getParams();
		// Applied to the client's own params, so the agent is sent with all later requests.
		HttpProtocolParams.setUserAgent(params, replacedUA);
	}

	/**
	 * Override the default truststore of the Client.
	 * 
	 * @param trustStore
	 *            The trustStore to use when connecting to HTTPS hosts, instead of the system default.
	 * 
	 */
	public final void setTrustStore(KeyStore trustStore)
	{
		/*
		 * this seems rather hacky - nevertheless it seems to works
		 */
		SchemeRegistry schemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
		// If https was never registered this scheme lookup fails, unlike addTrustedCertificate,
		// which checks for null.
		Scheme scheme = schemeRegistry.getScheme("https");
		SocketFactory factory = scheme.getSocketFactory();
		if (factory instanceof VerifyingSslSocketFactory)
		{
			try
			{
				((VerifyingSslSocketFactory) factory).setTrustStore(trustStore);
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Adds a Certificate to the list of trusted Certificates
	 * 
	 * @param cert
	 *            The X.509 Certificate to add.
	 */
	public final void addTrustedCertificate(X509Certificate cert)
	{
		/*
		 * adds the given cert to the client's trust store
		 */
		Scheme scheme = httpClient.getConnectionManager().getSchemeRegistry().get("https");
		// Without an https scheme the certificate is silently dropped.
		if (scheme != null)
		{
			((VerifyingSslSocketFactory) scheme.getSocketFactory()).getTrustManager().addTrustedCertificate(cert);
		}
	}


	/**
	 * Sets a HttpComponents AuthSchemeFactory for the client.
	 * 
	 * @param schemeFactory
	 *            The AuthSchemeFactory for the new Authetication method or <code>null</code> if the current Auth Scheme is to be disabled. In this case
	 *            <code>preemptive</code> is ignored.
	 * @param preemptive
	 *            Boolean value. If <code>true</code> preemptive authentication will be used if the <code>schemeFactory</code> created a usable AuthScheme, if
	 *            false it won't.
	 */
	public final void setAuthScheme(AuthSchemeFactory schemeFactory, boolean preemptive)
	{
		// Any old preemptive interceptor is removed first, and the flag with it, so the new one can
		// be added.
		httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
		preemptiveAuthEnabled = false;
		// A null factory removes preemptive auth and forces it off.
		authInterceptor = schemeFactory == null ? null : new PreemptiveAuthInterceptor(schemeFactory);
		setPreemptiveAuth(preemptive && schemeFactory != null);
	}


	/**
	 * Set the Host name verifier.
	 * 
	 * @param hostnameVerifier
	 *            The verifier to use for HTTPS connections.
	 */
	public final void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
	{
		SchemeRegistry schemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
		Scheme scheme = schemeRegistry.getScheme("https");
		SocketFactory factory = scheme.getSocketFactory();
		if (factory instanceof VerifyingSslSocketFactory)
		{
			((VerifyingSslSocketFactory) factory).setHostnameVerifier(hostnameVerifier);
		}
	}


	public final void applyConnectionSettings(ClientConfigurator configurator)
	{
		configurator.configure(httpClient);
	}


	/**
	 * Enables or disables preemptive authentication for this client.
	 * 
	 * @param enable
	 *            <code>true</code> or <code>false</code> to enable or disable preemptive authentication.
	 */
	public final void setPreemptiveAuth(boolean enable)
	{
		// Index 0 puts auth ahead of the other request interceptors. Enabling without an auth
		// interceptor does nothing, and the flag stays false.
		if (enable != preemptiveAuthEnabled)
		{
			if (enable && authInterceptor != null)
			{
				// enable preemptive auth
				httpClient.addRequestInterceptor(authInterceptor, 0 /* = first interceptor */);
				preemptiveAuthEnabled = true;
				DebugLog.info("org.dmfs.dav.Dav", "enabling preemptive Authentication");
			}
			else if (!enable)
			{
				// disable it
				httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
				preemptiveAuthEnabled = false;
			}
		}
	}


	/**
	 * Shuts down the connection manager of this client.
	 */
	public final void shutdown()
	{
		// After shutdown this client's HttpClient cannot be used for further requests.
		httpClient.getConnectionManager().shutdown();
	}


	/**
	 * Throws the given Throwable without the need to declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}

}
