package org.dmfs.icalendar.components;

/**
 * Describes a property a component accepts: the class that holds it, its name and how often it may occur (-1: any number).
 */
public final class PropertyDescriptor
{
	/**
	 * All fields are final, so a descriptor cannot change after construction.
	 */
	public final Class propertyClass;
	public final String name;
	public final int minCount;
	public final int maxCount;


	public PropertyDescriptor(Class propertyClass, String name, int minCount, int maxCount)
	{
		this.propertyClass = propertyClass;
		this.name = name;
		this.minCount = minCount;
		this.maxCount = maxCount;
	}
}
