/*
 * Talks to the web API for one app package. addItem downloads a page, parses it into a TopCategory
 * with its sections and items, and writes the page, its sections, subitems and icons into the
 * database in one transaction. getSections fetches a list of pages and returns them as values
 * without storing the pages. Each request builds a new secret under the name "api_token" and sends
 * its value as a token credential. The constructor fixes a per-install UID in shared preferences,
 * and that UID goes into analytics payloads, sales reports and etags.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.teldavo.analytics.Tracker;
import com.teldavo.analytics.hit.AnalyticsEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.dmfs.android.calendarcontent.utils.ChangeStatus;
import org.dmfs.android.calendarcontent.utils.HttpFetcher;
import org.dmfs.android.calendarcontent.utils.HttpHeader;
import org.dmfs.android.calendarcontent.utils.HttpPoster;
import org.dmfs.android.calendarcontent.utils.PostResponse;
import org.dmfs.android.calendarcontent.utils.StringPair;
import org.dmfs.android.calendarcontent.provider.SubscriptionIdReader;
import org.dmfs.android.calendarcontent.secrets.RandomSecretKey;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProviderLoader;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.dmfs.log.DebugLog;
import org.dmfs.text.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link AbstractServiceHelper} for the version 1 API.
 */
public class ServiceHelper extends AbstractServiceHelper
{
	/**
	 * The database to update.
	 */
	private final SQLiteDatabase database;
	/**
	 * Held as the application context and used for resources, secret creation and the content
	 * resolver.
	 */
	private final Context context;
	/**
	 * Private preferences file named after the package plus "_preferences". It holds the UID and
	 * the last subscription id that was seen.
	 */
	private final SharedPreferences preferences;

	public ServiceHelper(Context context, SQLiteDatabase database)
	{
		super();
		this.database = database;
		this.context = context.getApplicationContext();
		preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// The UID is created once and then reused. It is derived from the account password through
		// a name-based UUID, which gives the same UUID for the same bytes, and commit writes it
		// synchronously before the constructor goes on.
		String uid = preferences.getString("UID", null);
		if (uid == null)
		{
			uid = getAccountPassword(context);
			uid = UUID.nameUUIDFromBytes(uid.getBytes()).toString();
			preferences.edit().putString("UID", uid).commit();
		}
		this.uid = uid;
		String packageName = context.getPackageName();
		this.packageName = packageName;
		Resources res = this.context.getResources();

		// Resource ids are looked up by name in the app's own package, so each app supplies its
		// own URL templates. An id of 0 means the string is missing, and construction fails at
		// once.
		int startPageUrlId = res.getIdentifier("org_dmfs_android_calendarcontent_start_page_url", "string", packageName);
		if (startPageUrlId == 0)
		{
			throw new RuntimeException("could not get start page url, forgot to set org_dmfs_android_calendarcontent_start_page_url?");
		}

		int pageUrlId = res.getIdentifier("org_dmfs_android_calendarcontent_page_url", "string", packageName);
		if (pageUrlId == 0)
		{
			throw new RuntimeException("could not get page url, forgot to set org_dmfs_android_calendarcontent_page_url?");
		}

		startPageUrl = res.getString(startPageUrlId);
		pageUrl = res.getString(pageUrlId);
	}


