/*
 * Keeps a map from resource key to VCalendarAdapter and fans sync calls out to those adapters.
 * Adapters enter the map through wrap (new collections keyed by their URL), unwrap (lazily
 * created, unloaded adapters for known hrefs) and getCallbacks (entries rebuilt from the client's
 * event, added and removed id lists). advance then pushes every adapter in the map, and register
 * marks one for deletion on the next advance.
 */
package org.dmfs.alarms;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;
import org.dmfs.callback.Session;
import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.CollectionElement;
import org.dmfs.webcal.WebCalClient;

/** Collects individual VCALENDARs and stores them in a HashMap. */
public final class VCalendarSource implements Session
{
	private static final String TAG = "org.dmfs.vcalendaradapter.VCalendarSource";

	private final WebCalClient webcal;
	/** source collection of VCALENDARs */
	private Map entities = new HashMap();
	/** dirty flag to indicate that changes must be written back */
	private boolean dirty = false;


	/**
	 * Creates a new pool handler instance for a particular calendar source.
	 * 
	 * @param client
	 *            the client of the calendar source
	 */
	public VCalendarSource(WebCalClient client)
	{
		this.webcal = client;
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public void put(String name, String value)
	{
	}


	@Override
	public void setItems(List items)
	{
		// collect the etags of the given elements
		List<String> etags = new ArrayList<String>();
		// The collected etags serve only to count elements for the log line below.
		for (SyncElement child : (List<SyncElement>) items)
		{
			String etag = child.getETag();
			if (!TextUtils.isEmpty(etag))
			{
				etags.add(etag);
			}
		}
		DebugLog.debug(TAG, "preloading " + etags.size() + " entities");
		if (etags.size() > 0)
		{
			// The hook is released only when at least one element had a non-empty ETag.
			WebCalClient.releaseHook();
		}
	}


	@Override
	public boolean supports(int mode)
	{
		boolean retval = true;
		// The allowed mode bits depend on client state; for example when invalidated the mask is
		// 0x12, so mode 0x02 passes (0x12 & 0x02 == 0x02) while mode 0x01 fails (result 0).
		if (this.webcal.isInvalidated())
		{
			retval = ((0x12 & mode) == mode);
		}
		else if (this.webcal.isFresh())
		{
			retval = ((0x21 & mode) == mode);
		}
		else
		{
			retval = ((0x11 & mode) == mode);
		}
		return retval;
	}


	@Override
	public boolean advance() throws IOException, InstantiationException, ProcessingException,
		UnsupportedValueException
	{
		// Call each VCalendarAdapter's advance() method.
		boolean retval = false;
		for (Iterator i = this.entities.values().iterator(); i != null && i.hasNext();)
		{
			// The non-short-circuit |= makes every adapter advance even after an earlier one
			// already reported a change.
			retval |= ((VCalendarAdapter) i.next()).advance();
		}
		this.dirty = false;
		return retval;
	}


	@Override
	public SyncElement wrap(SyncElement entity) throws IOException, InstantiationException, ProcessingException
	{
		VCalendarAdapter retval = null;
		if (CollectionElement.class.isInstance(entity))
		{
			retval = new VCalendarAdapter(entity, this.webcal);
			String href = retval.getETag();
			if (href == null)
			{
				// A collection without a URL is keyed by its toString() value instead.
				href = entity.toString();
			}
			this.entities.put(href, retval);
		}
		return retval;
	}


	@Override
	public SyncElement unwrap(SyncElement container)
	{
		// the key identifies the owned entity
		SyncElement retval = null;
		String href = container.getETag();
		retval = (SyncElement) this.entities.get(href);
		if (retval == null)
		{
			// A null or empty href yields null and nothing is cached.
			if (!TextUtils.isEmpty(href))
			{
				// The adapter starts with an empty etag and no calendar, which it loads on demand;
				// its state is 1 when the client is invalidated and 4 otherwise.
				retval = new VCalendarAdapter(this.webcal, href, "",
					this.webcal.isInvalidated() ? 1 : 4);
				this.entities.put(href, retval);
			}
		}
		return retval;
	}


	@Override
	public void register(SyncElement element)
	{
		// Any non-null element must be a VCalendarAdapter, or the cast throws ClassCastException.
		if (element != null)
		{
			((VCalendarAdapter) element).markRemoved();
			this.dirty = true;
		}
	}


	@Override
	public SyncElement[] getCallbacks()
	{
		// Each call replaces map entries with fresh adapters; because the removed ids are
		// processed last, an id that appears in several lists ends up with state 4.
		for (Iterator i = this.webcal.getEventIds(); i.hasNext();)
		{
			String uid = (String) i.next();
			this.entities.put(uid, new VCalendarAdapter(this.webcal, uid,
				this.webcal.getEventValue(uid), 3));
		}
		for (Iterator i = this.webcal.getAddedIds(); i.hasNext();)
		{
			String uid = (String) i.next();
			this.entities
				.put(uid, new VCalendarAdapter(this.webcal, uid,
					this.webcal.getEventValue(uid), 5));
		}
		for (Iterator i = this.webcal.getRemovedIds(); i.hasNext();)
		{
			String uid = (String) i.next();
			this.entities.put(uid, new VCalendarAdapter(this.webcal, uid,
				this.webcal.getEventValue(uid), 4));
		}
		return (SyncElement[]) this.entities.values().toArray(new SyncElement[0]);
	}


	@Override
	public String getKey()
	{
		return TAG;
	}
}
