package org.dmfs.dav.resources;

public abstract class AbstractCalendarResource extends AbstractResource implements HasDisplayName
{
	/**
	 * Takes a ComponentType.
	 */
	public abstract boolean supportsComponent(ComponentType type);

	/**
	 * Takes a ComponentType.
	 */
	public abstract boolean allowsComponent(ComponentType type);

	/**
	 * The calendar colour, as an Integer, so it can be null.
	 */
	public abstract Integer getColor();
}
