/*
 * Feeds a ViewPager one EventPageFragment per cursor row, built from the row's id, its parent item
 * and the fixed calendar id. setCursor swaps the cursor and closes the previous one.
 * getItemPosition checks each live fragment's stored position and page id against the new cursor,
 * so that pages whose row moved or vanished are rebuilt.
 */
package org.dmfs.webcal.adapters;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.dmfs.webcal.fragments.EventPageFragment;

public final class EventPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * getItem uses columns 0 and 2; getPageTitle uses column 1.
     */
    public final static String[] projection = { "_id", "title", "parent_item", };

    private long calendarId;
    private Cursor cursor;


    public EventPagerAdapter(FragmentManager fragmentManager, long calendarId)
    {
        super(fragmentManager);
        this.calendarId = calendarId;
    }


    @Override
    public Fragment getItem(int index)
    {
        // moveToPosition fails for an index outside the cursor, which yields a null fragment.
        if (cursor != null && cursor.moveToPosition(index))
        {
            return EventPageFragment.newInstance(cursor.getLong(0), cursor.getLong(2), index, calendarId);
        }
        return null;
    }


    public void setCursor(Cursor cursor)
    {
        // The adapter owns its cursor: a different previous cursor is closed, while setting the
        // same one again keeps it open.
        if (this.cursor != null && this.cursor != cursor)
        {
            this.cursor.close();
        }
        this.cursor = cursor;
        // also without a cursor, so the pager drops its pages
        notifyDataSetChanged();
    }


    @Override
    public int getItemPosition(Object object)
    {
        // -1: position unchanged, -2: page no longer present
        if (object instanceof EventPageFragment)
        {
            EventPageFragment fragment = (EventPageFragment) object;
            if (cursor != null && cursor.moveToPosition(fragment.getPosition()))
            {
                // A fragment first created at position 3 for id 42 is kept only while row 3 still
                // has id 42; otherwise the pager discards it.
                return fragment.getPageId() == cursor.getLong(0) ? -1 : -2;
            }
        }
        // Other objects and positions past the cursor's end are always reported as gone.
        return -2;
    }


    @Override
    public CharSequence getPageTitle(int position)
    {
        return cursor != null && cursor.moveToPosition(position) ? cursor.getString(1) : null;
    }


    @Override
    public int getCount()
    {
        return cursor != null ? cursor.getCount() : 0;
    }
}
