/*
 * Caches a remote catalog of calendar content items and sections in SQLite, serves scaled icons
 * from a file cache, and mirrors the user's subscribed calendars into the system calendar provider
 * under one account. query, insert, update and delete dispatch on the URI codes registered in
 * onCreate, and subscription changes flow through updateSubscribedCalendar, which creates, updates
 * or removes the matching system calendar. Catalog downloads run as tasks on a thread pool, and
 * pendingDownloads keeps the same URL from being queued twice. Premium access comes from the
 * billing inventory, a signed unlock record kept in preferences for up to 30 days, or a one-hour
 * free trial, and subscriptions read while not premium are disabled. onCreate must run first
 * because it opens the database, builds the matcher, resolves the account and starts the billing
 * connection.
 */
package org.dmfs.android.calendarcontent.provider;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;

import com.teldavo.analytics.FlushListener;
import com.teldavo.analytics.Tracker;
import com.teldavo.analytics.hit.AnalyticsEvent;

import android.provider.CalendarContract;

import org.dmfs.android.billing.iab.BillingClient;
import org.dmfs.android.billing.iab.BillingException;
import org.dmfs.android.billing.iab.Inventory;
import org.dmfs.android.billing.iab.InventoryListener;
import org.dmfs.android.billing.iab.InventoryResult;
import org.dmfs.android.billing.iab.PriceDetails;
import org.dmfs.android.billing.iab.ProductDetails;
import org.dmfs.android.calendarcontent.utils.AccountHelper;
import org.dmfs.android.calendarcontent.utils.ChunkedByteBuffer;
import org.dmfs.android.calendarcontent.utils.CursorBuilder;
import org.dmfs.android.calendarcontent.utils.ImageCropper;
import org.dmfs.android.calendarcontent.utils.SecretsInitializer;
import org.dmfs.android.calendarcontent.secrets.RandomSecretKey;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProviderLoader;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.dmfs.caldav.event.CalendarAccessor;
import org.dmfs.caldav.event.CalendarRecord;
import org.dmfs.log.DebugLog;
import org.dmfs.sync.adapter.PeriodicSyncScheduler;
import org.dmfs.text.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This provider syncs subscribed calendars with the system's calendar provider.
 */
@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
public final class CalendarContentProvider extends ContentProvider implements FlushListener, InventoryListener
{

    private final static String TAG = "CalendarProvider";

    // Minimum gap between inventory checks: 7200 * 1000 = 7,200,000 ms, which is two hours.
    // refreshInventory and updatePurchases do nothing inside that window unless forced.
    private final static long REFRESH_INVENTORY_DELAY = 7200 * 1000L;
    // These three preference keys together form the signed unlock record. isUnlockedBy accepts it
    // only when the method matches, the timestamp is recent, and the signature equals
    // computeSignature of that method and timestamp.
    private static final String PREF_UNLOCKED_TIMESTAMP = "unlocked_timestamp";
    private static final String PREF_UNLOCKED_SIGNATURE = "unlocked_signature";
    private static final String PREF_UNLOCKED_METHOD = "unlocked_method";
    // Preference key for the millisecond time the free trial started. getFreeTrialExpiry adds one
    // hour to it, and -1 means no trial.
    private static final String PREF_FREE_TRIAL = "free_trial";

    // Codes returned by uriMatcher for the paths registered in onCreate. Each public provider
    // method switches on them and throws for any code it does not handle.
    private static final int ICON = 1;
    private static final int CONTENTITEM = 3;
    private static final int SECTION = 4;
    private static final int CONTENTITEM_SECTIONS = 6;
    private static final int SECTION_ITEMS = 7;
    private static final int SUBSCRIBEDCALENDAR = 11;
    private static final int SUBSCRIBEDCALENDAR_BY_ID = 12;
    private static final int CONTENTITEM_STARRED = 15;
    private static final int CONTENTITEM_MOST_POPULAR = 17;
    private static final int PAYMENT_STATUS = 18;
    private static final int SUBSCRIPTION_ID = 19;

    // URLs of catalog downloads that are queued or running. queueDownload checks and adds under
    // the set's own lock. The sections query uses it to decide whether to return an empty cursor
    // or null.
    final static Set pendingDownloads = Collections.synchronizedSet(new HashSet());


    // URI set from ProviderUriCache. Its authority prefixes every pattern given to uriMatcher, and
    // update builds notification URIs from it.
    private UriTable authorityHolder;
    private UriMatcher uriMatcher;
    private CalendarContentDbHelper databaseHelper;
    private SQLiteDatabase database;
    // Helper built in onCreate over the same database. It supplies cache keys, item URLs and
    // popular sections, plus the value returned to clients in place of a subscription's url
    // column.
    AbstractServiceHelper serviceHelper;
    private Executor executor;
    private File cacheDir;
    ContentResolver contentResolver;
    private BillingClient billingClient;
    // Last list returned by serviceHelper.getSections. The most-popular query reuses it while it
    // holds at least the requested number of items.
    private List popularItems;
    SharedPreferences preferences;
    // Time in ms of the last successful queryInventory. The initial 0 makes the first check due at
    // once.
    private long lastInventoryCheck = 0;
    // Last inventory read from billing, or null before any successful read. hasSubscription,
    // isPremium and the payment status query all depend on it.
    private Inventory inventory;
    private Resources resources;
    // True while updatePurchases is querying billing. Subscription queries treat this window like
    // premium, so calendars are not disabled while the purchase state is unknown.
    private boolean loadingInventory = false;
    // Location from an optional string resource, used when no content_location preference is set.
    // It stays empty if the resource does not exist.
    private String defaultLocation = "";
    // Location last read from the content_location preference. The root sections query compares it
    // with the current preference to detect a change, which forces a catalog re-fetch.
    private String contentLocation;
    // Set only by onInventoryLoaded after a successful connection. Until it is true,
    // refreshInventory and updatePurchases leave an existing client alone.
    private boolean inventoryLoaded = false;
    AnalyticsEvent deviceInfo = new DeviceInfo(this);
    // Account that owns the mirrored system calendars, resolved in onCreate. Every
    // CalendarAccessor and every sync setting call here uses its name and type.
    private Account account;