	/**
	 * Downloads the page at url, passing the given etag, and mirrors it into content_items,
	 * sections and subitem. Returns -1 after recording the fail time on any fetch or parse
	 * failure, 0 when the response reports the content unchanged, and otherwise the stored item
	 * id. An id of 0 means the page was loaded by url: the id then comes from the response and the
	 * page's icon is set. A non-zero id is kept and the icon column is left alone.
	 */
	@Override
	public final long addItem(long id, String url, String etag)
	{
		PostResponse response;
		try
		{
			// A new random key and secret are made on every call, and the secret is initialized
			// with that same key before its value is read.
			RandomSecretKey secretKey = new RandomSecretKey();
			Secret secret = SecretProviderLoader.INSTANCE.createSecret(context, "api_token", secretKey);
			secret.initialize(context, secretKey);
			response = HttpFetcher.fetch(url, etag, "Token token=\"" + secret.getValue() + '"', new StringPair("Accept", "application/vnd.teldavo; version=1"));
		}
		catch (Exception e)
		{
			setLastFailTime(database, url);
			return -1;
		}

		if (response == null)
		{
			setLastFailTime(database, url);
			return -1;
		}
		else if (response.status == ChangeStatus.UNCHANGED)
		{
			// unchanged, just update the timestamps
			ContentValues cv = new ContentValues();
			// Every row with this url gets a new download time, and a last_fail_time of -1 clears
			// any earlier failure mark.
			cv.put("last_download_time", System.currentTimeMillis());
			cv.put("last_fail_time", -1);
			database.update("content_items", cv, "url=?", new String[] { url });
			return 0;
		}

		TopCategory topCategory;
		try
		{
			topCategory = new TopCategory(new JSONObject(response.getBody()));
		}
		catch (JSONException e)
		{
			// something went wrong
			setLastFailTime(database, url);
			e.printStackTrace();
			return -1;
		}

		// Only the language code is stored as the locale, for example "de", without the country.
		String locale = Locale.getDefault().getLanguage();

		long itemId;
		try
		{
			itemId = id != 0 ? id : topCategory.itemId;

			// Every write below runs in one transaction. If any step throws,
			// setTransactionSuccessful is skipped and endTransaction in the finally block rolls
			// the writes back.
			database.beginTransaction();

			long icon = -1;
			if (!TextUtils.isEmpty(topCategory.getIcon().url))
			{
				icon = upsertIcon(database, topCategory.getIcon().url, topCategory.getIcon().etag);
			}

			// store the subscription id and notify observers if it changed
			if (topCategory.subscriptionId != null && !(TextUtils.equals((topCategory.subscriptionId), preferences.getString("com.teldavo.current_subscription_id", null))))
			{
				// apply updates the in-memory preferences at once and writes to disk in the
				// background. Nothing is stored or sent when the response has no id or carries the
				// same id as before.
				preferences.edit().putString("com.teldavo.current_subscription_id", topCategory.subscriptionId).apply();
				context.getContentResolver().notifyChange(SubscriptionIdReader.getUri(this.context), null, false);
			}

			// insert/update the returned item
			ContentValues item = new ContentValues();
			item.put("_id", itemId);
			// api_id keeps only the low 32 bits of the id. A top item id of 5 stays 5, while a
			// combined id of 21474836487 would give 7.
			item.put("api_id", itemId & 0xffffffffL);
			item.put("description", topCategory.description);
			item.put("etag", response.getDecodedText());
			item.put("locale", locale);
			item.put("title", topCategory.getTitle());
			item.put("season", topCategory.season);
			item.put("sport", topCategory.sport);
			item.put("country", topCategory.country);
			item.put("subtitle", topCategory.subtitle);
			item.put("type", "page");
			item.put("url", url);
			if (id == 0)
			{
				// set the icon only if the item was loaded by url
				item.put("icon_id", icon);
			}
			item.put("category", topCategory.categoryName);
			item.put("last_download_time", System.currentTimeMillis());
			item.put("last_fail_time", -1);

			insertOrUpdate(database, "content_items", item, new String[] { "_id" });

			// Sections and items are written in response order. The deletes after each loop drop
			// rows whose position is at or beyond the new count, so a section that shrank from
			// five items to three loses the rows at positions 3 and 4.
			for (int i = 0, count = topCategory.getSectionCount(); i < count; ++i)
			{
				Section section = topCategory.getSection(i);
				// Passes the parent item id and the section's index i. The returned section id
				// links the subitems written below.
				long sectionId = upsertSection(database, itemId, i, section.name, section.description);
				for (int j = 0, icount = section.items.length; j < icount; ++j)
				{
					WebCalItem subitem = section.items[j];

					long subIcon = -1;
					if (!TextUtils.isEmpty(subitem.getIcon().url))
					{
						subIcon = upsertIcon(database, subitem.getIcon().url, StringUtils.unquote(subitem.getIcon().etag));
					}

					// now insert the items, if necessary
					ContentValues citem = new ContentValues();
					// Combines parent and child ids by shifting the low 32 bits of the parent id
					// into the high half and adding the child's item id. Parent 5 and child 7 give
					// (5 << 32) + 7 = 21474836487, so one child under two different parents gets
					// two rows.
					long subitemId = ((itemId & 0xffffffffL) << 32) + subitem.itemId;
					citem.put("_id", subitemId);
					citem.put("api_id", subitem.itemId);
					citem.put("locale", locale);
					citem.put("title", subitem.getTitle());
					citem.put("icon_id", subIcon);
					citem.put("season", subitem.season);
					citem.put("sport", subitem.sport);
					citem.put("subtitle", subitem.subtitle);
					citem.put("country", subitem.country);
					citem.put("description", subitem.description);
					citem.put("category", subitem.categoryName);
					// The stored type follows the parsed class: CalendarItem rows become
					// "calendar" and every other item becomes "page".
					if (subitem instanceof CalendarItem)
					{
						citem.put("type", "calendar");
					}
					else
					{
						citem.put("type", "page");
					}
					citem.put("url", subitem.getUrl());
					insertOrUpdate(database, "content_items", citem, new String[] { "_id" });

					// Links the content row to its section at position j, which is its index in
					// the section's trimmed item array.
					upsertSubitem(database, sectionId, j, subitemId);
				}
				// remove all subitems of this section beyond the current item count
				database.delete("subitem", "section_id=" + sectionId + " AND position>=" + section.items.length, null);
			}
			// remove all following sections of the top category
			database.delete("sections", "parent_item=" + itemId + " AND position>=" + topCategory.getSectionCount(), null);
			// Reached only after every section and both kinds of stale rows have been handled, so
			// a partial update is never committed.
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
		// The id in effect: the caller's id, or the response's item id when the caller passed 0.
		return itemId;
	}

	private final String packageName;
	/**
	 * Per-install id from the constructor. It is sent with analytics hits and sales reports and
	 * appended to every etag.
	 */
	private final String uid;
	/**
	 * Start page url, must at least contain {locale} and {location} placeholders.
	 */
	private final String startPageUrl;
	/**
	 * Page url, must at least contain {locale} and {location} placeholders.
	 */
	private final String pageUrl;

	public final String getUid()
	{
		return uid;
	}

	/**
	 * Fills the start page template with the raw locale and location strings, without URL
	 * encoding. Locale "de" and location "DE" replace their placeholders exactly.
	 */
	@Override
	public final String getCacheKey(String locale, String location)
	{
		return startPageUrl.replace("{locale}", locale).replace("{location}", location);
	}

	/**
	 * Fetches a page list for the device language and country with no etag and returns at most
	 * limit page entries as ContentValues. No content rows are written; only icons are stored.
	 * Returns null when the fetch throws, no response arrives, the response reports unchanged, or
	 * the body cannot be parsed.
	 */
	@Override
	public final List getSections(int limit)
	{
		String locale = Locale.getDefault().getLanguage();

		// Requests limit + 10 entries, for example top=15 for a limit of 5. Calendar entries in
		// the response are dropped below, so only page entries count toward the limit.
		String url = "https://api.teldavo.com/pages?top=" + (limit + 10) + "&locale={locale}&location={location}";
		try
		{
			url = url.replace("{locale}", URLEncoder.encode(locale, "UTF-8"));
			// The location placeholder is filled with the country.
			url = url.replace("{location}", URLEncoder.encode(Locale.getDefault().getCountry(), "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// this should never happen
			e.printStackTrace();
		}

		PostResponse response;
		try
		{
			RandomSecretKey secretKey = new RandomSecretKey();
			Secret secret = SecretProviderLoader.INSTANCE.createSecret(context, "api_token", secretKey);
			secret.initialize(context, secretKey);
			response = HttpFetcher.fetch(url, null, "Token token=\"" + secret.getValue() + '"', new StringPair("Accept", "application/vnd.teldavo; version=1"));
		}
		catch (Exception e)
		{
			return null;
		}

		if (response == null)
		{
			// no response
			return null;
		}
		else if (response.status == ChangeStatus.UNCHANGED)
		{
			// nothing to do
			return null;
		}

		TopCategory topCategory;
		try
		{
			DebugLog.log("###################", "data" + response.getBody());
			topCategory = new TopCategory(new JSONObject(response.getBody()));
		}
		catch (JSONException e)
		{
			setLastFailTime(database, url);
			e.printStackTrace();
			return null;
		}

		// we'll create ad hoc objects
		ArrayList<ContentValues> content = new ArrayList<ContentValues>(16);

		// end counts page entries across all sections, so the limit applies to the whole list and
		// not to each section.
		for (int i = 0, end = 0, count = topCategory.getSectionCount(); i < count; ++i)
		{
			Section section = topCategory.getSection(i);
			for (int j = 0, icount = section.items.length; j < icount; ++j)
			{
				ContentValues item = new ContentValues();
				WebCalItem subitem = section.items[j];

				long subIcon = -1;
				if (!TextUtils.isEmpty(subitem.getIcon().url))
				{
					// The icon upsert runs before the calendar check, so calendar entries still
					// get their icons stored even though they are left out of the list.
					subIcon = upsertIcon(database, subitem.getIcon().url, StringUtils.unquote(subitem.getIcon().etag));
				}

				// _id is the plain item id here, not the combined parent and child id that addItem
				// stores.
				item.put("_id", subitem.itemId);

				item.put("api_id", subitem.itemId);
				item.put("locale", locale);
				item.put("title", subitem.getTitle());
				item.put("icon_id", subIcon);
				item.put("season", subitem.season);
				item.put("sport", subitem.sport);
				item.put("subtitle", subitem.subtitle);
				item.put("country", subitem.country);
				item.put("description", subitem.description);
				item.put("category", subitem.categoryName);
				item.put("url", subitem.getUrl());

				if (subitem instanceof CalendarItem)
				{
					// calendars are not included in the list
					continue;
				}

				item.put("type", "page");
				content.add(item);
				++end;
				// With a limit of 0 or less, end never equals limit, and every page entry is
				// returned.
				if (end == limit)
				{
					return content;
				}
			}
		}
		return content;
	}

	/**
	 * Posts the pending analytics hits from a Tracker snapshot as one JSON payload together with
	 * the UID. Each path ends in clearSent when the server answers OK. It ends in unlockHits when
	 * there is nothing to send, when no response arrives, when the status is anything else, or
	 * when any step throws.
	 */
	@Override
	public final void syncItems(AnalyticsEvent analyticsEvent)
	{
		// Trying to send all hits.
		List lockedHits = Tracker.snapshotHits();
		if (lockedHits != null && lockedHits.size() != 0)
		{
			try
			{
				RandomSecretKey secretKey = new RandomSecretKey();
				Secret secret = SecretProviderLoader.INSTANCE.createSecret(context, "api_token", secretKey);
				secret.initialize(context, secretKey);

				// The payload combines the snapshot, the passed event and the UID.
				final String payload = Tracker.buildPayload(lockedHits, analyticsEvent, uid).toString();
				final PostResponse response = HttpPoster.post("https://analytics.teldavo.com/collect/", payload, "Token token=\"" + secret.getValue() + '"',
					new HttpHeader("content-type", "application/json"));
				if (response != null && response.status == ChangeStatus.OK)
				{
					Tracker.clearSent(lockedHits);
				}
				else
				{
					Tracker.unlockHits();
				}
			}
			catch (Exception e)
			{
				Tracker.unlockHits();
			}
		}
		else
		{
			// nothing to send, release the snapshot lock
			Tracker.unlockHits();
		}
	}

	/**
	 * Reports a purchase as a JSON body whose timestamp is in whole seconds, so 123456789 ms
	 * becomes 123456. Returns true only when a response arrives with status OK. No response, any
	 * other status or any exception gives false.
	 */
	@Override
	public final boolean updateItem(String productId, String purchaseData, String priceText, float priceAmount, String priceCurrencyCode)
	{
		try
		{
			JSONObject payload = new JSONObject();
			// getBytes uses the platform default charset, and NO_WRAP keeps the Base64 receipt on
			// a single line.
			payload.put("receipt", Base64.encodeToString(purchaseData.getBytes(), Base64.NO_WRAP));
			payload.put("timestamp", System.currentTimeMillis() / 1000L);
			payload.put("price", priceAmount);
			payload.put("priceLocale", priceCurrencyCode);
			payload.put("formattedPrice", priceText);
			payload.put("uniqueIdentifier", uid);
			payload.put("productIdentifier", productId);
			payload.put("appPackage", packageName);

			// Each value is URL-encoded before it is put into the template, so a character such as
			// '&' in a product id stays inside its own parameter.
			String url = "https://api.teldavo.com/sales_stats?identifier={identifier}&device_uuid={uuid}&app_identifier={package_name}";
			url = url.replace("{identifier}", URLEncoder.encode(productId, "UTF-8"));
			url = url.replace("{uuid}", URLEncoder.encode(uid, "UTF-8"));
			url = url.replace("{package_name}", URLEncoder.encode(packageName, "UTF-8"));

			RandomSecretKey secretKey = new RandomSecretKey();
			Secret secret = SecretProviderLoader.INSTANCE.createSecret(context, "api_token", secretKey);
			secret.initialize(context, secretKey);

			final PostResponse response = HttpPoster.post(url, payload.toString(), "Token token=\"" + secret.getValue() + '"',
				new HttpHeader("content-type", "application/json"));


			if (response == null || response.status != ChangeStatus.OK)
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}


	/**
	 * Fills the page template, including {itemid}. Item 42, locale "en" and location "US" replace
	 * the placeholders exactly, without encoding.
	 */
	@Override
	public final String getItemUrl(long itemId, String locale, String location)
	{
		return pageUrl.replace("{locale}", locale).replace("{location}", location).replace("{itemid}", String.valueOf(itemId));
	}


	/**
	 * Extends a base etag with the UID and, when present, the al value. Base "x" with al "y" gives
	 * "x&al=y&u=" followed by the UID, and with al null the result is "x&u=" plus the UID.
	 */
	@Override
	public final String getEtag(String baseEtag, String alEtag)
	{
		if (alEtag != null)
		{
			return baseEtag + "&al=" + alEtag + "&u=" + uid;
		}
		else
		{
			return baseEtag + "&u=" + uid;
		}
	}

}
