package org.dmfs.webcal;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This activity simply starts {@link MainActivity} when it's created and finishes itself.
 */
public class DummyAuthenticatorActivity extends AccountAuthenticatorActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// call our main Activity
		startActivity(new Intent(this, MainActivity.class));
		// The account manager gets a successful result even though no account has been created
		// here; the user continues in MainActivity instead.
		setResult(RESULT_OK);
		finish();
	}
}
