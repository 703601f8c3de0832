/*
 * Contract for the class that SecretProviderLoader instantiates by name: it returns secret strings
 * by key and builds Secret objects.
 */
package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;

public interface SecretProvider
{
    public String getSecretString(String key);


    public Secret createSecret(Context context, String name, SecretKeySource keyProvider);
}
