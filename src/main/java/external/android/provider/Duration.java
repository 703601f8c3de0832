/*
 * Parses, converts and prints RFC 5545 durations held as a sign and five unit counts: parse fills
 * the public fields from text, getMillis and setMillis convert them to and from milliseconds, and
 * toString writes them back as text.
 */
package external.android.provider;

import java.text.ParseException;


/**
 * An RFC 5545 duration such as "-P1W2DT3H4M5S".
 */
public final class Duration
{
	public int sign = 1;
	public int weeks;
	public int days;
	public int hours;
	public int minutes;
	public int seconds;


	public void parse(String text) throws ParseException
	{
		sign = 1;
		weeks = days = hours = minutes = seconds = 0;
		int pos = 0;
		int length = text.length();
		if (pos < length && (text.charAt(pos) == '-' || text.charAt(pos) == '+'))
		{
			sign = text.charAt(pos++) == '-' ? -1 : 1;
		}
		if (pos >= length || text.charAt(pos++) != 'P')
		{
			throw new ParseException("duration must start with P: " + text, pos);
		}
		boolean time = false;
		int number = -1;
		for (; pos < length; ++pos)
		{
			char c = text.charAt(pos);
			if (c >= '0' && c <= '9')
			{
				// number is -1 while no digit is pending; the digits "12" build 1, then 12.
				number = (number < 0 ? 0 : number * 10) + c - '0';
				continue;
			}
			// T opens the time part only once and only between units.
			if (c == 'T' && number < 0 && !time)
			{
				time = true;
				continue;
			}
			if (number < 0)
			{
				throw new ParseException("number expected in " + text, pos);
			}
			// W and D are valid only before T, and H, M and S only after it; "-P1W2DT3H" gives
			// sign -1, weeks 1, days 2 and hours 3.
			if (c == 'W' && !time)
			{
				weeks = number;
			}
			else if (c == 'D' && !time)
			{
				days = number;
			}
			else if (c == 'H' && time)
			{
				hours = number;
			}
			else if (c == 'M' && time)
			{
				minutes = number;
			}
			else if (c == 'S' && time)
			{
				seconds = number;
			}
			else
			{
				throw new ParseException("unexpected '" + c + "' in " + text, pos);
			}
			number = -1;
		}
		// Digits at the end without a unit, as in "P5", are rejected.
		if (number >= 0)
		{
			throw new ParseException("unit missing in " + text, length);
		}
	}


	public long getMillis()
	{
		// Long arithmetic keeps large counts from overflowing; "P1DT1H" gives (24 + 1) * 3600 s,
		// which is 90,000,000 ms.
		return sign * 1000L * (((weeks * 7L + days) * 24 + hours) * 3600L + minutes * 60L + seconds);
	}


	public void setMillis(long millis)
	{
		sign = millis < 0 ? -1 : 1;
		// Parts below one second are dropped; -90,061,000 gives sign -1 and 1 day, 1 hour, 1
		// minute and 1 second.
		long rest = Math.abs(millis) / 1000;
		seconds = (int) (rest % 60);
		minutes = (int) (rest / 60 % 60);
		hours = (int) (rest / 3600 % 24);
		long allDays = rest / 86400;
		weeks = (int) (allDays / 7);
		days = (int) (allDays % 7);
	}


	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(sign < 0 ? "-P" : "P");
		if (weeks > 0)
		{
			result.append(weeks).append('W');
		}
		// A zero duration prints as "P0D", so the text always has a unit.
		if (days > 0 || weeks == 0 && hours == 0 && minutes == 0 && seconds == 0)
		{
			result.append(days).append('D');
		}
		if (hours > 0 || minutes > 0 || seconds > 0)
		{
			result.append('T');
			if (hours > 0)
			{
				result.append(hours).append('H');
			}
			if (minutes > 0)
			{
				result.append(minutes).append('M');
			}
			if (seconds > 0)
			{
				result.append(seconds).append('S');
			}
		}
		return result.toString();
	}
}
