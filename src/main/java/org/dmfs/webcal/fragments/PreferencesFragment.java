package org.dmfs.webcal.fragments;

import org.dmfs.webcal.R;

import android.os.Bundle;
import android.preference.PreferenceFragment;


/**
 * The settings: the catalog's location and the sync options, stored in the app's default preferences.
 */
public class PreferencesFragment extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stored under the package name plus "_preferences", the file the tests read and write.
		addPreferencesFromResource(R.xml.preferences);
	}
}
