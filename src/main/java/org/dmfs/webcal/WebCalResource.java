/*
 * Models a calendar URL with its cached data file, stored in the webcals table and passed around
 * as a Parcelable. loadOrCreate builds the resource from the stored row when exactly one row
 * matches the URL. Otherwise it creates a new resource whose data file path is derived from the
 * URL inside the cache directory. The package-private setters hold server validators and download
 * times, needsRefresh compares them to decide whether the local copy is stale, and saveToDatabase
 * writes the persisted fields back. getDisplayName builds its string from the etag or the
 * timestamps rather than from the stored display name.
 */
package org.dmfs.webcal;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.EnumSet;

import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.ComponentType;

public class WebCalResource extends AbstractCalendarResource implements Parcelable
{

	/**
	 * The cursor constructor reads these columns by index, so index 8 is account_name, 9
	 * account_type and 10 managed. Reordering this array breaks that mapping.
	 */
	private static final String[] PROJECTION = { "uri", "data_file", "display_name", "data_file_etag", "last_download", "last_head",
		"expiry_time", "refresh_rate", "account_name", "account_type", "managed" };

	private Uri uri;
	private String dataFile;

	private String displayName;
	private String serverEtag;
	private String storedEtag;
	/**
	 * -1 marks each timestamp as unknown, and the checks below only trust values above 0.
	 */
	private long lastModified = -1;
	private long lastDownload = -1;
	private long lastHead = -1;
	private long expiryTime = -1;
	private long refreshRate = 1000 * 60 * 60 * 24; // in milliseconds (24
													// hours)
	private boolean managed = false;

	private Account account;

	@Override
	public final String getHref()
	{
		return displayName;
	}

	@Override
	public final String getDisplayName()
	{
		// Expiry prefers an explicit expiry time and otherwise uses last download plus refresh
		// rate. For example, lastDownload 1,000 with the default 86,400,000 ms rate gives
		// 86,401,000. With neither value it stays -1.
		long effectiveExpiry = -1;

		if (expiryTime > 0)
		{
			effectiveExpiry = expiryTime;
		}
		else if (lastDownload > 0)
		{
			effectiveExpiry = lastDownload + refreshRate;
		}

		// without a server etag a date is turned into a string: the last modified date first, the expiry date second

		if (serverEtag != null)
		{
			return serverEtag;
		}

		// Without a last-modified time, the last download time is returned while the expiry still
		// lies ahead; otherwise the expiry itself is returned, which is "-1" when nothing is
		// known.
		return lastModified > 0 ? Long.toString(lastModified) : Long.toString(effectiveExpiry > System.currentTimeMillis() ? lastDownload
			: effectiveExpiry);
	}

	/**
	 * Null until setColor is called.
	 */
	private Integer color = null;

	private EnumSet acceptedTypes = null;

	public static final Parcelable.Creator CREATOR = new ResourceCreator();

	WebCalResource()
	{
		// hidden constructor
	}

	/**
	 * Loads or creates a {@link WebCalResource} from its URL.
	 * 
	 * @param context
	 *            the current context.
	 * @param url
	 *            the URL of the resource
	 * @return resource for the given URL
	 */
	public static WebCalResource loadOrCreate(Context context, Uri url)
	{
		SQLiteDatabase db = new WebCalDatabaseHelper(context).getReadableDatabase();

		// Matches by the full URL string. Zero or several matching rows lead to a new resource
		// instead.
		Cursor c = db.query("webcals", PROJECTION, "uri =?", new String[] { url.toString() }, null, null, null);

		try
		{
			if (c != null && c.getCount() == 1 && c.moveToFirst())
			{
				return new WebCalResource(context, c);
			}
			else
			{
				return new WebCalResource(context, url);
			}
		}
		finally
		{
			// Closing happens in finally, after the constructor has read the row, so both paths
			// release the cursor and the database.
			if (c != null)
			{
				c.close();
			}
			db.close();
		}
	}

	private WebCalResource(Context context, Cursor c)
	{
		// load resource from database
		File cacheDir = context.getCacheDir();
		// The cache directory is created here too, although this path keeps the stored data file
		// path.
		File dataDir = new File(cacheDir, "webcals");
		if (!dataDir.exists())
		{
			dataDir.mkdirs();
		}

		uri = Uri.parse(c.getString(0));
		dataFile = c.getString(1);
		displayName = c.getString(2);
		storedEtag = c.getString(3);
		lastDownload = c.getLong(4);
		lastHead = c.getLong(5);
		expiryTime = c.getLong(6);
		refreshRate = c.getLong(7);
		// Any non-zero stored value reads as managed.
		managed = c.getInt(10) != 0;

		String accountName = c.getString(8);
		String accountType = c.getString(9);
		// The account is set only when both name and type are present, and otherwise stays null.
		if (accountName != null && accountType != null)
		{
			account = new Account(accountName, accountType);
		}

	}

