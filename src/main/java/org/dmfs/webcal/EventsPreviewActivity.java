/*
 * Reads the catalog item's url to build the URI of its events, lists those events grouped by start
 * day, and refreshes when the content observer reports a change to that URI. refresh reloads the
 * events, checks whether a subscription row exists for the item, relabels the subscribe button to
 * match, shows the trial button only when the payment status has no rows, and then notifies every
 * registered listener, including the activity itself. The subscribe button runs an insert or a
 * delete on the TaskManager's background thread. On failure every listener is told, and the
 * activity's own onFailed reloads the screen.
 */
package org.dmfs.webcal;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.dmfs.android.calendarcontent.provider.ContentItemUris;
import org.dmfs.android.calendarcontent.provider.PaymentStatusUpdater;
import org.dmfs.android.calendarcontent.provider.SubscribedCalendarUris;
import org.dmfs.android.webcalreader.provider.EventUris;
import org.dmfs.webcal.adapters.EventListAdapter;
import org.dmfs.webcal.adapters.SectionHeaderProvider;
import org.dmfs.webcal.adapters.SectionedListAdapter;
import org.dmfs.webcal.utils.transaction.TaskManager;
import org.dmfs.webcal.utils.transaction.Transaction;
import org.dmfs.webcal.utils.transaction.TransactionCallback;
import org.dmfs.webcal.utils.transaction.TransactionResult;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;


/**
 * Previews a catalog calendar's events, a header per day, and subscribes to it or unsubscribes; while the user isn't premium it offers the free
 * trial.
 */
public class EventsPreviewActivity extends Activity implements WebCalController, RefreshListener, SectionHeaderProvider
{
	public static final String EXTRA_ITEM_ID = "item_id";
	public static final String EXTRA_TITLE = "title";

