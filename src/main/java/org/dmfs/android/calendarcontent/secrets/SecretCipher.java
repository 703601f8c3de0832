package org.dmfs.android.calendarcontent.secrets;

import android.util.Base64;

import java.security.SecureRandom;

import org.dmfs.android.authenticator.obfuscation.Obfuscator;

/**
 * An Obfuscator for {@link Secret}.
 * 
 * 
 */
public final class SecretCipher extends Obfuscator
{

    private final static byte[] literalKey = "YOUR_LITERAL_KEY".getBytes();

    private final static byte[] tableKey = new byte[258];

    /**
     * randomKeyA is drawn once per class load and randomKeyB once per instance, so a string can
     * only be restored by the same SecretCipher instance and with the same context.
     */
    private final static byte[] randomKeyA = generateRandomBytes(256);
    private final byte[] randomKeyB = generateRandomBytes(217);


    private static byte[] generateRandomBytes(int bytes)
    {
        SecureRandom random = new SecureRandom();
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return b;
    }


    /**
     * The result is as long as input, and the key repeats cyclically; an empty key would make i %
     * keylength throw ArithmeticException.
     */
    private static byte[] xorBytes(byte[] input, byte[] key)
    {
        byte[] res = new byte[input.length];
        int keylength = key.length;
        for (int i = 0, count = input.length; i < count; ++i)
        {
            res[i] = (byte) (input[i] ^ key[i % keylength]);
        }

        return res;
    }


    @Override
    public final String obfuscate(String context, String plaintext)
    {
        if (plaintext != null && plaintext.length() != 0)
        {
            // Because the output length follows the first argument, the mask is 256 bytes long,
            // like randomKeyA; for a 300-byte plaintext, bytes 256 to 299 reuse mask bytes 0 to
            // 43.
            byte[] mask = xorBytes(xorBytes(randomKeyA, literalKey), xorBytes(randomKeyB, tableKey));
            byte[] raw = xorBytes(plaintext.getBytes(), mask);
            if (context != null && context.length() > 0)
            {
                raw = xorBytes(raw, context.getBytes());
            }
            return Base64.encodeToString(raw, Base64.NO_WRAP);
        }
        else
        {
            return plaintext;
        }
    }


    @Override
    public final String deobfuscate(String context, String obfuscated)
    {
        if (obfuscated != null && obfuscated.length() != 0)
        {
            // XOR is its own inverse and the two layers commute, so undoing the context before the
            // mask still restores the original bytes.
            byte[] raw = Base64.decode(obfuscated, Base64.NO_WRAP);
            if (context != null && context.length() > 0)
            {
                raw = xorBytes(raw, context.getBytes());
            }
            byte[] mask = xorBytes(xorBytes(randomKeyA, literalKey), xorBytes(randomKeyB, tableKey));
            raw = xorBytes(raw, mask);
            return new String(raw);
        }
        else
        {
            return obfuscated;
        }
    }
}
