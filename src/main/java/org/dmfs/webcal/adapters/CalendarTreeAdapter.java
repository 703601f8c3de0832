/*
 * Binds category-tree cursor rows to list rows, choosing a page or a calendar layout from the
 * row's type column. bindView fills in the title, a season subtitle and a remote icon. When the
 * adapter is checkable, bindView also shows a starred checkbox, and an ItemCheckListener writes
 * that checkbox's changes back. Columns are read by index in the order of the projection array.
 * Once enableForceReload has been called, every later icon load is asked to reload.
 */
package org.dmfs.webcal.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dmfs.webcal.Ids;
import org.dmfs.webcal.Layouts;
import org.dmfs.webcal.Strings;
import org.dmfs.webcal.views.RemoteImageView;

public final class CalendarTreeAdapter extends android.support.v4.widget.CursorAdapter
{
    /**
     * newView, bindView and getItemViewType read columns by index (1 title, 2 type, 3 icon_id, 4
     * season, 5 starred), so reordering this array breaks them.
     */
    public static final String[] projection = new String[] { "_id", "title", "type", "icon_id", "season", "starred" };

    private final boolean checkable;

    /**
     * Set only by enableForceReload and never cleared, so once true it is passed to every later
     * loadIcon call.
     */
    private boolean forceReload;

    private LayoutInflater inflater;


    public CalendarTreeAdapter(Context context, boolean checkable)
    {
        // Starts without a cursor; rows appear only after a cursor is swapped in.
        super(context, null, 0);
        forceReload = false;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.checkable = checkable;
    }


    /**
     * Only a type of exactly "page" gets the page layout; any other value, null included, gets the
     * calendar layout.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // find the matching Layout
        return "page".equals(cursor.getString(2)) ? inflater.inflate(Layouts.pageItem, parent, false) : inflater.inflate(Layouts.calendarItem, parent, false);
    }


    /**
     * getColumnIndex returns -1 for a missing column, so a cursor without calendar_item_id stars
     * the row's own _id instead.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // prefer the calendar_item_id column if the cursor has one
        long calendarItemId = cursor.getLong(cursor.getColumnIndex("calendar_item_id") >= 0 ? cursor.getColumnIndex("calendar_item_id") : cursor
                .getColumnIndex("_id"));

        String type = cursor.getString(2);
        String season = cursor.getString(4);
        long iconId = cursor.getLong(3);

        if ("page".equals(type))
        {
            TextView title = (TextView) view.findViewById(android.R.id.title);
            TextView subTitle = (TextView) view.findViewById(android.R.id.text1);

            title.setText(cursor.getString(1));
            // A null or empty season leaves the subtitle blank; otherwise it is formatted through
            // seasonFormat.
            subTitle.setText(TextUtils.isEmpty(season) ? null : context.getString(Strings.seasonFormat, season));

            // A TextView must be selected for marquee scrolling to run, if its layout asks for
            // marquee.
            title.setSelected(true);

            ((RemoteImageView) view.findViewById(android.R.id.icon)).loadIcon(iconId, forceReload);

        }
        else
        {
            TextView title = (TextView) view.findViewById(android.R.id.title);
            TextView subTitle = (TextView) view.findViewById(android.R.id.text1);
            RemoteImageView icon = (RemoteImageView) view.findViewById(android.R.id.icon);

            subTitle.setText(TextUtils.isEmpty(season) ? null : context.getString(Strings.seasonFormat, season));
            title.setText(cursor.getString(1));
            icon.loadIcon(iconId, forceReload);
        }

        // set or unset checkable mode
        CheckBox checkbox = (CheckBox) view.findViewById(Ids.starredCheckbox);
        // Layouts without the starred checkbox skip this block entirely.
        if (checkbox != null)
        {
            // there is a checkbox
            if (checkable)
            {
                // checkable enabled, enable it
                checkbox.setVisibility(View.VISIBLE);
                // unset listener before setting isChecked
                checkbox.setOnCheckedChangeListener(null);
                // Any starred value above zero counts as checked; with the old listener removed,
                // this only updates the recycled view and writes nothing.
                checkbox.setChecked(cursor.getInt(5) > 0);
                // The new listener captures this row's id, so a toggle stars the item now shown
                // rather than the row the view was last bound to.
                checkbox.setOnCheckedChangeListener(new ItemCheckListener(this, context, calendarItemId));
            }
            else
            {
                // checkable disabled, hide it
                checkbox.setVisibility(View.GONE);
            }
        }

    }


    public final void enableForceReload()
    {
        forceReload = true;
    }


    /**
     * Maps "calendar" to type 0 and every other type, "page" included, to 1; a null item also
     * gives 0.
     */
    @Override
    public int getItemViewType(int position)
    {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null)
        {
            return "calendar".equals(cursor.getString(2)) ? 0 : 1;
        }
        return 0;
    }


    /**
     * Must cover both values returned by getItemViewType.
     */
    @Override
    public int getViewTypeCount()
    {
        // There are only two types of items, calendars and pages
        return 2;
    }
}
