/*
 * Helpers for digest bytes: hex rendering and bytewise XOR.
 */
package org.dmfs.scan.core.digest;

import java.math.BigInteger;

public final class DigestUtils
{

	public static final byte[] SEED = "examplecorp".getBytes();
	
	public static String toHex(byte[] digest)
	{
		// Signum 1 reads the bytes as unsigned; leading zero bytes give no leading hex zeros.
		return new BigInteger(1, digest).toString(16);
	}

	public static byte[] xor(byte[] target, byte[] source)
	{
		// The result has the shorter input's length.
		int length = Math.min(target.length, source.length);
		byte[] newTarget = new byte[length];
		for (int i = 0; i < length; ++i)
		{
			newTarget[i] = (byte) (target[i] ^ source[i]);
		}
		return newTarget;
	}

}
