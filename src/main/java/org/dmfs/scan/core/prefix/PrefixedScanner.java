/*
 * Scans in two steps: nextDescriptor first hands out a StringMatchFilter for the prefix, then a
 * LineUnfoldFilter for the rest of the line, moving the state from DEFAULT to START to END. The
 * engine passes each completed descriptor to TextStrategy.matchScanner. That method keeps the
 * scanner while its state is DEFAULT or START; at END it stores the line text and calls finish.
 * Both filters write to the same source sink.
 */
package org.dmfs.scan.core.prefix;

import java.io.UnsupportedEncodingException;

import org.dmfs.scan.ScanEngine;
import org.dmfs.scan.ScanState;
import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.scan.core.Scanner;
import org.dmfs.stream.LineUnfoldFilter;
import org.dmfs.stream.Sink;
import org.dmfs.stream.SinkFilter;
import org.dmfs.stream.StringMatchFilter;

/**
 * This {@link Scanner} scans for a given prefix.
 * 
 */
public final class PrefixedScanner extends Scanner
{
	private final String prefix;
	private final StringMatchFilter prefixReader;
	private final LineUnfoldFilter reader;
	private final PrefixStrategy strategy;
	private final String description;

	/**
	 * Creates a new {@link PrefixedScanner}.
	 * 
	 * @param prefix
	 * @throws UnsupportedEncodingException
	 */
	public PrefixedScanner(String prefix, Sink source, PrefixStrategy strategy) throws UnsupportedEncodingException
	{
		this.prefix = prefix;
		this.strategy = strategy;
		this.prefixReader = new StringMatchFilter(this.prefix, source);
		this.reader = new LineUnfoldFilter(source);
		this.state = ScanState.DEFAULT;
		// add the prefix so toString returns a useful string
		description = "PrefixedKeyScanner - prefix= " + this.prefix;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.Scanner#nextDescriptor()
	 */
	@Override
	public final SinkFilter nextDescriptor()
	{
		// Each call advances the state: the first call yields the prefix filter, the second the
		// line filter, and any later call throws.
		if (state == ScanState.DEFAULT)
		{
			// get prefix
			state = ScanState.START;
			return prefixReader;
		}
		else if (state == ScanState.START)
		{
			// get value
			state = ScanState.END;
			return reader;
		}
		else
		{
			throw new IllegalStateException(this + " is finished. getNextScanner must not be called");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.Scanner#updateValue(org.dmfs.scan.ScanEngine)
	 */
	@Override
	protected final void updateValue(ScanEngine source)
	{
		// The line filter is only handed out once the state is END, so only then is it finished;
		// any exception from finishing is ignored.
		if ((this.state == ScanState.END))
		{
			try
			{
				this.reader.finish();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public final ScanStrategy getStrategy()
	{
		return strategy;
	}

	@Override
	public final void finish()
	{
		// After this, nextDescriptor throws, and TextStrategy.matchScanner throws for this
		// scanner.
		this.state = ScanState.FINISHED;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		return description;
	}

}
