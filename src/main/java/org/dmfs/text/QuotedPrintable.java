/*
 * Decodes quoted-printable text into bytes. decode cuts the input after each CRLF and passes every
 * piece to decodeChunk, which writes into one shared buffer from the running offset: it copies
 * literal text, turns =XX escapes into single bytes and drops soft line breaks, then decode trims
 * the buffer to the bytes written.
 */
package org.dmfs.text;

import java.util.regex.Pattern;

/**
 * Class offering methods to decode quoted-printable values.
 */
public abstract class QuotedPrintable
{
	private final static Pattern upperHexEscape = Pattern.compile("^=[A-F0-9][A-F0-9]");
	private final static Pattern lowerHexEscape = Pattern.compile("^=[a-f0-9][a-f0-9]");
	/**
	 * Matches an equals sign, optional tabs or spaces, then CRLF.
	 */
	private final static Pattern softLineBreak = Pattern.compile("^=[\\x09\\x20]*\\x0D\\x0A");
	
	
	/**
	 * Returns the buffer offset just past the last byte written for this chunk.
	 */
	private static int decodeChunk(String s, byte[] dest, int offset) throws QuotedPrintableException
	{
		int at = 0;
		int len = s.length();
		int substLen = s.length();
		int indexOfEquals;
		
		// the option set is fixed to 9: flag 1 (accept lower case hex escapes) is set, flag 2 (tolerate malformed escapes) is not
		for (;(indexOfEquals = s.indexOf("=", at)) != - 1; indexOfEquals++)
		{
			// An escape needs two more characters; "=4" at the end throws.
			if (indexOfEquals + 2 < len)
			{
				if (upperHexEscape.matcher(s.substring(indexOfEquals)).lookingAt() || (Flags.hasFlags(9, 1) && lowerHexEscape.matcher(s.substring(indexOfEquals)).lookingAt()))
				{
					System.arraycopy(s.getBytes(), at, dest, offset, indexOfEquals - at);
					offset += indexOfEquals - at;
					// For example "=3D" parses as hex 3D, which is 61, the byte for '='.
					dest[offset++] = (byte) Integer.parseInt(s.substring(indexOfEquals + 1, indexOfEquals + 3), 16);
					at = indexOfEquals + 3;
					
				}
				else if (softLineBreak.matcher(s.substring(indexOfEquals)).lookingAt())
				{
					System.arraycopy(s.getBytes(), at, dest, offset, indexOfEquals - at);
					offset += indexOfEquals - at;
					// Resumes after the LF ending the break; each chunk ends at its CRLF.
					at = s.indexOf("\n", indexOfEquals) + 1;
				}
				else if (Flags.hasFlags(9, 2))
				{
					System.arraycopy(s.getBytes(), at, dest, offset, indexOfEquals + 3 - at);
					offset += indexOfEquals + 3 - at;
					at = indexOfEquals + 3;
				}
				else
				{
					throw new QuotedPrintableException("illegal characters after equals sign");
				}
			}
			else if (Flags.hasFlags(9, 2))
			{
				break;
			}
			else
			{
				throw new QuotedPrintableException("premature ending");
			}
		}
		if (at < len)
		{
			System.arraycopy(s.getBytes(), at, dest, offset, len - at);
		}
		// Equals the offset advanced by the tail copied above, which the copy itself leaves
		// unchanged.
		return substLen + offset - at;
	}
	
	
	/**
	 * Decodes quoted-printable values.
	 * 
	 * @param data
	 *            The quoted-printable input String that has to be decoded.
	 * @return A byte[] containing the decoded data.
	 */
	public static byte[] decode(String data) throws QuotedPrintableException
	{
		int offset = 0;
		int i = 0;
		byte[] tmp = new byte[data.length()];
		
		// Each chunk keeps its trailing CRLF, so a soft break can match at its end.
		for (int endIndex; (endIndex = data.indexOf("\r\n", i)) != - 1; i = endIndex + 2)
		{
			offset = decodeChunk(data.substring(i, endIndex + 2), tmp, offset);
		}
		
		offset = decodeChunk(data.substring(i), tmp, offset);
		byte[] buffer = new byte[offset];
		System.arraycopy(tmp, 0, buffer, 0, offset);
		
		return buffer;
	}
}
