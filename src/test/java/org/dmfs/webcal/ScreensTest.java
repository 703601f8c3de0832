/*
 * Drives the app's screens in Robolectric against the catalog from CatalogTestBase and
 * ServicesServer. texts gathers the visible text of a view tree, and awaitText polls it while
 * idling the main looper until a text appears. findList and click find and click the list row that
 * shows a text. The tests chain these helpers to browse, star, preview, keep a sub page across
 * recreation, subscribe and unsubscribe, store a preference and report a transaction. Analytics
 * are checked by clearing ServicesServer.analytics, flushing Tracker and reading what the server
 * received.
 */
package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.calendarcontent.provider.CatalogTestBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import org.dmfs.stubs.ServicesServer;
import org.dmfs.webcal.utils.transaction.Transaction;
import org.dmfs.webcal.utils.transaction.TransactionCallback;
import org.dmfs.webcal.utils.transaction.TransactionResult;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.teldavo.analytics.Tracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


/**
 * The screens with the stand-ins running, through Robolectric's ActivityController.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends CatalogTestBase
{
	/**
	 * Adds the text of each shown TextView, parent before children, in child order. A view that is
	 * not shown adds nothing, and neither do its descendants, since isShown also checks ancestors.
	 */
	private static void texts(View view, List<String> result)
	{
		if (view instanceof TextView && view.isShown())
		{
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
			{
				texts(((ViewGroup) view).getChildAt(i), result);
			}
		}
	}


	/**
	 * Lets the app's threads and the main looper run until the screen shows the text.
	 */
	static List<String> awaitText(Activity activity, String text) throws InterruptedException
	{
		// Polls at most 100 times, 100 ms apart, idling the main looper so that work posted by
		// background threads reaches the screen. It returns the last texts read whether or not
		// text was among them, so callers assert on the result.
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < 100 && !result.contains(text); ++i)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			result.clear();
			texts(activity.getWindow().getDecorView(), result);
		}
		return result;
	}


	/**
	 * Returns the first shown ListView, in depth-first order, that has a row showing text, or
	 * null. Only rows currently attached as children are searched.
	 */
	private static ListView findList(View view, String text)
	{
		if (view instanceof ListView && view.isShown())
		{
			ListView list = (ListView) view;
			for (int i = 0; i < list.getChildCount(); ++i)
			{
				List<String> texts = new ArrayList<String>();
				texts(list.getChildAt(i), texts);
				if (texts.contains(text))
				{
					return list;
				}
			}
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
			{
				ListView found = findList(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}


	/**
	 * Clicks the row of a visible list that shows the text.
	 */
	private static View click(Activity activity, String text)
	{
		ListView list = findList(activity.getWindow().getDecorView(), text);
		for (int i = 0; i < list.getChildCount(); ++i)
		{
			List<String> texts = new ArrayList<String>();
			texts(list.getChildAt(i), texts);
			if (texts.contains(text))
			{
				// Child index i counts from the first visible row, so the adapter position adds
				// getFirstVisiblePosition: a first visible position of 3 and i of 2 give position
				// 5.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return list.getChildAt(i);
			}
		}
		return null;
	}


	@Test
	public void browsesStarsAndPreviewsCalendars() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<String> texts = awaitText(main, "Holidays");
		assertTrue(texts.toString(), texts.contains("Browse") && texts.contains("Popular") && texts.contains("Sports"));

		// a page item opens its sections
		click(main, "Holidays");
		texts = awaitText(main, "School holidays");
		assertTrue(texts.toString(), texts.contains("Public holidays") && texts.contains("Season 2027"));

		// starring a calendar puts it among the favourites
		((CheckBox) click(main, "School holidays").findViewById(Ids.starredCheckbox)).setChecked(true);
		ListView navigation = (ListView) main.findViewById(IdRes.navList);
		// Position 1 of the navigation list is the entry that, after this click, lists only the
		// starred School holidays.
		navigation.performItemClick(null, 1, navigation.getItemIdAtPosition(1));
		texts = awaitText(main, "School holidays");
		assertTrue(texts.toString(), texts.contains("School holidays") && !texts.contains("Public holidays"));

		// a calendar item opens the preview of its feed, a header per day
		click(main, "School holidays");
		// Robolectric records the started intent without launching it, so the preview activity is
		// built from that intent here.
		Intent preview = shadowOf(main).getNextStartedActivity();
		assertEquals(EventsPreviewActivity.class.getName(), preview.getComponent().getClassName());
		EventsPreviewActivity activity = Robolectric.buildActivity(EventsPreviewActivity.class, preview).setup().get();
		texts = awaitText(activity, "Summer holidays");
		assertTrue(texts.toString(), texts.contains("All day") && texts.toString().contains("July 10, 2027"));
	}


	@Test
	public void keepsTheSubPageWhenRecreated() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		awaitText(controller.get(), "Holidays");
		click(controller.get(), "Holidays");
		awaitText(controller.get(), "School holidays");
		// Recreation must keep the sub page: the title stays Holidays and the Browse start page is
		// not shown.
		controller.recreate();
		List<String> texts = awaitText(controller.get(), "School holidays");
		assertEquals("Holidays", controller.get().getTitle().toString());
		assertTrue(texts.toString(), texts.contains("Public holidays") && texts.contains("Season 2027") && !texts.contains("Browse"));
	}


	@Test
	public void subscribesFromThePreviewDuringTheTrial() throws Exception
	{
		// the app starts with MainActivity, which enables the Tracker
		Robolectric.buildActivity(MainActivity.class).setup();
		// sectionId and itemId come from CatalogTestBase and give the id of the School holidays
		// item under the Public holidays section.
		long school = itemId(sectionId(2, "Public holidays"), "School holidays");
		EventsPreviewActivity activity = Robolectric.buildActivity(EventsPreviewActivity.class,
			new Intent().putExtra(EventsPreviewActivity.EXTRA_ITEM_ID, school).putExtra(EventsPreviewActivity.EXTRA_TITLE, "School holidays")).setup().get();
		Button trial = (Button) activity.findViewById(R.id.trial);
		assertTrue(trial.isShown());
		trial.performClick();
		// Clicking the trial button hides it.
		assertEquals(View.GONE, trial.getVisibility());

		// the button's request runs as a transaction, whose callback refreshes the button
		Button subscribe = (Button) activity.findViewById(R.id.subscribe);
		// Cleared so that only the events from this subscription are read back.
		ServicesServer.analytics.clear();
		subscribe.performClick();
		// The label turns to Unsubscribe once the callback runs, and exactly one calendar exists
		// at that point.
		assertTrue(awaitText(activity, "Unsubscribe").contains("Unsubscribe"));
		try (Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null))
		{
			assertEquals(1, c.getCount());
		}
		Tracker.flush();
		waitFor(ServicesServer.analytics, 1);
		assertTrue(ServicesServer.analytics.toString(), ServicesServer.analytics.toString().contains("\"transactionId\":\"subscribe\",\"state\":\"SUCCEEDED\""));

		// A second click unsubscribes: the label returns to Subscribe and the calendar is gone.
		subscribe.performClick();
		assertTrue(awaitText(activity, "Subscribe").contains("Subscribe"));
		try (Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null))
		{
			assertEquals(0, c.getCount());
		}
	}


	@Test
	public void storesTheSettings() throws Exception
	{
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Waiting for the category title also gives the Sync attendees entry time to appear.
		assertTrue(awaitText(activity, "Location of the catalog").contains("Sync attendees"));
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(IdRes.preferencesContainer);
		((EditTextPreference) fragment.findPreference("content_location")).setText("at");
		// The preference writes through to the default shared preferences file, which is named
		// after the package plus _preferences.
		assertEquals("at", context.getSharedPreferences(context.getPackageName() + "_preferences", 0).getString("content_location", null));
	}


	@Test
	public void reportsATransactionToTheCallbackAndTheTracker() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final List<TransactionResult> results = new ArrayList<TransactionResult>();
		main.requestSync("manual-sync", new TransactionCallback()
		{
			@Override
			public void onResult(TransactionResult result, Transaction transaction)
			{
				results.add(result);
			}
		});
		// The callback is delivered through the main looper, so the looper is idled while polling,
		// at most 100 times and 50 ms apart; results.get(0) fails if no result came.
		for (int i = 0; i < 100 && results.isEmpty(); ++i)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(results.get(0).isSuccess());
		// Cleared after the sync result, then Tracker.flush sends the queued events so the
		// transaction id can be found in what the server received.
		ServicesServer.analytics.clear();
		Tracker.flush();
		waitFor(ServicesServer.analytics, 1);
		assertTrue(ServicesServer.analytics.toString(), ServicesServer.analytics.toString().contains("\"transactionId\":\"manual-sync\""));
	}
}
