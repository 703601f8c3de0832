package org.dmfs.android.authenticator.obfuscation;

/**
 * Stand-in: hands every text back unchanged. The real obfuscator can't be had here, and what it hides stays hidden.
 */
public final class XorBase64Obfuscator extends Obfuscator
{
	@Override
	public String obfuscate(String context, String text)
	{
		return text;
	}


	@Override
	public String deobfuscate(String context, String text)
	{
		return text;
	}
}
