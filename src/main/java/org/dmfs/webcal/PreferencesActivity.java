/*
 * Shows a PreferencesFragment in this activity's container and makes the action bar's home button
 * close the screen.
 */
package org.dmfs.webcal;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import org.dmfs.webcal.fragments.PreferencesFragment;

public class PreferencesActivity extends FragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.preferencesActivity);

		// Replace rather than add, so a re-created activity swaps out any fragment restored into
		// the container.
		getFragmentManager().beginTransaction().replace(IdRes.preferencesContainer, new PreferencesFragment()).commit();

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The home item is the up arrow enabled in onCreate.
			case android.R.id.home:
			{
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
