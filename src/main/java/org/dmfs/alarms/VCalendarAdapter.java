package org.dmfs.alarms;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import lombok.SneakyThrows;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.caldav.syncadapter.SyncConfig;
import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;
import org.dmfs.icalendar.components.AssetComponentLoader;
import org.dmfs.icalendar.components.VCalendarParser;
import org.dmfs.icalendar.components.VEvent;
import org.dmfs.icalendar.components.VTimezone;
import org.dmfs.callback.DispatchException;
import org.dmfs.callback.Session;
import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.CollectionElement;
import org.dmfs.sync.element.typed.ContainerElement;
import org.dmfs.webcal.WebCalClient;

/**
 * Represents a remote calendar file and the entities it contains.
 */
public final class VCalendarAdapter implements CollectionElement, Session
{
	private static final String TAG = "org.dmfs.icalendaradapter.VCalendarAdapter";

	static
	{
		// The parser is initialised once when the class loads, before any profile is created.
		VCalendarParser.init();
	}

	private final WebCalClient webcal;
	/** sync state of this collection */
	private int state = 5;
	/** sync interface of primary event object */
	private SyncEntity mainEntity;
	/** the actual collection of entities within this file */
	private ArrayList<SyncEntity> entities = new ArrayList<SyncEntity>();
	/** remote source of this collection element */
	private CollectionElement syncSource = null;
	/** the parsed calendar */
	private VCalendarParser calendar = null;
	/** resource url and remote etag */
	private String url = null, etag = null;
	private boolean removed = false;
	/** dirty indicates that this object needs to push pending changes upstream */
	private boolean dirty = false;
	/** the event uid for new files; use existing uids after retrieving the calendar once */
	private String uid = "";


	/**
	 * Create a collection entity from a collection provider.
	 * 
	 * @param element
	 * @param client
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws ProcessingException
	 */
	public VCalendarAdapter(SyncElement element, WebCalClient client) throws IOException, InstantiationException,
		ProcessingException
	{
		if (!(element instanceof CollectionElement))
		{
			throw new IOException("incompatible syncClass");
		}
		// The collection's ETag serves as this file's URL, and getETag() hands it back.
		this.url = ((CollectionElement) element).getETag();
		this.webcal = client;
		// create a new, empty vcalendar
		if (this.calendar == null)
		{
			this.calendar = (VCalendarParser) ParserRegistry.createProfile("VCALENDAR");
			this.dirty = true;
		}
		// State 6 marks a locally created file; loadCalendar() never fetches such a file from the
		// server.
		this.state = 6;
		this.apply(element);
	}


	public VCalendarAdapter(WebCalClient client, String href, String etag, int state)
	{
		this.url = href;
		this.etag = etag;
		this.webcal = client;
		this.state = state;
		// the calendar is loaded on demand
	}


	/**
	 * Parse the calendar.
	 */
	@SneakyThrows
	private void loadCalendar()
	{
		// Referenced by getChildren(), getCallbacks().
		if ((this.calendar == null && this.state != 6 && !TextUtils.isEmpty(this.url)))
		{
			// retrieve the calendar file from the source
			this.calendar = this.webcal.loadCalendar(this.url);
			if (this.calendar == null)
			{
				DebugLog.error(TAG,
					"no calendar data returned for " + this.url);
				// SneakyThrows lets this checked exception escape even though the method declares
				// none.
				throw new DispatchException("no calendar data returned for "
					+ this.url);
			}
			if (TextUtils.isEmpty(this.etag))
			{
				// no etag known, take it from the calendar
				this.etag = this.calendar.getTag();
			}
			// wrap the events
			try
			{
				Set<Profile> events = this.calendar.getSubProfilesOfClass(VEvent.class);
				if (events != null && events.size() > 0)
				{
					for (Iterator<Profile> i = events.iterator(); i != null && i.hasNext();)
					{
						SyncEntity newevent = new VEventAdapter(this.calendar,
							(VEvent) i.next(), this.url, this.etag, this.state);
						// The event that is not completed becomes the main entity and supplies the
						// file's uid; if several qualify, the last one wins.
						if (!newevent.isCompleted())
						{
							this.mainEntity = newevent;
							this.uid = this.mainEntity.uid;
						}
						this.entities.add(newevent);
					}
				}
			}
			catch (Exception e)
			{
				throw new Exception("Could not process calendar data in " + this.url, e);
			}
			// With only completed events, the first of them supplies the uid.
			if (this.mainEntity == null && this.entities.size() > 0)
			{
				this.uid = this.entities.get(0).uid;
				DebugLog.debug(TAG, "getting uid from first exception");
			}
			if (this.mainEntity != null)
			{
				// mark the exceptions dirty if the main entity is dirty
				for (SyncEntity exception : this.entities)
				{
					// A dirty main entity forces every completed event to be rewritten along with
					// it.
					if (exception.isCompleted() && this.mainEntity.dirty)
					{
						((VEventAdapter) exception).markDirty();
					}
				}
			}
		}
	}


