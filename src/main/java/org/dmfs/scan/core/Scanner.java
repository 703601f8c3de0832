package org.dmfs.scan.core;

import org.dmfs.scan.ScanEngine;
import org.dmfs.scan.ScanState;
import org.dmfs.stream.SinkFilter;

/**
 * Base class of all scanners. Derived scanners might only scan a buffer or long lasting parts of the stream. Scanners
 * are initiated by returning the {@link SinkFilter} that describes the set of bytes to scan.
 * 
 */
public abstract class Scanner
{
	/**
	 * Set by subclasses; TextStrategy decides what to do with a scanner from this value.
	 */
	protected ScanState state;

	/**
	 * Returns a {@link SinkFilter} that describes the set of bytes this scanner reads.
	 * 
	 * @return The next {@link SinkFilter} so this scanner has some new input.
	 */
	public abstract SinkFilter nextDescriptor();

	/**
	 * Updates a scanners value. This method is called by the engine if this scanner has been the result of another
	 * scanner.
	 * 
	 * @param source
	 *            The engine that called the scanner.
	 */
	protected abstract void updateValue(ScanEngine source);

	/**
	 * Returns the associated {@link ScanStrategy}.
	 * 
	 * @return
	 */
	public abstract ScanStrategy getStrategy();

	/**
	 * Update the state of the associated {@link ScanValue}.
	 */
	public final void applyValue(ScanEngine source)
	{
		// Called by the engine when a range finishes, and again for scanners that put themselves
		// into the pending list.
		updateValue(source);
	}

	/**
	 * Clean up stuff the was used by this scanner.
	 */
	public abstract void finish();

	/**
	 * Returns the current {@link ScanState} of this scanner.
	 * 
	 * @return
	 */
	public final ScanState getState()
	{
		return state;
	}
}
