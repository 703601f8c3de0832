/*
 * Base for DAV resources that can be put into a Parcel and expose their href.
 */
package org.dmfs.dav.resources;

import android.annotation.SuppressLint;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public abstract class AbstractResource implements Parcelable
{
	public abstract String getHref();
}
