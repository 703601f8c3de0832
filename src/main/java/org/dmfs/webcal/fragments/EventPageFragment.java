/*
 * Lists the items of one catalog section, whose URI is built from the page id in the fragment's
 * arguments, and reloads them whenever the content observer sees a change to that URI. The
 * observer is registered when the view is built and removed when the view is destroyed. reload
 * also does nothing once the fragment has no activity. Clicking a row passes its id, title and
 * type to the hosting MainActivity's openItem, so the fragment must be hosted by a MainActivity.
 */
package org.dmfs.webcal.fragments;

import org.dmfs.android.calendarcontent.provider.SectionItemUris;
import org.dmfs.webcal.MainActivity;
import org.dmfs.webcal.adapters.CalendarTreeAdapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;


/**
 * One section of a catalog page: its page and calendar items.
 */
public class EventPageFragment extends Fragment implements AdapterView.OnItemClickListener
{
	private static final String ARG_PAGE_ID = "page_id";
	private static final String ARG_PARENT_ITEM = "parent_item";
	private static final String ARG_POSITION = "position";
	private static final String ARG_CALENDAR_ID = "calendar_id";

	private CalendarTreeAdapter adapter;
	/**
	 * The Handler belongs to the thread that creates the fragment, so onChange, and the adapter
	 * update in reload, run on that thread.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange)
		{
			reload();
		}
	};


	/**
	 * The values are stored in the arguments bundle so they survive the system recreating the
	 * fragment.
	 */
	public static EventPageFragment newInstance(long pageId, long parentItem, int position, long calendarId)
	{
		EventPageFragment fragment = new EventPageFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_PAGE_ID, pageId);
		args.putLong(ARG_PARENT_ITEM, parentItem);
		args.putInt(ARG_POSITION, position);
		args.putLong(ARG_CALENDAR_ID, calendarId);
		fragment.setArguments(args);
		return fragment;
	}


	public int getPosition()
	{
		return getArguments().getInt(ARG_POSITION);
	}


	public long getPageId()
	{
		return getArguments().getLong(ARG_PAGE_ID);
	}


	private Uri itemsUri()
	{
		return SectionItemUris.getSectionItemUri(getActivity(), getPageId());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(getActivity());
		adapter = new CalendarTreeAdapter(getActivity(), true);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// notifyForDescendants is false, so only the section's own URI triggers a reload.
		getActivity().getContentResolver().registerContentObserver(itemsUri(), false, observer);
		reload();
		return list;
	}


	@Override
	public void onDestroyView()
	{
		getActivity().getContentResolver().unregisterContentObserver(observer);
		adapter.changeCursor(null);
		super.onDestroyView();
	}


	void reload()
	{
		// Guards against an observer callback that arrives after the fragment has been detached.
		if (getActivity() != null)
		{
			adapter.changeCursor(getActivity().getContentResolver().query(itemsUri(), CalendarTreeAdapter.projection, null, null, null));
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Columns 1 and 2 are read as the title and type passed to openItem.
		Cursor cursor = (Cursor) adapter.getItem(position);
		((MainActivity) getActivity()).openItem(id, cursor.getString(1), cursor.getString(2));
	}
}
