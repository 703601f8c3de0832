package com.teldavo.analytics.hit;

/**
 * The device and app facts sent with every analytics payload.
 */
public interface AnalyticsEvent
{
	/**
	 * Every payload carries all six values, so each getter is read for every hit.
	 */
	String getLanguage();


	String getCountry();


	String getScreenResolution();


	String getAppBundleIdentifier();


	String getAppVersion();


	String getDeviceHardwareModel();
}
