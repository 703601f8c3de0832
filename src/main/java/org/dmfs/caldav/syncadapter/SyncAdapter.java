/*
 * Runs one sync of an account's calendars. It reads per-account user data and app preferences into
 * static SyncConfig flags, then walks the calendars from CalendarAccessor. For each enabled
 * calendar it builds a WebCalClient, authenticates, fetches the remote collection resource and
 * compares that resource's tag with the stored sync token. When a sync is needed, a Synchronator
 * reconciles the local EventSet with the remote VCalendarSource in batches, and the new token,
 * color, name and writable flag are then written back. The auth scheme found once is reused for
 * the following calendars, and the result is false if any synced calendar reported failure.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.alarms.VCalendarSource;
import org.dmfs.android.authenticator.Password;
import org.dmfs.android.authenticator.http.AuthSchemeProvider;
import org.dmfs.caldav.event.CalendarAccessor;
import org.dmfs.caldav.event.CalendarRecord;
import org.dmfs.calendar.EventSet;
import org.dmfs.callback.FixedPairDispatcher;
import org.dmfs.callback.Synchronator;
import org.dmfs.dav.TrustStoreHolder;
import org.dmfs.dav.errors.DavStateException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dav.errors.DavUnknownException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.Availability;
import org.dmfs.dav.resources.ComponentType;
import org.dmfs.dav.resources.Privilege;
import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.config.SettingsInitializer;
import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;
import org.dmfs.sync.adapter.BaseSyncAdapter;
import org.dmfs.text.StringUtils;
import org.dmfs.webcal.WebCalClient;

public final class SyncAdapter extends BaseSyncAdapter
{
    private static final String tag = "org.dmfs.caldav.syncadapter.SyncAdapter";

    /**
     * Upper bound for the entry batch handed to the Synchronator: 300 on API 14 and later,
     * otherwise 120; it is divided by the skip ratio further down.
     */
    private static final int MAX_SET_SIZE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 300 : 120;

    /**
     * Global flag that is overwritten from the account's "enforce_dtend" user data at the start of
     * every performSync call.
     */
    public static boolean enforceDtend = false;


    public SyncAdapter(Context context)
    {
        super(context);
    }


    /**
     * Returns null unless the query yields exactly one row; the cursor is closed in finally on
     * every path.
     */
    private static String readSubscriptionUrl(Context context, Uri uri)
    {
        String calendarUrl = null;
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        try
        {
            if (c != null && c.getCount() == 1)
            {
                c.moveToFirst();
                calendarUrl = c.getString(c.getColumnIndex("url"));
                if (calendarUrl != null && calendarUrl.startsWith("webcal"))
                {
                    calendarUrl = "http" + calendarUrl.substring(6);
                }
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return calendarUrl;
    }


    @Override
    public final boolean performSync(Account account, Bundle extras, AuthSchemeProvider authSchemeProvider) throws IOException,
            InstantiationException, KeyStoreException, NoSuchAlgorithmException, CertificateException, ProcessingException,
            UnsupportedValueException, DavSyntaxException, DavUnknownException
    {
        Resources res = context.getResources();

        DebugLog.verbose(tag, StringUtils.join(", ", extras.keySet()));

        // check for upload sync
        boolean upload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
        // only needed if upload is set
        boolean longTerm = "long_term".equals(extras.get("sync_window"));

        // stays true only if every synced calendar succeeded
        boolean saveSync = true;

        DebugLog.debug(tag, "is Upload: " + upload);

        // get some preferences
        SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // The account's own "sync_attendees" value, when present, takes precedence over the
        // app-wide preference; these SyncConfig assignments are static and shared by everything
        // reading SyncConfig during this run.
        SyncConfig.syncAttendees = accountManager.getUserData(account, "sync_attendees") != null ? Boolean.parseBoolean(accountManager.getUserData(account,
                "sync_attendees")) : prefs.getBoolean("sync_attendees", false);

        SyncConfig.skipZeroTriggerAlarms = prefs.getBoolean("remove_0_alarms", false);

        SyncConfig.FIX_EMPTY_STATUS = prefs.getBoolean("fix_event_state", true);

        SettingsInitializer.initialize(context);
        String compatUrl = accountManager.getUserData(account, "URL");
        accountManager.getUserData(account, "VERSION");
        enforceDtend = Boolean.parseBoolean(accountManager.getUserData(account, "enforce_dtend"));
        SyncConfig.failFast = prefs.getBoolean("report_broken_events", false);

        String username = accountManager.getUserData(account, "USER");
        boolean readOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
        boolean serverReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));

        boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
        String userAgent = accountManager.getUserData(account, "fake_user_agent");

        accountManager.getUserData(account, "CONFLICTPOLICY");

        String pinnedCert = accountManager.getUserData(account, "CERT");
        X509Certificate pinnedX509Cert = null;
        if (pinnedCert != null)
        {
            pinnedX509Cert = StringUtils.parseCertificate(pinnedCert);
        }

        // Bundle.getInt returns 0 when the extra is absent, which is mapped to 1 so the batch size
        // stays at MAX_SET_SIZE.
        int skipRatio = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
        if (skipRatio == 0)
        {
            skipRatio = 1;
        }
        else
        {
            // The ratio is doubled only to test it against the cap; skipRatio itself is not
            // changed unless the doubled value is too large.
            int reduceBatchSize = skipRatio << 1;

            if (reduceBatchSize > MAX_SET_SIZE)
            {
                // Example with MAX_SET_SIZE 300: a requested ratio of 200 doubles to 400, which
                // exceeds 300, so the ratio becomes 150 and the batch size later becomes 300 / 150
                // = 2.
                skipRatio = MAX_SET_SIZE / 2;
            }
        }

        if (skipRatio > 1)
        {
            DebugLog.verbose(tag, "reducing sync set by factor " + skipRatio);
        }

        CalendarAccessor accessor = new CalendarAccessor(context, account.name, account.type);

        if (SyncConfig.syncAttendees)
        {
            try
            {
                // If the attendee check throws anything, attendee handling is switched off both in
                // the accessor and in SyncConfig for the rest of this run.
                accessor.checkAttendees();
            }
            catch (Exception e)
            {
                accessor.disableAttendees();
                DebugLog.verbose(tag, "broken attendees table detected, disabling attendee sync");
                SyncConfig.syncAttendees = false;
            }
        }

        SyncConfig.compatibilityMode = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));

        // the auth scheme determined for one calendar is reused for the following ones
        String authScheme = null;

        // get all calendars
        for (CalendarRecord calendar : accessor.getCalendars())
        {
            WebCalClient client = null;

            // skip this calendar if not enabled by user
            if (!calendar.syncEnabled)
            {
                DebugLog.verbose(tag, "skipping " + calendar.url);
                continue;
            }

            // check if the calendar has anything to upload at all
            final boolean dirty = accessor.isDirty(calendar.id) & !readOnly;

            // skip this calendar early if not dirty and for sync upload only
            if (upload && !dirty && !longTerm)
            {
                DebugLog.info(tag, "not performing upload sync for clean calendar " + calendar.name);
                continue;
            }

            // use a copy in case of any manipulation we do
            String url = calendar.url;

            // support subscribed calendars
            if (url.startsWith("content:"))
            {
                // Subscribed calendars store a content URI; the real feed URL is read from it,
                // with webcal schemes rewritten to http(s).
                url = readSubscriptionUrl(context, Uri.parse(url));

                // this is a subscribed calendar which didn't return a useful URL, so we skip it
                if (url == null)
                {
                    DebugLog.info(tag, "not syncing, could not find valid subscription for " + calendar.url);
                    continue;
                }
            }

            // A missing token becomes "" so the later ctag.equals(syncToken) comparisons never see
            // null.
            String syncToken = calendar.syncToken == null ? "" : calendar.syncToken;
            DebugLog.verbose(tag, "synctoken: " + syncToken);

            DebugLog.verbose(tag, "Syncing calendar '" + calendar.name + "' with id " + calendar.id + " at " + url + " for " + username);
            try
            {
                client = new WebCalClient(context, url);

                if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
                {
                    client.setHostnameVerifier(new AllowAllHostnameVerifier());
                }

                // set up internal keystore using the shipped certificates
                TrustStoreHolder trustStoreHolder = new TrustStoreHolder(context);
                client.setTrustStore(trustStoreHolder.keyStore);

                // webcal subscriptions get credentials only if the account itself is a webcal account
                if (!url.startsWith("webcal") || compatUrl != null && compatUrl.startsWith("webcal"))
                {
                    client.applyConnectionSettings(authSchemeProvider);
                    client.setAuthScheme(authSchemeProvider.getAuthSchemeFactory(), preemptiveAuth);
                }

                try
                {
                    // A missing or non-numeric "socket_timeout" value throws here and the client
                    // keeps its default timeout.
                    client.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
                }
                catch (Exception e)
                {
                    // keep the default timeout
                }

                // set user agent if custom user agent is set
                if (!TextUtils.isEmpty(userAgent))
                {
                    client.setUserAgent(context, userAgent);
                }
                else
                {
                    // set user agent according to the app it was built for
                    int resId = res.getIdentifier("org_dmfs_android_webcal_sync_user_agent", "string", context.getPackageName());
                    // getIdentifier returns 0 when no such string resource exists, in which case
                    // the client's default user agent is kept.
                    if (resId > 0)
                    {
                        client.setUserAgent(context, context.getString(resId));
                    }
                }

                if (!readOnly)
                {
                    client.setWritable();
                }
                else
                {
                    DebugLog.verbose(tag, "one-way-sync enabled - syncing read only");
                }

                if (pinnedX509Cert != null)
                {
                    client.addTrustedCertificate(pinnedX509Cert);
                }

                // check connection
                if (authScheme == null)
                {
                    if (!url.startsWith("https://apidata.googleusercontent.com") && !client.needsRefresh())
                    {
                        DebugLog.verbose(tag, "url check failed");
                        continue;
                    }
                    authScheme = client.getAuthSchemeName();
                }

                // With Basic auth the credentials are sent up front on every request of this
                // client.
                if ("BASIC".equalsIgnoreCase(authScheme))
                {
                    client.setPreemptiveAuth(true);
                }

                // Starts as true and stays true when the resource does not implement Availability;
                // it becomes false only when one of the all, write, write_content or write_acl
                // privileges is reported.
                boolean authFailed = true;

                // determine whether the collection is writable
                AbstractCalendarResource resource = client.getResource();

                if (resource instanceof Availability)
                {
                    authFailed = !((((Availability) resource).isAvailable(Privilege.all)
                            || ((Availability) resource).isAvailable(Privilege.write)
                            || ((Availability) resource).isAvailable(Privilege.write_content) || ((Availability) resource)
                                .isAvailable(Privilege.write_acl)));

                }

                // make sure we authenticated somehow
                if (authScheme == null)
                {
                    // if still not authenticated and a password is used, try preemptive authentication
                    if (((authScheme = client.getAuthSchemeName()) == null) && authFailed)
                    {
                        if (authSchemeProvider instanceof Password)
                        {
                            DebugLog.info(tag, "still not authenticated, enabling preemptive authentication");

                            client.setPreemptiveAuth(true);

                            resource = client.getResource();

                            if (resource instanceof Availability)
                            {
                                authFailed = !((((Availability) resource).isAvailable(Privilege.all)
                                        || ((Availability) resource).isAvailable(Privilege.write)
                                        || ((Availability) resource).isAvailable(Privilege.write_content) || ((Availability) resource)
                                            .isAvailable(Privilege.write_acl)));
                            }
                            else
                            {
                                authFailed = true;
                            }

                        }
                    }

                    authScheme = client.getAuthSchemeName();
                }

                // Such collections are skipped with continue, so finishCalendar is not called for
                // them.
                if (!resource.supportsComponent(ComponentType.VEVENT) || resource.allowsComponent(ComponentType.VTIMEZONE))
                {
                    DebugLog.error(tag, "calendar does not support VEVENT component");
                    continue;
                }

                String ctag = resource.getDisplayName();

                // Work is done when the remote tag is missing, two characters or fewer, or differs
                // from the stored token, or when the calendar is writable (not read-only and a
                // write privilege was found); otherwise the calendar is skipped as unchanged and
                // read-only.
                if (TextUtils.isEmpty(ctag) || ctag.length() <= 2 || !ctag.equals(syncToken) || (!readOnly && !authFailed))
                {

                    // Within that, an unchanged tag still needs a sync if there are local changes
                    // or a long-term window was requested; tag "abc" equal to stored token "abc"
                    // with a clean calendar and no long-term window is skipped.
                    if (TextUtils.isEmpty(ctag) || ctag.length() <= 2 || !ctag.equals(syncToken) || (dirty || longTerm))
                    {

                        EventSet set = null;

                        // Example: tag "abc" equals token "abc", upload is set and no long-term
                        // window, so the remote scan is skipped; resetSyncState makes the client
                        // report an empty change set and only local changes are pushed.
                        if ((!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncToken)) && upload && !longTerm)
                        {
                            DebugLog.info(tag, "no changes on remote collection, faking sync-collection");
                            // short circuit the scan and force a sync-colection result without ANY data
                            client.resetSyncState();
                            set = new EventSet(accessor, calendar.id);
                        }
                        else
                        {
                            // read existing events from data base
                            set = new EventSet(accessor, calendar.id);
                            // read events from remote
                            client.scanFeed(null);
                        }

                        VCalendarSource source = new VCalendarSource(client);
                        // Local changes are not written to the server when the account is
                        // read-only or no write privilege was found; the last flag is set only
                        // when both readOnly and serverReadOnly hold.
                        Synchronator sync = new Synchronator(source, set, readOnly || authFailed, readOnly && serverReadOnly);
                        // Both the batch size and the per-call entry limit are MAX_SET_SIZE /
                        // skipRatio, e.g. 300 / 4 = 75.
                        sync.setBatchSize(MAX_SET_SIZE / skipRatio);

                        boolean success = sync.syncEntries(new FixedPairDispatcher(), MAX_SET_SIZE / skipRatio);

                        // An account removed mid-sync returns true at once, without committing
                        // this calendar or touching the remaining ones.
                        if (!hasAccount(account))
                        {
                            DebugLog.warn(tag, "account has been removed during sync, not committing changes");
                            return true;
                        }

                        sync.exchangeFeatures();

                        if (client.hasDummyEtag())
                        {
                            requestImmediateResync();
                        }

                        // One failed calendar makes the whole run report false, while the other
                        // calendars are still processed.
                        saveSync &= success;

                        String newSyncAnchor = resource.getDisplayName();

                        // The new anchor is stored only after a successful sync and only when it
                        // differs from the stored token, so a failed sync is retried from the old
                        // token.
                        if (!TextUtils.isEmpty(newSyncAnchor) && !newSyncAnchor.equals(calendar.syncToken) && success)
                        {
                            accessor.resetSyncState(calendar.id, newSyncAnchor);
                            accessor.commit();
                        }

                        String syncNameAndColor = accountManager.getUserData(account, "sync_color_and_name");

                        // Name and color sync is on by default: it is skipped only when the
                        // account's "sync_color_and_name" value is present and not "true".
                        if (success && (syncNameAndColor == null || Boolean.parseBoolean(syncNameAndColor)))
                        {
                            Integer hexColor = resource.getColor();
                            String newDisplayName = resource.getHref();

                            if (hexColor != null && hexColor != calendar.color)
                            {
                                accessor.updateColor(calendar.id, hexColor);
                            }
                            if (newDisplayName != null && !newDisplayName.equals(calendar.name))
                            {
                                accessor.updateName(calendar.id, newDisplayName);
                            }

                            // The local calendar's writable flag follows the privilege check, so
                            // it flips when server permissions change.
                            accessor.setWritable(calendar.id, !authFailed);
                        }

                        // Commits whatever the accessor still holds for this calendar, even after
                        // a failed sync.
                        accessor.commit();
                    }
                    else
                    {
                        DebugLog.info(tag, "nothing to sync, collection not dirty & ctag did not change");
                        continue;
                    }
                }
                else
                {
                    DebugLog.info(tag, "nothing to sync, ctag did not change & collection is read only");
                    continue;
                }
            }
            catch (DavStateException e)
            {
                // there's nothing to be synced now
                DebugLog.verbose(tag, e.getMessage());
            }
            finally
            {
                if (client != null)
                {
                    // close the calendar
                    client.shutdown();
                }
            }

            // Reached only after a completed sync attempt or a DavStateException; every continue
            // inside the try block bypasses it.
            accessor.finishCalendar();
        }

        if (!hasAccount(account))
        {
            DebugLog.warn(tag, "account has been removed during commit");
            return true;
        }

        // no fullsync needed!
        accountManager.setUserData(account, "FULLSYNC", "false");

        return saveSync;
    }

}
