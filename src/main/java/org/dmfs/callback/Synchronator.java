/*
 * Synchronizes two Session providers. syncEntries pairs the elements of both sides by ETag, and
 * sortPairs rewrites each pair's status codes according to the features each provider supports. It
 * then routes every pair into a removal, update, failure or conflict collection. Removals are
 * applied first, then updates and failures in batches, and conflicts last, through a
 * PairDispatcher that calls back into accept with a conflict id and a choice. When both sides of a
 * pair are Sessions, they are merged by a nested one-way mirror Synchronator, followed by
 * exchangeFeatures. All collections and flags are per-instance state, filled by a single
 * syncEntries call.
 */
package org.dmfs.callback;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;
import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.exception.SyncException;

public final class Synchronator implements IntPairCallback
{
	/**
	 * Shared dispatcher given to every nested Synchronator that mergePair creates for Session
	 * pairs.
	 */
	private final static PairDispatcher defaultResolver = new FixedPairDispatcher();

	private Session sourceProvider;
	private Session targetProvider;
	/**
	 * Pairs still waiting to be sorted, keyed by ETag; syncEntries fills it and sortPairs reads
	 * it.
	 */
	private Map pairs = new HashMap();
	private List failures = new ArrayList();
	private List updates = new ArrayList();
	private List removals = new ArrayList();
	/**
	 * Conflicts keyed by the value of conflicts.size() at insertion, so the first three get ids 0,
	 * 1 and 2; these ids go to the dispatcher and come back in accept.
	 */
	private Map conflicts = new HashMap();
	/**
	 * Set by accept when ctrl is 4; only exchangeFeatures checks it.
	 */
	private boolean aborted = false;
	/**
	 * Gates the recursive merge of nested Session pairs in mergePair.
	 */
	private boolean mergeAllowed = true;
	private boolean oneWay = false;
	private boolean mirror = false;
	/**
	 * Upper bound on pairs per batch in takeBatch; setBatchSize only accepts positive values.
	 */
	private int batchSize = 25;

	public Synchronator(Session source, Session target, boolean oneway, boolean mirror){
		this.sourceProvider = source;
		this.targetProvider = target;
		this.oneWay = oneway;
		this.mirror = mirror;
	}

	/**
	 * Removes up to batchSize pairs from the front of data and returns them. With 60 pairs and
	 * batchSize 25, successive calls return 25, 25 and then 10 pairs, and an empty list once data
	 * is exhausted.
	 */
	private List takeBatch(List data)
	{
		List batch;
		if (data.size() > 0)
		{
			// The subList view is copied before removeAll changes the backing list, because that
			// change would invalidate the view.
			batch = new ArrayList(data.subList(0, data.size() > batchSize ? batchSize : data.size()));
			data.removeAll(batch);
		}
		else
			batch = new ArrayList();

		return batch;
	}

	private void applyBatch(List data, boolean source)
	{
		if (source)
			sourceProvider.setItems(data);
		else
			targetProvider.setItems(data);
	}

	/**
	 * Iterates over a copy of the keys because dispatch calls back into accept, which removes
	 * entries from conflicts; iterating the live keySet would fail on that change.
	 */
	private void resolveConflicts(PairDispatcher resolver) throws IOException, InstantiationException, ProcessingException, UnsupportedValueException
	{
		Set keys = new HashSet(conflicts.keySet());
		Iterator iterator;
		DebugLog.debug("org.dmfs.sync.Synchronator", "conflicts: "+keys.size());
		for (iterator = keys.iterator(); iterator.hasNext();)
		{
			final Integer key = (Integer)iterator.next();
			SyncPair pair = (SyncPair)conflicts.get(key);
			// Logs the source ETag, or the target ETag when the pair has no source.
			DebugLog.debug("org.dmfs.sync.Synchronator", "conflicting entities " + key.toString() + ": " + (pair.source != null ? pair.source.getETag() : pair.target.getETag()) + "  " + pair.sourceStatus + " " + pair.targetStatus);
			resolver.dispatch(key, this);
		}

	}

