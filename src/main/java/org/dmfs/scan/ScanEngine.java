package org.dmfs.scan;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.scan.core.ScanValue;
import org.dmfs.scan.core.Scanner;
import org.dmfs.range.ComponentSpec;
import org.dmfs.range.TagRange;
import org.dmfs.range.TagRangeScanner;
import org.dmfs.stream.ByteFilter;
import org.dmfs.stream.FilterException;
import org.dmfs.stream.FilterRunner;
import org.dmfs.stream.Sink;
import org.dmfs.stream.SinkFilter;

/**
 * You can use this class to find matches or similarities in the stream provided in the constructor. Matching or
 * similarity must be defined by adding one or more scan strategies.<br>
 * <br>
 * Once strategies are added, the scan of the stream is run by {@link #build()}.<br>
 * <br>
 * Please refer to {@link ComponentSpec} for more information.
 * 
 */
public final class ScanEngine implements Sink
{

	// reader that feeds the bytes read from the stream to the scanners
	private final FilterRunner reader;

	/**
	 * The specs registered by addStrategy; build turns each into one candidate range scanner.
	 */
	private final Set/* <ComponentSpec> */strategies;
	/**
	 * Maps each range descriptor to the range scanner that produced it, so onComplete can tell
	 * range selectors from value selectors.
	 */
	private final Map/* <SinkFilter,TagRangeScanner> */candidatesByDescriptor;
	/**
	 * Maps each value descriptor to its scanner; removeScanner drops every entry whose value is
	 * the given scanner.
	 */
	private final Map/* <SinkFilter,Scanner> */scannersByDescriptor;
	private final List/* <TagRange> */finished;
	private final Set/* <TagRangeScanner> */candidates;
	/**
	 * Filled lazily on the first completed selector of a scanner and cleared whenever a range
	 * advances without finishing.
	 */
	private final Map/* <Scanner,ScanValue> */valuesByScanner;
	private final Set/* <Scanner> */activeScanners;
	private final Map/* <ScanStrategy,ScanValue> */valuesByStrategy;
	/**
	 * One list per value; a value copied into several ranges lists each of them.
	 */
	private final Map/* <ScanValue,List<TagRange>> */rangesByValue;

	// collects scanners that are not finished
	private List/* <Scanner> */pending;
	/**
	 * The range being filled; null between ranges, created lazily by the first range selector that
	 * completes.
	 */
	private TagRange currentResult;

	/**
	 * Create a new ScanEngine.
	 * 
	 * @param stream
	 *            The stream to process.
	 */
	public ScanEngine(InputStream stream)
	{
		reader = new FilterRunner(stream);
		strategies = new HashSet();
		candidatesByDescriptor = new HashMap();
		scannersByDescriptor = new HashMap();
		finished = new ArrayList();
		candidates = new HashSet();
		valuesByScanner = new HashMap();
		activeScanners = new HashSet();
		valuesByStrategy = new HashMap();
		rangesByValue = new HashMap();
	}

	/**
	 * Completely remove a scanner.
	 * 
	 * @param scanner
	 *            The scanner to remove.
	 */
	private void removeScanner(Scanner scanner)
	{
		/*
		 * Remove all descriptors that belong to this scanner.
		 */
		for (Iterator i = scannersByDescriptor.entrySet().iterator(); i.hasNext();)
		{
			// Removal goes through the iterator so the map can shrink while it is walked.
			Map.Entry entry = (Map.Entry) i.next();
			if (scanner == entry.getValue())
			{
				reader.removeFilter((ByteFilter) entry.getKey());
				i.remove();
			}
		}

		/*
		 * Remove the scanner from the set of active scanners.
		 */
		this.activeScanners.remove(scanner);
	}

