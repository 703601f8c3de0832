/*
 * Rebuilds WebCalResource objects from a Parcel by creating an empty instance that reads its own
 * fields. It also makes typed arrays for them.
 */
package org.dmfs.webcal;

import android.os.Parcel;
import android.os.Parcelable;

final class ResourceCreator implements Parcelable.Creator
{

    @Override
    public final Object createFromParcel(Parcel source)
    {
        WebCalResource result = new WebCalResource();
        result.readFromParcel(source);
        return result;
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new WebCalResource[size];
    }
}