	/**
	 * Picks the copy direction from the statuses. Source status 3, or a one-way mirror sync,
	 * copies source into target. Otherwise a two-way sync copies target into source. A one-way
	 * sync without mirror and with a source status other than 3 changes nothing.
	 */
	private void mergePair(SyncPair pair) throws IOException, InstantiationException, ProcessingException, UnsupportedValueException
	{
		if ((pair.sourceStatus == 3) || ((oneWay) && (mirror)))
		{
			if ((Session.class.isInstance(pair.source)) && (Session.class.isInstance(pair.target)) && (mergeAllowed))
			{
				// Nested sessions are synced element by element as a one-way mirror; -1 disables
				// the batch limit in syncEntries.
				final Synchronator recursive = new Synchronator((Session)pair.source, (Session)pair.target, true, true);
				try
				{
					recursive.syncEntries(defaultResolver, -1);
					recursive.exchangeFeatures();
				}
				catch (DispatchException e)
				{
					// ignored
				}
			}
			else
				pair.target.apply(pair.source);
		}
		else if (!oneWay)
			if ((Session.class.isInstance(pair.source)) && (Session.class.isInstance(pair.target)) && (mergeAllowed))
			{
				// Source and target are swapped, so the nested sync copies the target session into
				// the source session.
				final Synchronator recursive = new Synchronator((Session)pair.target, (Session)pair.source, true, true);
				try
				{
					recursive.syncEntries(defaultResolver, -1);
					recursive.exchangeFeatures();
				}
				catch (DispatchException e)
				{
					// ignored
				}
			}
			else
				pair.source.apply(pair.target);
	}

