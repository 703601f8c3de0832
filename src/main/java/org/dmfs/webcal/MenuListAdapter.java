/*
 * Shows each item of a Menu as one row of a navigation list, reading the menu on every call
 * instead of copying it. Bits 0x30000 of an item's order split rows into two view types: plain
 * items, inflated from the layout passed in, and category rows from the category layout. Category
 * rows show a divider only after a plain item. Plain rows take their text appearance from the
 * checked position of the activity's navigation list. Because observers are not kept, the list is
 * not notified when the menu changes and must be redrawn by other means.
 */
package org.dmfs.webcal;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Very simple {@link ListAdapter} that presents a {@link Menu} as a list.
 * 
 */
final class MenuListAdapter implements ListAdapter
{
	/**
	 * The layout to use for menu items without a container or system category.
	 */
	private final int itemLayout;
	/**
	 * The view ID of the title view.
	 */
	private final int titleId;

	/**
	 * Read live for count, items and ids, so its size and order define every position this adapter
	 * reports.
	 */
	private final Menu menu;

	private final LayoutInflater inflater;

	final NavbarActivity activity;

	private final Context appContext;


	public MenuListAdapter(NavbarActivity activity, Context context, int layout, Menu menu)
	{
		this.activity = activity;
		this.itemLayout = layout;
		this.titleId = android.R.id.title;
		// Used for setTextAppearance on titles.
		this.appContext = context.getApplicationContext();
		this.menu = menu;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public final boolean areAllItemsEnabled()
	{
		return true;
	}


	@Override
	public final boolean isEnabled(int position)
	{
		return true;
	}


	@Override
	public final void registerDataSetObserver(DataSetObserver observer)
	{
		// observers are not kept
	}


	@Override
	public final void unregisterDataSetObserver(DataSetObserver observer)
	{
		// observers are not kept
	}


	@Override
	public final int getCount()
	{
		return menu.size();
	}


	@Override
	public final Object getItem(int position)
	{
		return menu.getItem(position);
	}


	@Override
	public final long getItemId(int position)
	{
		// Positions outside the menu, negative or too large, give -1 without calling into the
		// menu.
		return (position < 0 || position >= menu.size()) ? -1 : menu.getItem(position).getItemId();
	}


	@Override
	public final int getItemViewType(int position)
	{
		// Masks bits 16 and 17 of the order. For example, order 0x10005 gives 0x10000 and so type
		// 1, while 0x00005 gives 0 and type 0. Every result stays below the count of 2 reported by
		// getViewTypeCount.
		int type = menu.getItem(position).getOrder() & 0x30000;
		return type > 0 ? 1 : 0;
	}


	@Override
	public final int getViewTypeCount()
	{
		return 2;
	}


	@Override
	public final boolean hasStableIds()
	{
		return true;
	}


	@Override
	public final boolean isEmpty()
	{
		return menu.size() == 0;
	}


	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// container and system category bits of the order
		int category = menu.getItem(position).getOrder() & 0x30000;

		// Only new views are inflated; a recycled view is reused as is, and the list hands back
		// only views of the same type as this position.
		if (convertView == null)
		{
			if (category == 0)
			{
				convertView = inflater.inflate(itemLayout, parent, false);
			}
			else
			{
				convertView = inflater.inflate(Layouts.categoryItem, parent, false);
			}
		}
		if (category != 0)
		{
			// adjust the divider visibility, also of a recycled category view
			View divider = convertView.findViewById(ViewIds.divider);
			// The first row has no predecessor, so its divider keeps whatever state the layout or
			// the recycled view left. For later rows the divider shows only when the previous item
			// is plain. For example, a category after an item with order 0x00003 shows it, and a
			// category after another category hides it.
			if (divider != null && position > 0)
			{
				divider.setVisibility(((menu.getItem(position - 1).getOrder() & 0x30000) == 0) ? View.VISIBLE : View.GONE);
			}
		}
		TextView title = (TextView) convertView.findViewById(titleId);
		if (title != null)
		{
			MenuItem menuItem = (MenuItem) getItem(position);

			// the item is highlighted when it's the currently selected item
			if (category == 0)
			{
				// Selection is taken from the activity's list rather than tracked here. Category
				// rows keep the appearance of their own layout.
				title.setTextAppearance(appContext,
					activity.navList.getCheckedItemPosition() == position ? StyleRes.navbarItemChecked : StyleRes.navbarItem);
			}
			title.setText(menuItem.getTitle());

			Drawable image = menuItem.getIcon();
			if (image != null)
			{
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				// setCompoundDrawables uses the bounds already set on the drawable, so the icon is
				// first sized to its intrinsic dimensions. The padding is 8 density-independent
				// pixels, for example 16 px at density 2.0.
				image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
				title.setCompoundDrawables(image, null, null, null);
				title.setCompoundDrawablePadding((int) (8 * metrics.density));
			}
		}

		return convertView;
	}
}
