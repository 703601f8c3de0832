/*
 * Holds two int constants named for title and description line limits.
 */
package org.dmfs.webcal;

public final class IntegerRes
{
	public static final int titleMaxLines = 2131558400;
	public static final int descriptionMaxLines = 2131558401;
}