    /**
     * Works on each pair in several stages. First it fills or flags a missing source, then a
     * missing target, according to which of features 1 and 2 each provider supports. Next it
     * settles a status of 5 on either side, then adjusts statuses for providers with feature 16.
     * Finally it routes the pair to failures, updates, removals or conflicts. Every Throwable,
     * including the checked Exception from the switch defaults, is passed on unchecked through
     * rethrow.
     */
    private void sortPairs() {
		try
		{
			Set set = pairs.keySet();
			for (Iterator iterator = set.iterator(); iterator.hasNext();)
			{
				final String key = (String)iterator.next();
				SyncPair pair = (SyncPair)pairs.get(key);
				// A pair without a source came only from the target list.
				if (pair.source == null)
					if ((sourceProvider.supports(1)) && (sourceProvider.supports(2)))
					{
						// With both features, target status 5 or 3 becomes failure status 2,
						// status 4 is mirrored onto the source, and any other status is an error.
						if ((pair.targetStatus == 5) || (pair.targetStatus == 3))
							pair.targetStatus = 2;
						else if (pair.targetStatus == 4)
							pair.sourceStatus = 4;
						else
							throw new SyncException((new StringBuilder()).append("no source reported for ").append(pair.target.getETag()).toString());
					}
					else if ((sourceProvider.supports(1)) && (!sourceProvider.supports(2)))
					{
						// With only feature 1, the source is always marked 4, and a target status
						// of 5 is lowered to 3.
						if (pair.targetStatus == 5)
						{
							pair.sourceStatus = 4;
							pair.targetStatus = 3;
						}
						else
							pair.sourceStatus = 4;
					}
					else if ((sourceProvider.supports(2)) && (!sourceProvider.supports(1)))
					{
						// With only feature 2, the provider is asked to derive the source from the
						// target. A null result sends the pair to failures through target status
						// 2.
						if (pair.targetStatus == 5)
						{
							pair.targetStatus = 3;
							try
							{
								pair.source = sourceProvider.unwrap(pair.target);
								if (pair.source == null)
								{
									pair.targetStatus = 2;
									pair.sourceStatus = 4;
								}
								else
									pair.sourceStatus = pair.source.getVersion();
							}
							catch (Exception e)
							{
								// ignored
							}
						}
						else
						{
							// The source is set to status 1, and it is looked up only when the
							// target provider lacks feature 64.
							pair.sourceStatus = 1;
							if (!targetProvider.supports(64))
							{
								pair.source = sourceProvider.unwrap(pair.target);
								if ((pair.source == null) && (pair.targetStatus != 4))
									pair.targetStatus = 2;
							}
						}
					}
					else
						throw new SyncException((new StringBuilder()).append("invalid source features: ")
								.append(sourceProvider.getKey()).toString());

				// Mirrors the missing-source handling above for a pair that came only from the
				// source list.
				if (pair.target == null)
					if ((targetProvider.supports(1)) && (targetProvider.supports(2)))
					{
						if ((pair.sourceStatus == 5) || (pair.sourceStatus == 3))
						{
							// A missing target is derived from the source only when the source
							// provider supports 32; otherwise the pair becomes a failure.
							if (sourceProvider.supports(32))
							{
								pair.target = targetProvider.unwrap(pair.source);
								if (pair.target == null)
									pair.sourceStatus = 2;
								else
									pair.targetStatus = pair.target.getVersion();
							}
							else
							{
								pair.sourceStatus = 2;
							}
						}
						else if (pair.sourceStatus == 4)
							pair.targetStatus = 4;
						else
							throw new SyncException((new StringBuilder()).append("no destination reported for ").append(pair.source.getETag()).toString());
					}
					else if ((targetProvider.supports(1)) && (!targetProvider.supports(2)))
					{
						if (pair.sourceStatus == 5)
						{
							pair.sourceStatus = 3;
							pair.targetStatus = 4;
						}
						else
						{
							pair.targetStatus = 4;
						}
					}
					else if ((targetProvider.supports(2)) && (!targetProvider.supports(1)))
					{
						if (pair.sourceStatus == 5)
						{
							pair.sourceStatus = 3;
							pair.targetStatus = 4;
							try
							{
								pair.target = targetProvider.unwrap(pair.source);
								if (pair.target == null)
								{
									pair.sourceStatus = 2;
									pair.targetStatus = 4;
								}
								else
									pair.targetStatus = pair.target.getVersion();
							}
							catch (Exception e)
							{
								// ignored
							}
						}
						else
						{
							pair.targetStatus = 1;
							pair.target = targetProvider.unwrap(pair.source);
							if ((pair.target == null) && (pair.sourceStatus != 4))
								pair.sourceStatus = 2;
						}
					}
					else
						throw new SyncException((new StringBuilder()).append("invalid destination features: ")
								.append(targetProvider.getKey()).toString());

				// Source status 5 is turned into 1 or 3. Without source feature 1, the result
				// depends on feature 16 and isNewerThan; otherwise it depends on the target
				// status.
				if (pair.sourceStatus == 5)
					if (!sourceProvider.supports(1))
					{
						if ((sourceProvider.supports(16)) && (pair.source.isNewerThan(pair.target)))
							pair.sourceStatus = 1;
						else
							pair.sourceStatus = 3;
					}
					else
					switch (pair.targetStatus)
					{
					case 1:
						if (pair.source.isNewerThan(pair.target))
							pair.sourceStatus = 1;
						else
							pair.sourceStatus = 3;
						break;

					case 2:
						throw new SyncException((new StringBuilder()).append("destination reports existing entity as new: ").append(pair.source.getETag()).toString());

					// When both sides report 5, both end up 1 if the source is newer and both end
					// up 3 otherwise.
					case 5:
						if (pair.source.isNewerThan(pair.target))
						{
							pair.sourceStatus = 1;
							pair.targetStatus = 1;
						}
						else
						{
							pair.sourceStatus = 3;
							pair.targetStatus = 3;
						}
						break;

					// The source becomes 1 only when it has flag 1, the target has flag 2 and the
					// source name equals the target href; case 4 applies the same test.
					case 3:
						if ((pair.source.hasFlag(1)) && (pair.target.hasFlag(2)) &&
							(TextUtils.equals(pair.source.getName(), pair.target.getHref())))
							pair.sourceStatus = 1;
						else
							pair.sourceStatus = 3;
						break;

					case 4:
						if ((pair.source.hasFlag(1)) && (pair.target.hasFlag(2)) &&
							(TextUtils.equals(pair.source.getName(), pair.target.getHref())))
							pair.sourceStatus = 1;
						else
							pair.sourceStatus = 3;
						break;

					// An unexpected target status throws a checked Exception, which reaches the
					// caller through the catch and rethrow.
					default:
						throw new Exception((new StringBuilder()).append("invalid status ").append(pair.targetStatus).append(" for ").append(pair.target.getETag()).toString());
					}
				else if (pair.targetStatus == 5)
					if (!targetProvider.supports(1))
					{
						if ((targetProvider.supports(16)) && (pair.target.isNewerThan(pair.source)))
							pair.targetStatus = 1;
						else
							pair.targetStatus = 3;
					}
					else
					switch (pair.sourceStatus)
					{
					// Same rules as the source switch above, with source and target swapped.
					case 1:
						if (pair.target.isNewerThan(pair.source))
							pair.targetStatus = 1;
						else
							pair.targetStatus = 3;
						break;

					case 2:
						throw new SyncException((new StringBuilder()).append("source reports existing entity as new: ").append(pair.target.getETag()).toString());

					case 5:
						if (pair.target.isNewerThan(pair.source))
						{
							pair.sourceStatus = 1;
							pair.targetStatus = 1;
						}
						else
						{
							pair.sourceStatus = 3;
							pair.targetStatus = 3;
						}
						break;

					case 3:
						if ((pair.target.hasFlag(1)) && (pair.source.hasFlag(2)) &&
							(TextUtils.equals(pair.target.getName(), pair.source.getHref())))
							pair.targetStatus = 1;
						else
							pair.targetStatus = 3;
						break;

					case 4:
						if ((pair.target.hasFlag(1)) && (pair.source.hasFlag(2)) &&
							(TextUtils.equals(pair.target.getName(), pair.source.getHref())))
							pair.targetStatus = 1;
						else
							pair.targetStatus = 3;
						break;

					default:
						throw new Exception((new StringBuilder()).append("invalid status ").append(pair.sourceStatus).append(" for ").append(pair.source.getETag()).toString());
					}
				// Only runs when a side ended at 3 and its provider supports feature 16.
				if (((sourceProvider.supports(16)) && (pair.sourceStatus == 3)) ||
					((targetProvider.supports(16)) && (pair.targetStatus == 3)))
					if ((pair.sourceStatus == 3) && (pair.targetStatus == 3))
					{
						// When both are 3, the side whose provider lacks feature 16 is lowered to
						// 1 if its href matches the other side's name with flags 2 and 1.
						if (!sourceProvider.supports(16))
						{
							if ((pair.source.hasFlag(2)) && (pair.target.hasFlag(1)) &&
								(TextUtils.equals(pair.source.getHref(), pair.target.getName())))
								pair.targetStatus = 1;
						}
						else if ((!targetProvider.supports(16)) && (pair.target.hasFlag(2)) && (pair.source.hasFlag(1)) &&
										 (TextUtils.equals(pair.target.getHref(), pair.source.getName())))
							pair.sourceStatus = 1;
					}
					else if ((pair.sourceStatus == 3) && (pair.targetStatus != 3))
					{
						// A newer source lowers both sides to 1. A target at 4 whose href matches
						// the source name lowers only the source.
						if (sourceProvider.supports(16))
							if ((pair.targetStatus != 4) && (pair.source.isNewerThan(pair.target)))
							{
								pair.sourceStatus = 1;
								pair.targetStatus = 1;
							}
							else if ((pair.target != null) && (pair.targetStatus == 4) && (pair.source.hasFlag(1)) && (pair.target.hasFlag(2)) &&
											 (TextUtils.equals(pair.target.getHref(), pair.source.getName())))
								pair.sourceStatus = 1;
					}
					else if ((targetProvider.supports(16)))
						if ((pair.sourceStatus != 4) && (pair.target.isNewerThan(pair.source)))
						{
							// Same as the source case above, with the roles swapped.
							pair.sourceStatus = 1;
							pair.targetStatus = 1;
						}
						else if ((pair.source != null) && (pair.sourceStatus == 4) && (pair.target.hasFlag(1)) && (pair.source.hasFlag(2)) &&
										 (TextUtils.equals(pair.source.getHref(), pair.target.getName())))
							pair.targetStatus = 1;
				// Status 2 on either side routes the pair to failures and skips all further
				// routing.
				if (pair.sourceStatus == 2)
					failures.add(pair);
				else if (pair.targetStatus == 2)
					failures.add(pair);
				else
				{
					// Gives the pair its missing element where a provider can derive one, so that
					// merging and removal see both sides; the result may still be null.
					if (pair.source == null)
					{
						pair.source = sourceProvider.unwrap(pair.target);
					}
					else if (pair.target == null)
						pair.target = targetProvider.unwrap(pair.source);
					// Both at 3 is a conflict in two-way mode. In one-way mode the target is
					// forced to 1 so that mergePair copies source into target.
					if ((pair.sourceStatus == 3) && (pair.targetStatus == 3))
					{
						if (!oneWay)
							conflicts.put(Integer.valueOf(conflicts.size()), pair);
						else
						{
							pair.targetStatus = 1;
							updates.add(pair);
						}
					}
					else if ((pair.sourceStatus == 3) && (pair.targetStatus == 4))
					{
						// Source 3 with target 4 is a conflict in two-way mode and a removal in
						// one-way mode.
						if (!oneWay)
							conflicts.put(Integer.valueOf(conflicts.size()), pair);
						else
							removals.add(pair);
					}
					else if ((pair.sourceStatus == 3) && (pair.targetStatus == 1))
						updates.add(pair);
					else if ((pair.sourceStatus == 4) && (pair.targetStatus == 3))
					{
						// In one-way mode this pair is queued as a removal; its source status of 4
						// makes deletePair register both elements.
						if (!oneWay)
							conflicts.put(Integer.valueOf(conflicts.size()), pair);
						else
						{
							pair.targetStatus = 1;
							removals.add(pair);
						}
					}
					else if ((pair.sourceStatus == 4) && (pair.targetStatus == 4))
						removals.add(pair);
					else if ((pair.sourceStatus == 4) && (pair.targetStatus == 1))
						removals.add(pair);
					else if ((pair.sourceStatus == 1) && (pair.targetStatus == 3))
						updates.add(pair);
					else if ((pair.sourceStatus == 1) && (pair.targetStatus == 4))
						removals.add(pair);
					else if ((pair.sourceStatus == 1) && (pair.targetStatus == 1))
					{ // no need to add pairs that are identical
					}
					else
						throw new SyncException((new StringBuilder()).append("invalid status combination ").append(pair.source).append(": ")
								.append(pair.sourceStatus).append("   ").append(pair.target).append(": ")
								.append(pair.targetStatus).toString());
				}
			}
		}
		catch (Throwable e)
		{
			// rethrow never returns; it is declared to return RuntimeException only so that this
			// throw statement compiles.
			throw rethrow(e);
		}
	}

