package org.dmfs.range.simple;

import java.io.UnsupportedEncodingException;

import org.dmfs.scan.ScanState;
import org.dmfs.range.ComponentSpec;
import org.dmfs.range.TagRangeScanner;
import org.dmfs.stream.Sink;
import org.dmfs.stream.SinkFilter;
import org.dmfs.stream.StringMatchFilter;

/**
 * Simple implementation of a TagRangeScanner which works with StringMatchFilters.
 * 
 */
public final class SimpleTagRangeScanner extends TagRangeScanner
{

	/**
	 * The startKey
	 */
	private final String startKey;

	/**
	 * The endKey
	 */
	private final String endKey;

	/**
	 * The scanner's state
	 */
	private ScanState state;

	/**
	 * The range's descriptor
	 */
	private final SimpleTagRangeDescriptor descriptor;

	/**
	 * The StringMatchFilter which detects the start
	 */
	private final StringMatchFilter startScanner;

	/**
	 * The StringMatchFilter which detects the end
	 */
	private final StringMatchFilter endScanner;


	/**
	 * Creates a new SimpleTagRangeScanner.
	 * 
	 * @param startKey
	 *            The key that marks the range's start.
	 * @param endKey
	 *            The key that marks the range's end.
	 * @param sink
	 *            The sink that is told of each matched key.
	 * @param descriptor
	 *            The descriptor this scanner belongs to.
	 * @param stopByte
	 *            The byte after which the filters may match.
	 * @throws UnsupportedEncodingException
	 */
	public SimpleTagRangeScanner(String startKey, String endKey, Sink sink, SimpleTagRangeDescriptor descriptor, Integer stopByte)
		throws UnsupportedEncodingException
	{
		this.startKey = startKey;
		this.endKey = endKey;
		// Scanning always begins by looking for the start key.
		this.state = ScanState.START;
		this.descriptor = descriptor;

		this.startScanner = new StringMatchFilter(startKey, sink, stopByte, (byte) 0);
		// The start filter is marked found right away; the end filter is not.
		this.startScanner.markFound();
		this.endScanner = new StringMatchFilter(endKey, sink, stopByte, (byte) 0);
	}


	@Override
	public final SinkFilter nextScanner()
	{
		// The state flips on every call: START returns the end filter and END returns the start
		// filter, so start and end matches alternate.
		if (state == ScanState.START)
		{
			state = ScanState.END;
			return endScanner;
		}
		else
		{
			state = ScanState.START;
			return startScanner;
		}
	}


	@Override
	public final SinkFilter getCurrentScanner()
	{
		if (state == ScanState.START)
		{
			return startScanner;
		}
		else if (state == ScanState.END)
		{
			return endScanner;
		}
		else
		{
			// Reached only if the state holds a value other than START or END.
			throw new IllegalStateException("Invalid state in getCurrentScanner! State=" + state);
		}
	}


	@Override
	public final ComponentSpec getDescriptor()
	{
		return descriptor;
	}


	@Override
	public final void reset()
	{
		// Both filters and the state are reset together so the next scan begins with a start match
		// from a clean state.
		startScanner.reset();
		endScanner.reset();
		state = ScanState.START;
	}


	/**
	 * Returns the internally used startScanner.
	 * 
	 * @return The startScanner
	 */
	public final SinkFilter getStartScanner()
	{
		return startScanner;
	}


	/**
	 * Returns the internally used endScanner.
	 * 
	 * @return The endScanner
	 */
	public final SinkFilter getEndScanner()
	{
		return endScanner;
	}


	@Override
	public final String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("SimpleTagRangeScanner - startKey=").append(startKey).append(", endKey=").append(endKey).append(", state=").append(state);
		return buffer.toString();
	}
}
