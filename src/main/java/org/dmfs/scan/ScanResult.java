package org.dmfs.scan;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Represents the result of a scan.
 * 
 */
public final class ScanResult
{
	/**
	 * List of tag ranges found in the stream.
	 */
	public final List/* <TagRange> */finished;
	/**
	 * A Map of {@link org.dmfs.scan.core.ScanValue}s found in the stream.
	 */
	public final Map/* <ScanStrategy,ScanValue> */valuesByStrategy;
	/**
	 * Lists, per value, the ranges the value was added to.
	 */
	public final Map/* <ScanValue,List<TagRange>> */rangesByValue;

	public ScanResult(List/* <TagRange> */finished, Map/* <ScanStrategy,ScanValue> */valuesByStrategy, Map/* <ScanValue,List<TagRange>> */rangesByValue)
	{
		// The wrappers are read-only views; the engine keeps the backing collections.
		this.finished = Collections.unmodifiableList(finished);
		this.valuesByStrategy = Collections.unmodifiableMap(valuesByStrategy);
		this.rangesByValue = Collections.unmodifiableMap(rangesByValue);
	}
}
