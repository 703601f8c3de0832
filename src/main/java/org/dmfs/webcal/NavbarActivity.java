package org.dmfs.webcal;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupMenu;

import android.support.v4.app.FragmentActivity;

/**
 * Navigation Bar base class. Subclasses must add a {@link DrawerLayout} with id <code>IdRes.drawerLayout</code> and a {@link ListView} with id
 * <code>IdRes.navList</code> to their layout.
 */
public abstract class NavbarActivity extends FragmentActivity implements OnItemClickListener
{
	protected static final String TAG = "NavbarActivity";
	protected DrawerLayout drawerLayout;
	ListView navList;
	private ActionBarDrawerToggle drawerToggle;


	/**
	 * Implement this method in subclass to return the title of the currently active navbar item.
	 */
	protected abstract String getNavTitle();


	/**
	 * Called when an item has been clicked in the navigation list. The default implementation closes the drawer. Return <code>true</code> if the clicked item
	 * should be checked, or return <code>false</code> to clear the checked item in the navigation.
	 * 
	 * @param itemId
	 *            The id of the {@link MenuItem} that has been selected.
	 * @return <code>true</code> if the clicked item should be checked, <code>false</code> otherwise.
	 */
	protected boolean onNavItemSelected(long itemId)
	{
		drawerLayout.closeDrawer(navList);
		return false;
	}


	/**
	 * Checks the item at the given position.
	 */
	protected final void checkItem(int position)
	{
		navList.setItemChecked(position, true);
	}


	/**
	 * Checks an item by its id.
	 */
	protected final void checkItemById(long itemId)
	{
		// Only the first item with a matching id is checked; if none matches, the checked state
		// stays unchanged.
		int itemCount = navList.getCount();
		for (int i = 0; i < itemCount; ++i)
		{
			if (navList.getItemIdAtPosition(i) == itemId)
			{
				navList.setItemChecked(i, true);
				break;
			}
		}
	}


	protected final String getTitleForId(long itemId)
	{
		int itemCount = navList.getCount();
		for (int i = 0; i < itemCount; ++i)
		{
			if (navList.getItemIdAtPosition(i) == itemId)
			{
				// Assumes the adapter's items are MenuItems, as set up by initNavbar, and that
				// their titles are Strings.
				return (String) ((MenuItem) navList.getAdapter().getItem(i)).getTitle();
			}
		}
		// Returns null when no navigation item has this id.
		return null;

	}


	/**
	 * Initializes the navigation bar.
	 */
	protected final void initNavbar()
	{
		drawerLayout = (DrawerLayout) findViewById(IdRes.drawerLayout);
		navList = (ListView) findViewById(IdRes.navList);

		// A PopupMenu is used only to obtain an empty Menu that the navigation resource can be
		// inflated into; it is never shown.
		Menu menu = new PopupMenu(this, null).getMenu();
		getMenuInflater().inflate(MenuRes.navigation, menu);

		// remove invisible elements
		for (int i = 0, s = menu.size(); i < s;)
		{
			MenuItem item = menu.getItem(i);
			if (!item.isVisible())
			{
				menu.removeItem(item.getItemId());
				--s;
			}
			else
			{
				++i;
			}
		}

		MenuListAdapter adapter = new MenuListAdapter(this, this, LayoutRes.navbarItem, menu);

		// set a custom adapter
		navList.setAdapter(adapter);

		drawerToggle = new NavbarDrawerToggle(this, this, drawerLayout, DrawableRes.icDrawer, StringRes.drawerOpen,
			StringRes.drawerClose);

		// Set the drawer toggle as the DrawerListener
		drawerLayout.setDrawerShadow(DrawableRes.drawerShadow, GravityCompat.START);
		drawerLayout.setDrawerListener(drawerToggle);

		navList.setOnItemClickListener(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}


	/**
	 * Opens the navbar.
	 */
	protected final void openDrawer()
	{
		drawerLayout.openDrawer(navList);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The toggle must be informed of configuration changes.
		drawerToggle.onConfigurationChanged(newConfig);
	}


	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		if (onNavItemSelected(id))
		{
			// check the clicked item
			checkItem(position);
		}
		else
		{
			// no item is checked
			checkItem(-1);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle consumes the home button so it opens and closes the drawer instead of
		// navigating up.
		if (drawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle after the instance state has been restored, so the indicator matches
		// the restored drawer state.
		drawerToggle.syncState();
	}
}