	@Override
	public String getName()
	{
		return this.etag;
	}


	@Override
	public void setItems(List items)
	{
	}


	@Override
	public void put(String name, String value)
	{
	}


	@Override
	public void apply(SyncElement element) throws IOException, InstantiationException, ProcessingException
	{
		// replace the current entities by the children of the given collection
		if (element instanceof CollectionElement)
		{
			// remove all current entities
			for (SyncElement entity : this.getCallbacks())
			{
				((VEventAdapter) entity).markForRemoval();
			}
			// copy the children of the given collection
			for (SyncElement child : (Set<SyncElement>) ((CollectionElement) element).getChildren())
			{
				this.wrap(child);
			}
			this.syncSource = (CollectionElement) element;
			this.dirty = true;
		}
		else
		{
			throw new IOException("incompatible syncclass");
		}
	}


	@Override
	public boolean hasFlag(int mask)
	{
		// True only for masks made of bit 1 alone, or for 0.
		return (mask & 1) == mask;
	}


	/**
	 * Mark this resource for removal.
	 */
	public void markRemoved()
	{
		this.removed = true;
		this.dirty = true;
	}


	@Override
	public boolean supports(int mode)
	{
		// Only bits 1 and 4 are supported; any mode with another bit returns false.
		return (mode & 5) == mode;
	}


	@Override
	public boolean advance() throws IOException, InstantiationException, ProcessingException,
		UnsupportedValueException
	{
		// advances all entities, collects the time zones they use and uploads the file if anything changed
		boolean retval = false;
		// State 4 marks a removed file; advance() then does nothing and returns false.
		if (this.state != 4)
		{
			if (!this.removed)
			{
				// index the time zone profiles by their ids
				HashMap<String, Profile> vZones = new HashMap<String, Profile>();
				for (Iterator<SyncEntity> i = this.entities.iterator(); i != null && i.hasNext();)
				{
					SyncEntity vEvent = i.next();
					// Each entity's uid is used as the time zone id to look up; a definition is
					// added once per id, and UTC ids are not warned about.
					String tzid = vEvent.getUid();
					Profile tz;
					if (!TextUtils.isEmpty(tzid) && !vZones.containsKey(tzid)
						&& (tz = AssetComponentLoader.loadComponent(tzid)) != null)
					{
						vZones.put(tzid, tz);
					}
					else if (tzid != null
						&& !vZones.containsKey(tzid)
						&& !"Etc/UTC".equalsIgnoreCase(tzid)
						&& !"UTC".equals(tzid))
					{
						DebugLog.warn(TAG,
							"could not find definition for time zone: " + tzid + " in " + this.url);
					}
					// advance child entry
					this.dirty = vEvent.advance() | this.dirty;
					vEvent.markCommitted();
				}
				// Only commit if there are changes.
				if (this.dirty)
				{
					DebugLog.debug(TAG, "commiting VCalendar " + this.url);
					// Remove all VCalendar TZ entries.
					if (this.calendar.getSubProfilesOfClass(VTimezone.class) != null)
					{
						for (Profile zone : (Set<Profile>) this.calendar.getSubProfilesOfClass(VTimezone.class))
						{
							this.calendar.removeSubProfile(zone);
						}
					}
					// append to VCalendar for serialization
					for (Profile zone : vZones.values())
					{
						this.calendar.insertSubProfile(zone);
					}
					if (TextUtils.isEmpty(this.url))
					{
						// new file: pick a random uid and retry the upload up to five times
						boolean uploaded = false;
						// Each try uses a fresh UUID and URL, and the sixth failure is rethrown.
						// Network and SSL errors are rethrown as they are; any other error is
						// wrapped in an IOException.
						int repeats = 5;
						do
						{
							this.uid = UUID.randomUUID().toString();
							for (SyncEntity vEvent : this.entities)
							{
								vEvent.setUid(this.uid);
							}
							this.url = this.webcal.resolveUrl(this.uid + ".ics");
							DebugLog.debug(TAG, "uploading event " + this.url);
							try
							{
								// this is where we get a new etag
								this.etag = this.webcal.uploadResourceNoEtag(this.url, this.calendar);
								uploaded = true;
							}
							catch (ConnectTimeoutException e)
							{
								if (--repeats <= 0)
								{
									throw e;
								}
							}
							catch (UnknownHostException e)
							{
								if (--repeats <= 0)
								{
									throw e;
								}
							}
							catch (SocketTimeoutException e)
							{
								if (--repeats <= 0)
								{
									throw e;
								}
							}
							catch (SocketException e)
							{
								if (--repeats <= 0)
								{
									throw e;
								}
							}
							catch (SSLProtocolException e)
							{
								if (--repeats <= 0)
								{
									throw e;
								}
							}
							catch (SSLException e)
							{
								if (--repeats <= 0)
								{
									throw e;
								}
							}
							catch (Exception e)
							{
								DebugLog.debug(TAG,
									"error uploading new icalendar file, remaining tries: " + (repeats - 1));
								e.printStackTrace();
								if (--repeats <= 0)
								{
									throw (IOException) new IOException("could not upload event").initCause(e);
								}
							}
						}
						while (!uploaded);
						this.state = 1;
						// update key
						DebugLog.debug(TAG, "ETAG: " + this.etag);
						// The new URL and ETag are reported back to the source collection.
						if (this.syncSource != null)
						{
							((Session) this.syncSource).put(this.url, this.etag);
						}
					}
					else
					{
						for (SyncEntity vEvent : this.entities)
						{
							vEvent.setUid(this.uid);
						}
						// update source with data and base etag
						DebugLog.debug(TAG, "updating " + this.url);
						// The upload sends the known ETag and takes the returned one as the new
						// base for the next upload.
						this.etag = this.webcal.uploadResource(this.url, this.etag, this.calendar);
						this.state = 1;
						if (this.syncSource != null)
						{
							((Session) this.syncSource).put(this.url, this.etag);
						}
					}
				}
				// The result tells whether anything was uploaded; dirty is reset either way.
				retval = this.dirty;
				this.dirty = false;
				return retval;
			}
			else
			{
				DebugLog.debug(TAG, "removing VCalendar " + this.url);
				this.webcal.removeResource(this.url, this.etag);
				this.removed = false;
				this.dirty = false;
				this.state = 4;
				retval = true;
			}
		}
		return retval;
	}


