package org.dmfs.mimedir;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes strings to an OutputStream, folding lines that exceed the line length. It keeps track of the number of chars in a line.
 */
public final class FoldingWriter
{

	private final static byte[] CRLF =
	{ '\r', '\n' };

	private final static byte[] CRLF_SPACE =
	{ '\r', '\n', ' ' };

	private final OutputStream out;
	/**
	 * Length counts characters, not bytes, and the continuation space counts toward it.
	 */
	private final int lineLength;

	/**
	 * Indicates, whether the previous string filled up a complete line starting from the current column.
	 */
	private boolean lineFull = false;
	/**
	 * Characters written on the current physical line. writeLine resets it to 0.
	 */
	private int column = 0;


	/**
	 * Instantiates a {@link FoldingWriter} for the given {@link OutputStream}.
	 * 
	 * @param out
	 *            The {@link OutputStream} to write to.
	 */
	public FoldingWriter(OutputStream out)
	{
		this.out = out;
		this.lineLength = 77;
	}


	/**
	 * Mark this writer to use folded lines. This is useful to explicitly mark folding for encoded values.
	 */
	public final FoldingWriter setNeedsFold()
	{
		// Forces a fold before the next non-empty write unless the line is still empty.
		lineFull = true;
		return this;
	}


	/**
	 * Write the given string to the {@link OutputStream}.
	 * 
	 * @param str
	 *            The string to write.
	 * @return This {@link FoldingWriter}.
	 */
	public final FoldingWriter write(String str)
	{
		try
		{
			if (str == null || str.length() == 0)
			{
				return this;
			}

			final int strLength = str.length();

			// fold if the last write has filled the line
			if (lineFull && column != 0)
			{
				out.write(CRLF_SPACE);
				column = 1; // the space just written counts already
			}

			// fold if we reach the end of the line
			if (column + strLength > lineLength)
			{
				// write out string in segments - folding them
				int segStart = 0;
				int segLength;
				do
				{
					// write a segment
					int segEnd = Math.min(segStart + lineLength - column, strLength);
					if (segEnd < strLength && Character.isHighSurrogate(str.charAt(segEnd - 1)))
					{
						// a surrogate pair stays on one line
						--segEnd;
					}
					segLength = segEnd - segStart;

					// TODO: we really should try to avoid this temporary substring (and the substrings in writeLine)
					out.write(str.substring(segStart, segEnd).getBytes());

					// advance start if we are not at the end of the string
					if (segEnd < strLength)
					{
						// line is folded, write new line and space
						out.write(CRLF_SPACE);
						column = 1; // the space just written counts already
						segStart = segEnd;
					}
					else
					{
						break;
					}
				}
				while (true);

				column += segLength;
			}
			else
			{
				// write the string the line
				out.write(str.getBytes());
				column += strLength;
			}

			// A write that exactly fills the line defers the fold to the next non-empty write, so
			// no empty continuation line is produced.
			lineFull = (column == lineLength);

			return this;
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}


	/**
	 * Write the given string, followed by CRLF to the {@link OutputStream}. This is used to terminate the data section of a line, if necessary or desired.
	 * 
	 * @param str
	 *            The string to write.
	 * @return This {@link FoldingWriter}.
	 */
	public final FoldingWriter writeLine(String str)
	{
		try
		{
			write(str);
			out.write(CRLF);

			// reset line state
			column = 0;

			return this;
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}


	/**
	 * Rethrows the given exception without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
