/*
 * Writes one tree item's starred state through ContentItemUris whenever its checkbox changes;
 * CalendarTreeAdapter creates a new instance with the row's item id on each bind.
 */
package org.dmfs.webcal.adapters;

import android.content.Context;
import android.widget.CompoundButton;

import org.dmfs.android.calendarcontent.provider.ContentItemUris;

final class ItemCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final CalendarTreeAdapter owner;

    private final long itemId;

    private final Context context;


    ItemCheckListener(CalendarTreeAdapter calendarTreeAdapter, Context context, long itemId)
    {
        owner = calendarTreeAdapter;
        this.context = context;
        this.itemId = itemId;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean newState)
    {
        // bindView attaches this listener only after setting the initial checked state, so binding
        // a row does not trigger a write.
        ContentItemUris.setStarred(context, itemId, newState);
    }

}
