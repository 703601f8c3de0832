/*
 * Shows either a pager over the sections of a catalog page or a list of starred items or
 * subscribed calendars, depending on the navigation item chosen. pageId, navItem and navTitle hold
 * that choice and survive recreation through the saved state. Each change anywhere in the calendar
 * content provider posts a MainActivityRefresher. refresh picks the view for the current
 * navigation item, queries its cursor and notifies the listeners. Opening a page item stays in
 * this activity, while other items open EventsPreviewActivity. Analytics sessions follow onStart
 * and onStop, and requestSync asks for a manual calendar sync on the TaskManager's thread.
 */
package org.dmfs.webcal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.dmfs.android.calendarcontent.provider.ContentItemUris;
import org.dmfs.android.calendarcontent.provider.SubscribedCalendarUris;
import org.dmfs.android.calendarcontent.utils.AccountHelper;
import org.dmfs.webcal.adapters.CalendarTreeAdapter;
import org.dmfs.webcal.adapters.EventPagerAdapter;
import org.dmfs.webcal.utils.transaction.TaskManager;
import org.dmfs.webcal.utils.transaction.Transaction;
import org.dmfs.webcal.utils.transaction.TransactionCallback;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teldavo.analytics.Tracker;
import com.teldavo.push.GcmRegistrar;


/**
 * The start: the catalog page with its sections, the favourites and the subscribed calendars, chosen in the navigation drawer.
 */
public class MainActivity extends NavbarActivity implements WebCalController
{
	final Handler handler = new Handler();
	/** flushes the analytics every minute while the activity runs */
	final Runnable refreshRunnable = new MainActivityPeriodicRefresh(this);

	/** the columns CalendarTreeAdapter reads, and the catalog item of each subscription */
	private static final String[] SUBSCRIPTIONS = { "_id", "title", "type", "icon_id", "season", "starred", "calendar_item_id" };

