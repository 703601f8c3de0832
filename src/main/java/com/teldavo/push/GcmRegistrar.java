/*
 * Keeps a GCM registration id in the app's preferences and renews it when the app version changes.
 * registerIfNeeded checks the stored id and version on the calling thread. When either is stale,
 * it starts a TokenRegistrationTask thread. That task calls fetchRegistrationId, which registers
 * over the network and stores the id together with the version code it was made for.
 */
package com.teldavo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public final class GcmRegistrar
{
    public static void registerIfNeeded(Context context)
    {
        SharedPreferences prefs = GcmRegistrar.getPreferences(context);
        // Registers when the stored version differs from the current one or no id is stored.
        if (prefs.getInt("gcm_registration_id_app_version", -1) != GcmRegistrar.getAppVersionCode(context)
                || prefs.getString("gcm_registration_id", null) == null)
        {
            // The work runs on a new thread because registration blocks on the network; the stored
            // values change only after it succeeds.
            new Thread(new TokenRegistrationTask(context)).start();
        }
    }

    private static SharedPreferences getPreferences(Context context)
    {
        // The app's default preferences file.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    static String fetchRegistrationId(Context context, String senderId)
    {
        String registrationId = null;
        try
        {
            // register blocks on the network, so this must not run on the main thread.
            registrationId = GoogleCloudMessaging.getInstance(context).register(senderId);
            if (registrationId != null)
            {
                SharedPreferences prefs = GcmRegistrar.getPreferences(context);
                SharedPreferences.Editor e = prefs.edit();
                e.putString("gcm_registration_id", registrationId);
                // Storing the version code with the id lets registerIfNeeded renew the id after an
                // app update.
                e.putInt("gcm_registration_id_app_version", getAppVersionCode(context));
                e.commit();
            }
        }
        catch (IOException e)
        {
        }
        return registrationId;
    }

    private static int getAppVersionCode(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Returns 0 when the package is not found, so any stored version other than 0 causes a
            // new registration.
            return 0;
        }
    }
}
