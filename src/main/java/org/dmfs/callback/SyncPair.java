/*
 * Holds one matched element from each side of a sync along with the status each side reported; the
 * fields stay mutable so that pairing and sorting can rewrite them in place.
 */
package org.dmfs.callback;

import org.dmfs.sync.element.SyncElement;

final class SyncPair {
    final Synchronator synchronator;
    SyncElement source;
    SyncElement target;
    int sourceStatus;
    int targetStatus;

    public SyncPair(Synchronator synchronator, SyncElement source, int sourceStatus, SyncElement target, int targetStatus)
    {
        this.synchronator = synchronator;
        this.source = source;
        this.target = target;
        this.sourceStatus = sourceStatus;
        this.targetStatus = targetStatus;
    }
}
