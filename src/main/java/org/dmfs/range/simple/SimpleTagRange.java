package org.dmfs.range.simple;

import java.util.HashSet;
import java.util.Set;

import org.dmfs.scan.core.ScanValue;
import org.dmfs.range.TagRange;

/**
 * This is a simple Implementation of a Range which is working with StringMatchFilters
 * 
 */
public final class SimpleTagRange extends TagRange
{

	/**
	 * The key which matched the range's start
	 */
	private final String startKey;

	/**
	 * The key which matched the range's end
	 */
	private final String endKey;

	/**
	 * The range's start offset, or -1 if not set yet
	 */
	private long startOffset;

	/**
	 * The range's end offset, or -1 if not set yet
	 */
	private long endOffset;

	/**
	 * The range's tags.
	 */
	private final Set tags;


	/**
	 * Creates a new SimpleTagRange.
	 * 
	 * @param startKey
	 *            The key which belongs to the range's start.
	 * @param endKey
	 *            The key which belongs to the range's end.
	 */
	public SimpleTagRange(String startKey, String endKey)
	{
		// Keys are kept only for toString; matching is done by the descriptor's scanners, not
		// here.
		this.startKey = startKey;
		this.endKey = endKey;
		// -1 marks an unset offset; the descriptor checks these sentinels to reject an end match
		// arriving before a start match.
		this.startOffset = -1;
		this.endOffset = -1;
		this.tags = new HashSet();
	}


	/**
	 * @see org.dmfs.range.TagRange#getTags()
	 */
	@Override
	public final Set getTags()
	{
		// The live mutable set is returned, so callers adding to it change this range's tags.
		return tags;
	}


	/**
	 * Sets the range's start offset.
	 * 
	 * @param startOffset
	 *            The offset.
	 */
	public final void setStartOffset(long startOffset)
	{
		this.startOffset = startOffset;
	}


	@Override
	public final void addTag(ScanValue tag)
	{
		// A HashSet ignores a tag already present, so adding the same tag twice keeps one entry.
		tags.add(tag);
	}


	/**
	 * @see org.dmfs.range.TagRange#getStartOffset()
	 */
	@Override
	public final long getStartOffset()
	{
		return startOffset;
	}


	/**
	 * Sets the range's end offset.
	 * 
	 * @param endOffset
	 *            The offset.
	 */
	public final void setEndOffset(long endOffset)
	{
		// The offset is inclusive: it is the position of the last byte of the end key.
		this.endOffset = endOffset;
	}


	/**
	 * @see org.dmfs.range.TagRange#getEndOffset()
	 */
	@Override
	public final long getEndOffset()
	{
		return endOffset;
	}


	@Override
	public final String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SimpleTagRange - startOffset=").append(startOffset).append(", endOffset=").append(endOffset);
		builder.append(", startKey=").append(startKey).append(", endKey=").append(endKey);
		return builder.toString();
	}
}
