/*
 * Folds each unfolded line a DigestScanner delivers into a running digest. Every line that the
 * optional LineFilter does not ignore is hashed on its own, and that hash is XORed into the
 * DigestValue. Because of this the result does not depend on line order, and a line seen twice
 * cancels itself out. createValue seeds each value with the digest of empty input, and
 * createScanner hands out DigestScanners bound to this strategy. matchScanner always returns true,
 * so the engine keeps the scanner.
 */
package org.dmfs.scan.core.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.scan.core.ScanValue;
import org.dmfs.scan.core.Scanner;
import org.dmfs.stream.LineUnfoldFilter;
import org.dmfs.stream.Sink;
import org.dmfs.stream.SinkFilter;

/**
 * This {@link ScanStrategy} uses a digest to identify arbitrary features.
 * 
 */
public final class DigestStrategy extends ScanStrategy
{

	private final MessageDigest digester;
	/**
	 * Digest of zero bytes, computed once in the constructor; digest() also resets the digester
	 * for the later per-line calls.
	 */
	private final byte[] emptyDigest;
	/**
	 * Null means no line is ignored.
	 */
	private final LineFilter filter;

	public DigestStrategy() throws NoSuchAlgorithmException
	{
		// use MD5 per default
		this("MD5", null);
	}

	private DigestStrategy(String algorithm, LineFilter filter) throws NoSuchAlgorithmException
	{
		this.digester = MessageDigest.getInstance(algorithm);
		this.emptyDigest = digester.digest();
		this.filter = filter;
	}

	public DigestStrategy(LineFilter filter) throws NoSuchAlgorithmException
	{
		this("MD5", filter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dmfs.scan.core.ScanStrategy#createValue()
	 */
	@Override
	public final ScanValue createValue()
	{
		// copy the empty digest
		byte[] newDigest = new byte[emptyDigest.length];
		System.arraycopy(emptyDigest, 0, newDigest, 0, newDigest.length);

		return new DigestValue(this, newDigest);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dmfs.scan.core.ScanStrategy#createScanner(org.dmfs.stream.Sink)
	 */
	@Override
	public final Scanner createScanner(Sink source)
	{
		return new DigestScanner(source, this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.ScanStrategy#matchScanner(org.dmfs.scan.core.ScanValue, org.dmfs.scan.core.Scanner,
	 * org.dmfs.stream.SinkFilter)
	 */
	@Override
	protected final boolean matchScanner(ScanValue scanValue, Scanner scanner, SinkFilter selector)
	{
		try
		{
			LineUnfoldFilter myFilter = (LineUnfoldFilter) selector;

			DigestValue myValue = (DigestValue) scanValue;
			String exactMatch = myFilter.getString();
			// lines excluded by the filter don't change the digest
			if ((filter == null) || !filter.isIgnored(exactMatch))
			{

				// digest(byte[]) hashes only this line and resets the digester, so nothing carries
				// over between lines; getBytes uses the platform default charset.
				byte[] matchDigest = digester.digest(exactMatch.getBytes());

				// DigestUtils.xor truncates to the shorter array, but both arrays come from the
				// same digester here, so no bytes are lost.
				myValue.setDigest(DigestUtils.xor(myValue.getDigest(), matchDigest));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			System.err.println("Unsupported encoding detected. exactMatch=" + new String(selector.getBytes()));
		}
		// Always true, so ScanEngine.onComplete never removes a DigestScanner because of a line.
		return true;
	}
}
