package org.dmfs.scan.core.prefix;

import java.io.UnsupportedEncodingException;

import org.dmfs.scan.ScanState;
import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.scan.core.ScanValue;
import org.dmfs.scan.core.Scanner;
import org.dmfs.stream.SinkFilter;

/**
 * Base class of prefix-scanning strategies. The scanners keep a group of characters that will be detected as prefix.
 * Once a prefix has been detected the scanner extracts the whole line.
 * 
 */
public abstract class TextStrategy extends ScanStrategy
{
	protected String prefix;

	protected abstract String readText(SinkFilter selector) throws UnsupportedEncodingException;

	protected abstract void applyText(ScanValue scanValue, String text);

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.ScanStrategy#matchScanner(org.dmfs.scan.core.ScanValue, org.dmfs.scan.core.Scanner,
	 * org.dmfs.stream.SinkFilter)
	 */
	@Override
	protected final boolean matchScanner(ScanValue scanValue, Scanner scanner, SinkFilter selector)
	{
		// Only the line read after the prefix, in END, holds the text; returning false then ends
		// the scanner.
		if ((scanner.getState() == ScanState.END))
		{
			try
			{
				applyText(scanValue, readText(selector));
				scanner.finish();
			}
			catch (UnsupportedEncodingException e)
			{
			}
			return false;
		}
		else if (scanner.getState() == ScanState.DEFAULT || scanner.getState() == ScanState.START)
		{
			// Reaching the prefix keeps the scanner registered so the engine asks for its line
			// reader.
			return true;
		}
		else
		{
			// FINISHED, or a state set by a subclass, arrives here.
			throw new IllegalArgumentException("Unknown scanner. Scanner=" + selector);
		}
	}

}