	/**
	 * Register all scanners of the provided range scanner.
	 * 
	 * @param rangeScanner
	 *            The range scanner whose strategies create the scanners.
	 * @param selector
	 *            The selector to get values from or <code>null</code>.
	 */
	private void registerScanners(TagRangeScanner rangeScanner, SinkFilter selector) throws FilterException
	{
		// Only the scanners of the newest range stay active; earlier ones are forgotten here, not
		// removed from the reader.
		activeScanners.clear();
		Set selectedScanners = new HashSet();
		for (Iterator i = rangeScanner.getDescriptor().getTags().iterator(); i.hasNext();)
		{
			// A set, so a strategy that returns an equal scanner twice registers it once.
			selectedScanners.add(((ScanStrategy) i.next()).createScanner(this));
		}
		for (Iterator i = selectedScanners.iterator(); i.hasNext();)
		{
			Scanner scanner = (Scanner) i.next();
			SinkFilter descriptor = scanner.nextDescriptor();
			if (selector != null)
			{
				// The bytes of the range selector that just completed are replayed into each new
				// descriptor, so scanners also see the input that opened the range.
				selector.drainTo(descriptor);
			}
			reader.addFilter(descriptor);
			scannersByDescriptor.put(descriptor, scanner);
			activeScanners.add(scanner);
		}
	}

	/**
	 * Read the descriptors of the candidate range scanners, add them to the reader and apply the selector value.
	 * 
	 * @param selector
	 *            The selector that completed or <code>null</code>.
	 */
	private void advance(SinkFilter selector) throws FilterException
	{
		// Null when selector is null or belongs to no candidate, in which case every candidate
		// restarts from its first descriptor.
		TagRangeScanner advanced = (TagRangeScanner) candidatesByDescriptor.get(selector);
		for (Iterator i = candidates.iterator(); i.hasNext();)
		{
			TagRangeScanner current = (TagRangeScanner) i.next();
			boolean isAdvanced = (current == advanced);
			SinkFilter descriptor = (isAdvanced) ? current.nextScanner() : current.getCurrentScanner();
			reader.addFilter(descriptor);
			// A range scanner may hand back the same descriptor again; the first owner recorded
			// stays.
			if (!candidatesByDescriptor.containsKey(descriptor))
			{
				candidatesByDescriptor.put(descriptor, current);
			}
			if (selector != null)
			{
				selector.drainTo(descriptor);
			}
			if (!isAdvanced)
			{
				// Reset comes after getCurrentScanner and drainTo, so the candidate restarts while
				// its fresh descriptor already holds the replayed bytes.
				current.reset();
			}
		}
	}

	/**
	 * Returns the scanners that still have to deliver a value, or <code>null</code>.
	 * 
	 * @return
	 */
	public final List/* <Scanner> */getPending()
	{
		return pending;
	}