	/**
	 * Hands all elements of the batch to their providers first, then merges each pair.
	 */
	private void processBatch(List data) throws IOException, InstantiationException, ProcessingException, UnsupportedValueException {
        notifyProviders(data);
		for (Iterator iterator = data.iterator(); iterator.hasNext();)
		{
			final SyncPair pair = (SyncPair)iterator.next();
			mergePair(pair);
		}

	}

	/**
	 * Source status 4, or any two-way sync, registers both elements. In one-way mode with mirror
	 * or source status 3, only the target is registered and the source is wrapped into the target
	 * provider. Other one-way cases do nothing.
	 */
	private void deletePair(SyncPair pair) throws IOException, InstantiationException, ProcessingException
	{
		if (pair.sourceStatus == 4)
		{
			sourceProvider.register(pair.source);
			targetProvider.register(pair.target);
		}
		else if (!oneWay)
		{
			sourceProvider.register(pair.source);
			targetProvider.register(pair.target);
		}
		else if ((oneWay) && ((mirror) || (pair.sourceStatus == 3)))
		{
			targetProvider.register(pair.target);
			if (pair.source != null)
				targetProvider.wrap(pair.source);
		}
	}

	private void removeBatch(List data) throws IOException, InstantiationException, ProcessingException {
        notifyProviders(data);
		for (Iterator iterator = data.iterator(); iterator.hasNext();)
		{
			final SyncPair pair = (SyncPair)iterator.next();
			removePair(pair);
		}

	}

