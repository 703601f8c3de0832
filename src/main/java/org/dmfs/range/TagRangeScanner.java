package org.dmfs.range;

import org.dmfs.stream.SinkFilter;


/**
 * Finds the bounds of the ranges a {@link ComponentSpec} describes, one bound after the other.
 */
public abstract class TagRangeScanner
{
	/**
	 * Moves on to the next bound and returns its filter.
	 */
	public abstract SinkFilter nextScanner();


	/**
	 * Returns the current bound's filter without moving on, unlike nextScanner.
	 */
	public abstract SinkFilter getCurrentScanner();


	public abstract ComponentSpec getDescriptor();


	/**
	 * Starts again with the first bound.
	 */
	public abstract void reset();
}
