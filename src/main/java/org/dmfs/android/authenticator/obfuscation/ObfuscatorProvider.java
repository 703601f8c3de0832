package org.dmfs.android.authenticator.obfuscation;

/**
 * Holds the {@link Obfuscator} that protects stored secrets.
 */
public enum ObfuscatorProvider
{
	INSTANCE;

	private Obfuscator obfuscator;


	public void setObfuscator(Obfuscator obfuscator)
	{
		this.obfuscator = obfuscator;
	}


	public Obfuscator getObfuscator()
	{
		return obfuscator;
	}
}
