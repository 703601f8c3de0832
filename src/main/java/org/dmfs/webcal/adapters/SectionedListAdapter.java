/*
 * Wraps a ListAdapter and inserts a header row before each run of consecutive items that share a
 * section id from SectionHeaderProvider. rebuildPositions stores one packed long per row: the
 * section id in the high 32 bits and the wrapped position, or -1 for a header, in the low 32 bits.
 * getCount, getItem, getView and the other methods translate positions through that list.
 * SectionObserver rebuilds the list before outside observers are told of a change.
 */
package org.dmfs.webcal.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class SectionedListAdapter implements ListAdapter
{
    private final SectionHeaderProvider headers;
    /**
     * Selects the low 32 bits, where the wrapped position is stored.
     */
    private static final long POSITION_MASK = 0xffffffffL;

    private final ListAdapter wrapped;

    /**
     * Cleared and refilled in place on each rebuild.
     */
    private List<Long> positions = new ArrayList<Long>(64);

    /**
     * The outside observers, told by SectionObserver once the positions are rebuilt.
     */
    final DataSetObservable observers = new DataSetObservable();

    private final int headerLayoutId;

    private boolean hideEmptyHeaders = true;

    private LayoutInflater inflater;


    public SectionedListAdapter(Context context, ListAdapter adapter, SectionHeaderProvider headers, int headerLayoutId)
    {
        wrapped = adapter;
        this.headers = headers;
        this.headerLayoutId = headerLayoutId;
        // Registered before the first rebuild, so no change in the wrapped adapter is missed.
        adapter.registerDataSetObserver(new SectionObserver(this));
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rebuildPositions();
    }


    /**
     * For packEntry(5, -1) the entry is (5 << 32) + 0xffffffff; this gives 5, and unpackPosition
     * gives -1 because the int cast turns 0xffffffff into -1.
     */
    public static long unpackSection(long entry)
    {
        return entry >> 32 & POSITION_MASK;
    }


    private static long packEntry(long sectionId, int position)
    {
        // Masking stops a negative position such as -1 from sign-extending into the section bits.
        return (sectionId << 32) + ((long) position & POSITION_MASK);
    }


    void rebuildPositions()
    {
        positions.clear();
        int size = wrapped.getCount();
        // Starting at Integer.MAX_VALUE forces a header before the first item, unless that item's
        // section id is itself Integer.MAX_VALUE.
        int currentSectionId = Integer.MAX_VALUE;
        for (int i = 0; i < size; ++i)
        {
            // Every wrapped item is fetched on each rebuild.
            int sectionId = headers.getSectionId(wrapped.getItem(i));
            if (sectionId != currentSectionId)
            {
                // a position of -1 marks a section header
                positions.add(packEntry(sectionId, -1));
                currentSectionId = sectionId;
            }
            // Section ids [1, 1, 2] give header 1, item 0, item 1, header 2, item 2, which is a
            // count of 5.
            positions.add(packEntry(sectionId, i));
        }
    }


    public static int unpackPosition(long entry)
    {
        return (int) (entry & POSITION_MASK);
    }


    @Override
    public boolean areAllItemsEnabled()
    {
        // Header rows are never enabled.
        return false;
    }


    @Override
    public int getCount()
    {
        return positions.size();
    }


    @Override
    public Object getItem(int position)
    {
        int wrappedPosition = unpackPosition(positions.get(position));

        return wrappedPosition == -1 ? null : wrapped.getItem(wrappedPosition);
    }


    @Override
    public long getItemId(int position)
    {
        // The packed entry doubles as the id, which changes whenever headers shift; hence
        // hasStableIds is false.
        return positions.get(position);
    }


    @Override
    public int getItemViewType(int position)
    {
        int wrappedPosition = unpackPosition(getItemId(position));
        // Headers take the extra type just past the wrapped adapter's types, the last slot counted
        // by getViewTypeCount.
        return wrappedPosition == -1 ? wrapped.getViewTypeCount() : wrapped.getItemViewType(wrappedPosition);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int wrappedPosition = unpackPosition(positions.get(position));
        if (wrappedPosition == -1)
        {
            String title = headers.getSectionTitle((int) unpackSection(positions.get(position)));
            // it is a header
            if (convertView == null || (convertView instanceof FrameLayout && !TextUtils.isEmpty(title)))
            {
                convertView = inflater.inflate(headerLayoutId, parent, false);
            }
            // With hideEmptyHeaders set, an empty title becomes a bare FrameLayout placeholder
            // instead of a header row.
            if (hideEmptyHeaders && TextUtils.isEmpty(title))
            {
                convertView = new FrameLayout(inflater.getContext());
            }
            else
            {
                ((TextView) convertView.findViewById(android.R.id.title)).setText(title);
            }
        }
        else
        {
            convertView = wrapped.getView(wrappedPosition, convertView, parent);
        }
        return convertView;
    }


    @Override
    public int getViewTypeCount()
    {
        return wrapped.getViewTypeCount() + 1;
    }


    @Override
    public boolean hasStableIds()
    {
        return false;
    }


    @Override
    public boolean isEmpty()
    {
        // Follows the wrapped adapter, since headers exist only when it has items.
        return wrapped.isEmpty();
    }


    @Override
    public boolean isEnabled(int position)
    {
        int wrappedPosition = unpackPosition(getItemId(position));
        // Headers are disabled; items defer to the wrapped adapter.
        return wrappedPosition != -1 && wrapped.isEnabled(wrappedPosition);
    }


    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        // Outside observers hear of the wrapped adapter's changes only after rebuildPositions, so
        // they read the new count.
        observers.registerObserver(observer);
    }


    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        observers.unregisterObserver(observer);
    }

}
