package org.dmfs.alarms;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.caldav.syncadapter.SyncConfig;
import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.ContentLineHolder;
import org.dmfs.mimedir.exceptions.DecodingException;
import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;
import org.dmfs.icalendar.components.IcalProperty;
import org.dmfs.icalendar.components.TextProperty;
import org.dmfs.icalendar.components.VEvent;
import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.IdentifiedElement;
import org.dmfs.text.QuotedPrintableException;

/**
 * A SyncElement wrapper for ATTENDEE properties.
 */
public final class SyncAttendee implements IdentifiedElement
{
	private static final String TAG = "org.dmfs.sync.entities.calendar.SyncAttendee";
	static private final Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");
	static private final Map<Integer, String> PARTSTAT_NAMES = new HashMap<Integer, String>();
	static private final Map<Integer, String> ROLE_NAMES = new HashMap<Integer, String>();
	static private final Map<String, Integer> PARTSTAT_CODES = new HashMap<String, Integer>();
	static private final Map<String, Integer> ROLE_CODES = new HashMap<String, Integer>();
	static
	{
		PARTSTAT_NAMES.put(1, "ACCEPTED");
		PARTSTAT_NAMES.put(2, "DECLINED");
		PARTSTAT_NAMES.put(3, "NEEDS-ACTION");
		PARTSTAT_NAMES.put(4, "TENTATIVE");
		// Code 0 maps to no name, so advance() falls back to NEEDS-ACTION when writing a partStat
		// of 0.
		PARTSTAT_NAMES.put(0, null);

		// Role code 0 is written back as REQ-PARTICIPANT, so a NON-PARTICIPANT read in as 0 does
		// not survive a round trip.
		ROLE_NAMES.put(0, "REQ-PARTICIPANT");
		ROLE_NAMES.put(2, "OPT-PARTICIPANT");
		ROLE_NAMES.put(1, "REQ-PARTICIPANT");

		PARTSTAT_CODES.put("ACCEPTED", 1);
		PARTSTAT_CODES.put("DECLINED", 2);
		PARTSTAT_CODES.put("NEEDS-ACTION", 3);
		PARTSTAT_CODES.put("TENTATIVE", 4);
		// HashMap accepts a null key; a lookup of null gives 0, though the loading constructor
		// only looks up non-null values.
		PARTSTAT_CODES.put(null, 0);

		ROLE_CODES.put("NON-PARTICIPANT", 0);
		ROLE_CODES.put("OPT-PARTICIPANT", 2);
		ROLE_CODES.put("REQ-PARTICIPANT", 1);
	}
	/**
	 * Flag indicating that the underlying ATTENDEE property has been marked to be removed.
	 */
	public boolean markedForRemoval = false;
	/**
	 * Flag indicating that this attendee has unpushed modifications.
	 */
	public boolean dirty = false;
	/** this attendee's parent list, receives changes */
	private VEvent parentList;
	/** this attendee's ATTENDEE property */
	private ContentLineHolder property;
	private int state;
	/**
	 * Defaults are partStat 3 (NEEDS-ACTION) and role 1 (REQ-PARTICIPANT), matching the fallbacks
	 * used when a parameter is unknown.
	 */
	private Integer partStat = 3;
	private Integer rsvp = null;
	private String email;
	private String commonName;
	private Integer role = 1;


	/**
	 * Creates a new SyncAttendee from another SyncAttendee.
	 * 
	 * @param element
	 *            the source wrapper to create the SyncAttendee from
	 * @param parent
	 *            the parent of this SyncAttendee, usually a VEvent
	 * @throws IOException
	 *             if the source wrapper is not compatible to this class.
	 */
	public SyncAttendee(SyncElement element, VEvent parent) throws IOException
	{
		// Only IdentifiedElement sources can be copied, because apply() reads all fields through
		// that interface.
		if (!(element instanceof IdentifiedElement))
		{
			throw new IOException("incompatible syncClass");
		}
		// State 6 marks an attendee with no property yet; advance() then creates the ATTENDEE
		// property even if dirty has been cleared.
		this.state = 6;
		this.parentList = parent;
		this.apply(element);
		DebugLog.debug(TAG, "attendee created: " + this.commonName + "   "
			+ this.email + "    " + this.partStat + "   " + this.rsvp + "   " + this.role);
	}