	/**
	 * Add a {@link ComponentSpec} that will be used to scan the stream.
	 * 
	 * @param strategy
	 *            The {@link ComponentSpec} to add.
	 * @return
	 */
	public final ScanEngine addStrategy(ComponentSpec strategy)
	{
		strategies.add(strategy);
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dmfs.stream.Sink#onComplete(org.dmfs.stream.SinkFilter)
	 */
	@Override
	public final void onComplete(SinkFilter selector) throws FilterException
	{
		/*
		 * No need to apply a scanner if the selector is empty.
		 */
		if (selector.getBytes().length == 0)
		{
			return;
		}
		if (scannersByDescriptor.get(selector) != null)
		{
			try
			{
				Scanner scanner = (Scanner) scannersByDescriptor.get(selector);
				/*
				 * Update the scan result.
				 */
				ScanStrategy strategy = scanner.getStrategy();
				ScanValue scanValue = (ScanValue) valuesByScanner.get(scanner);
				if (scanValue == null)
				{
					// The value is shared by scanner and strategy, so a later scanner of the same
					// strategy replaces the strategy's entry.
					scanValue = strategy.createValue();
					valuesByScanner.put(scanner, scanValue);
					valuesByStrategy.put(strategy, scanValue);
				}
				int position = reader.getByteCount();
				if (!strategy.matches(scanValue, scanner, selector))
				{
					removeScanner(scanner);
				}
				else
				{
					SinkFilter newDescriptor = scanner.nextDescriptor();
					// Swap only when the scanner yields a different, unregistered descriptor; a
					// scanner that keeps returning the same descriptor stays in place.
					if (!scannersByDescriptor.containsKey(newDescriptor) && selector != newDescriptor)
					{
						scannersByDescriptor.put(newDescriptor, scanner);
						try
						{
							selector.drainTo(newDescriptor);
						}
						catch (FilterException e)
						{
							e.printStackTrace();
						}
						reader.addFilter(newDescriptor);
						// The old selector is reset and detached only after its bytes were drained
						// into the new descriptor.
						selector.reset();
						reader.removeFilter(selector);
						scannersByDescriptor.remove(selector);
					}
				}
				/*
				 * Accept the value (if the scanner was called by another scanner)
				 */
				if ((pending != null) && !pending.isEmpty())
				{
					// scanner owns the selector, also when its descriptor was just replaced. With a
					// single pending scanner the round is over; pending is cleared before removal.
					if (pending.size() == 1)
					{
						pending = null;
						// accept in order to finish
						removeScanner(scanner);
					}
					else
					{
						pending.remove(scanner);
						if (pending.contains(scanner))
						{
							scanValue = (ScanValue) valuesByScanner.get(scanner);
							position = reader.getByteCount();
							scanner.applyValue(this);
						}
						else
						{
							removeScanner(scanner);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (candidatesByDescriptor.get(selector) != null)
		{
			try
			{
				TagRangeScanner currentScanner = (TagRangeScanner) candidatesByDescriptor.get(selector);
				ComponentSpec spec = currentScanner.getDescriptor();
				if (currentResult == null)
				{
					currentResult = spec.createRange();
				}
				int position = reader.getByteCount();
				// False means the range is complete; true means it expects another descriptor.
				if (!spec.matchScanner(currentResult, currentScanner, selector, position))
				{
					reader.removeFilter(selector);
					/*
					 * The scan has finished.
					 */
					finished.add(currentResult);
					/*
					 * Refresh the last scan results of the active scanners.
					 */
					pending = new ArrayList(activeScanners);
					for (Iterator i = activeScanners.iterator(); i.hasNext();)
					{
						Scanner scanner = (Scanner) i.next();
						ScanValue scanValue = (ScanValue) valuesByScanner.get(scanner);
						scanner.applyValue(this);
					}
					/*
					 * Copy values
					 */
					for (Iterator i = valuesByScanner.values().iterator(); i.hasNext();)
					{
						ScanValue value = (ScanValue) i.next();
						// Every value seen since the last advance goes into this range, not only
						// those of active scanners.
						currentResult.addTag(value);
						if (rangesByValue.get(value) == null)
						{
							rangesByValue.put(value, new ArrayList());
						}
						((List) rangesByValue.get(value)).add(currentResult);
					}
					// Cleared so the next completed range selector starts a new range.
					currentResult = null;
					// a failure here goes to the catch below, which reports it to build's caller
					advance(selector);
				}
				else
				{
					/*
					 * The range is not yet complete, advance.
					 */
					/*
					 * remove values and scanners.
					 */
					reader.clearFilters();
					valuesByScanner.clear();
					pending = null;
					SinkFilter descriptor = currentScanner.nextScanner();
					if (!candidatesByDescriptor.containsKey(descriptor))
					{
						candidatesByDescriptor.put(descriptor, currentScanner);
					}
					reader.addFilter(descriptor);
					// and add the scanners of the current range
					registerScanners(currentScanner, selector);
				}
			}
			catch (FilterException e)
			{
				System.err.println("A scanner exception occured.");
				e.printStackTrace();
				// A filter failure while handling ranges ends the scan, and build throws it.
				throw e;
			}
		}
		else
		{
			// Every selector must be registered either as a value or as a range descriptor.
			throw new IllegalArgumentException("Unknown scanner: " + selector);
		}
	}

	/**
	 * Build a ScanResult. This triggers the scan.
	 * 
	 * @return
	 * @throws IOException
	 */
	public final ScanResult build() throws IOException, FilterException
	{
		for (Iterator i = strategies.iterator(); i.hasNext();)
		{
			// Each spec added gives one candidate; with no specs nothing is scanned and the result
			// is empty.
			candidates.add(((ComponentSpec) i.next()).createScanner());
		}
		advance(null);
		// All matching happens in onComplete callbacks while the reader pumps the stream.
		reader.pump();

		return new ScanResult(finished, valuesByStrategy, rangesByValue);
	}
}
