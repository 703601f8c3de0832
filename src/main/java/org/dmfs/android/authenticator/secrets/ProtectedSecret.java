package org.dmfs.android.authenticator.secrets;

import org.dmfs.android.authenticator.obfuscation.ObfuscatorProvider;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;


/**
 * A secret value that is kept obfuscated with the {@link ObfuscatorProvider}'s obfuscator under a key, until {@link #unlock(Context, String)} restores it.
 */
public abstract class ProtectedSecret implements Parcelable
{
	private static final String FIELD_SEPARATOR = "\n";

	private String typeTag;
	private String protectedValue;


	/**
	 * Leaves the protected value null until readFromParcel fills it.
	 */
	public ProtectedSecret(String typeTag)
	{
		this.typeTag = typeTag;
	}


	public ProtectedSecret(String key, Context context, String value)
	{
		this.typeTag = getTypeName();
		this.protectedValue = ObfuscatorProvider.INSTANCE.getObfuscator().obfuscate(key, value);
	}


	public abstract String getTypeName();


	protected abstract void setValue(String value);


	public void unlock(Context context, String key)
	{
		// The key must be the one used at creation, or the restored value differs.
		setValue(ObfuscatorProvider.INSTANCE.getObfuscator().deobfuscate(key, protectedValue));
	}


	/**
	 * Splits a value into the given number of fields; missing fields are empty and the last field keeps the rest.
	 */
	protected static String[] splitFields(String value, int count)
	{
		String[] fields = new String[count];
		// split with a limit keeps trailing empty fields and leaves further separators in the last
		// field. For example, "a\nb\nc" with count 2 gives "a" and "b\nc".
		String[] parts = value == null ? new String[0] : value.split(FIELD_SEPARATOR, count);
		for (int i = 0; i < count; ++i)
		{
			fields[i] = i < parts.length ? parts[i] : "";
		}
		return fields;
	}


	public void readFromParcel(Parcel source)
	{
		// Reads in the order writeToParcel writes: type tag first, then the protected value.
		typeTag = source.readString();
		protectedValue = source.readString();
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(typeTag);
		dest.writeString(protectedValue);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}
}
