package org.dmfs.android.authenticator.obfuscation;

/**
 * Turns a text into a form that doesn't show it, and back. The context is mixed in, so only the same context restores the text.
 */
public abstract class Obfuscator
{
	public abstract String obfuscate(String context, String text);


	public abstract String deobfuscate(String context, String text);
}
