package org.dmfs.scan.core;

import org.dmfs.stream.Sink;
import org.dmfs.stream.SinkFilter;

/**
 * Implementations of this class are used to create and tune scanners. A scanner is a component that really reads
 * the data. Strategies adds the ability to collect the results of a scanner thus giving access to the actually
 * interesting data.
 * 
 */
public abstract class ScanStrategy
{

	/**
	 * Create a value that is primed to use this strategy. You should always create new values using the method of an
	 * appropriate strategy.
	 * 
	 * @return
	 */
	public abstract ScanValue createValue();

	/**
	 * Creates an {@link Scanner} that is attached to the given source.
	 * 
	 * @param source
	 * @return
	 */
	public abstract Scanner createScanner(Sink source);

	/**
	 * Process scanner results. You should always process scanner results using a strategy where the Scanner was created
	 * from.
	 * 
	 * @param scanValue
	 * @param scanner
	 * @param selector
	 * @return
	 */
	protected abstract boolean matchScanner(ScanValue scanValue, Scanner scanner, SinkFilter selector);

	/**
	 * Process scanner results. You should always process scanner results using a strategy where the scanner was created
	 * from.
	 * 
	 * @param scanValue
	 * @param scanner
	 * @param selector
	 * @return
	 */
	public final boolean matches(ScanValue scanValue, Scanner scanner, SinkFilter selector)
	{
		// Returning false makes the engine remove the scanner and its descriptors; true keeps it
		// registered.
		return matchScanner(scanValue, scanner, selector);
	}
}