	@Override
	public boolean isNewerThan(SyncElement other)
	{
		// The other side counts only in state 1, with the same URL and an ETag equal to its name.
		return other.getVersion() == 1 && this.isEquivalentTo(other)
			&& TextUtils.equals(this.etag, ((CollectionElement) other).getName());
	}


	@Override
	public boolean isEquivalentTo(SyncElement other)
	{
		return (other instanceof CollectionElement && TextUtils.equals(this.url, other.getETag()));
	}


	@Override
	public String getHref()
	{
		return null;
	}


	@Override
	public String getETag()
	{
		return this.url;
	}


	@Override
	public int getVersion()
	{
		return this.state;
	}


	@Override
	public SyncElement wrap(SyncElement entity) throws IOException, InstantiationException, ProcessingException
	{
		SyncElement retval = null;
		if (!(entity instanceof ContainerElement))
		{
			throw new InvalidClassException("unexpected class");
		}
		// create a new container
		entity = new VEventAdapter(entity, this.calendar);
		// put it into the list
		this.entities.add((SyncEntity) entity);
		retval = (SyncEntity) entity;
		if (((SyncEntity) entity).isCompleted())
		{
			((SyncEntity) entity).setUid(this.uid);
		}
		else
		{
			this.mainEntity = (SyncEntity) entity;
			// always use main entity's uid
			this.mainEntity.setUid(this.uid);
		}
		this.dirty = true;
		return retval;
	}


	@Override
	public SyncElement unwrap(SyncElement element)
	{
		// return the entity equivalent to the given one if it exists.
		SyncElement retval = null;
		for (Iterator<SyncEntity> i = this.entities.iterator(); i != null && i.hasNext();)
		{
			SyncElement elem = i.next();
			if (elem.isEquivalentTo(element))
			{
				retval = elem;
				break;
			}
		}
		return retval;
	}


	@Override
	public void register(SyncElement element)
	{
		if (this.entities.contains(element) && (element instanceof VEventAdapter))
		{
			((VEventAdapter) element).markForRemoval();
			// mark as dirty
			this.dirty = true;
		}
	}


	@Override
	public boolean isDeleted()
	{
		// The calendar is released only if the file is clean, not removed, not new, and every
		// entity reports itself deleted. isDeleted() runs on every entity, so each one frees its
		// own resources.
		boolean retval = !this.removed && !this.dirty && this.state != 6;
		for (Iterator<SyncEntity> i = this.entities.iterator(); i != null && i.hasNext();)
		{
			retval &= i.next().isDeleted();
		}
		if (retval)
		{
			// release this resource's calendar
			this.calendar = null;
		}
		return retval;
	}


	@Override
	public SyncElement[] getCallbacks()
	{
		// An empty entity list triggers a lazy load; a file that really holds no events tries to
		// load again on every call.
		if (this.entities.size() == 0)
		{
			this.loadCalendar();
		}
		return this.entities.toArray(new SyncElement[this.entities.size()]);
	}


	@Override
	public String getKey()
	{
		return this.url;
	}


	@Override
	public Set getChildren()
	{
		// ensures that the calendar is loaded
		if (this.entities.size() == 0)
		{
			try
			{
				this.loadCalendar();
			}
			catch (Exception e)
			{
				// Load errors are swallowed unless failFast is set, and then the set may come back
				// empty.
				if (SyncConfig.failFast)
				{
					throw e;
				}
				e.printStackTrace();
			}
		}
		// returns all SyncEntitys
		return new HashSet<SyncElement>(this.entities);
	}
}
