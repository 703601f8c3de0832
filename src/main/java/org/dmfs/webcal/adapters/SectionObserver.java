package org.dmfs.webcal.adapters;

import android.database.DataSetObserver;

/**
 * Rebuilds the owner's packed positions whenever the wrapped adapter's data changes or goes, then tells the owner's observers.
 */
final class SectionObserver extends DataSetObserver
{
    final SectionedListAdapter owner;


    SectionObserver(SectionedListAdapter sectionedListAdapter)
    {
        owner = sectionedListAdapter;
    }


    @Override
    public void onChanged()
    {
        owner.rebuildPositions();
        owner.observers.notifyChanged();
    }


    @Override
    public void onInvalidated()
    {
        // the stale positions must go with the data
        owner.rebuildPositions();
        owner.observers.notifyInvalidated();
    }

}
