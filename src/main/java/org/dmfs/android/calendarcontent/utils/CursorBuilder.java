package org.dmfs.android.calendarcontent.utils;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.os.Build;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to create cursors from Lists of {@link ContentValues}.
 * 
 */
public final class CursorBuilder
{
	private final static String[] defaultColumns = new String[] { "_id" };


	@SuppressWarnings("boxing")
	public final static MatrixCursor buildCursor(String[] columns, List<ContentValues> rows)
	{
		MatrixCursor cursor;
		// An empty or null list still yields a valid cursor with a single _id column and no rows.
		if (rows == null || rows.size() == 0)
		{
			cursor = new MatrixCursor(defaultColumns);
		}
		else
		{
			/*
			 * if the columns argument isn't present we use all columns of the first line as columns
			 */
			if (columns == null)
			{
				ContentValues row = rows.get(0);

				// ContentValues.keySet exists only from API 11, so older versions collect the keys
				// from valueSet.
				if (Build.VERSION.SDK_INT >= 11)
				{
					Set<String> keys = row.keySet();
					// ContentValues keeps no key order, so the column order derived from the first
					// row is unspecified.
					columns = keys.toArray(new String[keys.size()]);
				}
				else
				{
					Set<Map.Entry<String, Object>> keys = row.valueSet();
					columns = new String[keys.size()];

					int i = 0;

					for (Iterator<Map.Entry<String, Object>> it = keys.iterator(); it.hasNext(); i++)
					{
						columns[i] = it.next().getKey();
					}
				}
			}

			cursor = new MatrixCursor(columns);

			for (ContentValues row : rows)
			{
				// add a row
				MatrixCursor.RowBuilder rowBuilder = cursor.newRow();

				// A null row, or a key missing from a row, leaves those cells null; keys not among
				// the columns are dropped.
				if (row != null)
				{
					for (int i = 0, count = columns.length; i < count; ++i)
					{
						// add column values from the row
						rowBuilder.add(row.get(columns[i]));
					}
				}
			}
		}
		return cursor;
	}
}
