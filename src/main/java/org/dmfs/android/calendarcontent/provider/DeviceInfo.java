/*
 * Supplies device and app facts for analytics events by reading the default locale, the default
 * display of the provider's context, the package manager and Build. Each getter reads its value on
 * every call; only the provider reference is stored.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.teldavo.analytics.hit.AnalyticsEvent;

import java.util.Locale;

/**
 * Adds some basic Device Information to the Analytics Events.
 */
final class DeviceInfo implements AnalyticsEvent
{
	/**
	 * Used only to reach the provider's Context.
	 */
	final CalendarContentProvider provider;


	/**
	 * Creates a new {@link DeviceInfo}
	 * 
	 * @param provider
	 *            A {@link CalendarContentProvider}.
	 */
	DeviceInfo(CalendarContentProvider provider)
	{
		this.provider = provider;
	}


	@Override
	public final String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}


	@Override
	public final String getCountry()
	{
		return Locale.getDefault().getCountry();
	}


	@SuppressWarnings("deprecation")
	@Override
	public final String getScreenResolution()
	{
		// The deprecated getWidth and getHeight explain the suppression; a 1080 by 1920 display
		// gives "1080x1920".
		Display display = ((WindowManager) provider.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getWidth() + "x" + display.getHeight();
	}


	@Override
	public final String getAppBundleIdentifier()
	{
		return provider.getContext().getPackageName();
	}


	@Override
	public final String getAppVersion()
	{
		try
		{
			// Gives versionName/versionCode, for example "2.1/34".
			PackageInfo info = provider.getContext().getPackageManager().getPackageInfo(getAppBundleIdentifier(), 0);
			// If the package lookup fails, "unknown" is returned rather than an exception being
			// thrown.
			return info.versionName + "/" + info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// package info not available
			return "unknown";
		}
	}


	@Override
	public final String getDeviceHardwareModel()
	{
		return Build.PRODUCT;
	}
}
