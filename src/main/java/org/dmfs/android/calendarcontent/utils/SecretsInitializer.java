package org.dmfs.android.calendarcontent.utils;

import org.dmfs.android.authenticator.obfuscation.ObfuscatorProvider;
import org.dmfs.android.calendarcontent.secrets.SecretCipher;

public final class SecretsInitializer
{
	private static boolean initialized = false;


	/**
	 * Synchronized so concurrent first calls cannot both install a cipher.
	 */
	public synchronized static void initialize()
	{
		if (!initialized)
		{
			ObfuscatorProvider.INSTANCE.setObfuscator(new SecretCipher());
			initialized = true;
		}
	}
}
