package org.dmfs.dav;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocket;

/**
 * Setup SNI for SSLSockets.
 */
final class SniHostnameSetter
{
	/**
	 * Holds a single entry for the last socket class seen; a different class replaces it.
	 */
	private static final AtomicReference cachedState = new AtomicReference(); // cached SniHostnameSetter


	// hold weak references to detect replaced classloaders
	private SniHostnameSetter(Class sc, Method sh)
	{
		this.classRef = new WeakReference(sc);
		// A null method reference means "looked up, not supported". The lookup is not repeated
		// while the class stays the same.
		this.methodRef = sh == null ? null : new WeakReference(sh);
	}


	private final WeakReference classRef;
	private final WeakReference methodRef;


	private static Method lookupSetHostnameMethod(Class sc)
	{
		Method sm;
		try
		{
			sm = sc.getMethod("setHostname", String.class);
		}
		catch (SecurityException e)
		{
			sm = null;
		}
		catch (NoSuchMethodException e)
		{
			sm = null;
		}
		// The cache is replaced without compare-and-set; concurrent callers just repeat the
		// lookup.
		cachedState.set(new SniHostnameSetter(sc, sm));
		return sm;
	}


	public static void setSniHostname(String hostName, SSLSocket socket)
	{
		Class sc = socket.getClass();
		SniHostnameSetter t = (SniHostnameSetter) cachedState.get();
		Method sm;
		if (t == null)
		{
			// not initialised
			sm = lookupSetHostnameMethod(sc);
		}
		else
		{
			if (t.classRef.get() != sc)
			{
				// socket class has changed
				sm = lookupSetHostnameMethod(sc);
			}
			else
			{
				if (t.methodRef == null)
				{
					sm = null;
				}
				else
				{
					sm = (Method) t.methodRef.get();
					// The method was collected while its class is still the same one.
					if (sm == null)
					{
						// method was unloaded
						sm = lookupSetHostnameMethod(sc);
					}
				}
			}
		}

		// do the actual setting
		if (sm != null)
		{
			try
			{
				// Every failure while invoking is ignored, so the socket simply goes on without
				// SNI.
				sm.invoke(socket, hostName);
			}
			catch (IllegalArgumentException e)
			{
				// ignored
			}
			catch (IllegalAccessException e)
			{
				// ignored
			}
			catch (InvocationTargetException e)
			{
				// ignored
			}
		}

	}

}