	private WebCalResource(Context context, Uri url)
	{
		// create a new resource with a data file in the cache directory
		uri = url;
		File cacheDir = context.getCacheDir();
		File dataDir = new File(cacheDir, "webcals");
		if (!dataDir.exists())
		{
			dataDir.mkdirs();
		}
		File dataFileFile = new File(dataDir, uri.toString().replaceAll("[:/?]", "_"));
		this.dataFile = dataFileFile.getAbsolutePath();
	}

	public final void readFromParcel(Parcel in)
	{
		// Fields are read in exactly the order writeToParcel writes them, so a change on one side
		// must be mirrored on the other.
		uri = in.readParcelable(getClass().getClassLoader());
		dataFile = in.readString();
		displayName = in.readString();
		serverEtag = in.readString();
		storedEtag = in.readString();
		lastDownload = in.readLong();
		lastHead = in.readLong();
		expiryTime = in.readLong();
		refreshRate = in.readLong();
		// lastModified, color and acceptedTypes are not part of the parcel and keep their defaults
		// after reading.
		managed = in.readInt() != 0;

		String accountName = in.readString();
		String accountType = in.readString();
		if (accountName != null && accountType != null)
		{
			account = new Account(accountName, accountType);
		}
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeParcelable(uri, flags);
		out.writeString(dataFile);
		out.writeString(displayName);
		out.writeString(serverEtag);
		out.writeString(storedEtag);
		out.writeLong(lastDownload);
		out.writeLong(lastHead);
		out.writeLong(expiryTime);
		out.writeLong(refreshRate);
		out.writeInt(managed ? 1 : 0);
		// Two null strings are written for a missing account, so readFromParcel gets both as null
		// and leaves the account unset.
		if (account != null)
		{
			out.writeString(account.name);
			out.writeString(account.type);
		}
		else
		{
			out.writeString(null);
			out.writeString(null);
		}
	}

	public int describeContents()
	{
		return 0;
	}

	final boolean needsRefresh()
	{
		// check whether the local copy has expired
		File localCopy = new File(dataFile);
		// A missing data file always needs a refresh. With a file present, the first known
		// validator decides: server etag against stored etag, then last-modified against last
		// download, then the explicit expiry, then last download plus refresh rate. For example,
		// lastDownload 1,000 with the 24-hour rate is stale once the clock passes 86,401,000.
		if (localCopy.isFile())
		{
			if (serverEtag != null)
			{
				return !serverEtag.equals(storedEtag);
			}
			else if (lastModified > 0)
			{
				return lastModified > lastDownload;
			}
			else if (expiryTime > 0)
			{
				return expiryTime < System.currentTimeMillis();
			}
			else
			{
				return lastDownload + refreshRate < System.currentTimeMillis();
			}
		}

		return true;
	}

	final File getDataFile()
	{
		return new File(dataFile);
	}

	@Override
	public final boolean allowsComponent(ComponentType type)
	{
		// True only when exactly one type is accepted and it is the type asked about.
		return acceptedTypes != null && acceptedTypes.size() == 1 && this.supportsComponent(type);
	}

	@Override
	public final boolean supportsComponent(ComponentType type)
	{
		// A null or empty set means no restriction, so every type is supported.
		return acceptedTypes == null || acceptedTypes.size() == 0 || acceptedTypes.contains(type);
	}

	public final void setColor(int color)
	{
		this.color = color;
	}

	final void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	@Override
	public final Integer getColor()
	{
		return color;
	}

	final void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	final void setExpiryTime(long expiryTime)
	{
		this.expiryTime = expiryTime;
	}

	final void setServerEtag(String serverEtag)
	{
		this.serverEtag = serverEtag;
	}

	public final String getStoredEtag()
	{
		return storedEtag;
	}

	final void setStoredEtag(String storedEtag)
	{
		this.storedEtag = storedEtag;
	}

	public final long getLastDownload()
	{
		return lastDownload;
	}

	final void setLastDownload(long lastDownload)
	{
		this.lastDownload = lastDownload;
	}

	final void setLastHead(long lastHead)
	{
		this.lastHead = lastHead;
	}

	final long getLastHead()
	{
		return this.lastHead;
	}

	public final void saveToDatabase(Context context)
	{
		SQLiteDatabase db = new WebCalDatabaseHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("uri", uri.toString());
		// Without an account, the account columns are left out of the row.
		if (account != null)
		{
			values.put("account_name", account.name);
			values.put("account_type", account.type);
		}
		values.put("data_file", dataFile);
		values.put("display_name", displayName);
		// Only the stored etag is persisted. The server etag, last-modified time and color are not
		// written.
		values.put("data_file_etag", storedEtag);
		values.put("last_download", lastDownload);
		values.put("last_head", lastHead);
		values.put("expiry_time", expiryTime);
		values.put("refresh_rate", refreshRate);
		values.put("managed", managed ? 1 : 0);

		// CONFLICT_REPLACE removes any row that clashes on a unique constraint and inserts this
		// one, so saving again overwrites instead of failing.
		db.insertWithOnConflict("webcals", null, values, SQLiteDatabase.CONFLICT_REPLACE);

		db.close();

	}
}
