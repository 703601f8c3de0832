package org.dmfs.range;

import java.util.Set;

import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.stream.SinkFilter;


/**
 * Describes a kind of range in a stream: how to find its bounds and which {@link ScanStrategy}s collect the values inside it.
 */
public abstract class ComponentSpec
{
	public abstract TagRange createRange();


	public abstract ComponentSpec addTag(ScanStrategy tag);


	/**
	 * Applies a completed bound to the range. Returns <code>true</code> if the range expects another bound, <code>false</code> when it is complete.
	 */
	public abstract boolean matchScanner(TagRange tagRange, TagRangeScanner scanner, SinkFilter matchingScanner, long offset);


	/**
	 * The scanner's bounds come one after the other and go through matchScanner until it returns
	 * false.
	 */
	public abstract TagRangeScanner createScanner();


	/**
	 * Returns the {@link ScanStrategy}s whose values are collected in each range.
	 */
	public abstract Set getTags();
}
