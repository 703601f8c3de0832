package org.dmfs.sync.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.android.authenticator.AccountAuthenticatorFactory;
import org.dmfs.android.authenticator.AuthenticatedAccount;
import org.dmfs.android.authenticator.AuthenticatorFailureException;
import org.dmfs.android.authenticator.http.AuthSchemeProvider;
import org.dmfs.dav.HostnameMismatchException;
import org.dmfs.dav.errors.DavStatusException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dav.errors.DavUnknownException;
import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;

/**
 * A generic sync adapter. Subclasses implement the actual sync in {@link #performSync(Account, Bundle, AuthSchemeProvider)}.
 * 
 */
public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter
{
	/**
	 * Not used by the code shown; SimpleDateFormat is not thread safe, so any use must not be
	 * shared across sync threads.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * Map that converts mobile network subtypes to network flags.
	 */
	public final static Map NETWORK_SUBTYPE_FLAGS = new HashMap();

	/**
	 * Mobile subtypes are mapped to single bits that are ANDed with the account's network flags: 1
	 * for 3G-class, 2 for CDMA/eHRPD, 4 for GPRS, 16 for EDGE, 32 for LTE. A subtype not listed
	 * here counts as unknown and falls under bit 31.
	 */
	static
	{
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_LTE, 32);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_UMTS, 1);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSPA, 1);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSPAP, 1);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSDPA, 1);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSUPA, 1);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_1xRTT, 1);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EVDO_B, 1);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EVDO_0, 1);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EVDO_A, 1);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_CDMA, 2);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EHRPD, 2);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EDGE, 16);
		NETWORK_SUBTYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_GPRS, 4);
	}

	protected final Context context;
	protected final AccountManager accountManager;
	private boolean immediateResyncRequested = false;


	public BaseSyncAdapter(Context context)
	{
		// The second argument makes the framework initialize syncable state automatically for new
		// accounts.
		super(context, true);

		this.context = context;
		this.accountManager = AccountManager.get(context);
	}


	/**
	 * Checks whether the current network connection allows a sync.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param networkFlags
	 *            The network flags configured for the account.
	 * @param syncEverythingFlag
	 *            The background data setting of the account.
	 * @return <code>true</code> if a sync is allowed.
	 */
	private static boolean isSyncAllowed(Context context, int networkFlags, String syncEverythingFlag)
	{
		// get connectivity information
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network means nothing can be reached, so no sync, regardless of the flags.
		if (networkInfo == null)
		{
			return false;
		}
		int networkType = networkInfo.getType();
		int subtype = networkInfo.getSubtype();

		DebugLog.debug("org.dmfs.syncadapter.SyncAdapter", "background data setting: " + syncEverythingFlag + "  background data value:"
			+ connectivityManager.getBackgroundDataSetting());
		DebugLog.debug("org.dmfs.syncadapter.SyncAdapter", "network type: " + networkType + "   newtork subtype: " + subtype + "   is connected: "
			+ networkInfo.isConnected() + "   is available: " + networkInfo.isAvailable());

		// check if background data is allowed at all
		boolean backgroundEverythingAllowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// From ICS on, the global background data setting is deprecated and always reports
			// true, so availability is used instead. An empty background data flag means the
			// account does not honour the background setting and syncs whenever connected.
			backgroundEverythingAllowed = networkInfo.isAvailable() && (networkInfo.isConnected() || TextUtils.isEmpty(syncEverythingFlag));
		}
		else
		{
			backgroundEverythingAllowed = networkInfo.isConnected() && (connectivityManager.getBackgroundDataSetting() || TextUtils.isEmpty(syncEverythingFlag));
		}

		// Wifi with the Wifi flag (0x08) set
		if (networkType == ConnectivityManager.TYPE_WIFI && (networkFlags & 0x08) != 0)
		{
			// The && binds tighter than ||: allowed if background data is generally allowed, or
			// the network is up and the account's setting is "exceptwifi", which permits Wi-Fi
			// even when background data is off.
			return backgroundEverythingAllowed || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? networkInfo.isAvailable() : networkInfo
				.isConnected())
				&& "exceptwifi".equals(syncEverythingFlag);
		}

		// Bluetooth with the Bluetooth flag (0x40) set
		else if (networkType == ConnectivityManager.TYPE_BLUETOOTH && (networkFlags & 0x40) != 0)
		{
			return backgroundEverythingAllowed;
		}

		// Ethernet with the Ethernet flag (0x80) set
		else if (networkType == ConnectivityManager.TYPE_ETHERNET && (networkFlags & 0x80) != 0)
		{
			// Ethernet is treated like Wi-Fi for the "exceptwifi" setting.
			return backgroundEverythingAllowed || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? networkInfo.isAvailable() : networkInfo
				.isConnected())
				&& "exceptwifi".equals(syncEverythingFlag);
		}

		// WiMAX with the WiMAX flag (0x100) set
		else if (networkType == ConnectivityManager.TYPE_WIMAX && (networkFlags & 0x100) != 0)
		{
			return backgroundEverythingAllowed;
		}

		else if (networkType == ConnectivityManager.TYPE_MOBILE)
		{
			// check the flags of the mobile subtype, unknown subtypes are allowed only if bit 31 is set
			Integer subtypeFlags = (Integer) NETWORK_SUBTYPE_FLAGS.get(subtype);
			// Reads as (allowed AND known subtype AND its bit is in the flags) OR (unknown subtype
			// AND bit 31 set). An unknown subtype with bit 31 set syncs even when background data
			// is not allowed.
			return backgroundEverythingAllowed && subtypeFlags != null && (subtypeFlags & networkFlags) != 0 || subtypeFlags == null
				&& (networkFlags & 0x80000000) != 0;
		}

		else
		{
			// Unknown network type. Sync only if the bit for unknown types (bit 31) is set.
			return (networkFlags & 0x80000000) != 0;
		}
	}


	/**
	 * Call this to make sure another sync takes place right after the sync finishes.
	 */
	protected final void requestImmediateResync()
	{
		this.immediateResyncRequested = true;
	}


	/**
	 * Checks if an account still exists in the accounts list.
	 * 
	 * @param account
	 *            The account to look for.
	 * @return <code>true</code> if the account still exists.
	 */
	protected final boolean hasAccount(Account account)
	{
		// query accounts
		boolean accountFound = false;
		// Both name and type are compared; the type check is redundant with the query but keeps
		// the match exact.
		Account[] accounts = accountManager.getAccountsByType(account.type);
		for (Account otherAccount : accounts)
		{
			if (otherAccount.name.equals(account.name) && otherAccount.type.equals(account.type))
			{
				accountFound = true;
				break;
			}
		}
		return accountFound;
	}


	/**
	 * Override this method to implement a specific sync. The {@link AuthSchemeProvider} can be used by the sync methods to access the resource servers.
	 * 
	 * @param account
	 *            The account to sync.
	 * @param extras
	 *            The extras provided to Android.
	 * @param authSchemeProvider
	 *            The {@link AuthSchemeProvider} to use to access the server.
	 * 
	 * @return <code>true</code> if the sync is complete, <code>false</code> if another sync should be triggered.
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws ProcessingException
	 * @throws UnsupportedValueException
	 */
	protected abstract boolean performSync(Account account, Bundle extras, AuthSchemeProvider authSchemeProvider) throws IOException, InstantiationException,
		KeyStoreException, NoSuchAlgorithmException, CertificateException, ProcessingException, UnsupportedValueException, DavSyntaxException, DavUnknownException;


	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, final ContentProviderClient providerClient, final SyncResult syncResult)
	{
		// This is the default shared preferences file name, so the settings written by the app's
		// preference screens are read here.
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", 0);

		int fileLogCount = prefs.getInt("file_log_count", 6);

		// The stored count includes the current log file, hence minus one; e.g. 6 keeps 5 older
		// files. Clamped to 0 for counts of 0 or below.
		DebugLog.setLogFileCount(context, Math.max(fileLogCount - 1, 0));

		try
		{
			// Level 8 means file logging is off; any other value opens a log file named after the
			// authority. A non-numeric value throws NumberFormatException, which is not caught
			// here and escapes the sync.
			int fileLogLevel = Integer.parseInt(prefs.getString("file_log_level", String.valueOf(8)));
			if (fileLogLevel != 8)
			{
				// enable debug logging
				DebugLog.openLogFile(context, authority);
				DebugLog.enableFileLogging();
			}
			else
			{
				// disable debug logging
				DebugLog.setLogFileCount(context, 0);
			}

			DebugLog.setFileLogLevel(fileLogLevel);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		DebugLog.setLogLevel(6);
		try
		{
			// look for sync restrictions the user may have configured
			int networkInOutAllowed;
			String dataServices = accountManager.getUserData(account, "DATASERVICES");
			String honourBackgroundData = accountManager.getUserData(account, "HONOURBACKGROUNDDATA");
			if (TextUtils.isEmpty(dataServices))
			{
				// we don't have a setting, so sync always
				networkInOutAllowed = -1;
			}
			else
			{
				// -1 sets every bit, including bit 31, so every network type is permitted. A
				// non-numeric value throws and ends in the generic Exception handler.
				networkInOutAllowed = Integer.parseInt(dataServices);
			}

			// the auto sync request flag is read, but doesn't change the outcome
			extras.getBoolean("REQUESTAUTOSYNC", false);
			if (!isSyncAllowed(context, networkInOutAllowed, honourBackgroundData))
			{
				DebugLog.info("org.dmfs.syncadapter.SyncAdapter", "insufficient connectivity: not syncing " + account.name);
				return;
			}

			DebugLog.debug("org.dmfs.syncadapter.SyncAdapter", "starting sync ...");

			// prepare authentication
			String authTokenType = accountManager.getUserData(account, "authtoken_type");
			if (authTokenType == null)
			{
				// Accounts without a stored token type fall back to the anonymous authenticator.
				authTokenType = "anonymous:";
			}

			try
			{
				// keeps the handler for DavUnknownException below valid for the compiler
				if (false)
				{
					// Never executed.
					throw (DavUnknownException) null;
				}
				AuthenticatedAccount authenticatedAccount = (AuthenticatedAccount) AccountAuthenticatorFactory.getAuthenticator(context, authTokenType)
					.getAuthenticatedAccount(context, account);
				AuthSchemeProvider authSchemeProvider = authenticatedAccount.getAuthSchemeProvider();

				// reset the resync request, so we can tell if it was requested by this sync
				this.immediateResyncRequested = false;
				// perform sync and check the result
				if (!performSync(account, extras, authSchemeProvider))
				{
					DebugLog.debug("org.dmfs.syncadapter.SyncAdapter", "sync incomplete - triggering another sync");
					// trigger another sync with a larger sync set
					if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 2)
					{
						// Each incomplete pass halves the reduction factor, e.g. 16 becomes 8, so
						// the next sync handles a larger set; at 2 or less the key is removed and
						// the full set is used.
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") / 2);
					}
					else
					{
						extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
					}
					syncResult.moreRecordsToGet = true;
					// The modified extras are passed on, so the follow-up sync sees the new
					// reduction factor.
					ContentResolver.requestSync(account, authority, extras);
				}
				else
				{
					if (immediateResyncRequested)
					{
						DebugLog.debug("org.dmfs.syncadapter.SyncAdapter", "immediate resync necessary");
						// The resync runs at full size and without the upload-only flag, so it
						// also downloads. Its own resync requests are not checked again.
						extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
						extras.remove(ContentResolver.SYNC_EXTRAS_UPLOAD);
						if (!performSync(account, extras, authSchemeProvider))
						{
							syncResult.moreRecordsToGet = true;
							ContentResolver.requestSync(account, authority, extras);
						}
					}
					// reset fail count and remember last successful sync time
					accountManager.setUserData(account, "sync_fail_count", "0");
					accountManager.setUserData(account, "last_successfull_sync", Long.toString(System.currentTimeMillis()));
					// reset binding status
					accountManager.setUserData(account, "sync_bind_fail_count", "0");
					DebugLog.info("org.dmfs.syncadapter.SyncAdapter", "sync complete");
				}
			}
			catch (OutOfMemoryError e)
			{
				// too much data was handled at a time, retry with a smaller sync set unless it's already very small
				if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 64)
				{
					DebugLog.debug("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
				}
				else
				{
					DebugLog.warn("org.dmfs.syncadapter.SyncAdapter", "out of memory! Triggering another sync with smaller sync set");
					if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") != 0)
					{
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") << 1);
					}
					else
					{
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", 2);
					}
					ContentResolver.requestSync(account, authority, extras);
				}
			}
			catch (HostnameMismatchException e)
			{
				extras.getBoolean("REQUESTAUTOSYNC", false);
				// Connection errors are only logged if the network still allows a sync; errors
				// caused by the network dropping mid-sync are ignored.
				if (isSyncAllowed(context, networkInOutAllowed, honourBackgroundData))
				{
					logConnectionError(e);
				}
			}
			catch (SSLException e)
			{
				e.getCause();
				extras.getBoolean("REQUESTAUTOSYNC", false);
				if (isSyncAllowed(context, networkInOutAllowed, honourBackgroundData))
				{
					logConnectionError(e);
				}
			}
			catch (ConnectTimeoutException e)
			{
				extras.getBoolean("REQUESTAUTOSYNC", false);
				if (isSyncAllowed(context, networkInOutAllowed, honourBackgroundData))
				{
					logConnectionError(e);
				}
			}
			catch (UnknownHostException e)
			{
				extras.getBoolean("REQUESTAUTOSYNC", false);
				if (isSyncAllowed(context, networkInOutAllowed, honourBackgroundData))
				{
					logConnectionError(e);
				}
			}
			catch (SocketTimeoutException e)
			{
				extras.getBoolean("REQUESTAUTOSYNC", false);
				if (isSyncAllowed(context, networkInOutAllowed, honourBackgroundData))
				{
					logConnectionError(e);
				}
			}
			catch (SocketException e)
			{
				extras.getBoolean("REQUESTAUTOSYNC", false);
				if (isSyncAllowed(context, networkInOutAllowed, honourBackgroundData))
				{
					logConnectionError(e);
				}
			}
			catch (DavStatusException e)
			{
				extras.getBoolean("REQUESTAUTOSYNC", false);
				if (isSyncAllowed(context, networkInOutAllowed, honourBackgroundData))
				{
					// this is a server error. We can't handle it
					DebugLog.error("org.dmfs.syncadapter.SyncAdapter", "server error: " + e.getMessage(), e);
				}
			}
			catch (IOException e)
			{
				extras.getBoolean("REQUESTAUTOSYNC", false);
				if (isSyncAllowed(context, networkInOutAllowed, honourBackgroundData))
				{
					logConnectionError(e);
				}
			}
			catch (DavUnknownException e)
			{
				// Kept before AuthenticatorFailureException and the generic handler, so the more
				// specific handling wins.
				DebugLog.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e.getMessage(), e);
			}
			catch (AuthenticatorFailureException e)
			{
				DebugLog.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e.getMessage(), e);
			}
			catch (AuthenticatorException e)
			{
				// update sync fail counter
				if (incrementFailureCount(account, "sync_bind_fail_count") >= 3)
				{
					DebugLog.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
				}
			}
			catch (Exception e)
			{
				DebugLog.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
			}
		}
		finally
		{
			// Runs on every path, including early returns for missing connectivity, so the log
			// file is always closed.
			try
			{
				DebugLog.closeLogFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Increase the indicated fail counter in case an error occurs during a sync.
	 * 
	 * @param account
	 *            The account which failed in sync
	 * @param counterName
	 *            Name of the fail counter
	 * @return the new counter value
	 */
	private int incrementFailureCount(Account account, String counterName)
	{
		int failCounter = 0;
		String sBindFail = accountManager.getUserData(account, counterName);
		// A missing or unparsable counter is treated as 0, so the result is then 1.
		if (sBindFail != null)
		{
			try
			{
				failCounter = Integer.parseInt(sBindFail);
			}
			catch (NumberFormatException e)
			{
				// reset fail counter
			}
		}
		accountManager.setUserData(account, counterName, Integer.toString(failCounter + 1));
		DebugLog.warn("org.dmfs.syncadapter.SyncAdapter", "sync failed " + (failCounter + 1) + " time(s) in series. Failing counter: " + counterName);

		return failCounter + 1;
	}


	private void logConnectionError(Throwable e)
	{
		DebugLog.error("org.dmfs.syncadapter.SyncAdapter", "connection error: " + e.getMessage(), e);

		// The preferences are loaded but not used.
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", 0);
	}
}
