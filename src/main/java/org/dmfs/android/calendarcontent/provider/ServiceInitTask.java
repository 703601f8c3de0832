package org.dmfs.android.calendarcontent.provider;

/**
 * A task that lets the service helper of the provider sync the items.
 */
final class ServiceInitTask implements Runnable
{
	final CalendarContentProvider provider;


	ServiceInitTask(CalendarContentProvider provider)
	{
		this.provider = provider;
	}


	@Override
	public final void run()
	{
		// Sync progress is reported through the provider's callback.
		provider.serviceHelper.syncItems(provider.callback);

	}
}
