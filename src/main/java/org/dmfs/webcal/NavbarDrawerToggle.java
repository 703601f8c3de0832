/*
 * Extends the support drawer toggle so that opening the drawer sets the navbar title and closing
 * it restores the title from the activity's getNavTitle. Both cases invalidate the options menu
 * before the base class handles the event.
 */
package org.dmfs.webcal;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

final class NavbarDrawerToggle extends ActionBarDrawerToggle
{

	final NavbarActivity activity;


	/**
	 * The navbar activity is kept separately from the plain Activity that goes to the base
	 * constructor.
	 */
	NavbarDrawerToggle(NavbarActivity navbarActivity, Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerRes,
		int closeDrawerRes)
	{
		super(activity, drawerLayout, drawerImageRes, openDrawerRes, closeDrawerRes);
		this.activity = navbarActivity;

	}


	@Override
	public final void onDrawerOpened(View drawerView)
	{
		// Set the title on the action bar when the drawer opens
		activity.setTitle(Strings.navbarTitle);
		activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
		super.onDrawerOpened(drawerView);
	}


	@Override
	public final void onDrawerClosed(View view)
	{
		String navTitle = activity.getNavTitle();
		activity.setTitle(navTitle);
		activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
		super.onDrawerClosed(view);
	}
}
