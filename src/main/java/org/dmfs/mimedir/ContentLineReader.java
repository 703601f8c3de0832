package org.dmfs.mimedir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;

import org.dmfs.text.Flags;
import org.dmfs.text.StringUtils;

/**
 * Reads content lines. Takes care of unfolding etc.
 * 
 */
public class ContentLineReader
{
	private final int flags;
	private final String charsetName;

	/**
	 * Per-thread matcher for the quoted-printable encoding parameter.
	 */
	private final static ThreadLocal matcherCache = new QuotedPrintableMatcher();

	private final ArrayList<String> lines = new ArrayList<String>();
	private BufferedReader reader;
	private final boolean quotedPrintable;


	public ContentLineReader(InputStream inputStream, String charsetName, int flags) throws UnsupportedEncodingException
	{
		// The 20480-char buffer must cover the mark limits below so reset() can step back over one
		// character.
		reader = new BufferedReader(new InputStreamReader(inputStream, charsetName), 20480);
		this.charsetName = charsetName;
		this.flags = flags;

		// Flag bit 1 enables quoted-printable soft line breaks.
		quotedPrintable = Flags.hasFlags(this.flags, 1);
	}


	/**
	 * Read a content line from underlying stream. Takes care of unfolding etc.
	 * 
	 * @return The unfolded content line or <code>null</code> at the end of the stream.
	 * 
	 * @throws IOException
	 */
	public final String readContentLine() throws IOException
	{
		// Per-thread because a Matcher keeps state and must not be shared across threads.
		final Matcher matcher = (Matcher) matcherCache.get();
		String firstLine;

		final BufferedReader reader = this.reader;
		String line = reader.readLine();
		if (line == null)
		{
			// no line read
			return null;
		}
		firstLine = line;

		lines.clear();
		lines.add(firstLine);

		// 1. If the line is quoted printable and ends with '=', the next line continues it.
		// 2. If the next line starts with ' ' or '\t', it is folded into the current content line.

		boolean foldQp = false;
		if (quotedPrintable)
		{
			// Soft breaks only apply when the line declares quoted-printable encoding and ends
			// with '='.
			String trimmed = firstLine.trim();
			matcher.reset(trimmed);
			if (matcher.find())
			{
				if (trimmed.endsWith("="))
				{
					// QP folding is active and line ends with =. Fold it!
					foldQp = true;
				}
			}

		}

		// fold lines

		reader.mark(20480);
		char[] ch = new char[1];
		int read = reader.read(ch);

		while (read == 1)
		{
			// A non-blank first character ends the content line unless a soft break is pending, in
			// which case it belongs to the continuation.
			if (ch[0] != ' ' && ch[0] != '\t' || foldQp)
			{
				if (quotedPrintable && foldQp)
				{
					// soft line break, keep the line break and the first character of the next line
					lines.add("\r\n");
					lines.add(new String(ch));

					String nextLine = reader.readLine();

					if (nextLine != null)
					{
						lines.add(nextLine);
					}

					// check whether next line must be folded
					if ((nextLine != null && nextLine.trim().endsWith("=")) || (nextLine == null || nextLine.length() == 0) && ch[0] == '=')
					{
						foldQp = true;
					}
					else
					{
						foldQp = false;
					}
				}
				else
				{
					try
					{
						// the next line starts a new content line
						reader.reset();
						break;
					}
					catch (IOException ex)
					{
						// reset failed, drop what we have and continue with the next line
						lines.clear();

						line = reader.readLine();
						if (line != null)
						{
							lines.add(line);
							foldQp = false;
							if (quotedPrintable)
							{
								String trimmed = line.trim();
								matcher.reset(trimmed);
								if (matcher.find())
								{
									if (trimmed.endsWith("="))
									{
										// QP folding is active and line ends with =. Fold it!
										foldQp = true;
									}
								}

							}

						}

					}
				}
			}
			else
			{
				// folded line, append it without the leading white space
				String nextLine = reader.readLine();

				if (nextLine != null)
				{
					lines.add(nextLine);
				}
			}
			reader.mark(20480);
			read = reader.read(ch);
		}

		return StringUtils.concat(lines);
	}


	/**
	 * Sets the content stream.
	 * 
	 * @param inputStream
	 *            The stream to read from.
	 * @throws UnsupportedEncodingException
	 */
	public final void setStream(InputStream inputStream) throws UnsupportedEncodingException
	{
		reader = new BufferedReader(new InputStreamReader(inputStream, charsetName), 20480);
		// The charset given at construction is reused.
		lines.clear();
	}
}
