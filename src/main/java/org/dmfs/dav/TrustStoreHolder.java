/*
 * Loads the app's BKS key store from the private files directory, or starts an empty store when no
 * file exists, using one derived password.
 */
package org.dmfs.dav;

import android.content.Context;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.dmfs.android.authenticator.obfuscation.XorBase64Obfuscator;

public final class TrustStoreHolder
{
	private static final String storeSecret = Base64.encodeToString("873gfbiusbflaasd".getBytes(), 0);
	private final File trustStoreFile;
	private final char[] passwordChars;
	public final KeyStore keyStore;


	public TrustStoreHolder(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		XorBase64Obfuscator obfuscator = new XorBase64Obfuscator();
		// The password is derived from two constants by the helper and is reused for every load of
		// the file.
		passwordChars = obfuscator.obfuscate(storeSecret, "7gZp\u00f6iEB\u00d6DSJbzfTcosaudf").toCharArray();

		keyStore = KeyStore.getInstance("BKS");
		trustStoreFile = new File(context.getFilesDir(), "truststore.bks");
		// A missing file, or a path that is a directory, starts an empty store rather than
		// failing.
		if (!trustStoreFile.isFile())
		{
			keyStore.load(null, passwordChars);
		}
		else
		{
			InputStream in = new FileInputStream(trustStoreFile);
			try
			{
				keyStore.load(in, passwordChars);
			}
			finally
			{
				in.close();
			}
		}
	}
}
