/*
 * Runs on a background thread to register for push messages and report the registration id to a
 * push service. It initializes the secrets and gets the id through GcmRegistrar. It then builds a
 * JSON body with the base64-encoded id, the user's uid and the device language, and posts it with
 * a token taken from a newly created api_token secret. It stops without posting when no id is
 * returned or the body cannot be built.
 */
package com.teldavo.push;

import android.content.Context;
import android.util.Base64;

import java.util.Locale;

import org.dmfs.android.calendarcontent.utils.HttpHeader;
import org.dmfs.android.calendarcontent.utils.HttpPoster;
import org.dmfs.android.calendarcontent.utils.SecretsInitializer;
import org.dmfs.android.calendarcontent.secrets.RandomSecretKey;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProviderLoader;
import org.dmfs.android.calendarcontent.servicehelper.teldavo_v1.ServiceHelper;
import org.json.JSONException;
import org.json.JSONObject;

final class TokenRegistrationTask implements Runnable
{
    private final Context context;

    TokenRegistrationTask(Context context)
    {
        this.context = context;
    }

    @Override
    public final void run()
    {
        SecretsInitializer.initialize();
        String registrationId = GcmRegistrar.fetchRegistrationId(context, "YOUR_GCM_SENDER_ID");
        if (registrationId != null)
        {
            RandomSecretKey secretKey = new RandomSecretKey();
            Secret secret = SecretProviderLoader.INSTANCE.createSecret(context, "api_token", secretKey);
            secret.initialize(context, secretKey);
            JSONObject body = new JSONObject();
            try
            {
                // NO_WRAP keeps the base64 text on one line; getBytes uses the platform's default
                // charset.
                body.put("token", Base64.encodeToString(registrationId.getBytes(), Base64.NO_WRAP));
                ServiceHelper serviceHelper = new ServiceHelper(context, null);
                body.put("uid", serviceHelper.getUid());
                body.put("language", Locale.getDefault().getLanguage());
            }
            catch (JSONException e)
            {
                // A failed put drops this report, while the id stays stored, so registerIfNeeded
                // does not try again until the version code changes.
                return;
            }
            // The third argument carries the secret's value in the form Token token="…"; the
            // post's result is not checked, so this task does not retry a failed upload.
            HttpPoster.post("https://notifications.push-service.example/register-push-token", body.toString(),
                    "Token token=\"" + secret.getValue() + "\"", new HttpHeader("content-type", "application/json"));
        }
    }
}
