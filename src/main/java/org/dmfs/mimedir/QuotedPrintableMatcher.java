/*
 * Gives each thread its own reusable matcher that finds "quoted-printable" in any letter case.
 */
package org.dmfs.mimedir;

import java.util.regex.Pattern;

final class QuotedPrintableMatcher extends ThreadLocal
{

	@Override
	public final Object initialValue()
	{
		// Bound to empty input, so callers must reset it before searching.
		return Pattern.compile("[Qq][Uu][Oo][Tt][Ee][Dd]-[Pp][Rr][Ii][Nn][Tt][Aa][Bb][Ll][Ee]").matcher("");
	}
}
