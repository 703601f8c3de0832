/*
 * Rebuilds Secret objects from a Parcel for Secret.CREATOR by making an empty Secret and letting
 * readFromParcel fill it.
 */
package org.dmfs.android.calendarcontent.secrets;

import android.os.Parcel;
import android.os.Parcelable;

final class SecretCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel source)
    {
        Secret secret = new Secret((byte) 0);
        secret.readFromParcel(source);
        return secret;
    }


    @Override
    public final Object[] newArray(int size)
    {
        return new Secret[size];
    }

}