    // Returns Base64 (without line wraps) of the SHA-1 digest of package name, method, timestamp
    // and the api_token secret, joined as one string. Because the timestamp is hashed, the same
    // method signed at two times gives different results, so isUnlockedBy must recompute with the
    // stored timestamp rather than the current time.
    private String computeSignature(String method, long timestamp)
    {
        Context context = getContext();

        String base64;
        try
        {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");

            // The same key instance goes to createSecret and initialize, and the secret's value is
            // read only after initialize has run.
            RandomSecretKey alphaBettyMyOtherCar = new RandomSecretKey();
            Secret secret = SecretProviderLoader.INSTANCE.createSecret(context, "api_token", alphaBettyMyOtherCar);
            secret.initialize(context, alphaBettyMyOtherCar);

            // The parts are concatenated as text before hashing; for example, method "Google" and
            // timestamp 1000 contribute "Google1000". getBytes uses the platform default charset.
            base64 = Base64.encodeToString(sha1.digest((context.getPackageName() + method + timestamp + secret.getValue()).getBytes()), Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
            // SHA1 must exist, however just in case we return "" rather than null
            base64 = "";
        }

        return base64;
    }


    /**
     * Fetches an image from the net, scales it and saves it locally in {@link #cacheDir}.
     *
     * @param url
     *         The URL to fetch the file from.
     * @param etag
     *         A previous etag to avoid downloading the file if it wasn't modified.
     * @param fileName
     *         The file name of the local file.
     *
     * @return The new etag or <code>null</code> if the file couldn't be fetched or downloaded.
     */
    private String downloadFile(String url, String etag, String fileName)
    {
        FileOutputStream fos = null;
        try
        {
            URL u = new URL(url);
            URLConnection connection = u.openConnection();
            // With a known etag, the request asks the server to answer 304 if the resource is
            // unchanged. The etag is wrapped in double quotes, as HTTP entity tags are, and an
            // empty or null etag makes the request unconditional.
            if (!TextUtils.isEmpty(etag))
            {
                connection.addRequestProperty("if-none-match", "\"" + etag + "\"");
            }
            connection.connect();
            byte[] buffer = new byte[10240];
            InputStream is = new BufferedInputStream(u.openStream());

            // On 304 the cached file is left as it is and the old etag is returned, so the caller
            // stores the same value again. The URL must be HTTP or HTTPS, because the connection
            // is cast to HttpURLConnection here.
            if (((HttpURLConnection) connection).getResponseCode() == 304)
            {
                // not modified
                is.close();
                return etag;
            }

            File file = new File(cacheDir, fileName);
            // The old file is removed before the new body is read. A failure while reading or
            // scaling therefore leaves no cached file, and the next blocking open downloads it
            // again.
            file.delete();
            ChunkedByteBuffer out = new ChunkedByteBuffer(20480);

            int currentBytes = 0;
            // Only currentBytes from each read are appended, so a short final read does not copy
            // stale bytes from the 10 KB buffer into the 20 KB-chunked output.
            while ((currentBytes = is.read(buffer)) != -1)
            {
                out.append(buffer, currentBytes);
            }

            ImageCropper cropper = new ImageCropper(out.toByteArray());
            // The target edge is 48 * 2 = 96 density-independent pixels, converted to physical
            // pixels. For example, density 2.0 gives 192, so the image is scaled to fit 192 x 192.
            int maxSize = (int) (getContext().getResources().getDisplayMetrics().density * 48 * 2);
            cropper.scaleToFit(maxSize, maxSize);

            fos = new FileOutputStream(file);
            fos.write(cropper.getCroppedBytes());
            is.close();
            // The new etag is the response's Etag header with its quotes removed, so it can be
            // stored and sent back quoted on the next request.
            return StringUtils.unquote(connection.getHeaderField("Etag"));
        }
        catch (FileNotFoundException e)
        {
            DebugLog.error(TAG, "Error occured while opening file to save.", e);
        }
        catch (IOException e)
        {
            DebugLog.error(TAG, "Error occured while trying to write the file to local storage.", e);
        }
        catch (IllegalArgumentException e)
        {
            DebugLog.error(TAG, "Error occured while trying to write the file to local storage.", e);
        }
        finally
        {
            // The output stream is closed on every path that opened it; a failure while closing is
            // only logged.
            if (null != fos)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    DebugLog.error(TAG, "Error closing file: ", e);
                }
            }
        }
        // Reached only after a caught exception. A null result tells openAssetFile not to
        // overwrite the stored etag.
        return null;
    }


    /**
     * Updates the Android Calendar with the status of the subscribed calendar.
     *
     * @param id
     *         The Id of the subscribed calendar.
     */
    private void updateSubscribedCalendar(long id, boolean syncContent)
    {
        Context context = getContext();
        // The system calendar is located by a sync id equal to the subscription's item URI string.
        // This ties each subscription row to its system calendar.
        CalendarAccessor calendarAccessor = new CalendarAccessor(context, account.name, account.type);
        String syncId = SubscribedCalendarUris.getItemUri(context, id).toString();

        // Only enabled rows are returned, so a subscription that is deleted or disabled yields
        // zero rows and leads to removal of its system calendar.
        Cursor subscribedCalendarCursor = database.query("subscribed_calendars_view", null, "_id=" + id + " and calendar_enabled>0", null, null, null, null);
        CalendarRecord androidCalendar = calendarAccessor.findCalendar(syncId);
        try
        {
            // Zero rows deletes the system calendar if one exists. A count above one matches
            // neither branch and changes nothing.
            if (subscribedCalendarCursor.getCount() == 0)
            {
                if (androidCalendar != null)
                {
                    // remove calendar
                    calendarAccessor.deleteCalendar(androidCalendar.id);
                    calendarAccessor.commit();
                }

            }
            else if (subscribedCalendarCursor.getCount() == 1)
            {

                subscribedCalendarCursor.moveToFirst();
                String name = subscribedCalendarCursor.getString(subscribedCalendarCursor.getColumnIndex("calendar_name"));
                int colorColumn = subscribedCalendarCursor.getColumnIndex("calendar_color");
                // A null color stays null. An existing calendar's color is then left alone, and a
                // new calendar gets a random color.
                Integer color = subscribedCalendarCursor.isNull(colorColumn) ? null : subscribedCalendarCursor.getInt(colorColumn);
                boolean syncEnabled = subscribedCalendarCursor.getInt(subscribedCalendarCursor.getColumnIndex("sync_enabled")) > 0;
                String category = subscribedCalendarCursor.getString(subscribedCalendarCursor.getColumnIndex("category"));

                // A missing color becomes a random opaque ARGB value: Math.random() * 0x1000000,
                // truncated, minus 0x1000000, lies between -0x1000000 and -1, that is 0xFF000000
                // to 0xFFFFFFFF. For example, 0.5 gives 0x800000 - 0x1000000 = 0xFF800000.
                if (androidCalendar == null)
                {
                    // insert a new calendar
                    calendarAccessor.addCalendar(name, syncId,
                            color != null ? color : (int) (Math.random() * 0x100 * 0x100 * 0x100) - 0x1000000,
                            syncEnabled, category);
                    // The add is committed before sync settings are switched on, so the first
                    // scheduled sync already finds the calendar.
                    calendarAccessor.commit();

                    // Enables automatic sync for the calendar authority, marks the account
                    // syncable and schedules periodic sync with empty extras.
                    // syncSubscribedCalendars ends with the same three calls.
                    ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
                    ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);

                    PeriodicSyncScheduler.schedulePeriodicSync(account, new Bundle());
                }
                else
                {
                    // update the calendar if necessary
                    if (!TextUtils.equals(name, androidCalendar.name))
                    {
                        calendarAccessor.updateName(androidCalendar.id, name);
                    }
                    if (!TextUtils.equals(category, androidCalendar.category))
                    {
                        calendarAccessor.updateCategory(androidCalendar.id, category);
                    }
                    // Color is pushed only when the subscription has one of its own, so a null
                    // color never overwrites a color set in the system calendar.
                    if (color != null && color != androidCalendar.color)
                    {
                        calendarAccessor.updateColor(androidCalendar.id, color);
                    }
                    if (syncEnabled != androidCalendar.syncEnabled)
                    {
                        calendarAccessor.updateSyncEnabled(androidCalendar.id, syncEnabled);
                    }
                    // When sync is on and the caller asked for content sync (insert, or an update
                    // that touched alarm), the sync state is reset so the next sync reads the
                    // calendar's content again. The reset is committed together with the field
                    // updates.
                    if (syncEnabled && syncContent)
                    {
                        calendarAccessor.resetSyncState(androidCalendar.id, "");
                    }
                    calendarAccessor.commit();
                    // The sync request comes after commit, so the triggered sync sees the new
                    // name, color, flags and reset state.
                    if (syncEnabled && syncContent)
                    {
                        ContentResolver.requestSync(account, CalendarContract.AUTHORITY, new Bundle());
                    }
                }
            }
        }
        finally
        {
            // The subscription cursor is closed on every path, including exceptions thrown by the
            // accessor.
            subscribedCalendarCursor.close();
        }
    }


    /**
     * Enqueue a task to download something from the server.
     *
     * @param uri
     *         The URI that's waiting for the download to complete.
     * @param contentItemId
     *         The id of the content item to download.
     * @param key
     *         The URL of the item, also used to detect downloads that are already queued.
     * @param etag
     *         The etag of the cached version or <code>null</code>.
     */
    private void queueDownload(Uri uri, long contentItemId, String key, String etag)
    {
        // Checking and adding inside one block synchronized on the set means two threads asking
        // for the same key cannot both queue a task.
        synchronized (pendingDownloads)
        {
            if (!pendingDownloads.contains(key))
            {
                pendingDownloads.add(key);
                // The task receives this provider, the item id (0 for the root catalog), the URL
                // key, the cached etag and the URI the caller is waiting on.
                executor.execute(new ItemFetchTask(this, contentItemId, key, etag, uri));
            }
            else
            {
                DebugLog.debug(TAG, "download already queued.");
            }
        }
    }


    // Runs when two hours have passed since the last inventory check, or when forced. With no
    // client it starts one, whose onInventoryLoaded later forces a refresh; with a loaded client
    // it hands the work to ProviderToggleTask on the executor. It does nothing while a client is
    // connecting, or is connected but not yet loaded.
    synchronized private void refreshInventory(boolean force)
    {
        if (lastInventoryCheck + REFRESH_INVENTORY_DELAY <= System.currentTimeMillis() || force)
        {
            if (billingClient == null || !billingClient.isConnecting())
            {
                if (billingClient == null)
                {
                    setupBillingClient();
                }
                else if (inventoryLoaded)
                {
                    executor.execute(new ProviderToggleTask(this, force));
                }
            }
        }
    }


    // Applies four checks in order, each returning false on failure: a stored signature exists,
    // the stored method equals method, the stored timestamp is less than 30 days old, and
    // recomputing the signature from that timestamp reproduces the stored one.
    private boolean isUnlockedBy(String method)
    {
        String storedSignature = preferences.getString(PREF_UNLOCKED_SIGNATURE, null);

        if (storedSignature == null)
        {
            DebugLog.debug(TAG, "no stored signature, not unlocked");
            return false;
        }

        String storedMethod = preferences.getString(PREF_UNLOCKED_METHOD, null);

        if (!TextUtils.equals(method, storedMethod))
        {
            DebugLog.debug(TAG, "no stored method doesn't match, not unlocked");
            return false;
        }

        // A missing timestamp reads as -1. The age check then fails, since -1 + 2,592,000,000 (30
        // days in ms) is far below the current time.
        long storedTimestamp = preferences.getLong(PREF_UNLOCKED_TIMESTAMP, -1);

        // signature expires after 30 days and must be refreshed
        if (storedTimestamp + 30 * 24 * 60 * 60 * 1000L < System.currentTimeMillis())
        {
            DebugLog.debug(TAG, "timestamp is too old, not unlocked");
            return false;
        }

        // Recomputing with the stored timestamp, not the current time, is what lets a record
        // signed at time t verify until t + 2,592,000,000 ms.
        if (!storedSignature.equals(computeSignature(method, storedTimestamp)))
        {
            DebugLog.debug(TAG, "signature doesn't match, not unlocked");
            return false;
        }

        return true;
    }


    // Uses the same two-hour gate as refreshInventory, but acts only with a connected and loaded
    // client. It reads the inventory synchronously, may queue a purchase registration, then
    // refreshes or clears the signed unlock record and notifies payment status observers. It is
    // synchronized on the provider together with refreshInventory and setupBillingClient.
    final synchronized void updatePurchases(boolean force)
    {
        if (lastInventoryCheck + REFRESH_INVENTORY_DELAY <= System.currentTimeMillis() || force)
        {
            if (billingClient == null || !billingClient.isConnecting())
            {
                if (billingClient != null && inventoryLoaded)
                {
                    loadingInventory = true;

                    try
                    {
                        // Blocks on the billing client. lastInventoryCheck advances only when this
                        // succeeds, so after a BillingException the next call is due immediately.
                        inventory = billingClient.queryInventory();
                        lastInventoryCheck = System.currentTimeMillis();

                        // register the first subscription purchase unless a purchase has already been registered
                        if (inventory != null && !preferences.getBoolean("registered_purchase", false))
                        {
                            // Picks the first SKU with the vendor subscription prefix. The
                            // registered_purchase flag is only read in this method, never written.
                            String sku = null;
                            for (String s : inventory.getSkus())
                            {
                                if (s.startsWith("com.teldavo.subscription.google."))
                                {
                                    sku = s;
                                    break;
                                }
                            }

                            if (sku != null)
                            {
                                ProductDetails productDetails = inventory.getProductDetails(sku);
                                PriceDetails priceDetails = inventory.getPriceDetails(sku);

                                String token = productDetails.getPurchaseToken();
                                String packageName = productDetails.getPackageName();
                                String signature = priceDetails.getSignature();
                                float price = priceDetails.getPrice();
                                String currency = priceDetails.getCurrency();

                                // A PurchaseTask is queued only when the SKU and package name are
                                // non-empty and no purchase is recorded yet. It carries the
                                // purchase token, price signature, price and currency.
                                if (!TextUtils.isEmpty(sku) && !TextUtils.isEmpty(packageName) && !preferences.getBoolean("registered_purchase", false))
                                {
                                    executor.execute(new PurchaseTask(this, sku, token, packageName, signature, price, currency));
                                }
                            }
                        }
                    }
                    catch (BillingException e)
                    {
                        DebugLog.error(TAG, "error while reading inventory", e);
                    }

                    // With an active subscription, the unlock record is re-signed at most once per
                    // hour (3,600,000 ms). A record stamped 30 minutes ago is kept; one stamped
                    // two hours ago is re-signed with the current time, which also restarts its
                    // 30-day validity.
                    if (hasSubscription())
                    {
                        long now = System.currentTimeMillis();
                        long storedTimestamp = preferences.getLong(PREF_UNLOCKED_TIMESTAMP, -1);
                        // only recompute the signature if the stored one is older than an hour
                        if (storedTimestamp < now - 1 * 60 * 60 * 1000L)
                        {
                            preferences.edit()
                                    .putLong(PREF_UNLOCKED_TIMESTAMP, now)
                                    .putString(PREF_UNLOCKED_SIGNATURE, computeSignature("Google", now))
                                    .putString(PREF_UNLOCKED_METHOD, "Google")
                                    .apply();
                        }
                    }
                    else if (inventory != null && "Google".equals(preferences.getString(PREF_UNLOCKED_METHOD, null)) && preferences.getString(PREF_UNLOCKED_SIGNATURE, null) != null)
                    {
                        // This branch runs only when a read succeeded, no subscription was found
                        // and a store unlock is on record. Clearing the signature makes
                        // isUnlockedBy fail at its first check. A null inventory leaves the record
                        // alone, so its 30-day validity still applies.
                        preferences.edit().putString(PREF_UNLOCKED_SIGNATURE, null).apply();
                    }

                    // The flag is cleared before notifying, so observers that re-query see the
                    // final purchase state rather than the loading window.
                    loadingInventory = false;

                    // Payment status observers are notified even when the inventory read failed.
                    getContext().getContentResolver().notifyChange(PaymentStatusUpdater.getUri(getContext()), null);
                }

            }
        }
    }


    // Premium if any holds: a subscription in the current inventory, a valid signed "Google"
    // unlock, or a free trial that has not expired. The checks short-circuit in that order.
    private boolean isPremium()
    {
        return hasSubscription() || isUnlockedBy("Google") || getFreeTrialExpiry() > System.currentTimeMillis();
    }


    // A null or empty inventory is never a subscription. For a package with the vendor prefix, any
    // SKU counts. Otherwise a SKU with the vendor subscription prefix is required.
    private boolean hasSubscription()
    {
        if (inventory == null)
        {
            return false;
        }
        if (inventory.getSkuCount() == 0)
        {
            return false;
        }

        if (isVendorApp())
        {
            return true;
        }

        List<String> skus = inventory.getSkus();

        for (String sku : skus)
        {
            if (sku.startsWith("com.teldavo.subscription.google."))
            {
                return true;
            }
        }
        return false;
    }


    // Compares the running app's package name with the vendor prefix; hasSubscription and the
    // payment status query use the result.
    private boolean isVendorApp()
    {
        return getContext().getPackageName().startsWith("com.teldavo.");
    }


    // Returns the start time plus 3,600,000 ms, or -1 when no trial was started or the stored
    // start lies in the future. For example, a start of 1,000,000 expires at 4,600,000.
    private long getFreeTrialExpiry()
    {
        long startFreeTrial = preferences.getLong(PREF_FREE_TRIAL, -1);
        return startFreeTrial != -1 && startFreeTrial <= System.currentTimeMillis() ? startFreeTrial + 1 * 60 * 60 * 1000L : -1;
    }


    // Creates a client only if none exists and resets inventoryLoaded first. The license key
    // secret is read the same way computeSignature reads api_token.
    private synchronized void setupBillingClient()
    {
        if (billingClient == null)
        {
            inventoryLoaded = false;
            Context context = getContext();
            RandomSecretKey secretKey = new RandomSecretKey();
            Secret secret = SecretProviderLoader.INSTANCE.createSecret(context, "license_key", secretKey);
            secret.initialize(getContext(), secretKey);
            billingClient = new BillingClient(context, secret.getValue());
            try
            {
                // Registers this provider as the InventoryListener; the result arrives later in
                // onInventoryLoaded.
                billingClient.connect(this);
            }
            catch (Exception e)
            {
                try
                {
                    billingClient.disconnect();
                }
                catch (Exception other)
                {
                    // ignore
                }
                // After a failed connect, the client is disconnected, ignoring any error, and
                // dropped, so the next refreshInventory tries again with a new client.
                billingClient = null;
            }
        }
    }


    // Reconciles every system calendar of the account against the enabled subscriptions. Missing
    // calendars are added with sync on, and calendars whose sync id is not a current subscription
    // are deleted. The batch is committed only if something changed, and sync settings are enabled
    // afterwards.
    private void syncSubscribedCalendars()
    {
        boolean fixNeeded = false;
        Context context = getContext();

        Cursor subscribedCalendars = database.query("subscribed_calendars_view", null, "calendar_enabled>0", null, null, null, null);

        CalendarAccessor calendarAccessor = new CalendarAccessor(context, account.name, account.type);

        List<String> currentSubscribedCalendars = new ArrayList<>(32);
        try
        {
            int idColumn = subscribedCalendars.getColumnIndex("_id");
            int enabledColumn = subscribedCalendars.getColumnIndex("calendar_enabled");
            int colorColumn = subscribedCalendars.getColumnIndex("calendar_color");
            int nameColumn = subscribedCalendars.getColumnIndex("calendar_name");
            int categoryColumn = subscribedCalendars.getColumnIndex("category");

            while (subscribedCalendars.moveToNext())
            {
                if (subscribedCalendars.getInt(enabledColumn) > 0)
                {
                    Uri syncId = SubscribedCalendarUris.getItemUri(getContext(), subscribedCalendars.getLong(idColumn));
                    CalendarRecord androidCalendar = calendarAccessor.findCalendar(syncId.toString());
                    if (androidCalendar == null)
                    {
                        calendarAccessor.addCalendar(subscribedCalendars.getString(nameColumn), syncId.toString(), subscribedCalendars.getInt(colorColumn), true, subscribedCalendars.getString(categoryColumn));
                        fixNeeded = true;
                    }
                    // Each enabled sync id is recorded so the second pass can tell kept calendars
                    // from stale ones.
                    currentSubscribedCalendars.add(syncId.toString());
                }
            }
        }
        finally
        {
            subscribedCalendars.close();
        }

        // A matched id is removed from the list once matched, so a second system calendar with the
        // same url finds no entry and is deleted as a duplicate.
        for (CalendarRecord calendar : calendarAccessor.getCalendars())
        {
            if (!currentSubscribedCalendars.contains(calendar.url))
            {
                fixNeeded = true;
                calendarAccessor.deleteCalendar(calendar.id);
            }
            else
            {
                currentSubscribedCalendars.remove(calendar.url);
            }
        }

        // Without additions or deletions the accessor's pending batch is not committed.
        if (fixNeeded)
        {
            DebugLog.debug(TAG, "recreating removed calendars");
            calendarAccessor.commit();
        }

        // Sync settings and periodic scheduling are applied on every call, even when no calendar
        // changed.
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
        ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);

        PeriodicSyncScheduler.schedulePeriodicSync(account, new Bundle());
    }


    // Callback from the analytics Tracker, registered in onCreate. It only queues a
    // ServiceInitTask on the executor and does not block the caller.
    @Override
    public void onFlush()
    {
        executor.execute(new ServiceInitTask(this));
    }


    // On success, marks the inventory loaded and forces a refresh, which queues
    // ProviderToggleTask. On failure, the field is cleared before disconnecting, so a later
    // refreshInventory builds a fresh client.
    @Override
    public void onInventoryLoaded(InventoryResult r)
    {
        if (r.isSuccess())
        {
            inventoryLoaded = true;
            refreshInventory(true);  // trigger the updated purchase info
        }
        else
        {
            DebugLog.warn(TAG, "can't load inventory " + r.getError());
            inventoryLoaded = false;
            BillingClient client = billingClient;
            billingClient = null;
            client.disconnect();
        }
    }

    // regular provider methods


    @Override
    public int delete(Uri uri, String where, String[] selectionArgs)
    {
        // Only single subscription URIs are deletable, and the path id is ANDed onto any caller
        // selection. After a row is removed, updateSubscribedCalendar finds no enabled row and
        // deletes the system calendar; then both the collection URI and the item URI are notified.
        switch (uriMatcher.match(uri))
        {
            case SUBSCRIBEDCALENDAR_BY_ID:
                long calendarId = Long.parseLong(uri.getLastPathSegment());
                where = where != null ? "(" + where + ") and _id=" + calendarId : "_id=" + calendarId;

                int result = database.delete("subscribed_calendars", where, selectionArgs);
                if (result > 0)
                {
                    updateSubscribedCalendar(calendarId, false);
                    getContext().getContentResolver().notifyChange(SubscribedCalendarUris.getUri(getContext()), null);
                }
                if (result > 0)
                {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return result;
            default:
                throw new UnsupportedOperationException("update not allowed");
        }

    }


    @Override
    public String getType(Uri uri)
    {
        // Only icon and single content item URIs have MIME types. Every other URI, including
        // subscriptions, throws IllegalArgumentException.
        switch (uriMatcher.match(uri))
        {
            case ICON:
                return "vnd.android.cursor.item/vnd.org.dmfs.icon";
            case CONTENTITEM:
                return "vnd.android.cursor.item/vnd.org.dmfs.webcalitem";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

    }


    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
        long now = System.currentTimeMillis();

        long _id = -1;

        // Only the subscribed calendars collection accepts inserts. A new row returns the
        // collection URI with its id appended. An ignored insert falls back to the existing row
        // with the same calendar_item_id. Without that value, or without a matching row, the
        // result is null.
        switch (uriMatcher.match(uri))
        {
            case SUBSCRIBEDCALENDAR:
                String name = contentValues.getAsString("calendar_name");
                Integer color = contentValues.getAsInteger("calendar_color");
                // CONFLICT_IGNORE returns -1 instead of throwing when a constraint rejects the
                // row, which is what leads to the lookup below.
                long rowId = database.insertWithOnConflict("subscribed_calendars", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId >= 0)
                {
                    _id = rowId;
                    uri = uri.buildUpon().appendEncodedPath(Long.toString(rowId)).build();
                }
                else
                {
                    Long calendarId = contentValues.getAsLong("calendar_item_id");
                    if (calendarId != null)
                    {
                        Cursor c = database.query("subscribed_calendars", new String[]{ "_id", "calendar_name", "calendar_color", "calendar_enabled", "sync_enabled" }, "calendar_item_id=" + calendarId, null, null, null, null);
                        try
                        {
                            if (c.moveToFirst())
                            {
                                _id = c.getLong(0);
                                uri = uri.buildUpon().appendEncodedPath(Long.toString(c.getLong(0))).build();
                                name = c.getString(1);
                                color = c.getInt(2);
                                // Subscribing again to an existing calendar switches both
                                // calendar_enabled and sync_enabled back to 1 when either was 0.
                                if (c.getInt(3) == 0 || c.getInt(4) == 0)
                                {
                                    // fix the calendar and sync flags
                                    ContentValues fix = new ContentValues(2);
                                    fix.put("calendar_enabled", 1);
                                    fix.put("sync_enabled", 1);
                                    database.update("subscribed_calendars", fix, "_id=" + _id, null);
                                }
                            }
                            else
                            {
                                uri = null;
                            }
                        }
                        finally
                        {
                            c.close();
                        }
                    }
                    else
                    {
                        uri = null;
                    }
                }
                break;
            default:
                throw new UnsupportedOperationException("update not allowed");
        }

        // For a non-null URI, the system calendar is created or updated with content sync
        // requested, and observers of the returned URI are notified. A null result skips both.
        if (uri != null)
        {
            updateSubscribedCalendar(_id, true);
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return uri;
    }


    @Override
    public boolean onCreate()
    {

        DebugLog.setLogLevel(2);

        Context context = getContext();

        databaseHelper = new CalendarContentDbHelper(context);
        // The writable database is opened before the service helper and the account reconciliation
        // below use it.
        database = databaseHelper.getWritableDatabase();

        contentResolver = context.getContentResolver();

        // make sure the secrets are initiated
        SecretsInitializer.initialize();

        authorityHolder = ProviderUriCache.getUris(context);

        // Each path is registered under the provider's authority, and # matches one numeric
        // segment. So subscribed_calendars/42 maps to SUBSCRIBEDCALENDAR_BY_ID, while
        // contentitem/starred, a literal path, does not collide with contentitem/#.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authorityHolder.authority, "contentitem/#", CONTENTITEM);
        uriMatcher.addURI(authorityHolder.authority, "contentitem/sections/#", CONTENTITEM_SECTIONS);
        uriMatcher.addURI(authorityHolder.authority, "contentitem/starred", CONTENTITEM_STARRED);
        uriMatcher.addURI(authorityHolder.authority, "contentitem/most_popular/#", CONTENTITEM_MOST_POPULAR);
        uriMatcher.addURI(authorityHolder.authority, "section/#", SECTION);
        uriMatcher.addURI(authorityHolder.authority, "section/items/#", SECTION_ITEMS);
        uriMatcher.addURI(authorityHolder.authority, "subscribed_calendars", SUBSCRIBEDCALENDAR);
        uriMatcher.addURI(authorityHolder.authority, "subscribed_calendars/#", SUBSCRIBEDCALENDAR_BY_ID);
        uriMatcher.addURI(authorityHolder.authority, "icon/#", ICON);
        uriMatcher.addURI(authorityHolder.authority, "payment_status", PAYMENT_STATUS);
        uriMatcher.addURI(authorityHolder.authority, "subscription_id", SUBSCRIPTION_ID);

        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor starts threads beyond the core
        // size of 1 only when the queue refuses a task, which this queue does not. Tasks therefore
        // run one after another.
        executor = new ThreadPoolExecutor(1, 4, 5 * 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        serviceHelper = AbstractServiceHelper.createServiceHelper(context, database);

        cacheDir = context.getCacheDir();

        resources = context.getResources();


        // getIdentifier returns 0 when the app package has no such string resource;
        // defaultLocation then stays empty.
        int locationResourceId = resources.getIdentifier("org_dmfs_android_calendarcontent_default_location", "string", context.getPackageName());
        if (locationResourceId != 0)
        {
            // resource exists, try to retrieve the default location
            defaultLocation = resources.getString(locationResourceId);
        }

        // The preferences file is named after the package and opened with MODE_MULTI_PROCESS, so
        // changes from another process are picked up on later reads.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

        // Seeding contentLocation here means the first root sections query sees no location change
        // unless the preference changes after startup.
        contentLocation = preferences.getString("content_location", defaultLocation);

        // When getOrCreateAccount with false returns null, the account is fetched and the system
        // calendars are reconciled at once. Otherwise the account is only fetched.
        if (AccountHelper.getOrCreateAccount(context, false) == null)
        {
            DebugLog.debug(TAG, "no account found, checking calendars");
            account = AccountHelper.getAccount(context);
            syncSubscribedCalendars();
        }
        else
        {
            account = AccountHelper.getAccount(context);
        }

        // Registers for flush callbacks, which arrive in onFlush.
        Tracker.setListener(this);

        // Starts the billing connection, whose outcome arrives in onInventoryLoaded.
        setupBillingClient();

        // onCreate reports success only when the database was opened.
        return database != null;
    }


    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Only icon URIs can be opened. The icon row supplies the URL and etag, and the cache file
        // is named after the icon id. A cached file with a stored etag is served directly.
        // Otherwise a blocking=true query parameter downloads it now, and without that parameter
        // the method throws FileNotFoundException.
        switch (uriMatcher.match(uri))
        {
            case ICON:
                // The blocking query parameter defaults to false, so a plain open never touches
                // the network.
                boolean asyncHack = uri.getBooleanQueryParameter("blocking", false);
                long iconId = ContentUris.parseId(uri);
                Cursor c = database.query("icons", new String[]{ "url", "etag" }, "_id=" + iconId, null, null, null, null);
                try
                {
                    if (c.getCount() > 0)
                    {
                        c.moveToFirst();
                        String iconUrl = c.getString(0);
                        String etag = c.getString(1);

                        String fileName = Long.toString(iconId);
                        File file = new File(cacheDir, fileName);


                        if (!mode.equals("r"))
                        {
                            throw new UnsupportedOperationException("Can only open in Read-Only mode: " + uri);
                        }
                        // A download is needed when the file is missing or no etag is stored, for
                        // example after a failed download.
                        if (!file.exists() || TextUtils.isEmpty(etag))
                        {
                            if (asyncHack)
                            {
                                // Every request from here is unconditional: either the file is
                                // missing and "" is passed, or the stored etag itself is empty.
                                etag = downloadFile(iconUrl, !file.exists() ? "" : etag, fileName);
                                if (etag != null)
                                {
                                    ContentValues changes = new ContentValues(1);
                                    changes.put("etag", etag);
                                    // The etag is written to every icon row with this URL, so
                                    // other rows sharing the image see the new value.
                                    database.update("icons", changes, "url=?", new String[]{ iconUrl });
                                }
                            }
                            else
                            {
                                throw new FileNotFoundException("icon with id " + iconId + " not in cache");
                            }
                        }

                        // If the download failed and no file exists, ParcelFileDescriptor.open
                        // throws FileNotFoundException to the caller.
                        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                        return new AssetFileDescriptor(pfd, 0, file.length());
                    }
                    else
                    {
                        throw new FileNotFoundException("icon with id " + iconId + " not found");
                    }
                }
                finally
                {
                    // The icon cursor is closed on every path, including the thrown exceptions
                    // above.
                    c.close();
                }
            default:
                throw new UnsupportedOperationException("query not allowed on " + uri);
        }
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {

        long now = System.currentTimeMillis();

        String etag;

        Cursor cursor = null;
        // Each case either sets cursor or leaves it null. The shared tail registers non-null
        // cursors for change notifications on the requested URI.
        switch (uriMatcher.match(uri))
        {
            case CONTENTITEM:
                long contentItemId = Long.parseLong(uri.getLastPathSegment());
                cursor = database.query("content_items", projection, "_id=?", new String[]{ Long.toString(contentItemId) }, null, null, null);
                break;
            case CONTENTITEM_SECTIONS:
                // Every sections query may start a billing refresh, subject to the two-hour gate.
                refreshInventory(false);

                long parentItemId = Long.parseLong(uri.getLastPathSegment());
                String key = null;
                // Parent id 0 means the root catalog, keyed by language and location. The location
                // is the preference if set, otherwise the resource default, otherwise the device
                // country. For example, with neither set and locale de_AT, this calls
                // getCacheKey("de", "AT").
                if (parentItemId == 0)
                {
                    // createKey contentItemId from URL key, retrieve the corresponding content item
                    Locale l = Locale.getDefault();
                    String newLocation = preferences.getString("content_location", defaultLocation);
                    // The change is detected against the previous value before contentLocation is
                    // overwritten; reversing the two lines would never report a change.
                    boolean locationChanged = !TextUtils.equals(contentLocation, newLocation);
                    contentLocation = preferences.getString("content_location", defaultLocation);

                    key = serviceHelper.getCacheKey(l.getLanguage(), TextUtils.isEmpty(contentLocation) ? (TextUtils.isEmpty(defaultLocation) ? l.getCountry() : defaultLocation) : contentLocation);
                    Cursor keycursor = database.query("content_items", new String[]{ "_id", "etag", "url", "last_download_time", "last_fail_time", "locale" }, "url=?", new String[]{ key }, null, null, null);
                    try
                    {
                        if (keycursor.getCount() <= 0)
                        {
                            // no result in database.
                            etag = null;
                            // An uncached root is downloaded with id 0 and no etag, and the system
                            // calendars are reconciled at the same time.
                            queueDownload(uri, 0L, key, etag);

                            syncSubscribedCalendars();
                        }
                        else
                        {
                            keycursor.moveToFirst();
                            // parentItemId is replaced by the root's row id, so the sections query
                            // below returns the root's sections.
                            parentItemId = keycursor.getInt(0);
                            etag = keycursor.getString(1);
                            long lastDownload = keycursor.getLong(3);
                            long lastFail = keycursor.getLong(4);
                            // A negative last_fail_time means no failure is recorded. For example,
                            // a download 31 minutes ago (1,860,000 ms > 1,800,000) triggers a
                            // re-fetch, while a failure 5 seconds ago waits until 10,000 ms have
                            // passed.
                            String locale = keycursor.getString(5);

                            if ((lastFail < 0 && lastDownload + 30 * 60 * 1000L < now) ||
                                    (lastFail >= 0 && lastFail + 10 * 1000L < now) ||
                                    !TextUtils.equals(locale, Locale.getDefault().getLanguage()) ||
                                    locationChanged)
                            {
                                // re-fetch if the last successful download is older than 30 minutes or the last failure is older than 10 seconds
                                // also re-fetch if the locale or the location changed
                                queueDownload(uri, 0L, key, etag);
                            }
                        }
                    }
                    finally
                    {
                        keycursor.close();
                    }
                }
                else
                {
                    // create key from contentItemId
                    Cursor keycursor = database.query("content_items", new String[]{ "etag", "url", "last_download_time", "last_fail_time", "locale" }, "_id=?", new String[]{ Long.toString(parentItemId) }, null, null, null);
                    try
                    {
                        // An uncached child item gets its URL from serviceHelper, using the item
                        // id, the language and the same location fallback, and is downloaded
                        // without an etag.
                        if (!keycursor.moveToFirst())
                        {
                            // not in cache, download it

                            // createKey cacheKey from content item
                            Locale l = Locale.getDefault();
                            key = serviceHelper.getItemUrl(parentItemId, l.getLanguage(), TextUtils.isEmpty(contentLocation) ? (TextUtils.isEmpty(defaultLocation) ? l.getCountry() : defaultLocation) : contentLocation);
                            queueDownload(uri, parentItemId, key, null);
                        }
                        else
                        {
                            key = keycursor.getString(1);
                            etag = keycursor.getString(0);
                            long lastDownload = keycursor.getLong(2);
                            long lastFail = keycursor.getLong(3);
                            String locale = keycursor.getString(4);
                            keycursor.close();

                            // Applies the same freshness rule as the root, except that a location
                            // change does not force a re-fetch here.
                            if ((lastFail < 0 && lastDownload + 30 * 60 * 1000L < now) ||
                                    (lastFail >= 0 && lastFail + 10 * 1000L < now) ||
                                    !TextUtils.equals(locale, Locale.getDefault().getLanguage()))
                            {
                                queueDownload(uri, parentItemId, key, etag);
                            }
                        }
                    }
                    finally
                    {
                        keycursor.close();
                    }
                }
                // Sections are read by parent id whether or not a download was just queued, so
                // stale rows are returned while a refresh runs.
                cursor = database.query("sections", projection, "parent_item=?", new String[]{ Long.toString(parentItemId) }, null, null, null);

                // An empty result with no pending download for the key returns null. While the key
                // is pending, the empty cursor is kept so the caller holds an observable cursor
                // during the download.
                if (!pendingDownloads.contains(key) && cursor.getCount() == 0)
                {
                    cursor.close();
                    cursor = null;
                }

                break;
            case SECTION_ITEMS:
                long sectionId = Long.parseLong(uri.getLastPathSegment());
                // The section id is ANDed onto any caller selection, and rows are always ordered
                // by position; the caller's sort order is not used.
                selection = selection != null ? "(" + selection + ") and section_id=" + sectionId : "section_id=" + sectionId;
                cursor = database.query("subitem_view", projection, selection, selectionArgs, null, null, "position");
                break;
            case CONTENTITEM_STARRED:
                // Starred items are always sorted by title. The caller's selection, arguments and
                // sort order are not used.
                cursor = database.query("content_items", projection, "starred = 1", null, null, null, "title");
                break;
            case CONTENTITEM_MOST_POPULAR:
                // The limit comes from the path. The list is fetched again only when there is no
                // cache or the cache is shorter than the limit; for example, with 10 cached items,
                // a limit of 5 uses the cache and a limit of 20 refetches. A null fetch leaves
                // cursor null.
                int limit = Integer.valueOf(uri.getLastPathSegment());
                if (popularItems == null || popularItems.size() < limit)
                {
                    popularItems = serviceHelper.getSections(limit);
                    if (popularItems != null)
                    {
                        cursor = CursorBuilder.buildCursor(projection, popularItems);
                    }
                }
                else
                {
                    // a limit of 0 or less asks for every cached item, as getSections does
                    cursor = CursorBuilder.buildCursor(projection, limit > 0 ? popularItems.subList(0, limit) : popularItems);
                }
                break;
            case SUBSCRIBEDCALENDAR:
                // The enabled filter is ANDed onto any caller selection, and all view columns are
                // read so the projection can be applied row by row.
                Cursor items = database.query("subscribed_calendars_view", null, selection != null ? "(" + selection + ") AND calendar_enabled > 0" : "calendar_enabled > 0", selectionArgs, null, null, sortOrder);

                try
                {
                    if (items != null)
                    {
                        if (projection == null)
                        {
                            projection = items.getColumnNames();
                        }
                        MatrixCursor result = new MatrixCursor(projection, 1);

                        while (items.moveToNext())
                        {
                            String alarm = items.getString(items.getColumnIndex("alarm"));
                            // isPremium is evaluated for each row. When it is false and no
                            // inventory load is running, the subscription is disabled, its system
                            // calendar removed, and the row left out of the result.
                            if (!isPremium() && !loadingInventory)
                            {
                                long itemId = items.getLong(items.getColumnIndex("_id"));
                                ContentValues disabled = new ContentValues(1);
                                disabled.put("calendar_enabled", 0);
                                database.update("subscribed_calendars", disabled, "_id=" + itemId, null);
                                updateSubscribedCalendar(itemId, false);
                            }
                            else
                            {
                                ArrayList row = new ArrayList();
                                for (String column : projection)
                                {
                                    if ("url".equals(column))
                                    {
                                        // The url column is replaced by serviceHelper.getEtag of
                                        // the stored url and the row's alarm. Every value,
                                        // including numbers, is added as a string.
                                        row.add(serviceHelper.getEtag(items.getString(items.getColumnIndex(column)), alarm));
                                    }
                                    else
                                    {
                                        row.add(items.getString(items.getColumnIndex(column)));
                                    }
                                }
                                result.addRow(row);
                            }
                        }
                        cursor = result;
                    }
                }
                finally
                {
                    if (items != null)
                    {
                        items.close();
                    }
                }
                break;
            case SUBSCRIBEDCALENDAR_BY_ID:
                long subscribedCalendarItemId = Long.parseLong(uri.getLastPathSegment());
                // A single subscription is returned only when it is both enabled and syncing.
                // Otherwise the cursor stays null.
                Cursor item = database.query("subscribed_calendars_view", null, "_id=" + subscribedCalendarItemId + " AND calendar_enabled>0 AND sync_enabled>0", null, null, null, null);
                try
                {
                    if (item != null && item.getCount() == 1)
                    {
                        item.moveToFirst();
                        if (projection == null)
                        {
                            projection = item.getColumnNames();
                        }

                        String alarm = item.getString(item.getColumnIndex("alarm"));
                        // Premium, or an inventory load in progress, yields one row built like the
                        // collection query. Otherwise the subscription is disabled and null is
                        // returned.
                        if (isPremium() || loadingInventory)
                        {
                            MatrixCursor result = new MatrixCursor(projection, 1);
                            {

                                ArrayList row = new ArrayList();
                                for (String column : projection)
                                {
                                    if ("url".equals(column))
                                    {
                                        row.add(serviceHelper.getEtag(item.getString(item.getColumnIndex(column)), alarm));
                                    }
                                    else
                                    {
                                        row.add(item.getString(item.getColumnIndex(column)));
                                    }
                                }
                                result.addRow(row);
                            }
                            cursor = result;
                        }
                        else
                        {
                            // not premium -> disable sync
                            ContentValues disabled = new ContentValues(1);
                            disabled.put("calendar_enabled", 0);
                            database.update("subscribed_calendars", disabled, "_id=" + subscribedCalendarItemId, null);
                            updateSubscribedCalendar(subscribedCalendarItemId, false);
                            cursor = null;
                        }
                    }
                }
                finally
                {
                    if (item != null)
                    {
                        item.close();
                    }
                }
                break;
            case PAYMENT_STATUS:
                // At most one row is produced, by precedence: a store subscription, or a vendor
                // app with any SKU, then a valid signed "Google" unlock, then an active free
                // trial. If none applies, the cursor is empty. force_refresh runs updatePurchases
                // first, which still needs a loaded client.
                if (projection == null)
                {
                    projection = PaymentStatusColumns.PROJECTION;
                }

                boolean refresh = uri.getBooleanQueryParameter("force_refresh", false);

                if (refresh)
                {
                    updatePurchases(true);
                }

                MatrixCursor result = new MatrixCursor(projection, 1);

                if (inventory != null)
                {
                    if (hasSubscription())
                    {
                        // we have a subscription
                        MatrixCursor.RowBuilder row = result.newRow();
                        for (String column : projection)
                        {
                            if ("_id".equals(column))
                            {
                                row.add(0);
                            }
                            else if ("payment_processor".equals(column))
                            {
                                row.add("Google");
                            }
                            else if ("expiration_time".equals(column))
                            {
                                row.add(-1);
                            }
                            else
                            {
                                // Any projection column other than _id, payment_processor and
                                // expiration_time throws IllegalArgumentException. An
                                // expiration_time of -1 marks a store entitlement.
                                throw new IllegalArgumentException("unkown column " + column);
                            }
                        }
                    }
                    else if (isVendorApp() && inventory.getSkuCount() > 0)
                    {
                        MatrixCursor.RowBuilder row = result.newRow();
                        for (String column : projection)
                        {
                            if ("_id".equals(column))
                            {
                                row.add(0);
                            }
                            else if ("payment_processor".equals(column))
                            {
                                row.add("Google");
                            }
                            else if ("expiration_time".equals(column))
                            {
                                row.add(-1);
                            }
                            else
                            {
                                throw new IllegalArgumentException("unkown column " + column);
                            }
                        }
                    }
                }

                if (result.getCount() == 0 && isUnlockedBy("Google"))
                {
                    // unlocked by a valid stored signature -> return a faked PaymentStatus
                    MatrixCursor.RowBuilder row = result.newRow();
                    for (String column : projection)
                    {
                        if ("_id".equals(column))
                        {
                            row.add(0);
                        }
                        else if ("payment_processor".equals(column))
                        {
                            row.add("Google");
                        }
                        else if ("expiration_time".equals(column))
                        {
                            row.add(-1);
                        }
                        else
                        {
                            throw new IllegalArgumentException("unkown column " + column);
                        }
                    }
                }

                // The trial row reports FreeTrial and its expiry in ms, checked against the time
                // taken at the start of the query.
                if (result.getCount() == 0 && getFreeTrialExpiry() > now)
                {
                    MatrixCursor.RowBuilder row = result.newRow();
                    for (String column : projection)
                    {
                        if ("_id".equals(column))
                        {
                            row.add(0);
                        }
                        else if ("payment_processor".equals(column))
                        {
                            row.add("FreeTrial");
                        }
                        else if ("expiration_time".equals(column))
                        {
                            row.add(getFreeTrialExpiry());
                        }
                        else
                        {
                            throw new IllegalArgumentException("unkown column " + column);
                        }
                    }
                }

                cursor = result;
                break;

            case SUBSCRIPTION_ID:
                if (projection == null)
                {
                    projection = SubscriptionColumns.PROJECTION;
                }

                // Always returns exactly one row; subscription_id is null when the preference is
                // unset.
                String subcription_id = preferences.getString("com.teldavo.current_subscription_id", null);

                MatrixCursor subscription_id_cursor = new MatrixCursor(projection, 1);

                MatrixCursor.RowBuilder row = subscription_id_cursor.newRow();
                for (String column : projection)
                {
                    if ("_id".equals(column))
                    {
                        row.add(0);
                    }
                    else if ("subscription_id".equals(column))
                    {
                        row.add(subcription_id);
                    }
                    else
                    {
                        throw new IllegalArgumentException("unkown column " + column);
                    }
                }
                cursor = subscription_id_cursor;
                break;

            default:
                throw new UnsupportedOperationException("query not allowed on " + uri);
        }
        // Notification is registered on the exact requested URI, so the notifyChange calls made
        // elsewhere reach cursors registered on the same URIs.
        if (cursor != null)
        {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int result = 0;
        long now = System.currentTimeMillis();

        // Only content items, payment status and single subscriptions can be updated; every other
        // code throws.
        switch (uriMatcher.match(uri))
        {
            case CONTENTITEM:
                // values must hold exactly one key, starred. Extra keys or empty values throw.
                if (values.size() > 1 || !values.containsKey("starred"))
                {
                    throw new UnsupportedOperationException("update not allowed, only 'STARRED' can be changed");
                }
                long contentItemId = Long.parseLong(uri.getLastPathSegment());
                // Updates are limited to this row id and to type "calendar". The type argument is
                // appended after the caller's arguments so the placeholders line up; for example,
                // caller args ["x"] become ["x", "calendar"].
                selection = selection != null ? "(" + selection + ") and _id=" + contentItemId + " and type = ?" : "_id=" + contentItemId + " and type = ?";
                // append the argument for the type parameter
                String[] typeArgs = { "calendar" };
                if (selectionArgs != null && selectionArgs.length != 0)
                {
                    String[] args = new String[selectionArgs.length + typeArgs.length];
                    System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
                    System.arraycopy(typeArgs, 0, args, selectionArgs.length, typeArgs.length);
                    selectionArgs = args;
                }
                else
                {
                    selectionArgs = typeArgs;
                }
                result = database.update("content_items", values, selection, selectionArgs);
                break;
            case PAYMENT_STATUS:
                // A "Google" processor forces updatePurchases and returns 1 whatever it finds.
                // "FreeTrial" records the current time as the trial start only when not premium.
                // Any other processor, or null values, returns 0.
                if (values != null)
                {
                    String processor = values.getAsString("payment_processor");
                    if ("Google".equals(processor))
                    {
                        updatePurchases(true);
                        result = 1;
                    }
                    else if ("FreeTrial".equals(processor))
                    {
                        if (!isPremium())
                        {
                            // update the free trial date
                            preferences.edit().putLong(PREF_FREE_TRIAL, now).apply();
                            result = 1;
                        }
                        else
                        {
                            // already premium, don't set the free trial
                            result = 0;
                        }
                    }
                }
                break;
            case SUBSCRIBEDCALENDAR_BY_ID:
                long calendarId = Long.parseLong(uri.getLastPathSegment());
                // The path id is ANDed onto any caller selection. Content sync is requested only
                // when the update includes alarm.
                selection = selection != null ? "(" + selection + ") and _id=" + calendarId : "_id=" + calendarId;

                result = database.update("subscribed_calendars", values, selection, selectionArgs);
                if (result > 0)
                {
                    updateSubscribedCalendar(calendarId, values != null && values.containsKey("alarm"));
                }
                break;
            default:
                throw new UnsupportedOperationException("update not allowed");
        }

        // Any positive result notifies the updated URI and the content item, sections, subscribed
        // calendars and section collection URIs, so list views of all of them reload.
        if (result > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(ProviderUriCache.getUris(getContext()).getUri("contentitem"), null);
            getContext().getContentResolver().notifyChange(ContentItemUris.getSectionsUri(getContext()), null);
            getContext().getContentResolver().notifyChange(SubscribedCalendarUris.getUri(getContext()), null);
            getContext().getContentResolver().notifyChange(ProviderUriCache.getUris(getContext()).getUri("section"), null);
        }
        return result;
    }
}
