package org.dmfs.mimedir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.dmfs.mimedir.exceptions.InvalidContentLineException;
import org.dmfs.text.QuotedPrintable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MimeDirRulesTest
{
	private static String unfold(String text) throws Exception
	{
		return new String(new UnfoldingInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).readAllBytes(), StandardCharsets.UTF_8);
	}


	@Test
	public void unfoldsFoldedLines() throws Exception
	{
		assertEquals("DESCRIPTION:a long line\r\nUID:1\r\n", unfold("DESCRIPTION:a lo\r\n ng line\r\nUID:1\r\n"));
		assertEquals("DESCRIPTION:a long line\r\nUID:1", unfold("DESCRIPTION:a lo\r\n\tng line\r\nUID:1"));
	}


	@Test
	public void decodesQuotedPrintable() throws Exception
	{
		assertEquals("caf\u00e9 bar", new String(QuotedPrintable.decode("caf=C3=A9 =\r\nbar"), StandardCharsets.UTF_8));
	}


	@Test
	public void parsesContentLines() throws Exception
	{
		ContentLine line = new ContentLine("item1.tel;TYPE=HOME,WORK:+1 555", 0);
		assertEquals("TEL", line.getName());
		assertEquals("+1 555", line.getValue());
		assertTrue(line.hasParameterValue("TYPE", "WORK"));

		assertEquals("hello", new ContentLine("NOTE;ENCODING=B:aGVsbG8=", 0).getDecodedValue());
		assertEquals("", new ContentLine("NOTE;ENCODING=B:", 0).getDecodedValue());

		// relaxed mode takes spaces around parameters
		assertEquals("x", new ContentLine("NOTE; LANGUAGE = de : x", 1).getValue());
		// and a value that keeps a quoted-printable soft line break
		assertEquals("a=\r\nb", new ContentLine("NOTE;ENCODING=QUOTED-PRINTABLE:a=\r\nb", 1).getValue());
		for (String bad : new String[] { "NOTE; LANGUAGE = de : x", ":no name", "NOTE:bell\u0007", "NOTE:a\r\nb" })
		{
			try
			{
				new ContentLine(bad, 0);
				fail(bad);
			}
			catch (InvalidContentLineException e)
			{
				// expected
			}
		}
	}


	@Test
	public void writesContentLines() throws Exception
	{
		// with feature 128 the values of a parameter are written as one list
		ContentLine line = new ContentLine("tel;TYPE=HOME,WORK:+1 555", 128);
		assertTrue(line.toString(), line.toString().matches("TEL;TYPE=(HOME,WORK|WORK,HOME):\\+1 555"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		line.writeTo(new FoldingWriter(out));
		assertEquals(line.toString() + "\r\n", out.toString("UTF-8"));

		// a line of a name alone has an empty value
		assertEquals("NOTE:", new ContentLine(null, "NOTE").toString());

		// a long line is folded between two characters, never inside one
		String value = new String(new char[76]).replace('\0', 'x') + "\ud83d\ude00y";
		out.reset();
		new FoldingWriter(out).writeLine(value);
		assertEquals(value + "\r\n", unfold(out.toString("UTF-8")));
	}
}
