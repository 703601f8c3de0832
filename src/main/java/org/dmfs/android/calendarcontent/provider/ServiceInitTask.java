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
		// The device facts go with the hits that are sent.
		provider.serviceHelper.syncItems(provider.deviceInfo);

	}
}
