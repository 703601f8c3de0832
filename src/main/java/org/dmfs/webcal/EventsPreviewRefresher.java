package org.dmfs.webcal;

/**
 * Simple {@link Runnable} that calls {@link EventsPreviewActivity#refresh()}.
 * 
 */
final class EventsPreviewRefresher implements Runnable
{

	final EventsPreviewActivity activity;


	EventsPreviewRefresher(EventsPreviewActivity activity)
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
