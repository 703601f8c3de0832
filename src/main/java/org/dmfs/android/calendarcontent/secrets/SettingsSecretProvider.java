package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;


/**
 * Reads the secrets from the app's settings: the string resource <code>org_dmfs_android_calendarcontent_secret_&lt;name&gt;</code>, empty when
 * missing.
 */
public final class SettingsSecretProvider implements SecretProvider
{
	@Override
	public String getSecretString(String key)
	{
		// the settings need a context, see createSecret
		return null;
	}


	@Override
	public Secret createSecret(Context context, String name, SecretKeySource keyProvider)
	{
		// getIdentifier returns 0 for a missing resource, which gives an empty secret here instead
		// of an exception.
		int id = context.getResources().getIdentifier("org_dmfs_android_calendarcontent_secret_" + name, "string", context.getPackageName());
		return new Secret(context, keyProvider, id == 0 ? "" : context.getString(id));
	}
}
