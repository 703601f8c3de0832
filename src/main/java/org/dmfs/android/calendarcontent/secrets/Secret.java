/*
 * Holds one string value on top of ProtectedSecret, keyed by the string of a RandomSecretKey. A
 * Secret is either created with a value, or rebuilt empty from a Parcel by SecretCreator and then
 * unlocked through initialize; getValue returns whatever setValue last stored.
 */
package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.os.Parcelable;

import org.dmfs.android.authenticator.secrets.ProtectedSecret;

public class Secret extends ProtectedSecret
{
    public static final Parcelable.Creator CREATOR = new SecretCreator();

    private String value;

    private Secret()
    {
        super("secret:x");
    }


    /**
     * The marker byte is ignored; it only gives SecretCreator a package-private way to build an
     * empty instance.
     */
    Secret(byte marker)
    {
        this();
    }

    public Secret(Context context, SecretKeySource keySource, String value)
    {
        // Any SecretKeySource other than RandomSecretKey makes this cast throw ClassCastException.
        super(((RandomSecretKey) keySource).getKey(), context, value);
    }

    @Override
    public final String getTypeName()
    {
        return "secret";
    }

    public final void initialize(Context context, RandomSecretKey key)
    {
        super.unlock(context, key.getKey());
    }

    @Override
    protected final void setValue(String value)
    {
        // Only the first field produced by splitFields is kept as the value.
        String[] fields = splitFields(value, 1);
        this.value = fields[0];
    }

    public final String getValue()
    {
        return value;
    }
}
