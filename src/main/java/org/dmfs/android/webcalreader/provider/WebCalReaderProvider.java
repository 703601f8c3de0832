package org.dmfs.android.webcalreader.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dav.errors.DavUnknownException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.UnfoldingInputStream;
import org.dmfs.icalendar.components.VCalendarParser;
import org.dmfs.scan.ScanEngine;
import org.dmfs.scan.ScanResult;
import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.scan.core.ScanValue;
import org.dmfs.scan.core.prefix.PrefixStrategy;
import org.dmfs.range.ComponentSpec;
import org.dmfs.range.TagRange;
import org.dmfs.range.simple.SimpleTagRangeDescriptor;
import org.dmfs.webcal.WebCalClient;
import org.dmfs.webcal.WebCalResource;

/**
 * Read-only content provider that serves events of remote iCalendar feeds. Event queries return
 * what is cached in the database and schedule a background download when the data is missing or
 * older than the requested max age.
 */
public final class WebCalReaderProvider extends ContentProvider
{
	private static final ScanStrategy PROP_DTSTART = new PrefixStrategy("DTSTART");
	private static final ScanStrategy PROP_DTEND = new PrefixStrategy("DTEND");
	private static final ScanStrategy PROP_SUMMARY = new PrefixStrategy("SUMMARY");
	private static final ScanStrategy PROP_DESCRIPTION = new PrefixStrategy("DESCRIPTION");
	private static final ScanStrategy PROP_LOCATION = new PrefixStrategy("LOCATION");

	private final static int CALENDAR_REQUEST = 2;
	private final static int EVENTS_REQUEST = 1;
	/**
	 * URLs with a download queued or running. Guards against queuing a second loader for the same
	 * URL; entries are removed by CalendarLoader when it finishes.
	 */
	final static Set loadingUrls = Collections.synchronizedSet(new HashSet());

	private UriTable uriTable;