	private final TaskManager taskManager = new TaskManager();
	private final List<RefreshListener> listeners = new ArrayList<RefreshListener>();
	private EventPagerAdapter pagerAdapter;
	private CalendarTreeAdapter listAdapter;
	private ViewPager pager;
	private ListView list;
	/** the catalog page shown, 0 for the start page */
	private long pageId = 0;
	/**
	 * R.id.nav_calendars selects the catalog pager, nav_favorites the starred list, and any other
	 * item the subscriptions; settings never becomes the value.
	 */
	private long navItem = R.id.nav_calendars;
	private String navTitle;
	private final ContentObserver observer = new ContentObserver(handler)
	{
		@Override
		public void onChange(boolean selfChange)
		{
			handler.post(new MainActivityRefresher(MainActivity.this));
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			// Restored before the pager adapter is built, because the adapter takes the page id in
			// its constructor.
			pageId = savedInstanceState.getLong("page_id");
			navItem = savedInstanceState.getLong("nav_item");
		}
		setContentView(R.layout.main);
		initNavbar();
		pager = (ViewPager) findViewById(R.id.pager);
		list = (ListView) findViewById(android.R.id.list);
		pagerAdapter = new EventPagerAdapter(getSupportFragmentManager(), pageId);
		pager.setAdapter(pagerAdapter);
		listAdapter = new CalendarTreeAdapter(this, true);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Cursor cursor = (Cursor) listAdapter.getItem(position);
				// Subscription rows carry calendar_item_id and open the catalog item rather than
				// the subscription's own _id; rows without that column open by their list id.
				// Columns 1 and 2 are read as title and type, the order used in SUBSCRIPTIONS.
				int itemColumn = cursor.getColumnIndex("calendar_item_id");
				openItem(itemColumn >= 0 ? cursor.getLong(itemColumn) : id, cursor.getString(1), cursor.getString(2));
			}
		});
		// notifyForDescendants is true, so a change under any URI of the provider posts a refresh,
		// whichever view is shown.
		getContentResolver().registerContentObserver(Uri.parse("content://" + getPackageName() + ".calendarcontentprovider"), true, observer);
		checkItemById(navItem);
		// After recreation the saved title is used, since a page opened from the catalog shows its
		// item title rather than the drawer item's title.
		navTitle = savedInstanceState != null ? savedInstanceState.getString("nav_title") : getTitleForId(navItem);
		setTitle(navTitle);
		Tracker.enable();
		GcmRegistrar.registerIfNeeded(this);
		refresh();
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		Tracker.startSession(getString(R.string.app_name));
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
		// back from the settings, which may name another location of the catalog
		refresh();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("page_id", pageId);
		outState.putLong("nav_item", navItem);
		outState.putString("nav_title", navTitle);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Posted one minute (60000 ms) after each resume and removed again in onPause.
		handler.postDelayed(refreshRunnable, 60000);
	}


	@Override
	protected void onPause()
	{
		handler.removeCallbacks(refreshRunnable);
		super.onPause();
	}


	@Override
	protected void onStop()
	{
		Tracker.endSession();
		super.onStop();
	}


	@Override
	protected void onDestroy()
	{
		getContentResolver().unregisterContentObserver(observer);
		pagerAdapter.setCursor(null);
		listAdapter.changeCursor(null);
		super.onDestroy();
	}


	@Override
	protected String getNavTitle()
	{
		return navTitle;
	}


	@Override
	protected boolean onNavItemSelected(long itemId)
	{
		super.onNavItemSelected(itemId);
		// Settings opens its own activity and returns false, leaving navItem, the page and the
		// title unchanged; onRestart reloads when the user comes back.
		if (itemId == R.id.nav_settings)
		{
			startActivity(new Intent(this, PreferencesActivity.class));
			return false;
		}
		navItem = itemId;
		// Any drawer choice returns to the catalog's start page.
		pageId = 0;
		navTitle = getTitleForId(itemId);
		setTitle(navTitle);
		refresh();
		return true;
	}


	/**
	 * Opens a catalog item: a page shows its sections, a calendar its preview.
	 */
	public void openItem(long itemId, String title, String type)
	{
		// Only the type "page" stays in this activity; calendars and any other or null type go to
		// the preview.
		if ("page".equals(type))
		{
			// Opening a page also switches the drawer state to the catalog, because pages are
			// shown only in the pager.
			navItem = R.id.nav_calendars;
			pageId = itemId;
			navTitle = title;
			setTitle(title);
			refresh();
		}
		else
		{
			startActivity(new Intent(this, EventsPreviewActivity.class).putExtra(EventsPreviewActivity.EXTRA_ITEM_ID, itemId).putExtra(
				EventsPreviewActivity.EXTRA_TITLE, title));
		}
	}


	@Override
	public void refresh()
	{
		// Only one of the pager and the list is visible; the hidden one keeps its old cursor.
		boolean catalog = navItem == R.id.nav_calendars;
		pager.setVisibility(catalog ? View.VISIBLE : View.GONE);
		list.setVisibility(catalog ? View.GONE : View.VISIBLE);
		if (catalog)
		{
			pagerAdapter.setCursor(getContentResolver().query(ContentItemUris.getSectionUri(this, pageId), EventPagerAdapter.projection, null, null, null));
		}
		else
		{
			// Favourites query the starred items with the adapter's own projection; subscriptions
			// use SUBSCRIPTIONS so that calendar_item_id is available to the click handler.
			Uri uri = navItem == R.id.nav_favorites ? ContentItemUris.getStarredUri(this) : SubscribedCalendarUris.getUri(this);
			listAdapter.changeCursor(getContentResolver().query(uri, navItem == R.id.nav_favorites ? CalendarTreeAdapter.projection : SUBSCRIPTIONS,
				null, null, null));
		}
		for (RefreshListener listener : listeners)
		{
			listener.onUpdated();
		}
	}


	@Override
	public void requestSync(String source, TransactionCallback callback)
	{
		// Returns null, so success only means the sync request was made without an exception, not
		// that the sync finished.
		taskManager.execute(new Transaction(source, new Callable<Object>()
		{
			@Override
			public Object call()
			{
				Bundle extras = new Bundle();
				// Marks the request as a manual sync.
				extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				ContentResolver.requestSync(AccountHelper.getAccount(MainActivity.this), CalendarContract.AUTHORITY, extras);
				return null;
			}
		}), new MainActivityCallback(this, source, callback));
	}


	@Override
	public void addListener(RefreshListener listener)
	{
		listeners.add(listener);
	}


	@Override
	public void removeListener(RefreshListener listener)
	{
		listeners.remove(listener);
	}


	@Override
	public TaskManager getTaskManager()
	{
		return taskManager;
	}
}
