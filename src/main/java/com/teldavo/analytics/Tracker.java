/*
 * Queues analytics hits in a static list, limits their rate with a budget that refills over time,
 * and asks a weakly held FlushListener to send them. The public track and session methods do
 * nothing until enable() is called. Each one builds a Hit and passes it to addHit, which may call
 * onFlush once 20 hits are queued or a session ends. A sender calls snapshotHits, which takes the
 * lock and keeps it, and builds a body with buildPayload. It then calls clearSent after sending,
 * or unlockHits otherwise, from the same thread, because only the owning thread can release a
 * ReentrantLock.
 */
package com.teldavo.analytics;

import com.teldavo.analytics.hit.AnalyticsEvent;
import com.teldavo.analytics.hit.EventHit;
import com.teldavo.analytics.hit.Hit;
import com.teldavo.analytics.hit.PayloadBuilder;
import com.teldavo.analytics.hit.ScreenHit;
import com.teldavo.analytics.hit.SessionEndHit;
import com.teldavo.analytics.hit.SessionStartHit;
import com.teldavo.analytics.hit.TransactionHit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Basic Analytics tracking.
 * 
 */
public final class Tracker
{
    /**
     * Held from snapshotHits until clearSent or unlockHits, so only one snapshot-and-send cycle
     * runs at a time; addHit does not take this lock.
     */
    private final static ReentrantLock lock = new ReentrantLock(true);
    private static List hits = Collections.synchronizedList(new ArrayList(Tracker.HIT_THRESHOLD * 2));
    /**
     * Allowance in milliseconds: each accepted hit costs HIT_LENGTH_MS, and elapsed time refills
     * it at half the elapsed rate.
     */
    private static long budget;
    private static long lastTickMs = System.currentTimeMillis();
    private static long sessionStartMs;
    private static boolean enabled = false;
    private static boolean listenerAttached;
    private static final int HIT_THRESHOLD = 20;
    private static final long MIN_BUDGET_MS = 60000L;
    private static final long HIT_LENGTH_MS = 1000L;
    static
    {
        Tracker.budget = Tracker.MIN_BUDGET_MS;
        Tracker.listenerAttached = false;
        Tracker.sessionStartMs = System.currentTimeMillis();
    }
    /**
     * A weak reference, so the listener can be garbage collected; the caller must keep its own
     * strong reference, or flushes stop without any error.
     */
    private static WeakReference listenerRef;

    public static JSONObject buildPayload(List sentHits, AnalyticsEvent event, String uuid)
    {
        return PayloadBuilder.buildPayload(event, sentHits, System.currentTimeMillis() / 1000L, uuid);
    }

    /**
     * The duration is in whole seconds since the last startSession, or since class load if none
     * was called; for example 95,400 ms gives 95.
     */
    public static void endSession()
    {
        if (Tracker.enabled)
        {
            Tracker.addHit(new SessionEndHit(
                    (int) ((System.currentTimeMillis() - Tracker.sessionStartMs) / 1000L)));
        }
    }

    public static void startSession(String appName)
    {
        if (Tracker.enabled)
        {
            Tracker.sessionStartMs = System.currentTimeMillis();
            Tracker.addHit(new SessionStartHit(appName));
        }
    }

    /**
     * Add a {@link FlushListener}.
     * 
     * @param listener
     *            The listener to add, as a WeakReference.
     */
    public static void setListener(FlushListener listener)
    {
        listenerAttached = true;
        listenerRef = new WeakReference(listener);
        // Refills the budget, so a newly attached listener starts with allowance for up to 60
        // hits.
        budget = MIN_BUDGET_MS;
        lastTickMs = System.currentTimeMillis();
    }

    private synchronized static void addHit(Hit hit)
    {
        long currentTime = System.currentTimeMillis();
        // Refills by half the elapsed time: after 4,000 ms idle with an empty budget, 2,000 ms is
        // added, which is enough for two hits.
        budget += (currentTime - lastTickMs) / 2;
        // Caps the budget at MIN_BUDGET_MS, so at most 60 hits pass in a burst.
        budget = Math.min(budget, MIN_BUDGET_MS);
        lastTickMs = currentTime;
        // A hit that finds less than 1,000 ms of budget is dropped rather than queued, and the
        // flush check below still runs.
        boolean allowed = budget >= HIT_LENGTH_MS;
        budget = allowed ? budget - HIT_LENGTH_MS : budget;
        if (allowed)
        {
            hits.add(hit);
        }
        if (Tracker.listenerRef != null)
        {
            FlushListener listener = (FlushListener) Tracker.listenerRef.get();
            // A session-end hit triggers a flush even if it was itself dropped; onFlush runs on
            // the caller's thread while the Tracker class monitor is held.
            if ((listener != null) && ((hits.size() >= HIT_THRESHOLD) || (hit instanceof SessionEndHit)))
            {
                listener.onFlush();
            }
        }
    }

    public static void clearSent(List sent)
    {
        if (sent != null)
        {
            // Removes only the hits that were sent, so hits added after the snapshot stay queued.
            hits.removeAll(sent);
        }
        // Releases the lock taken by snapshotHits; it must be called once per snapshot, even with
        // a null list.
        lock.unlock();
    }

    public static void disable()
    {
        enabled = false;
    }

    public static void enable()
    {
        enabled = true;
    }

    public static void flush()
    {
        // No callback is made when tracking is disabled, no listener was set, or the queue is
        // empty.
        if ((Tracker.enabled) && (listenerRef != null) && (hits.size() > 0)) {
            FlushListener listener = (FlushListener)listenerRef.get();
            if (listener != null) {
                listener.onFlush();
            }
        }
    }

    public static List snapshotHits()
    {
        // The lock is still held after this returns; working on a copy lets new hits keep arriving
        // while the snapshot is being sent.
        lock.lock();
        return new ArrayList(hits);
    }

    public static void trackEvent(String category, String action, String label, String screen, String clientId)
    {
        if (enabled)
        {
            addHit(new EventHit(category, action, label, screen, clientId));
        }
    }

    public static void trackScreen(String appName, String screen, String clientId)
    {
        if (enabled)
        {
            addHit(new ScreenHit(appName, screen, clientId));
        }
    }

    public static void trackTransaction(String status, TransactionState state, String screen, String clientId)
    {
        if (enabled)
        {
            // status, screen and clientId fill TransactionHit's transactionId, errorDescription
            // and productIdentifier parameters, in that order.
            addHit(new TransactionHit(status, state, screen, clientId));
        }
    }

    public static void unlockHits()
    {
        lock.unlock();
    }
}
