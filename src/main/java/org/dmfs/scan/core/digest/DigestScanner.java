package org.dmfs.scan.core.digest;

import org.dmfs.scan.ScanEngine;
import org.dmfs.scan.ScanState;
import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.scan.core.Scanner;
import org.dmfs.stream.FilterException;
import org.dmfs.stream.LineUnfoldFilter;
import org.dmfs.stream.Sink;
import org.dmfs.stream.SinkFilter;

/**
 * This {@link Scanner} reads unfolded lines of the stream for a {@link DigestStrategy}.
 * 
 */
public final class DigestScanner extends Scanner
{
	private final LineUnfoldFilter input;
	private final Sink source;
	private final DigestStrategy strategy;

	/**
	 * Creates a new scanner for the given source and {@link ScanStrategy}.
	 * 
	 * @param source
	 *            The source stream to scan.
	 * @param strategy
	 *            The strategy.
	 */
	public DigestScanner(Sink source, DigestStrategy strategy)
	{
		this.source = source;
		this.strategy = strategy;
		// The scanner has one descriptor, returned on every nextDescriptor call.
		this.input = new LineUnfoldFilter(this.source);
		state = ScanState.START;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.Scanner#nextDescriptor()
	 */
	@Override
	public final SinkFilter nextDescriptor()
	{
		return input;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.Scanner#updateValue(org.dmfs.scan.ScanEngine)
	 */
	@Override
	protected final void updateValue(ScanEngine source)
	{
		try
		{
			if (input.isActive())
			{
				// A still-active line filter puts this scanner back into the engine's pending list
				// so it is asked again.
				source.getPending().add(this);
			}
			else
			{
				input.finish();
			}
		}
		catch (FilterException e)
		{
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.Scanner#getStrategy()
	 */
	@Override
	public final ScanStrategy getStrategy()
	{
		return strategy;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.Scanner#finish()
	 */
	@Override
	public final void finish()
	{
	}
}
