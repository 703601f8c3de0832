package org.dmfs.android.calendarcontent.servicehelper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teldavo.analytics.hit.AnalyticsEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.dmfs.text.StringUtils;

/**
 * Class which fetches content from a service and inserts or updates it into or database.
 */
public abstract class AbstractServiceHelper
{
    /**
     * Sync the content from the service with or database.
     * 
     * @param event
     *            An {@link AnalyticsEvent}.
     */
    public abstract void syncItems(AnalyticsEvent event);


    /**
     * Upsert a section and return its ID.
     * 
     * @param db
     *            The {@link SQLiteDatabase}.
     * @param itemId
     *            The item id of the section's parent item.
     * @param position
     *            The section's position index.
     * @param title
     *            The section's title.
     * @param sectionDescription
     *            The section's description.
     * @return The row id of the new or updated row, or -1 if an error occurred.
     */
    protected static long upsertSection(SQLiteDatabase db, long itemId, int position, String title, String sectionDescription)
    {
        // A section is identified by parent item and position; at most one matching row is
        // expected and only the first is read.
        Cursor cursor = db.query("sections", new String[] { "_id", "title", "section_description" }, "parent_item=? AND position=?", new String[] {
                Long.toString(itemId), Integer.toString(position) }, null, null, null);
        try
        {
            // Returns early without writing when title and description already match;
            // TextUtils.equals treats two nulls as equal.
            if (cursor.moveToFirst() && TextUtils.equals(title, cursor.getString(1)) && TextUtils.equals(sectionDescription, cursor.getString(2)))
            {
                // section is up to date
                return cursor.getLong(0);
            }
            // Title and description are both written on update and on insert, even if only one of
            // them changed.
            ContentValues values = new ContentValues(4);
            values.put("title", title);
            values.put("section_description", sectionDescription);
            // The cursor is still on the first row here when a row exists, so getLong(0) reads
            // that row's id.
            if (cursor.getCount() > 0)
            {
                // update
                long id = cursor.getLong(0);
                // Id comes from the database as a long, so concatenating it into the where clause
                // cannot alter the query.
                db.update("sections", values, "_id=" + id, null);
                return id;
            }
            else
            {
                // insert
                values.put("position", position);
                // Parent and position go in only on insert, because an update already found the
                // row by them.
                values.put("parent_item", itemId);
                // insert returns -1 on failure, which the caller then receives as the section id.
                return db.insert("sections", null, values);
            }
        }
        finally
        {
            // Runs on every path, including the early return for an unchanged section.
            cursor.close();
        }
    }


    /**
     * Returns the id of the icon row for url, creating the row if missing. Icons are keyed by URL
     * alone. The result is -1 for an empty url or a failed insert.
     */
    protected static long upsertIcon(SQLiteDatabase database, String url, String etag)
    {
        long id;
        // Null or empty URL has no icon row; -1 matches the insert failure value.
        if (TextUtils.isEmpty(url))
        {
            return -1;
        }
        Cursor c = database.query("icons", new String[] { "_id", "etag" }, "url=?", new String[] { url }, null, null, null);
        try
        {
            // An empty etag counts as up to date, so an existing row is reused without change.
            if (c.moveToFirst() && (TextUtils.equals(etag, c.getString(1)) || TextUtils.isEmpty(etag)))
            {
                // icon is up to date
                return c.getLong(0);
            }
            ContentValues values = new ContentValues(4);
            // The stored etag is reset to empty instead of the given one, so the provider downloads
            // the icon again when it is opened and stores the etag the icon server answers with.
            values.put("etag", "");
            // An existing row reaches this point only when the given etag is non-empty and differs
            // from the stored one.
            if (c.getCount() > 0)
            {
                // update
                id = c.getLong(0);
                database.update("icons", values, "_id=" + id, null);
                return id;
            }
            else
            {
                // insert
                values.put("url", url);
                // A new row holds the url and an empty etag.
                return database.insert("icons", null, values);
            }
        }
        finally
        {
            c.close();
        }
    }


