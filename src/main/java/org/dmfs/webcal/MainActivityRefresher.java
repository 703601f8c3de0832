package org.dmfs.webcal;

/**
 * Simple {@link Runnable} that calls {@link MainActivity#refresh()}
 * 
 * 
 */
final class MainActivityRefresher implements Runnable
{

	final MainActivity activity;


	MainActivityRefresher(MainActivity activity)
	{
		this.activity = activity;

	}


	@Override
	public final void run()
	{
		// Runs refresh on whatever thread posts this runnable.
		activity.refresh();
	}

}
