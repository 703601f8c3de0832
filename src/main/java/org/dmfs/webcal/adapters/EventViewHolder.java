/*
 * Caches the six TextViews of one event row, looked up once at inflation so
 * EventListAdapter.bindView can fill them without searching the row again.
 */
package org.dmfs.webcal.adapters;

import android.view.View;
import android.widget.TextView;

import org.dmfs.webcal.Ids;

final class EventViewHolder
{
    public final TextView endTimeLabel;

    public final TextView timeView;

    public final TextView locationView;

    public final TextView endTimeView;

    public final TextView titleView;

    public final TextView descriptionView;

    final EventListAdapter adapter;


    public EventViewHolder(EventListAdapter adapter, View row)
    {
        this.adapter = adapter;
        titleView = (TextView) row.findViewById(android.R.id.title);
        timeView = (TextView) row.findViewById(android.R.id.text1);
        // Three views use app ids and three use framework ids; a row layout lacking any of them
        // leaves a null field that bindView would dereference.
        endTimeLabel = (TextView) row.findViewById(Ids.endTimeLabel);
        locationView = (TextView) row.findViewById(android.R.id.text2);
        endTimeView = (TextView) row.findViewById(Ids.endTime);
        descriptionView = (TextView) row.findViewById(Ids.description);
    }

}