    /**
     * Returns the row id of the slot, or -1 if the insert fails. An existing row is rewritten only
     * when it points at another item.
     */
    protected static long upsertSubitem(SQLiteDatabase db, long calendarId, int position, long itemId)
    {
        // Subitems are keyed by section and position; the calendarId parameter is stored as
        // section_id.
        Cursor cursor = db.query("subitem", new String[] { "_id", "wcitem_id" }, "section_id=? AND position=?",
                new String[] { Long.toString(calendarId), Integer.toString(position) }, null, null, null);
        try
        {
            // Same item at this slot means nothing needs writing.
            if (cursor.moveToFirst() && itemId == cursor.getLong(1))
            {
                // subitem is up to date
                return cursor.getLong(0);
            }
            ContentValues values = new ContentValues(4);
            values.put("wcitem_id", itemId);
            if (cursor.getCount() > 0)
            {
                // update
                long id = cursor.getLong(0);
                db.update("subitem", values, "_id=" + id, null);
                return id;
            }
            else
            {
                // insert
                values.put("position", position);
                // Position and section only go into new rows; updates change wcitem_id only.
                values.put("section_id", calendarId);
                return db.insert("subitem", null, values);
            }
        }
        finally
        {
            cursor.close();
        }
    }


    /**
     * Inserts a new item into the database.
     * 
     * @param section_id
     *            The row-id of the proper section in the <code>sections</code> table.
     * @param url
     *            The URL of the item.
     * @param parent
     *            The parent item.
     * @return The row-id of the inserted item.
     */
    public abstract long addItem(long section_id, String url, String parent);


    /**
     * Update an item in the database.
     */
    public abstract boolean updateItem(String url, String name, String itemDescription, float defaultPosition, String author);


    /**
     * Get the URL of an item.
     * 
     * @param redirect
     *            The current state.
     * @param language
     *            The system language.
     * @param country
     *            The system country.
     * @return The URL of this item.
     */
    public abstract String getItemUrl(long redirect, String language, String country);


    /**
     * A 'cache key' to identify the last 'state' an item was inserted.
     * 
     * @param language
     *            The system language.
     * @param country
     *            The system country.
     * 
     * @return A string which identifies the state of the service when last executed.
     */
    public abstract String getCacheKey(String language, String country);


    /**
     * Sets the last fail time to NOW.
     * 
     * @param db
     *            The {@link SQLiteDatabase}.
     * @param url
     *            The URL of the content item.
     */
    protected static void setLastFailTime(final SQLiteDatabase db, final String url)
    {
        // Milliseconds since the epoch, taken from the device clock.
        ContentValues contentValues = new ContentValues();
        contentValues.put("last_fail_time", System.currentTimeMillis());
        // Updates every row with this URL; a URL with no row changes nothing.
        db.update("content_items", contentValues, "url=?", new String[] { url });
    }


    /**
     * Inserts the values and, if the insert is ignored because of a conflict, updates the row identified by the given columns.
     * 
     * @param db
     *            The {@link SQLiteDatabase}.
     * @param table
     *            The table name.
     * @param values
     *            The values.
     * @param identityColumns
     *            The names of the columns to identify this row.
     */
    protected static void insertOrUpdate(final SQLiteDatabase db, final String table, final ContentValues values, final String... identityColumns)
    {
        // CONFLICT_IGNORE makes insert return -1 on a constraint conflict, which triggers the
        // update by identity columns.
        if (db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1)
        {
            // update the row
            StringBuilder where = new StringBuilder(512);
            // Each identity column must be present in values; a missing key makes values.get
            // return null and toString throw.
            String[] values_array = new String[identityColumns.length];
            // Example: the columns "url" and "lang" give "url=? AND lang=?", with their values
            // bound in the same order.
            for (int i = 0, len = identityColumns.length; i < len; ++i)
            {
                String column = identityColumns[i];
                // Each value is bound as its toString() text, so a Long 5 binds as "5".
                values_array[i] = values.get(column).toString();
                if (i > 0)
                {
                    where.append(" AND ");
                }
                where.append(column);
                where.append("=?");
            }
            // The update writes all values, including the identity columns themselves, with the
            // same values.
            db.update(table, values, where.toString(), values_array);
        }
    }


