/*
 * Loads, once per process, the SecretProvider whose class name is held in the string resource
 * org_dmfs_android_calendarcontent_secret_provider, and forwards both public calls to it. The enum
 * singleton caches the instance in provider. loadProvider is synchronized, so concurrent first
 * calls create only one instance, and later calls reuse it whatever Context they pass.
 */
package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.content.res.Resources;

public enum SecretProviderLoader
{
    INSTANCE;

    private SecretProvider provider;


    private synchronized SecretProvider loadProvider(Context context)
    {
        try
        {
            if (provider == null)
            {
                Resources res = context.getResources();
                // getIdentifier returns 0 when the app defines no such string resource.
                int id = res.getIdentifier("org_dmfs_android_calendarcontent_secret_provider", "string", context.getPackageName());
                if (id == 0)
                {
                    throw new RuntimeException("could not instanitate secret provider, forgot to set org_dmfs_android_calendarcontent_secret_provider?");
                }
                String className = res.getString(id);
                // The named class needs an accessible no-argument constructor and must implement
                // SecretProvider; the reflection failures are rethrown as RuntimeException.
                provider = (SecretProvider) Class.forName(className).newInstance();
            }
            return provider;
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException("could not instanitate secret provider", e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("could not instanitate secret provider", e);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("could not instanitate secret provider", e);
        }
    }


    public final String getSecretString(Context context, String name)
    {
        return loadProvider(context).getSecretString(name);
    }


    public final Secret createSecret(Context context, String key, SecretKeySource keyProvider)
    {
        return loadProvider(context).createSecret(context, key, keyProvider);
    }
}
