/*
 * Checks two rules. splitUnescaped keeps an escaped separator, backslash included, inside its part
 * and gives an empty last part after a trailing separator. removeAll deletes every occurrence, and
 * leaves an empty string when the whole input matches.
 */
package org.dmfs.text;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest
{
	@Test
	public void splitsAtUnescapedSeparatorsAndRemovesWholeMatches() throws Exception
	{
		assertEquals(Arrays.asList("a\\,b", "c", ""), StringUtils.splitUnescaped("a\\,b,c,", ","));

		assertEquals("ab", StringUtils.removeAll("a\r\nb\r\n", "\r\n"));
		assertEquals("", StringUtils.removeAll("x", "x"));
	}
}