	/**
	 * Loads an ATTENDEE property from a VEvent.
	 * 
	 * @param profile
	 *            The Profile to create the SyncAttendee from, i.e. a VEvent
	 * @param property
	 *            This SyncAttendee objects primary ATTENDEE property.
	 * @param state
	 *            The state of the SyncAttendee.
	 * @throws DecodingException
	 * @throws QuotedPrintableException
	 */
	public SyncAttendee(VEvent profile, ContentLineHolder property, int state) throws QuotedPrintableException, DecodingException
	{
		this.property = property;
		this.parentList = profile;
		this.state = state;
		// Assumes the property also implements TextProperty; anything else throws
		// ClassCastException.
		this.email = ((TextProperty) property).getValue();
		try
		{
			// prefer the EMAIL parameter if present
			String alternateEmail = ((TextProperty) property).getParameter("EMAIL");
			if (!TextUtils.isEmpty(alternateEmail))
			{
				this.email = alternateEmail;
			}
		}
		catch (UnsupportedValueException e)
		{
			e.printStackTrace();
		}
		// strip "mailto:" scheme
		Matcher m = MAILTO_PATTERN.matcher(this.email);
		// find() is unanchored, so a "mailto:" anywhere in the value matches and only the text
		// after it is kept.
		if (m.find())
		{
			this.email = m.group(1);
			DebugLog.debug(TAG, "stripped mailto scheme: " + this.email);
		}
		try
		{
			this.commonName = ((TextProperty) property).getParameter("CN");
		}
		catch (UnsupportedValueException e)
		{
			// The CN parameter falls back to an empty string only on UnsupportedValueException; a
			// missing CN may still leave null.
			this.commonName = "";
		}
		try
		{
			String status = ((TextProperty) property).getParameter("PARTSTAT");
			if (status != null)
			{
				// An unknown PARTSTAT value makes the lookup return null, which the check below
				// resets to 3.
				this.partStat = PARTSTAT_CODES.get(status.toUpperCase());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (this.partStat == null)
		{
			this.partStat = 3;
		}
		try
		{
			String role = ((TextProperty) property).getParameter("ROLE");
			if (role != null)
			{
				// An unknown ROLE value maps to null and is reset to 1 below.
				this.role = ROLE_CODES.get(role.toUpperCase());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (this.role == null)
		{
			this.role = 1;
		}
		// RSVP is always taken as 1 when loading, whatever the property holds.
		this.rsvp = 1;
		DebugLog.debug(TAG, property.toString());
		DebugLog.debug(TAG, "attendee loaded: " + this.commonName + "   "
			+ this.email + "    " + this.partStat + "   "
			+ this.rsvp + "   " + this.role);
	}


	@Override
	public String getName()
	{
		return null;
	}


	/**
	 * Two attendees are equivalent exactly when their emails match, since isEquivalentTo()
	 * compares these tags; a null email gives the tag plus "null".
	 */
	@Override
	public String getETag()
	{
		// the attendee is identified by its email address
		return TAG + this.email;
	}


	@Override
	public String getHref()
	{
		return null;
	}


	@Override
	public void apply(SyncElement element)
	{
		if (element instanceof IdentifiedElement)
		{
			// Attendee fields travel through the generic IdentifiedElement getters: parentId is
			// the common name, uid the email, revision the role, priority the partStat and
			// sequence the rsvp.
			this.commonName = ((IdentifiedElement) element).getParentId();
			this.email = ((IdentifiedElement) element).getUid();
			this.role = ((IdentifiedElement) element).getRevision();
			this.partStat = ((IdentifiedElement) element).getPriority();
			this.rsvp = ((IdentifiedElement) element).getSequence();
			this.dirty = true;
		}
	}


	@Override
	public boolean hasFlag(int mask)
	{
		// Only a zero mask reports true; this element carries no flags.
		return (mask == 0);
	}


	@Override
	public int getVersion()
	{
		return this.state;
	}


	@Override
	public boolean isDeleted()
	{
		boolean retval = false;
		// Dirty attendees and ones still waiting for a property (state 6) are kept; every other
		// attendee drops its property and parent references and counts as deleted.
		if (!this.dirty && this.state != 6)
		{
			DebugLog.debug(TAG, "releasing unused resources");
			this.property = null;
			this.parentList = null;
			retval = true;
		}
		return retval;
	}


	public boolean advance() throws ProcessingException, UnsupportedValueException
	{
		// write local changes to the ATTENDEE property
		boolean retval = false;
		// With attendee sync switched off nothing is written and the method returns false, so
		// dirty flags stay set.
		if (SyncConfig.syncAttendees)
		{
			// Removal needs both flags set, as markForRemoval() does; the property is removed only
			// if both references still exist.
			if (this.markedForRemoval && this.dirty)
			{
				// element has been marked for removal
				DebugLog.debug(TAG, "removing Attendee " + this.email);
				// remove the property from the parent list and drop the local reference
				if (this.parentList != null && this.property != null)
				{
					this.parentList.removeEntry(this.property);
					this.property = null;
				}
				// clear states; leaving state 6 lets isDeleted() release it and keeps the next
				// advance() from creating the property again
				this.dirty = false;
				this.state = 1;
				retval = true;
			}
			else if ((this.dirty || this.state == 6) && this.parentList != null
				&& this.email != null)
			{
				DebugLog.debug(TAG, "updating attendee " + this.email);
				if (this.property == null)
				{
					String prefix = "";
					// add the mailto scheme to plain email addresses
					String data;
					if ((MAILTO_PATTERN.matcher(this.email).find()) || !this.email.contains("@"))
					{
						data = this.email;
					}
					else
					{
						data = "mailto:" + this.email;
					}
					// create a new ATTENDEE property
					this.property = VEvent.create(prefix, "ATTENDEE", data);
					// add the new property
					this.parentList.addEntry(this.property);
				}
				// CN is left out when it equals the email, so a name that merely repeats the
				// address is not written.
				if (this.commonName != null && !TextUtils.equals(this.commonName, this.email))
				{
					((IcalProperty) this.property).setParameter("CN", this.commonName);
				}
				if (this.partStat != null)
				{
					String partStatValue = PARTSTAT_NAMES.get(this.partStat);
					if (partStatValue == null)
					{
						partStatValue = PARTSTAT_NAMES.get(3);
					}
					((IcalProperty) this.property).setParameter("PARTSTAT", partStatValue);
				}
				if (this.role != null)
				{
					String roleValue = ROLE_NAMES.get(this.role);
					if (roleValue == null)
					{
						roleValue = ROLE_NAMES.get(1);
					}
					((IcalProperty) this.property).setParameter("ROLE", roleValue);
				}
				((IcalProperty) this.property).setParameter("RSVP", "TRUE");
				// clear states
				this.dirty = false;
				// State 1 marks the attendee as synced; a later isDeleted() call may then release
				// its references.
				this.state = 1;
				DebugLog.debug(TAG, this.property.toString());
				retval = true;
			}
		}
		return retval;
	}


	@Override
	public boolean isNewerThan(SyncElement other)
	{
		// Besides equivalence, the common name, role and partStat must all be equal, with null
		// equal only to null; rsvp is not compared.
		return this.isEquivalentTo(other)
			&& TextUtils.equals(((IdentifiedElement) other).getParentId(), this.commonName)
			&& (this.role != null
				&& this.role.equals(((IdentifiedElement) other).getRevision()) || this.role == null
				&& ((IdentifiedElement) other).getRevision() == null)
			&& (this.partStat != null
				&& this.partStat.equals(((IdentifiedElement) other).getPriority()) || this.partStat == null
				&& ((IdentifiedElement) other).getPriority() == null);
		// ignore rsvp
	}


	@Override
	public boolean isEquivalentTo(SyncElement other)
	{
		return other instanceof IdentifiedElement
			&& this.getETag().equals(other.getETag());
	}


	@Override
	public Integer getSequence()
	{
		return this.rsvp;
	}


	@Override
	public Integer getPriority()
	{
		return this.partStat;
	}


	@Override
	public Integer getRevision()
	{
		return this.role;
	}


	@Override
	public String getUid()
	{
		return this.email;
	}


	@Override
	public String getParentId()
	{
		return this.commonName;
	}


	// METHODS TAILORED TO THIS SPECIFIC CLASS

	public void markForRemoval()
	{
		// Sets dirty too, because advance() removes the property only when both flags are set.
		DebugLog.debug(TAG, "mark Attendee for removal");
		this.markedForRemoval = true;
		this.dirty = true;
	}
}
