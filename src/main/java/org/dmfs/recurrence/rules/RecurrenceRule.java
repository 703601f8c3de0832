/*
 * Splits a rule at semicolons into NAME=value parts, checks each value against the pattern for its
 * name and keeps the accepted parts in input order. Names are always upper-cased and values only
 * in lax mode, so strict mode rejects lower-case values. The checks run only in the constructor;
 * toString rebuilds the rule from the stored parts.
 */
package org.dmfs.recurrence.rules;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;


/**
 * A recurrence rule (RFC 5545, 3.3.10), checked and normalised; it is not expanded here. In strict mode an unknown or malformed part, a missing FREQ
 * or UNTIL with COUNT make it invalid; in lax mode such parts are dropped and only a missing or unknown FREQ is invalid. toString gives FREQ first.
 */
public final class RecurrenceRule
{
	private static final Map<String, Pattern> PARTS = new LinkedHashMap<String, Pattern>();

	static
	{
		// One item followed by any number of comma separated items, for example "1,15,-1" for
		// BYMONTHDAY.
		String list = "(%s)(,(%s))*";
		// An optional signed week number from 1 to 53 before the weekday, for example "-1FR",
		// "20MO" or "SU".
		String day = "([+-]?([1-9]|[1-4][0-9]|5[0-3]))?(SU|MO|TU|WE|TH|FR|SA)";
		PARTS.put("FREQ", Pattern.compile("SECONDLY|MINUTELY|HOURLY|DAILY|WEEKLY|MONTHLY|YEARLY"));
		PARTS.put("UNTIL", Pattern.compile("\\d{8}(T\\d{6}Z?)?"));
		PARTS.put("COUNT", Pattern.compile("[1-9]\\d*"));
		PARTS.put("INTERVAL", Pattern.compile("[1-9]\\d*"));
		PARTS.put("BYSECOND", Pattern.compile(String.format(list, "\\d{1,2}", "\\d{1,2}")));
		PARTS.put("BYMINUTE", Pattern.compile(String.format(list, "\\d{1,2}", "\\d{1,2}")));
		PARTS.put("BYHOUR", Pattern.compile(String.format(list, "\\d{1,2}", "\\d{1,2}")));
		PARTS.put("BYDAY", Pattern.compile(String.format(list, day, day)));
		PARTS.put("BYMONTHDAY", Pattern.compile(String.format(list, "[+-]?\\d{1,2}", "[+-]?\\d{1,2}")));
		PARTS.put("BYYEARDAY", Pattern.compile(String.format(list, "[+-]?\\d{1,3}", "[+-]?\\d{1,3}")));
		PARTS.put("BYWEEKNO", Pattern.compile(String.format(list, "[+-]?\\d{1,2}", "[+-]?\\d{1,2}")));
		PARTS.put("BYMONTH", Pattern.compile(String.format(list, "\\d{1,2}", "\\d{1,2}")));
		PARTS.put("BYSETPOS", Pattern.compile(String.format(list, "[+-]?\\d{1,3}", "[+-]?\\d{1,3}")));
		PARTS.put("WKST", Pattern.compile("SU|MO|TU|WE|TH|FR|SA"));
	}

	private final Map<String, String> parts = new LinkedHashMap<String, String>();


	public RecurrenceRule(String rule, RfcMode mode) throws InvalidRecurrenceRuleException
	{
		boolean strict = mode == RfcMode.RFC5545_STRICT;
		for (String part : rule.split(";"))
		{
			// Empty parts come from doubled semicolons such as "FREQ=DAILY;;COUNT=2"; split drops
			// trailing empty parts, so "FREQ=DAILY;" passes even in strict mode.
			if (part.length() == 0 && !strict)
			{
				continue;
			}
			int equals = part.indexOf('=');
			String name = (equals < 0 ? part : part.substring(0, equals)).toUpperCase(Locale.ENGLISH);
			String value = equals < 0 ? "" : part.substring(equals + 1);
			value = strict ? value : value.toUpperCase(Locale.ENGLISH);
			Pattern pattern = PARTS.get(name);
			// An unknown name fails unless it starts with X-; a known name fails on a value that
			// does not match or on a repeat, so in lax mode the first occurrence wins. X- parts
			// skip both checks, and a repeat overwrites the stored value.
			if (pattern == null ? !name.startsWith("X-") : !pattern.matcher(value).matches() || parts.containsKey(name))
			{
				if (strict)
				{
					throw new InvalidRecurrenceRuleException("invalid part '" + part + "' in " + rule);
				}
				continue;
			}
			parts.put(name, value);
		}
		if (!parts.containsKey("FREQ"))
		{
			throw new InvalidRecurrenceRuleException("no FREQ in " + rule);
		}
		if (parts.containsKey("UNTIL") && parts.containsKey("COUNT"))
		{
			if (strict)
			{
				throw new InvalidRecurrenceRuleException("UNTIL and COUNT in " + rule);
			}
			// Lax mode keeps UNTIL and drops COUNT.
			parts.remove("COUNT");
		}
	}


	@Override
	public String toString()
	{
		// FREQ always comes first, then the other parts in input order; for example, in lax mode
		// "count=3;freq=weekly" gives "FREQ=WEEKLY;COUNT=3".
		StringBuilder result = new StringBuilder("FREQ=").append(parts.get("FREQ"));
		for (Map.Entry<String, String> part : parts.entrySet())
		{
			if (!"FREQ".equals(part.getKey()))
			{
				result.append(';').append(part.getKey()).append('=').append(part.getValue());
			}
		}
		return result.toString();
	}
}
