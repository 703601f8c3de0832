/*
 * TextStrategy whose scanners look for a fixed prefix and whose values store, as text, the
 * unfolded line read after it. The inherited matchScanner calls readText and then applyText once
 * the scanner reaches END.
 */
package org.dmfs.scan.core.prefix;

import java.io.UnsupportedEncodingException;

import org.dmfs.scan.core.ScanValue;
import org.dmfs.scan.core.Scanner;
import org.dmfs.stream.LineUnfoldFilter;
import org.dmfs.stream.Sink;
import org.dmfs.stream.SinkFilter;

/**
 * Scan strategy that stores detected lines in {@link ScanValue}s.
 * 
 */
public final class PrefixStrategy extends TextStrategy
{
	public PrefixStrategy(String prefix)
	{
		this.prefix = prefix;
	}

	@Override
	protected final String readText(SinkFilter selector) throws UnsupportedEncodingException
	{
		// At END the selector is the scanner's LineUnfoldFilter, so the cast holds for the
		// descriptors these scanners hand out.
		LineUnfoldFilter myFilter = (LineUnfoldFilter) selector;
		return myFilter.getString();
	}

	@Override
	public final ScanValue createValue()
	{
		return new TextValue(this);
	}

	@Override
	public final Scanner createScanner(Sink source)
	{
		try
		{
			return new PrefixedScanner(prefix, source, this);
		}
		catch (UnsupportedEncodingException e)
		{
			// Rethrown unchecked because createScanner cannot declare the checked encoding error.
			throw new IllegalArgumentException("Invalid encoding in prefix detected. prefix=" + prefix);
		}
	}

	@Override
	protected final void applyText(ScanValue scanValue, String text)
	{
		scanValue.setValue(text);
	}
}
