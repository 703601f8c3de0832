package org.dmfs.text;

import android.text.TextUtils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public final class StringUtils
{
	/**
	 * Returns the first index at or after fromIndex whose character occurs in anyOf, or -1 for a
	 * null or empty s or no match.
	 */
	public static int indexOfAny(String s, int fromIndex, String anyOf)
	{
		if (TextUtils.isEmpty(s))
		{
			return -1;
		}
		final int l = s.length();
		
		for (int i = fromIndex; i < l; ++i)
		{
			int idx = anyOf.indexOf(s.charAt(i));
			if (idx >= 0)
			{
				return i;
			}
		}
		return -1;
	}
	
	
	public static int indexOfAnyChar(String s, int fromIndex, char... anyOf)
	{
		if (TextUtils.isEmpty(s))
		{
			return -1;
		}
		final int l = s.length();
		
		String a = new String(anyOf);
		for (int i = fromIndex; i < l; ++i)
		{
			int idx = a.indexOf(s.charAt(i));
			if (idx >= 0)
			{
				return i;
			}
		}
		return -1;
	}
	
	
	public static String join(String separator, Iterable<String> strings)
	{
		// only calculate strings length once
		int length = 0;
		int count = 0;
		for (String s : strings)
		{
			length += s.length();
			++count;
		}
		
		// If every string is empty the result is empty, separators included, so three empty
		// strings give "" rather than two separators.
		if (length == 0)
		{
			return "";
		}
		
		StringBuilder builder = new StringBuilder(length + separator.length() * (count - 1));
		boolean first = true;
		for (String s : strings)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				builder.append(separator);
			}
			builder.append(s);
		}
		return builder.toString();
	}
	
	
	public static String join(String separator, String... strings)
	{
		// Capacity is a guess of four characters per element; the builder grows as needed.
		StringBuilder builder = new StringBuilder(strings.length * (separator.length() + 4));
		boolean first = true;
		for (String s : strings)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				builder.append(separator);
			}
			builder.append(s);
		}
		return builder.toString();
		
	}
	
	
	/**
	 * Concat all strings together without a separator.
	 */
	public static String concat(Iterable<String> strings)
	{
		// only calculate strings length once
		int length = 0;
		for (String s : strings)
		{
			length += s.length();
		}
		
		if (length == 0)
		{
			return "";
		}
		
		StringBuilder builder = new StringBuilder(length);
		for (String s : strings)
		{
			builder.append(s);
		}
		return builder.toString();
	}
	
	
	/**
	 * Join byte[] as hex.
	 */
	public static String joinHex(String separator, byte[] bytes)
	{
		List<String> list = new ArrayList<String>();
		if (bytes != null)
		{
			for (byte b : bytes)
			{
				// Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff" and the
				// last two characters give "ff"; the leading 0 pads 10 to "0a".
				String s = "0" + Integer.toHexString(b);
				list.add(s.substring(s.length() - 2, s.length()));
			}
		}
		return TextUtils.join(separator, list);
	}
	
	
	/**
	 * Remove the quotes around a string.
	 * 
	 * @param s
	 *            The string to be processed.
	 * @return The unquoted string.
	 */
	public static String unquote(String s)
	{
		// A string shorter than two characters is returned untrimmed, because it cannot hold a
		// pair of quotes.
		if (s == null || s.length() < 2)
		{
			return s;
		}
		String trimmed = s.trim();
		if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\""))
		{
			// The result is trimmed only when the quotes are removed; otherwise the original
			// string with its whitespace comes back.
			s = trimmed.substring(1, trimmed.length() - 1);
		}
		return s;
	}
	
	
	/**
	 * Parse a X509 certificate. It will be Base64-decoded first.
	 */
	public static X509Certificate parseCertificate(String s)
	{
		if (s == null)
		{
			return null;
		}
		try
		{
			// Only CertificateException is caught, so an error from the Base64 decoder propagates
			// to the caller.
			InputStream is = new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT));
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			return (X509Certificate) factory.generateCertificate(is);
		}
		catch (CertificateException e)
		{
			// certificate could not be parsed
		}
		return null;
	}
	
	
	/**
	 * Compute the digest of a string.
	 * 
	 * @param algo
	 *            The name of the digest algorithm.
	 * @param s
	 *            The string to be processed.
	 * @return The digest of the string or <code>null</code> if the algorithm is not available.
	 */
	public static byte[] digestOf(String algo, String s)
	{
		// Uses the platform default charset, so the same string can give different digests on
		// platforms with different charsets.
		return computeDigest(algo, s.getBytes());
	}
	
	
	private static byte[] computeDigest(String algo, byte[] s)
	{
		byte[] result = null;
		
		try
		{
			MessageDigest digest = MessageDigest.getInstance(algo);
			digest.update(s);
			result = digest.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			// unknown algorithm, return null
		}
		return result;
	}
	
	
	/**
	 * Splits the given string at each occurrence of the separator, unless the separator is escaped.
	 */
	public static ArrayList<String> splitUnescaped(String s, String separator)
	{
		int last = 0;
		int pos = 0;
		// where the search for the next separator starts; an escaped one keeps its segment open
		int from = 0;
		ArrayList<String> a = new ArrayList<String>();
		
		while (true)
		{
			pos = s.indexOf(separator, from);
			if (pos < 0)
			{
				break;
			}
			// A separator at the very start of a segment is never treated as escaped, even if it
			// follows a backslash.
			if (last != pos && isEscaped(s, pos))
			{
				from = pos + 1;
			}
			else
			{
				a.add(s.substring(last, pos));
				// Advances by one character, which fits only separators of length one.
				last = pos + 1;
				from = last;
			}
		}
		a.add(s.substring(last));
		return a;
	}
	
	
	/**
	 * Find out if a character is escaped by a backslash (escape character). If there are 2 or 4 etc backslashes before the character, then it is not escaped (the
	 * first backslash is escaped by the second). If there are 1, 3 etc backslashes, then the character is escaped.
	 */
	private static boolean isEscaped(String s, int pos)
	{
		int currentPos = pos - 1;
		// skip all preceding backslashes
		while (currentPos >= 0 && s.charAt(currentPos) == '\\')
		{
			--currentPos;
		}
		// an odd number of backslashes gives an even difference
		return (pos - currentPos) % 2 == 0;
	}
	
	
	/**
	 * Simple remove all known occurrences of a substring.
	 * 
	 * @param s
	 *            The string to remove from.
	 * @param substring
	 *            All occurrences of this will be removed.
	 * @return The new string with all occurrences of the substring removed.
	 */
	public static String removeAll(String s, String substring)
	{
		if (s == null || TextUtils.isEmpty(substring))
		{
			return s;
		}
		
		int lastPos = 0;
		int pos = 0;
		StringBuilder result = new StringBuilder(s.length());
		
		while (true)
		{
			pos = s.indexOf(substring, lastPos);
			if (pos < 0)
			{
				break;
			}
			result.append(s.substring(lastPos, pos));
			// Resumes after the whole match.
			lastPos = pos + substring.length();
		}
		
		// When nothing was found, the original string is returned unchanged.
		if (lastPos != 0)
		{
			result.append(s.substring(lastPos));
			s = result.toString();
		}
		
		return s;
	}
}