	final Handler handler = new Handler();
	private final TaskManager taskManager = new TaskManager();
	private final List<RefreshListener> listeners = new ArrayList<RefreshListener>();
	private long itemId;
	private String title;
	private Uri eventsUri;
	private EventListAdapter eventAdapter;
	private Button subscribe;
	private Button trial;
	private Uri subscription;
	/**
	 * Created on the activity's handler, so each change to the events URI posts an
	 * EventsPreviewRefresher for this activity to that handler's thread.
	 */
	private final ContentObserver observer = new ContentObserver(handler)
	{
		@Override
		public void onChange(boolean selfChange)
		{
			handler.post(new EventsPreviewRefresher(EventsPreviewActivity.this));
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events_preview);
		// Falls back to -1 when the intent carries no item id.
		itemId = getIntent().getLongExtra(EXTRA_ITEM_ID, -1);
		title = getIntent().getStringExtra(EXTRA_TITLE);
		setTitle(title);
		// The item row must exist: the url is read right after moveToFirst without checking its
		// result, and the events URI is built from that url.
		Cursor item = getContentResolver().query(ContentItemUris.getItemUri(this, itemId), new String[] { "url" }, null, null, null);
		try
		{
			item.moveToFirst();
			eventsUri = EventUris.buildEventUri(this, URI.create(item.getString(0)));
		}
		finally
		{
			item.close();
		}
		eventAdapter = new EventListAdapter(this);
		((ListView) findViewById(android.R.id.list)).setAdapter(new SectionedListAdapter(this, eventAdapter, this, R.layout.section_header));
		subscribe = (Button) findViewById(R.id.subscribe);
		subscribe.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The transaction id follows the state found by the last refresh: subscribe when
				// no subscription row was found, otherwise unsubscribe.
				requestSync(subscription == null ? "subscribe" : "unsubscribe", new TransactionCallback()
				{
					@Override
					public void onResult(TransactionResult result, Transaction transaction)
					{
						// Only failures are handled here; each listener is told, and for this
						// activity that means a full reload through onFailed.
						if (result.isFailure())
						{
							for (RefreshListener listener : listeners)
							{
								listener.onFailed();
							}
						}
					}
				});
			}
		});
		trial = (Button) findViewById(R.id.trial);
		trial.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// refresh re-reads the payment status, which decides whether the trial button
				// stays visible.
				PaymentStatusUpdater.setFreeTrial(EventsPreviewActivity.this);
				refresh();
			}
		});
		// The activity listens to itself, so each refresh updates the empty view and each failure
		// triggers a reload.
		addListener(this);
		// notifyForDescendants is false, so only changes to this exact URI trigger a refresh.
		getContentResolver().registerContentObserver(eventsUri, false, observer);
		refresh();
	}


	@Override
	protected void onDestroy()
	{
		// Unregistering first stops further refreshes from being posted before the adapter's
		// cursor is dropped.
		getContentResolver().unregisterContentObserver(observer);
		eventAdapter.changeCursor(null);
		super.onDestroy();
	}


	@Override
	public void refresh()
	{
		eventAdapter.changeCursor(getContentResolver().query(eventsUri, null, null, null, null));
		// Cleared first, so a null or empty query leaves the button in the subscribe state.
		subscription = null;
		// Only the first matching row counts; its _id gives the subscription URI that
		// unsubscribing deletes.
		Cursor c = getContentResolver().query(SubscribedCalendarUris.getUri(this), new String[] { "_id", "calendar_item_id" }, "calendar_item_id=?",
			new String[] { Long.toString(itemId) }, null);
		try
		{
			if (c != null && c.moveToFirst())
			{
				subscription = SubscribedCalendarUris.getItemUri(this, c.getLong(0));
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		subscribe.setText(subscription == null ? R.string.subscribe : R.string.unsubscribe);
		Cursor status = getContentResolver().query(PaymentStatusUpdater.getUri(this), null, null, null, null);
		try
		{
			// A null cursor hides the button, and so does any row in the payment status.
			trial.setVisibility(status != null && status.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
		finally
		{
			if (status != null)
			{
				status.close();
			}
		}
		for (RefreshListener listener : listeners)
		{
			listener.onUpdated();
		}
	}


	@Override
	public void onUpdated()
	{
		// The empty view is visible only when the event list has no rows.
		findViewById(android.R.id.empty).setVisibility(eventAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}


	@Override
	public void onFailed()
	{
		refresh();
	}


	/**
	 * The day of the event's start in its own time zone.
	 */
	@Override
	public int getSectionId(Object item)
	{
		Cursor cursor = (Cursor) item;
		// The zone comes from the event's own timezone column, so an event at 23:30 local time on
		// a Monday is grouped under Monday even when that instant is already Tuesday in UTC.
		Time start = new Time(cursor.getString(cursor.getColumnIndex("timezone")));
		start.set(cursor.getLong(cursor.getColumnIndex("dtstart")));
		return Time.getJulianDay(start.toMillis(false), start.gmtoff);
	}


	@Override
	public String getSectionTitle(int sectionId)
	{
		// The Julian day is turned back into a date in UTC and formatted with FORMAT_UTC, so the
		// header shows that same day without any shift from the device's zone.
		Time day = new Time(Time.TIMEZONE_UTC);
		day.setJulianDay(sectionId);
		return DateUtils.formatDateTime(this, day.toMillis(false), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
			| DateUtils.FORMAT_UTC);
	}


	@Override
	public void requestSync(String source, TransactionCallback callback)
	{
		// the subscription shown when the user asked: subscribes without one, else unsubscribes
		final Uri shown = subscription;
		taskManager.execute(new Transaction(source, new Callable<Object>()
		{
			@Override
			public Object call()
			{
				// The value returned is ignored by TaskManager: the insert result or the number of
				// deleted rows makes no difference, and only an exception marks the transaction as
				// failed.
				if (shown == null)
				{
					return SubscribedCalendarUris.insertSubscribedCalendar(EventsPreviewActivity.this, itemId, title,
						getResources().getColor(android.R.color.holo_blue_dark));
				}
				return getContentResolver().delete(shown, null, null);
			}
		}), new EventsPreviewCallback(this, source, callback));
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
