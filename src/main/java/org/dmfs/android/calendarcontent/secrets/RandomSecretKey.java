/*
 * Supplies a key of 127 random ASCII characters, which Secret reads through getKey when it creates
 * or unlocks a value.
 */
package org.dmfs.android.calendarcontent.secrets;

import java.security.SecureRandom;
import java.util.Random;

public final class RandomSecretKey implements SecretKeySource
{
    private final String key;


    /**
     * Each character is a SecureRandom value from 0 to 127, so control characters can appear as
     * well as printable ones.
     */
    private static String generateRandomString(int length)
    {
        Random gen = new SecureRandom();
        StringBuilder res = new StringBuilder(127);
        while (length-- > 0)
        {
            // we allow only ASCII characters
            res.append((char) gen.nextInt(128));
        }
        return res.toString();
    }


    public RandomSecretKey()
    {
        key = generateRandomString(127);
    }


    final String getKey()
    {
        return key;
    }

}
