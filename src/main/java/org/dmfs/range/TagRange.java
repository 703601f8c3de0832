package org.dmfs.range;

import java.util.Set;

import org.dmfs.scan.core.ScanValue;

/**
 * A range of bytes that carries a set of tags.
 * 
 */
public abstract class TagRange
{
	/**
	 * Returns the set of Tags this range represents.
	 * 
	 * @return The range's tags
	 */
	public abstract Set getTags();


	/**
	 * Set a tag to be part of this range.
	 * 
	 * @param tag
	 *            The tag to be added.
	 */
	public abstract void addTag(ScanValue tag);


	/**
	 * Returns the start offset of this range. That is the offset of the first byte that matched the range.
	 * 
	 * @return The start offset.
	 */
	public abstract long getStartOffset();


	/**
	 * Returns the end offset of this range. That is the offset of the last byte that belongs to the range.
	 * 
	 * @return The end offset.
	 */
	public abstract long getEndOffset();
}
