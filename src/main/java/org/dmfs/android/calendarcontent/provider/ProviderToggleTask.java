/*
 * Runnable that passes the enabled flag captured at construction to the provider's updatePurchases
 * when it runs.
 */
package org.dmfs.android.calendarcontent.provider;

/**
 * A task that calls {@link CalendarContentProvider#updatePurchases(boolean)}.
 */
final class ProviderToggleTask implements Runnable
{
	final CalendarContentProvider provider;

	private final boolean enabled;


	ProviderToggleTask(CalendarContentProvider provider, boolean enabled)
	{
		this.provider = provider;
		this.enabled = enabled;
	}


	@Override
	public final void run()
	{
		provider.updatePurchases(enabled);
	}
}
