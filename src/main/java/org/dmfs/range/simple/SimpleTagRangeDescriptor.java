/*
 * Describes a range bounded by a start key and an end key. It builds a SimpleTagRange and a
 * SimpleTagRangeScanner from the same keys, sink and stop byte. matchScanner then writes each
 * filter match into that range's offsets, after identifying the filter by identity against the
 * scanner's own start and end filters. Tags added through addTag are kept here and exposed only as
 * a read-only view.
 */
package org.dmfs.range.simple;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.range.ComponentSpec;
import org.dmfs.range.TagRange;
import org.dmfs.range.TagRangeScanner;
import org.dmfs.stream.Sink;
import org.dmfs.stream.SinkFilter;

/**
 * Simple implementation of a ComponentSpec which also creates the matching scanners.
 * 
 */
public final class SimpleTagRangeDescriptor extends ComponentSpec
{

	private final String startKey;

	private final String endKey;

	private final Sink sink;

	private final Integer stopByte;

	private final Set tags;


	public SimpleTagRangeDescriptor(String startKey, String endKey, Sink sink, Integer stopByte)
	{
		this.startKey = startKey;
		this.endKey = endKey;
		this.sink = sink;
		this.stopByte = stopByte;

		this.tags = new HashSet();
	}


	@Override
	public final TagRange createRange()
	{
		return new SimpleTagRange(startKey, endKey);
	}


	@Override
	public final ComponentSpec addTag(ScanStrategy tag)
	{
		tags.add(tag);
		// Returns this so tag calls can be chained.
		return this;
	}


	/**
	 * Returns true, if this was the start scanner which matched
	 */
	@Override
	public final boolean matchScanner(TagRange tagRange, TagRangeScanner scanner, SinkFilter matchingScanner, long offset)
	{
		SimpleTagRangeScanner simpleScanner = (SimpleTagRangeScanner) scanner;
		SimpleTagRange simpleTagRange = (SimpleTagRange) tagRange;

		if (matchingScanner == simpleScanner.getStartScanner())
		{
			if (simpleTagRange.getEndOffset() != -1)
			{
				throw new IllegalStateException("StartScanner matched. endOffset must not be set before startOffset. Offset=" + offset);
			}
			// offset points at the last byte of the match, so the start moves back by the filter's
			// byte length minus one: 5 bytes ending at 104 give a start of 100. Returning true
			// reports a start match.
			simpleTagRange.setStartOffset((offset - (matchingScanner.getBytes().length - 1)));
			return true;
		}
		else if (matchingScanner == simpleScanner.getEndScanner())
		{
			if (simpleTagRange.getStartOffset() == -1)
			{
				throw new IllegalStateException("EndScanner matched. endOffset must not be set before startOffset. Offset=" + offset);
			}
			// The end offset is the last byte of the end match and counts as part of the range.
			simpleTagRange.setEndOffset(offset);
			return false;
		}
		else
		{
			// Any filter other than this scanner's two is rejected.
			throw new IllegalArgumentException("Unknown scanner. Scanner=" + matchingScanner);
		}
	}


	@Override
	public final TagRangeScanner createScanner()
	{
		try
		{
			return new SimpleTagRangeScanner(startKey, endKey, sink, this, stopByte);
		}
		catch (UnsupportedEncodingException ex)
		{
			// The checked encoding failure from the scanner's constructor is rethrown unchecked,
			// naming both keys.
			throw new IllegalArgumentException("Invalid encoding in key detected. startkey=" + startKey + ",endKey=" + endKey);
		}
	}


	@Override
	public final Set getTags()
	{
		return Collections.unmodifiableSet(tags);
	}


	@Override
	public final String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("SimpleTagRangeDescriptor - startKey=").append(startKey).append(", endKey=").append(endKey);
		return buffer.toString();
	}
}
