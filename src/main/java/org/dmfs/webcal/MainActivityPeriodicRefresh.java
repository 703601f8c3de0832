package org.dmfs.webcal;

import com.teldavo.analytics.Tracker;

/**
 * {@link Runnable} that flushes the {@link Tracker} and posts the refresh runnable of {@link MainActivity} again after one minute.
 * 
 */
final class MainActivityPeriodicRefresh implements Runnable
{

	final MainActivity activity;

	MainActivityPeriodicRefresh(MainActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void run()
	{
		Tracker.flush();

		// Reposts the activity's refresh runnable, which is this one, every 60,000 ms.
		activity.handler.postDelayed(activity.refreshRunnable, 60000);
	}
}
