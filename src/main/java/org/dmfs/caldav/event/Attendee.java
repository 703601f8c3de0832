/*
 * Stands for one attendee of an event during sync, read from a provider row or built from a feed
 * element. Deleting and adding are recorded in flags, and write carries them out through an
 * AttendeeWriter.
 */
package org.dmfs.caldav.event;

import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.IdentifiedElement;

import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;


/**
 * An attendee row of an event; its ETag is its e-mail address.
 */
public final class Attendee implements IdentifiedElement
{
	private static final String ETAG_PREFIX = "org.dmfs.sync.entities.calendar.SyncAttendee";
	/**
	 * -1 means there is no row in the Attendees table.
	 */
	private long id = -1;
	private String email;
	private String name;
	private boolean added;
	private boolean deleted;


	public Attendee(Cursor cursor)
	{
		id = cursor.getLong(cursor.getColumnIndex(Attendees._ID));
		email = cursor.getString(cursor.getColumnIndex(Attendees.ATTENDEE_EMAIL));
		name = cursor.getString(cursor.getColumnIndex(Attendees.ATTENDEE_NAME));
	}


	public Attendee(SyncElement element)
	{
		// The feed element's uid becomes the e-mail address and its parent id becomes the name.
		apply(element);
		added = true;
	}


	/**
	 * An attendee without an e-mail address is never inserted.
	 */
	public boolean isPlaceholder()
	{
		return TextUtils.isEmpty(email);
	}


	public void markDeleted()
	{
		deleted = true;
	}


	public String getEmail()
	{
		return email;
	}


	/**
	 * A deleted attendee with a row loses its row. An added one that isn't deleted or a
	 * placeholder gets a new row with status none. A row read from a cursor and not deleted is
	 * left as it is, so a new name is never written to it.
	 */
	void write(AttendeeWriter writer)
	{
		if (deleted && id >= 0)
		{
			writer.delete(id);
			id = -1;
		}
		else if (added && !deleted && !isPlaceholder())
		{
			id = writer.insert(email, name, Attendees.ATTENDEE_STATUS_NONE);
		}
		// Only added is cleared, so a deleted attendee stays deleted.
		added = false;
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public void apply(SyncElement other)
	{
		email = ((IdentifiedElement) other).getUid();
		name = ((IdentifiedElement) other).getParentId();
	}


	@Override
	public boolean hasFlag(int flag)
	{
		return false;
	}


	@Override
	public boolean isNewerThan(SyncElement other)
	{
		return isEquivalentTo(other);
	}


	@Override
	public boolean isEquivalentTo(SyncElement other)
	{
		return other instanceof IdentifiedElement && TextUtils.equals(getETag(), other.getETag());
	}


	@Override
	public String getHref()
	{
		return null;
	}


	/**
	 * The key the feed side gives an attendee: a tag and the e-mail address.
	 */
	@Override
	public String getETag()
	{
		// With the e-mail address "a@b" this is the prefix followed by "a@b"; a null address gives
		// the prefix followed by "null".
		return ETAG_PREFIX + email;
	}


	@Override
	public int getVersion()
	{
		// 4 for deleted and 1 otherwise, the same codes Alarm uses.
		return deleted ? 4 : 1;
	}


	@Override
	public boolean isDeleted()
	{
		return deleted;
	}


	@Override
	public Integer getSequence()
	{
		return null;
	}


	@Override
	public Integer getPriority()
	{
		return null;
	}


	@Override
	public Integer getRevision()
	{
		return null;
	}


	@Override
	public String getUid()
	{
		return email;
	}


	@Override
	public String getParentId()
	{
		return name;
	}
}
