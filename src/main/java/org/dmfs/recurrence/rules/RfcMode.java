package org.dmfs.recurrence.rules;

/**
 * How strictly a recurrence rule is read: RFC 5545 refuses what it doesn't allow, RFC 2445 lax mode drops it.
 */
public enum RfcMode
{
	/**
	 * RecurrenceRule checks only for RFC5545_STRICT; any other value, null included, reads laxly.
	 */
	RFC5545_STRICT, RFC2445_LAX
}
