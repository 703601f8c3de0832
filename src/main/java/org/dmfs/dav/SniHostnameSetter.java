/*
 * Sets the TLS server name on an SSLSocket by reflectively invoking its public setHostname(String)
 * when the socket's class has one. The last lookup is cached in one static atomic slot through
 * weak references, so a new socket class or a collected method triggers a fresh lookup. Errors
 * from the call itself are swallowed.
 */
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
	 * Holds the most recent lookup and is replaced as a whole, so a reader always sees a class and
	 * method from the same lookup.
	 */
	private static final AtomicReference cachedState = new AtomicReference(); // cached SniHostnameSetter


	// hold weak references to detect replaced classloaders
	private SniHostnameSetter(Class socketClass, Method setHostnameMethod)
	{
		this.classRef = new WeakReference(socketClass);
		this.methodRef = setHostnameMethod == null ? null : new WeakReference(setHostnameMethod);
	}


	private final WeakReference classRef;
	private final WeakReference methodRef;


	private static Method lookupSetHostnameMethod(Class socketClass)
	{
		Method setHostnameMethod;
		try
		{
			setHostnameMethod = socketClass.getMethod("setHostname", String.class);
		}
		catch (SecurityException e)
		{
			setHostnameMethod = null;
		}
		catch (NoSuchMethodException e)
		{
			setHostnameMethod = null;
		}
		// Publishes the result, including a null method, so the next call for the same class skips
		// the reflective lookup.
		cachedState.set(new SniHostnameSetter(socketClass, setHostnameMethod));
		return setHostnameMethod;
	}


	public static void setSniHostname(String hostName, SSLSocket socket)
	{
		Class socketClass = socket.getClass();
		SniHostnameSetter cached = (SniHostnameSetter) cachedState.get();
		Method setHostnameMethod;
		if (cached == null)
		{
			// not initialised
			setHostnameMethod = lookupSetHostnameMethod(socketClass);
		}
		else
		{
			if (cached.classRef.get() != socketClass)
			{
				// socket class has changed
				setHostnameMethod = lookupSetHostnameMethod(socketClass);
			}
			else
			{
				// A null reference marks a class known to lack the method, unlike a cleared
				// reference, which forces a new lookup.
				if (cached.methodRef == null)
				{
					setHostnameMethod = null;
				}
				else
				{
					setHostnameMethod = (Method) cached.methodRef.get();
					if (setHostnameMethod == null)
					{
						// method was unloaded
						setHostnameMethod = lookupSetHostnameMethod(socketClass);
					}
				}
			}
		}

		// do the actual setting
		if (setHostnameMethod != null)
		{
			try
			{
				setHostnameMethod.invoke(socket, hostName);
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