	/**
	 * Uses the source when present, wrapping it into the target provider. Otherwise a two-way sync
	 * wraps the target into the source provider, and a one-way mirror sync registers the target.
	 */
	private void removePair(SyncPair pair) throws IOException, InstantiationException, ProcessingException
	{
		if (pair.source != null)
		{
			try
			{
				targetProvider.wrap(pair.source);
				pair.source.isDeleted();
			}
			catch (DispatchException e)
			{
				// ignored
			}
		}
		else if (!oneWay)
		{
			try
			{
				sourceProvider.wrap(pair.target);
				pair.target.isDeleted();
			}
			catch (DispatchException e)
			{
				// ignored
			}
		}
		else if (mirror)
			targetProvider.register(pair.target);
	}

	/**
	 * Source elements are always collected, but target elements only in two-way mode. Both lists
	 * are handed over even when empty, the target list first.
	 */
	private void notifyProviders(List batch) {
        List targetElements = new ArrayList();
        List sourceElements = new ArrayList();
        for (Iterator iterator = batch.iterator(); iterator.hasNext();)
        {
            final SyncPair pair = (SyncPair)iterator.next();
            if (pair.source != null)
                sourceElements.add(pair.source);

            if ((!oneWay) && (pair.target != null))
                targetElements.add(pair.target);
        }
        applyBatch(targetElements, false);
        applyBatch(sourceElements, true);
    }

