/*
 * A sync value holding a list of times; two lists match when they have the same length and each
 * pair of times matches by the SyncTimeValue rule.
 */
package org.dmfs.values;

import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.TimeListElement;

import java.util.Collections;
import java.util.List;

import android.text.format.Time;

public final class SyncTimeListValue extends SyncValue<List<Time>> implements TimeListElement
{
	public SyncTimeListValue(String key, List<Time> value)
	{
		super(key, value);
	}


	public SyncTimeListValue(SyncElement other)
	{
		super(other);
	}


	@Override
	boolean equal(Object a, Object b)
	{
		// A null list counts as empty, so null and an empty list are equal.
		List<Time> x = a == null ? Collections.<Time> emptyList() : (List<Time>) a;
		List<Time> y = b == null ? Collections.<Time> emptyList() : (List<Time>) b;
		if (x.size() != y.size())
		{
			return false;
		}
		// Serves only for its comparison, which reads neither its key nor its value.
		SyncTimeValue time = new SyncTimeValue(key, null);
		for (int i = 0; i < x.size(); ++i)
		{
			if (!time.equal(x.get(i), y.get(i)))
			{
				return false;
			}
		}
		return true;
	}
}
