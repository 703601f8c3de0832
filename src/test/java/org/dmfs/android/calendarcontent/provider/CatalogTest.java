/*
 * Drives the catalog provider end to end through the app's URI helpers and the ContentResolver,
 * against the services that the base class starts. It covers browsing pages, sections and items,
 * starring, icon caching, refetching stale pages, subscribing with and without payment, analytics
 * and push registration, purchases and starting at boot. The provider fills results in the
 * background, so the base class's polling helpers read them; assertions then see the state after
 * downloads and notifications settle. Shared preferences named after the package plus
 * "_preferences" are edited directly to push the free trial, the push registration version or the
 * purchase flag past their limits.
 */
package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.calendarcontent.servicehelper.teldavo_v1.ServiceHelper;
import org.dmfs.android.calendarcontent.utils.AccountHelper;
import org.dmfs.stubs.ServicesServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.dmfs.android.billing.iab.BillingClient;
import org.dmfs.android.billing.iab.PriceDetails;
import org.dmfs.android.billing.iab.ProductDetails;
import org.robolectric.shadows.ShadowLooper;

import android.accounts.Account;
import android.content.Intent;
import android.util.Base64;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.teldavo.analytics.Tracker;
import com.teldavo.analytics.TransactionState;


/**
 * The catalog provider's jobs, through ContentResolver as the app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends CatalogTestBase
{
	/**
	 * Walks down from the root page, id 0, to a section's items, then stars items, opens an icon
	 * and reads the popularity list. Every id comes from a title lookup, so each step depends on
	 * the one before it.
	 */
	@Test
	public void browsesPagesStarsItemsAndOpensIcons() throws Exception
	{
		// Browse also holds an item of another class than page or calendar: the page is stored without it
		assertEquals(Arrays.asList("Browse", "Popular"), await(ContentItemUris.getSectionUri(context, 0), "title"));
		long browse = sectionId(0, "Browse");
		assertEquals(Arrays.asList("Holidays", "Sports"), await(items(browse), "title"));

		// a page item opens its own sections
		long holidays = itemId(browse, "Holidays");
		assertEquals(Arrays.asList("Public holidays"), await(ContentItemUris.getSectionUri(context, holidays), "title"));
		long holidaySection = sectionId(holidays, "Public holidays");
		assertEquals(Arrays.asList("Public holidays", "School holidays"), await(items(holidaySection), "title"));
		// Both items carry the same season value, read back as a string column.
		assertEquals(Arrays.asList("2027", "2027"), await(items(holidaySection), "season"));

		// calendars can be starred, pages can't
		long school = itemId(holidaySection, "School holidays");
		// setStarred returns the number of rows changed: 1 for the calendar item and 0 for the
		// page item, which is not starred.
		assertEquals(1, ContentItemUris.setStarred(context, school, true));
		assertEquals(0, ContentItemUris.setStarred(context, holidays, true));
		// The starred list then holds only the one calendar starred above.
		assertEquals(Arrays.asList("School holidays"), await(ContentItemUris.getStarredUri(context), "title"));

		// the icon of an item is downloaded once and served from the cache
		long icon = Long.parseLong(await(items(holidaySection), "icon_id").get(0));
		// The two opens differ only in the boolean flag. Both must return a descriptor with data,
		// and the second one comes after the icon has been stored.
		try (AssetFileDescriptor fd = IconAssetOpener.openIcon(context, icon, true))
		{
			assertTrue(fd.getLength() > 0);
		}
		try (AssetFileDescriptor fd = IconAssetOpener.openIcon(context, icon, false))
		{
			assertTrue(fd.getLength() > 0);
		}

		// the most popular pages, the one fetched most first
		Uri popular = ProviderUriCache.getUris(context).getUri("contentitem/most_popular").buildUpon().appendPath("2").build();
		assertEquals("Holidays", await(popular, "title").get(0));
	}


	/**
	 * Serves the catalog from a writable copy so the test can change it between fetches, then ages
	 * the stored page to force a refetch.
	 */
	@Test
	public void refetchesAStalePage() throws Exception
	{
		File catalog = new File(feeds, "catalog");
		catalog.mkdirs();
		// Copies the stored catalog into the feeds directory and restarts the services on that
		// copy, so edits to the file reach the provider.
		Files.write(new File(catalog, "catalog.json").toPath(), Files.readAllBytes(new File("stubs/catalog/catalog.json").toPath()));
		ServicesServer.start(catalog, server.url(""));
		assertEquals(Arrays.asList("Browse", "Popular"), await(ContentItemUris.getSectionUri(context, 0), "title"));

		// Renames the Browse section in the served copy; the provider still holds its cached page
		// until that page counts as stale.
		Files.write(new File(catalog, "catalog.json").toPath(),
			new String(Files.readAllBytes(new File(catalog, "catalog.json").toPath())).replace("\"Browse\"", "\"Topics\"").getBytes());
		// a page younger than 30 minutes is served from the cache
		assertEquals(Arrays.asList("Browse", "Popular"), await(ContentItemUris.getSectionUri(context, 0), "title"));
		// Moves every item's download time back by 1860000 ms, which is 31 minutes, just past the
		// 30-minute limit, so the next query starts a refetch.
		new CalendarContentDbHelper(context).getWritableDatabase().execSQL("UPDATE content_items SET last_download_time = last_download_time - 1860000");
		List<String> titles = null;
		// The refetch runs in the background and the first query may still return the old titles.
		// The loop therefore polls every 100 ms for up to 100 tries, about 10 seconds, until the
		// renamed section appears.
		for (int i = 0; i < 100 && !Arrays.asList("Topics", "Popular").equals(titles); ++i)
		{
			Thread.sleep(100);
			titles = await(ContentItemUris.getSectionUri(context, 0), "title");
		}
		assertEquals(Arrays.asList("Topics", "Popular"), titles);
	}


	/**
	 * Reads the feed URL that a subscription row hands to the sync adapter. It returns null when
	 * the cursor is null or empty, or when the column holds null.
	 */
	private String subscriptionUrl(long id)
	{
		try (Cursor c = context.getContentResolver().query(SubscribedCalendarUris.getItemUri(context, id), new String[] { "url" }, null, null, null))
		{
			return c == null || !c.moveToFirst() ? null : c.getString(0);
		}
	}


	/**
	 * Counts the calendars in the registered calendar provider whose account type is the app's,
	 * whatever their account name.
	 */
	private int androidCalendars(Account account)
	{
		try (Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, "account_type=?", new String[] { account.type },
			null))
		{
			return c.getCount();
		}
	}


	@Test
	public void subscribesAndGivesTheFeedOnlyToPremiumUsers() throws Exception
	{
		long holidays = itemId(sectionId(0, "Popular"), "Public holidays");
		Account account = AccountHelper.getAccount(context);

		Uri subscription = SubscribedCalendarUris.insertSubscribedCalendar(context, holidays, "Public holidays", 0xff3366cc);
		assertEquals(1, androidCalendars(account));
		// delete returns the number of rows removed, and the Android calendar goes with the
		// subscription.
		assertEquals(1, context.getContentResolver().delete(subscription, null, null));
		assertEquals(0, androidCalendars(account));

		// unpaid: no payment status, and the sync adapter gets no feed URL; the calendar goes
		subscription = SubscribedCalendarUris.insertSubscribedCalendar(context, holidays, "Public holidays", 0xff3366cc);
		// With no payment the status table has no rows, so the new subscription gets no URL and no
		// Android calendar.
		try (Cursor c = context.getContentResolver().query(PaymentStatusUpdater.getUri(context), null, null, null, null))
		{
			assertEquals(0, c.getCount());
		}
		assertNull(subscriptionUrl(Long.parseLong(subscription.getLastPathSegment())));
		assertEquals(0, androidCalendars(account));

		// the free trial runs for an hour
		PaymentStatusUpdater.setFreeTrial(context);
		assertEquals(Arrays.asList("FreeTrial"), await(PaymentStatusUpdater.getUri(context), "payment_processor"));
		long expiry = Long.parseLong(await(PaymentStatusUpdater.getUri(context), "expiration_time").get(0));
		// The expiration must lie more than 59 * 60000 = 3540000 ms ahead of now, which leaves
		// room for the time spent since setFreeTrial.
		assertTrue(expiry > System.currentTimeMillis() + 59 * 60000L);
		subscription = SubscribedCalendarUris.insertSubscribedCalendar(context, holidays, "Public holidays", 0xff3366cc);
		assertEquals(1, androidCalendars(account));
		String url = subscriptionUrl(Long.parseLong(subscription.getLastPathSegment()));
		// The URL is the served feed with calendar=10, followed by a u parameter whose value is
		// not checked.
		assertTrue(url, url.startsWith(server.url("/holidays.ics?calendar=10") + "&u="));

		// an hour later the trial has expired
		context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit()
			.putLong("free_trial", System.currentTimeMillis() - 61 * 60000L).commit();
		assertNull(subscriptionUrl(Long.parseLong(subscription.getLastPathSegment())));
	}


	@Test
	public void flushesAnalyticsAndRegistersThePushTokenOncePerVersion() throws Exception
	{
		// A first catalog query lets the provider start before the subscription id is read.
		await(ContentItemUris.getSectionUri(context, 0), "title");
		assertEquals("stand-in-subscription", SubscriptionIdReader.getSubscriptionId(context));

		ServicesServer.analytics.clear();
		Tracker.enable();
		// One transaction is tracked and flushed. The single posted hit must be JSON carrying
		// transaction id 42 and type transaction.
		Tracker.trackTransaction("42", TransactionState.SUCCEEDED, null, "test");
		Tracker.flush();
		waitFor(ServicesServer.analytics, 1);
		assertTrue(ServicesServer.analytics.toString(), ServicesServer.analytics.get(0).contains("\"transactionId\":\"42\""));
		assertTrue(ServicesServer.analytics.get(0).contains("\"type\":\"transaction\""));

		ServicesServer.pushTokens.clear();
		com.teldavo.push.GcmRegistrar.registerIfNeeded(context);
		waitFor(ServicesServer.pushTokens, 1);
		// A second call for the same app version must not post again; the 500 ms pause gives any
		// extra registration time to arrive before the count.
		com.teldavo.push.GcmRegistrar.registerIfNeeded(context);
		Thread.sleep(500);
		assertEquals(1, ServicesServer.pushTokens.size());

		// an id stored under an older version of the app registers again
		context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit().putInt("gcm_registration_id_app_version", 0).commit();
		com.teldavo.push.GcmRegistrar.registerIfNeeded(context);
		waitFor(ServicesServer.pushTokens, 2);
		assertEquals(2, ServicesServer.pushTokens.size());
	}


	@Test
	public void limitsTheHitRateAndReleasesAnEmptySnapshot() throws Exception
	{
		Tracker.enable();
		Tracker.setListener(() -> {
		});
		Tracker.clearSent(Tracker.snapshotHits());
		// 100 events are tracked at once; the rate limit lets only the first 60 into the queue.
		for (int i = 0; i < 100; ++i)
		{
			Tracker.trackEvent("category", "action", "label " + i, null, null);
		}
		// snapshotHits hands out the queued hits and clearSent removes them, so the queue is empty
		// again for the send below.
		List<?> hits = Tracker.snapshotHits();
		Tracker.clearSent(hits);
		// a burst of 60 passes
		assertEquals(60, hits.size());

		// sending nothing releases the snapshot, so another thread can take the next one
		Thread sender = new Thread(() -> new ServiceHelper(context, null).syncItems(null));
		sender.start();
		sender.join();
		FutureTask<List> next = new FutureTask<List>(() -> {
			List snapshot = Tracker.snapshotHits();
			Tracker.unlockHits();
			return snapshot;
		});
		new Thread(next).start();
		assertEquals(0, next.get(5, TimeUnit.SECONDS).size());
	}


	/**
	 * A purchase placed in the billing client before the provider starts must be reported to the
	 * sales service once. The finally block clears it so that later tests start unpaid.
	 */
	@Test
	public void reportsAPurchaseOnceAndCountsItAsPaid() throws Exception
	{
		BillingClient.putPurchase("com.teldavo.subscription.google.yearly", new ProductDetails("purchase-token", context.getPackageName()),
			new PriceDetails("signature", 9.99f, "EUR"));
		try
		{
			ServicesServer.sales.clear();
			// the provider reads the inventory when it starts and reports the purchase
			assertEquals(Arrays.asList("Google"), await(PaymentStatusUpdater.getUri(context), "payment_processor"));
			waitFor(ServicesServer.sales, 1);
			// The report carries the purchase token Base64-encoded without line breaks.
			assertTrue(ServicesServer.sales.get(0).contains(Base64.encodeToString("purchase-token".getBytes(), Base64.NO_WRAP)));
			// once it is registered, a refresh doesn't report it again
			for (int i = 0; i < 100 && !context.getSharedPreferences(context.getPackageName() + "_preferences", 0).getBoolean("registered_purchase", false); ++i)
			{
				// Polls every 100 ms, for about 10 seconds at most, until the provider sets the
				// registered_purchase flag.
				Thread.sleep(100);
			}
			// A refresh of the payment status follows. After a 500 ms wait the sales list must
			// still hold exactly one report.
			PaymentStatusUpdater.setGooglePayment(context);
			Thread.sleep(500);
			assertEquals(1, ServicesServer.sales.size());
		}
		finally
		{
			BillingClient.clearPurchases();
		}
	}


	@Test
	public void startsTheProviderAtBootWithoutAnAccount() throws Exception
	{
		// With false the account is only looked up, so null shows that none exists yet.
		assertNull(AccountHelper.getOrCreateAccount(context, false));
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the receivers queued by sendBroadcast before the account is read again; the account
		// must now exist with the app's type.
		ShadowLooper.idleMainLooper();
		assertEquals(context.getString(org.dmfs.webcal.R.string.org_dmfs_android_calendarcontent_account_type),
			AccountHelper.getOrCreateAccount(context, false).type);
	}
}