	private UriMatcher uriMatcher;
	SQLiteDatabase database;
	ContentResolver resolver;
	private DatabaseHelper dbHelper;
	private Executor executor;


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("delete not allowed");
	}


	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case EVENTS_REQUEST:
				return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.org.dmfs.webcalreader.events";
			case CALENDAR_REQUEST:
				return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.org.dmfs.webcalreader.calendar";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("insert not allowed");
	}


	/**
	 * Plain string unescaping.
	 */
	private static String unescape(String in)
	{
		if (!TextUtils.isEmpty(in))
		{
			// Only "\," and "\n" are unescaped; other escape sequences stay as they are.
			return in.replace("\\,", ",").replace("\\n", "\n");
		}
		return in;
	}


	@Override
	public boolean onCreate()
	{
		DebugLog.setLogLevel(Log.ERROR);
		Context context = getContext();
		resolver = context.getContentResolver();
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		uriTable = ProviderUris.getInstance(context);
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The last path segment carries the whole feed URL, so it must arrive percent-encoded to
		// stay a single segment.
		uriMatcher.addURI(uriTable.authority, "events" + "/*", EVENTS_REQUEST);
		uriMatcher.addURI(uriTable.authority, "calendar" + "/*", CALENDAR_REQUEST);

		// With an unbounded queue the pool never grows past its one core thread, so downloads run
		// one at a time in submission order.
		executor = new ThreadPoolExecutor(1, 4, 5 * 60, TimeUnit.SECONDS, new LinkedBlockingQueue());

		// register the VCalendarParser
		ParserRegistry.register("VCALENDAR", VCalendarParser.class);

		return true;
	}


	/**
	 * Read events from an inputstream into a database. This closes the inputstream after importing the events.
	 * 
	 * @param database
	 *            the database to import into
	 * @param calendarId
	 *            the id of the calendar the events belong to
	 * @param stream
	 *            the stream to import from
	 */
	private static void importEvents(SQLiteDatabase database, long calendarId, InputStream stream) throws IOException
	{
		// Read once per import, so every event of one feed is converted with the same zone.
		String localTimeZoneId = TimeZone.getDefault().getID();
		ContentValues eventValues = new ContentValues(8);
		try
		{
			/*
			 * read events from the input stream and scan
			 */

			ScanEngine scanEngine = new ScanEngine(new UnfoldingInputStream(stream));

			// The scan uses two range specs, one for CRLF and one for bare LF line endings, so
			// feeds with either style are found.
			ComponentSpec crlfEventRange = new SimpleTagRangeDescriptor("BEGIN:VEVENT\r\n", "END:VEVENT\r\n", scanEngine, 10);
			crlfEventRange.addTag(PROP_DTSTART);
			crlfEventRange.addTag(PROP_DTEND);
			crlfEventRange.addTag(PROP_SUMMARY);
			crlfEventRange.addTag(PROP_DESCRIPTION);
			crlfEventRange.addTag(PROP_LOCATION);

			ComponentSpec lfEventRange = new SimpleTagRangeDescriptor("BEGIN:VEVENT\n", "END:VEVENT\n", scanEngine, 10);
			lfEventRange.addTag(PROP_DTSTART);
			lfEventRange.addTag(PROP_DTEND);
			lfEventRange.addTag(PROP_SUMMARY);
			lfEventRange.addTag(PROP_DESCRIPTION);
			lfEventRange.addTag(PROP_LOCATION);
			scanEngine.addStrategy(crlfEventRange);
			scanEngine.addStrategy(lfEventRange);

			// get all matching values
			ScanResult result = scanEngine.build();

			// right now we simply drop all events per calendar and refill that table

			DebugLog.debug("WebCalReaderProvider", "dropping events for calendar " + calendarId + " to re-add them");
			// Existing events are deleted only after the stream has been scanned without throwing,
			// so a failing read leaves the old events in place.
			database.delete("events", "calendar_id=" + calendarId, null);

			/*
			 * now add the events to the database
			 */
			for (TagRange event : (Iterable<TagRange>) result.finished)
			{
				// Any of these can stay null if the event lacks the property; dtStart is
				// dereferenced unchecked, so an event without it throws and ends the import of the
				// rest. An event without DTEND ends where it starts.
				ScanValue dtStart = null;
				ScanValue dtEnd = null;
				ScanValue summary = null;
				ScanValue description = null;
				ScanValue location = null;

				for (ScanValue v : (Iterable<ScanValue>) event.getTags())
				{
					if (v.getStrategy() == PROP_DTSTART)
					{
						dtStart = v;
						continue;
					}
					if (v.getStrategy() == PROP_DTEND)
					{
						dtEnd = v;
						continue;
					}
					if (v.getStrategy() == PROP_SUMMARY)
					{
						summary = v;
						continue;
					}
					if (v.getStrategy() == PROP_DESCRIPTION)
					{
						description = v;
						continue;
					}
					if (v.getStrategy() == PROP_LOCATION)
					{
						location = v;
						continue;
					}
				}

				/*
				 * parse DTSTART and DTEND
				 */
				Time dtStartTime = new Time("UTC");
				// strip everything up to the colon, so the date value can be parsed
				dtStartTime.parse(stripScheme(dtStart.toString()));

				if (!dtStartTime.allDay)
				{
					// if the event is not allday, switch to the local tz
					dtStartTime.switchTimezone(localTimeZoneId);
				}

				Time dtEndTime = new Time("UTC");
				dtEndTime.parse(stripScheme((dtEnd != null ? dtEnd : dtStart).toString()));

				if (!dtEndTime.allDay)
				{
					// if the event is not allday, switch to the local tz
					dtEndTime.switchTimezone(localTimeZoneId);
				}

				// An all-day event with equal start and end, e.g. DTSTART and DTEND both 20240101,
				// gets its end moved to the next day so it lasts one day.
				if (dtStartTime.toMillis(false) == dtEndTime.toMillis(false) && dtStartTime.allDay)
				{
					// prevent duration of 0
					dtEndTime.monthDay++;
					dtEndTime.normalize(true);
				}

				eventValues.clear();

				eventValues.put("calendar_id", calendarId);
				eventValues.put("description", description != null ? unescape(stripScheme(description.toString())) : null);
				eventValues.put("title", summary != null ? unescape(stripScheme(summary.toString())) : null);
				eventValues.put("location", location != null ? unescape(stripScheme(location.toString())) : null);

				eventValues.put("dtend", dtEndTime.toMillis(false));
				eventValues.put("dtstart", dtStartTime.toMillis(false));
				eventValues.put("is_allday", dtStartTime.allDay ? 1 : 0);
				// All-day times keep UTC here; timed events carry the local zone id.
				eventValues.put("timezone", dtStartTime.timezone);
				database.insert("events", null, eventValues);
			}
		}
		finally
		{
			// close the stream
			if (stream != null)
			{
				// The stream is closed even when scanning or inserting fails.
				stream.close();
			}
		}
	}


	/**
	 * Reloads the calendar data.
	 * 
	 * @param url
	 *            the url of the calendar to load
	 * @param calendarId
	 *            the id of this calendar in the db
	 * @param forceRefresh
	 *            <code>true</code> to enforce a reload of the calendar data, <code>false</code> otherwise
	 * @return <code>true</code> if the stream was opened without forcing a refresh, so the data may have come from the cache
	 */
	boolean loadCalendar(String url, long calendarId, boolean forceRefresh)
	{
		DebugLog.debug("WebCalReaderProvider", "loading calendar, forced: " + forceRefresh);
		WebCalClient client = new WebCalClient(getContext(), url, forceRefresh);

		// True only when the stream opened with the cache allowed; the fallback stream after an
		// IOException reports false.
		boolean cache = false;
		InputStream in = null;
		try
		{
			in = client.openStream(!forceRefresh);
			cache = !forceRefresh;
		}
		catch (IOException e)
		{
			// no usable cached copy, download it
			try
			{
				in = client.getStream();
			}
			catch (IOException e2)
			{
				// io error, no data
			}
		}

		try
		{
			// in may be null here; any failure, including that one, is swallowed and the old
			// events stay.
			importEvents(database, calendarId, in);
		}
		catch (Exception e)
		{
			// import errors are ignored
		}

		return cache;
	}


	/**
	 * Drops everything up to and including the first colon, e.g. "SUMMARY:Meeting" becomes
	 * "Meeting". Values containing a colon before the property value (parameters with colons) are
	 * cut at that first one.
	 */
	private static String stripScheme(String url)
	{
		if (!TextUtils.isEmpty(url))
		{
			int pos = url.indexOf(':');
			if (pos >= 0)
			{
				return url.substring(pos + 1);
			}
		}

		return url;
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("update not allowed");
	}


	private Cursor queryCalendar(String uri)
	{
		// Always a single row with id 0; error_code is 0 on success, 1 for read errors, 2 when
		// authentication is needed, 3 when not an ics feed. A DavSyntaxException yields an empty
		// cursor.
		MatrixCursor c = new MatrixCursor(new String[] { BaseColumns._ID, "name", "color", "error_msg", "error_code" });
		try
		{
			WebCalClient client = new WebCalClient(getContext(), uri, true);
			if (client.needsRefresh())
			{
				AbstractCalendarResource calendar = client.getResource();
				c.addRow(new Object[] { 0, unescape(calendar.getHref()), calendar.getColor(), null, 0 });
			}
			else
			{
				c.addRow(new Object[] { 0, null, null, "not an ics feed", 3 });
			}
		}

		catch (ClientProtocolException e)
		{
			c.addRow(new Object[] { 0, null, null, "Could not read calendar " + e.getMessage(), 1 });
		}
		catch (IOException e)
		{
			c.addRow(new Object[] { 0, null, null, "Could not read calendar " + e.getMessage(), 1 });
		}
		catch (DavUnknownException e)
		{
			c.addRow(new Object[] { 0, null, null, "Calendar needs authentication " + e.getMessage(), 2 });
		}
		catch (DavSyntaxException e)
		{
			// ignored, no row is added
		}

		return c;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor;
		switch (uriMatcher.match(uri))
		{
			case EVENTS_REQUEST:

				long requestTime = System.currentTimeMillis();

				String embeddedUri = uri.getLastPathSegment();

				if (embeddedUri.startsWith("webcal"))
				{
					// replace the webcal scheme by http
					embeddedUri = "http" + embeddedUri.substring(6);
				}

				/*
				 * We use the webcalurls table as a cache for the calendars found in event requests. The atime column holds the timestamp (in seconds since
				 * 1970-01-01) of the last request. Records older than 10 minutes will be removed when a record gets added or updated, their events are
				 * removed with them. (The atime gets updated when a request hit an entry directly in the database.)
				 */
				Cursor webcalCursor = database.query("webcalurls", new String[] { "_id" }, "url=?", new String[] { embeddedUri }, null, null, null);

				long calendarId;
				// The url column has a unique index, so at most one row matches.
				if (webcalCursor.getCount() > 0)
				{
					// we read the id and update the access time
					webcalCursor.moveToFirst();
					calendarId = webcalCursor.getLong(0);

					// update the atime since we know the calendar is in the cache
					ContentValues values = new ContentValues(1);
					values.put("atime", System.currentTimeMillis() / 1000);
					// This update fires a trigger that deletes other entries idle for over 600
					// seconds, together with their events.
					database.update("webcalurls", values, "_id=" + calendarId, null);
				}
				else
				{
					// insert the new calendar

					ContentValues values = new ContentValues(1);
					values.put("url", embeddedUri);
					values.put("atime", System.currentTimeMillis() / 1000);
					calendarId = database.insert("webcalurls", null, values);
				}
				webcalCursor.close();

				/*
				 * continue with the provider query, using the user data only if present
				 */
				SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
				queryBuilder.setTables("events");
				// The calendar restriction is added before the caller's selection; strict mode
				// keeps the selection from escaping it.
				queryBuilder.appendWhere("calendar_id=" + calendarId);
				queryBuilder.setStrict(true);

				String defaultSort = "dtstart";
				String sort = sortOrder != null ? sortOrder : defaultSort;

				// query the requested events from the database
				cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sort);

				int maxAge;
				try
				{
					// max_age is in milliseconds and is raised to at least one minute; a missing
					// or non-numeric value falls back to 15 minutes.
					maxAge = Integer.parseInt(uri.getQueryParameter("max_age"));
					// min age of 60 seconds
					maxAge = Math.max(maxAge, 60 * 1000);
				}
				catch (Exception e)
				{
					// max age of 15 minutes
					maxAge = 15 * 60 * 1000;
				}

				long lastDownload = WebCalResource.loadOrCreate(getContext(), Uri.parse(embeddedUri)).getLastDownload();

				boolean refresh = (lastDownload + maxAge < requestTime);
				// An empty result triggers a download when the last one is over a minute old, even
				// if max age has not passed yet.
				if ((cursor.getCount() == 0 && lastDownload < requestTime - 60 * 1000) || refresh)
				{
					Object serialize = loadingUrls;
					// The check and add must happen together so two concurrent queries cannot both
					// queue a loader for one URL.
					synchronized (serialize)
					{
						if (!loadingUrls.contains(embeddedUri))
						{
							loadingUrls.add(embeddedUri);
							executor.execute(new CalendarLoader(WebCalReaderProvider.this, embeddedUri, calendarId, refresh, uri));
						}
					}
				}
				break;
			case CALENDAR_REQUEST:
				String parsed = uri.getLastPathSegment();

				if (parsed.startsWith("webcal"))
				{
					// replace the webcal scheme by http
					parsed = "http" + parsed.substring(6);
				}

				cursor = queryCalendar(parsed);
				break;

			default:
				throw new UnsupportedOperationException("query not allowed on " + uri);
		}
		if (cursor != null)
		{
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}
}
