/*
 * Callback interface that Tracker calls when its queued hits should be sent.
 */
package com.teldavo.analytics;

public interface FlushListener
{
    void onFlush();
}