    /**
     * Returns hex text derived from the package name directly followed by the first Google account
     * name. For example, package "a.b" and account "x@y" give the input "a.bx@y".
     */
    @SuppressLint("TrulyRandom")
    public static String getAccountPassword(Context context)
    {
        // get the account name of the first google account on the device
        final AccountManager am = AccountManager.get(context);
        // Only the first Google account is used, so the result changes if account order changes.
        final Account[] accounts = am.getAccountsByType("com.google");
        Account account = null;
        if (accounts != null && accounts.length > 0)
        {
            account = accounts[0];
        }

        // without an account name fall back to a random password
        final String accountName = (account != null) ? account.name : null;

        try
        {
            byte[] salt = new byte[1];
            // Without an account the password is a random UUID, so each call returns a different
            // result.
            final char[] password = (accountName != null) ? (context.getPackageName() + accountName).toCharArray() : UUID.randomUUID().toString().toCharArray();

            // 1234 iterations and 256 bits give 32 bytes, i.e. 64 hex characters; the salt is one
            // zero byte, so equal inputs always give equal output.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password, salt, 1234, 256);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey key = keyFactory.generateSecret(pbeKeySpec);

            return StringUtils.joinHex("", key.getEncoded());
        }
        catch (NoSuchAlgorithmException e)
        {
            // Both catches log the error and fall back, so the caller always gets a string rather
            // than an exception.
            e.printStackTrace();
            // On failure the fallback is a SHA-1 digest, 20 bytes or 40 hex characters, so its
            // format differs from the normal result.
            return StringUtils.joinHex("", StringUtils.digestOf("SHA1", (accountName != null) ? (context.getPackageName() + accountName) : UUID.randomUUID()
                    .toString()));
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
            return StringUtils.joinHex("", StringUtils.digestOf("SHA1", (accountName != null) ? (context.getPackageName() + accountName) : UUID.randomUUID()
                    .toString()));
        }

    }


    /**
     * Returns the service helper whose class name is set in the string resource <code>org_dmfs_android_calendarcontent_service_helper</code>.
     * 
     * @param context
     *            The {@link Context}.
     * @return An instance of {@link AbstractServiceHelper}.
     * @throws RuntimeException
     *             If instantiation fails.
     */
    public static AbstractServiceHelper createServiceHelper(final Context context, SQLiteDatabase database)
    {
        Resources res = context.getResources();
        // The named class must extend AbstractServiceHelper and have a public (Context, SQLiteDatabase)
        // constructor.
        int id = res.getIdentifier("org_dmfs_android_calendarcontent_service_helper", "string", context.getPackageName());
        // A missing resource fails here, before any reflection is tried.
        if (id == 0)
        {
            throw new RuntimeException("could not instanitate service helper, forgot to set org_dmfs_android_calendarcontent_service_helper?");
        }
        String className = res.getString(id);
        try
        {
            // An exception thrown by the helper's own constructor arrives wrapped in
            // InvocationTargetException and is wrapped again below.
            final Constructor<?> constructor = Class.forName(className).getConstructor(Context.class, SQLiteDatabase.class);
            // A wrong class type fails with ClassCastException, which is not wrapped.
            return (AbstractServiceHelper) constructor.newInstance(context, database);
        }
        catch (ClassNotFoundException e)
        {
            // Each reflection failure is rethrown unchecked with the class name for diagnosis.
            throw new RuntimeException("could not instantiate service helper " + className, e);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException("could not instantiate service helper " + className, e);
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException("could not instantiate service helper " + className, e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("could not instantiate service helper " + className, e);
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException("could not instantiate service helper " + className, e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException("could not instantiate service helper " + className, e);
        }
    }


    public abstract String getEtag(String url, String version);


    public abstract List getSections(int itemid);

}
