/*
 * Renders event rows from a cursor whose columns are looked up by name. newView inflates a row and
 * caches its views in an EventViewHolder tag; bindView fills in the title, a start time or all-day
 * label, an optional end, the location, and at most three lines of description. Start and end are
 * read in the event's own timezone column.
 */
package org.dmfs.webcal.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.TimeZone;

import org.dmfs.webcal.Layouts;
import org.dmfs.webcal.Strings;

public final class EventListAdapter extends CursorAdapter
{
    private final LayoutInflater inflater;


    public EventListAdapter(Context context)
    {
        // No cursor yet and no automatic requery; the caller supplies the cursor later.
        super(context, null, false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
        // Relies on newView having stored the holder as the row's tag.
        EventViewHolder holder = (EventViewHolder) view.getTag();

        holder.titleView.setText(cursor.getString(cursor.getColumnIndex("title")));

        boolean allDay = cursor.getInt(cursor.getColumnIndex("is_allday")) == 1;
        // The Time is built in the event's timezone, set from epoch millis, and then
        // normalize(false) recomputes its fields after allDay is set.
        Time start = new Time(cursor.getString(cursor.getColumnIndex("timezone")));
        start.set(cursor.getLong(cursor.getColumnIndex("dtstart")));
        start.allDay = allDay;
        start.normalize(false);

        Time end = new Time(cursor.getString(cursor.getColumnIndex("timezone")));
        end.set(cursor.getLong(cursor.getColumnIndex("dtend")));
        end.allDay = allDay;
        end.normalize(false);


        // Timed events show their start clock time; all-day events show the allDay string instead.
        if (!allDay)
        {
            holder.timeView.setText(DateUtils.formatDateTime(context, start.toMillis(false), DateUtils.FORMAT_SHOW_TIME));
        }
        else
        {
            holder.timeView.setText(context.getString(Strings.allDay));
        }

        if (!allDay)
        {
            // Events longer than 12 hours (43,200,000 ms, long arithmetic) show the end date and
            // time on two lines: start 22:00 and end 11:00 next day is 13 h, so date and time; end
            // 09:00 is 11 h, so time only.
            if (end.toMillis(false) > start.toMillis(false) + 12 * 60 * 60 * 1000L)
            {
                holder.endTimeView.setText(DateUtils.formatDateTime(context, end.toMillis(false), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH)
                        + "\n" + DateUtils.formatDateTime(context, end.toMillis(false), DateUtils.FORMAT_SHOW_TIME));
                holder.endTimeLabel.setVisibility(View.VISIBLE);
                holder.endTimeView.setVisibility(View.VISIBLE);
            }
            else if (end.toMillis(false) != start.toMillis(false))
            {

                // Up to 12 hours, or an end before the start, shows only the end clock time.
                holder.endTimeView.setText(DateUtils.formatDateTime(context, end.toMillis(false), DateUtils.FORMAT_SHOW_TIME));
                holder.endTimeLabel.setVisibility(View.VISIBLE);
                holder.endTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                // Zero-length events hide both the end label and the end value.
                holder.endTimeLabel.setVisibility(View.GONE);
                holder.endTimeView.setVisibility(View.GONE);
            }
        }
        else
        {
            // A one-day all-day event ends exactly 24 h after its start, which is not strictly
            // less, so its end stays hidden; start day 1 and end day 3 is 48 h, which shows the
            // end.
            if (start.toMillis(false) + 24 * 60 * 60 * 1000 < end.toMillis(false))
            {
                holder.endTimeLabel.setVisibility(View.VISIBLE);
                holder.endTimeView.setVisibility(View.VISIBLE);
                // An all-day, multi-day event's end date is exclusive, so go back one day to get the last day within the range
                Time t = new Time(TimeZone.getDefault().getID());
                // The end's calendar fields are placed in the device's default timezone, not the
                // event's, before formatting the last included day.
                t.set(end.monthDay - 1, end.month, end.year);
                holder.endTimeView.setText(DateUtils.formatDateTime(context, t.toMillis(true), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            }
            else
            {
                holder.endTimeLabel.setVisibility(View.GONE);
                holder.endTimeView.setVisibility(View.GONE);
            }
        }

        // now the location
        String location = cursor.getString(cursor.getColumnIndex("location"));

        // A null or empty location hides the view; shown text is trimmed.
        if (!TextUtils.isEmpty(location))
        {
            holder.locationView.setText(location.trim());
            holder.locationView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.locationView.setVisibility(View.GONE);
        }

        // the description
        String desc = cursor.getString(cursor.getColumnIndex("description"));

        if (!TextUtils.isEmpty(desc))
        {
            desc = desc.trim();

            // offset is the index just past the last newline found; the loop stops after the third
            // newline or when none is left.
            int offset = 0;
            int nl = -1;

            // only show three lines max
            for (int i = 0; i < 3; ++i)
            {
                nl = desc.indexOf('\n', offset);

                if (nl < 0)
                {
                    break;
                }
                offset = nl + 1;
            }

            // For "a\nb\nc\nd" the newlines sit at 1, 3 and 5, so offset is 6 and the text becomes
            // "a\nb\nc\n"; with fewer than three newlines the last search gives -1 and the text is
            // kept whole.
            if (nl > 0)
            {
                desc = desc.substring(0, offset);
            }

            holder.descriptionView.setText(desc);
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.descriptionView.setVisibility(View.GONE);
        }

    }


    /**
     * The holder is created once per inflated row, so bindView can reuse its views on every
     * recycle.
     */
    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View row = inflater.inflate(Layouts.eventListItem, parent, false);
        row.setTag(new EventViewHolder(this, row));
        return row;
    }
}
