package org.dmfs.values;

import org.dmfs.sync.element.SyncElement;

import android.text.TextUtils;


/**
 * A keyed, typed value of an event, on either side of a sync. Values pair by key; two values of one key are in sync when their values are equal.
 */
public abstract class SyncValue<T> implements SyncElement
{
	public final String key;
	public T value;
	/** set when the value was changed and must be written */
	public boolean dirty;


	SyncValue(String key, T value)
	{
		this.key = key;
		this.value = value;
	}


	@SuppressWarnings("unchecked")
	SyncValue(SyncElement other)
	{
		// The other element must be a SyncValue, or the cast throws ClassCastException. It is
		// dirty so the copy gets written.
		this(other.getETag(), ((SyncValue<T>) other).value);
		dirty = true;
	}


	public T getValue()
	{
		return value;
	}


	@Override
	public String getName()
	{
		return key;
	}


	@SuppressWarnings("unchecked")
	@Override
	public void apply(SyncElement other)
	{
		// Replaces only the value; the key stays, and the value is marked for writing.
		value = ((SyncValue<T>) other).value;
		dirty = true;
	}


	@Override
	public boolean hasFlag(int flag)
	{
		return false;
	}


	@Override
	public boolean isNewerThan(SyncElement other)
	{
		return isEquivalentTo(other) && equal(value, ((SyncValue<?>) other).value);
	}


	/**
	 * Subclasses override this where equals doesn't fit, as for Time and lists of Time.
	 */
	boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}


	@Override
	public boolean isEquivalentTo(SyncElement other)
	{
		// Pairs by key alone: two SyncValues with the same key are equivalent whatever their value
		// types.
		return other instanceof SyncValue && TextUtils.equals(key, other.getETag());
	}


	@Override
	public String getHref()
	{
		return key;
	}


	@Override
	public String getETag()
	{
		return key;
	}


	/**
	 * Always 5: whether a value changed is found by comparing it with the other side's.
	 */
	@Override
	public int getVersion()
	{
		return 5;
	}


	@Override
	public boolean isDeleted()
	{
		return false;
	}
}
