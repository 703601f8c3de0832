/*
 * Holds one int constant, animFirst, for other code to reference statically.
 */
package org.dmfs.webcal;

public final class AnimRes
{
	public static final int animFirst = 2131034112;
}
