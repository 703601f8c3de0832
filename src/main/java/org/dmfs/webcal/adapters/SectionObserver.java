package org.dmfs.webcal.adapters;

import android.database.DataSetObserver;

/**
 * Rebuilds the owner's packed positions whenever the wrapped adapter's data changes or goes.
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
    }


    @Override
    public void onInvalidated()
    {
        // the stale positions must go with the data
        owner.rebuildPositions();
    }

}
