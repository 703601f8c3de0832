package org.dmfs.scan.core.digest;

import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.scan.core.ScanValue;

/**
 * A {@link ScanValue} that stores a digest. It needs to be primed to use a {@link DigestStrategy}.
 * 
 */
public final class DigestValue extends ScanValue
{
	private final DigestStrategy strategy;
	/**
	 * Replaced, not changed in place, by each xor update.
	 */
	private byte[] digest;

	public DigestValue(DigestStrategy strategy, byte[] digest)
	{
		this.strategy = strategy;
		this.digest = digest;
	}

	@Override
	public final ScanStrategy getStrategy()
	{
		return strategy;
	}

	@Override
	public final void setValue(Object value)
	{
		this.digest = (byte[]) value;
	}

	public final void setDigest(byte[] digest)
	{
		this.digest = digest;
	}

	public final byte[] getDigest()
	{
		// A copy is returned so a caller cannot change the stored digest.
		byte[] copy = new byte[digest.length];
		System.arraycopy(digest, 0, copy, 0, copy.length);
		return copy;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.ScanValue#toString()
	 */
	@Override
	public final String toString()
	{
		// Leading zero bytes are dropped by the BigInteger conversion, so the hex string may be
		// shorter than twice the digest length.
		return DigestUtils.toHex(digest);
	}
}