	/**
	 * Does nothing after an abort. Both providers advance before and after the exchange. The key
	 * and name of a provider with feature 4 are stored in the other provider when that one
	 * supports 8, in either direction. An IOException is printed rather than thrown.
	 */
	public final void exchangeFeatures() throws InstantiationException, ProcessingException, UnsupportedValueException
	{
		if (!aborted)
			try
			{
				sourceProvider.advance();
				targetProvider.advance();
				if ((sourceProvider.supports(4)) && (targetProvider.supports(8)))
					targetProvider.put(sourceProvider.getKey(), sourceProvider.getName());
				if ((sourceProvider.supports(8)) && (targetProvider.supports(4)))
					sourceProvider.put(targetProvider.getKey(), targetProvider.getName());
				sourceProvider.advance();
				targetProvider.advance();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
	}

	public final void setBatchSize(int size)
	{
		if (size > 0)
			batchSize = size;
	}

	/**
	 * Called by the dispatcher with a conflict id and a choice. The int id autoboxes to the same
	 * Integer key used by conflicts.
	 */
	@Override
	public final void accept(int id, int ctrl) throws IOException, InstantiationException, ProcessingException, UnsupportedValueException
	{
		final SyncPair temp = (SyncPair)conflicts.get(id);
		switch (ctrl)
		{
		// Choice 1 lets the source win. For 3/3, target status 1 makes mergePair copy source into
		// target. For 3/4, the target is registered and a source-only pair is removed, which wraps
		// the source into the target provider. For 4/3, deletePair registers both.
		case 1:
			if ((temp.sourceStatus == 3) && (temp.targetStatus == 3))
			{
				temp.targetStatus = 1;
				mergePair(temp);
			}
			else if ((temp.sourceStatus == 3) && (temp.targetStatus == 4))
			{
				targetProvider.register(temp.target);
				removePair(new SyncPair(this, temp.source, 2, null, 0));
			}
			else if ((temp.sourceStatus == 4) && (temp.targetStatus == 3))
			{
				temp.targetStatus = 1;
				deletePair(temp);
			}
			DebugLog.debug("org.dmfs.sync.Synchronator", "remove conflict " + id);
			conflicts.remove(Integer.valueOf(id));
			break;

		case 2:
			// Choice 2 lets the target win. For 3/3, source status 1 makes mergePair copy target
			// into source, since conflicts only exist in two-way mode.
			if ((temp.sourceStatus == 3) && (temp.targetStatus == 3))
			{
				temp.sourceStatus = 1;
				mergePair(temp);
			}
			else if ((temp.sourceStatus == 3) && (temp.targetStatus == 4))
			{
				temp.sourceStatus = 1;
				deletePair(temp);
			}
			else if ((temp.sourceStatus == 4) && (temp.targetStatus == 3))
			{
				sourceProvider.register(temp.source);
				removePair(new SyncPair(this, null, 0, temp.target, 2));
			}
			DebugLog.debug("org.dmfs.sync.Synchronator", "remove conflict " + id);
			conflicts.remove(Integer.valueOf(id));
			break;

		// Choice 3 drops the conflict without touching either side.
		case 3:
			DebugLog.debug("org.dmfs.sync.Synchronator", "remove conflict " + id);
			conflicts.remove(Integer.valueOf(id));
			break;

		// Choice 4 keeps the conflict and only stops exchangeFeatures; resolveConflicts still
		// dispatches the remaining ids.
		case 4:
			aborted = true;
			break;
		}
	}

	/**
	 * Returns false when bornOnBatch is positive and the batch counter reaches it before all
	 * updates or failures are processed. The counter grows by batchSize per batch even when a
	 * batch is smaller. Stopping among the updates returns at once and leaves conflicts
	 * unresolved, while stopping among the failures still resolves them.
	 */
	public final boolean syncEntries(PairDispatcher resolver, int bornOnBatch) throws IOException, InstantiationException, ProcessingException, UnsupportedValueException
	{
		DebugLog.debug("org.dmfs.sync.Synchronator", "pairing entities");
		for (SyncElement temp : sourceProvider.getCallbacks())
		{
			final int getStatus = temp.getVersion();
			final String etag = temp.getETag();
			final SyncPair pair = new SyncPair(this, temp, getStatus, null, 0);
			// Status 2, or an empty ETag with any status but 4, marks a failure. Status 4 with an
			// empty ETag is removed directly. Otherwise the pair is keyed by ETag, and a later
			// element with the same ETag replaces the earlier one.
			if ((getStatus == 2) || ((TextUtils.isEmpty(etag)) && (getStatus != 4)))
				failures.add(pair);
			else if ((getStatus == 4) && (TextUtils.isEmpty(etag)))
				removals.add(pair);
			else
				pairs.put(etag, pair);
		}

		for (SyncElement temp : targetProvider.getCallbacks())
		{
			final String etag = temp.getETag();
			final int getStatus = temp.getVersion();
			if ((getStatus == 2) || ((TextUtils.isEmpty(etag)) && (getStatus != 4)))
			{
				// Target-only failures and removals are recorded only in two-way or mirror mode.
				if ((!oneWay) || (mirror))
					failures.add(new SyncPair(this, null, 0, temp, 2));
			}
			else if ((getStatus == 4) && (TextUtils.isEmpty(etag)))
			{
				if ((!oneWay) || (mirror))
					removals.add(new SyncPair(this, null, 0, temp, 4));
			}
			else
			{
				SyncPair match = (SyncPair)pairs.get(etag);
				if (match != null)
				{
					// A pair needs no work when both sides report 1, or in one-way mode without
					// mirror when the source reports 1. Otherwise that mode records the target as
					// 1 unless it reports 4: a target at 5 against a source at 3 is stored as 1.
					if ((match.sourceStatus == 1) && ((getStatus == 1) || ((oneWay) && (!mirror))))
						pairs.remove(etag);
					else
					{
						match.target = temp;
						match.targetStatus = !oneWay || mirror || getStatus == 4 ? getStatus : 1;
					}
				}
				else
					pairs.put(etag, new SyncPair(this, null, 0, temp, getStatus));
			}
		}

		DebugLog.debug("org.dmfs.sync.Synchronator", (new StringBuilder()).append("sorting ").append(pairs.size()).append(" pairs").toString());
		sortPairs();
		DebugLog.info("org.dmfs.sync.Synchronator", (new StringBuilder()).append("r/u/n: ").append(removals.size()).append("/")
				 .append(updates.size()).append("/").append(failures.size()).toString());
		// Removals are applied all at once, not in batches, before any update.
		for (Iterator iterator = removals.iterator(); iterator.hasNext(); deletePair((SyncPair)iterator.next()));
		removals.clear();
		removals = null;
		int counter = 0;
		while (updates.size() > 0)
		{
			// With batchSize 25 and bornOnBatch 50, two update batches run and the call returns
			// false at counter 50.
			if ((bornOnBatch > 0) && (bornOnBatch <= counter))
				return false;
			processBatch(takeBatch(updates));
			counter += batchSize;
		}
		boolean complete = true;
		while (failures.size() > 0)
		{
			if ((bornOnBatch > 0) && (bornOnBatch <= counter))
			{
				complete = false;
				break;
			}
			removeBatch(takeBatch(failures));
			counter += batchSize;
		}
		resolveConflicts(resolver);
		return complete;
	}

	// passes any exception on without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
