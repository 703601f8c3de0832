package org.dmfs.webcal.views;

import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.dmfs.android.calendarcontent.provider.IconAssetOpener;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;


/**
 * An ImageView that shows a catalog icon, loaded off the main thread.
 */
public class RemoteImageView extends ImageView
{
	/**
	 * Shared by every view, so at most two icons load at once; nothing shuts the threads down.
	 */
	private static final Executor LOADER = Executors.newFixedThreadPool(2);

	/**
	 * -1 means no icon; any negative id shows nothing.
	 */
	private long iconId = -1;


	public RemoteImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	/**
	 * Shows the icon, from the cache or, when it isn't there or forceReload is set, downloaded.
	 */
	public void loadIcon(final long iconId, final boolean forceReload)
	{
		// A rebound row with the same icon keeps its image and starts no load.
		if (iconId == this.iconId && !forceReload)
		{
			return;
		}
		this.iconId = iconId;
		// Cleared first, so a recycled view doesn't show the previous icon while the new one
		// loads.
		setImageDrawable(null);
		if (iconId < 0)
		{
			return;
		}
		final Context context = getContext();
		LOADER.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					InputStream in = IconAssetOpener.openIcon(context, iconId, true).createInputStream();
					final Bitmap bitmap;
					try
					{
						// decodeStream returns null for undecodable data, and the view then stays
						// empty.
						bitmap = BitmapFactory.decodeStream(in);
					}
					finally
					{
						in.close();
					}
					post(new Runnable()
					{
						@Override
						public void run()
						{
							// The view may have been rebound while loading; a bitmap for an older
							// icon is dropped.
							if (RemoteImageView.this.iconId == iconId)
							{
								setImageBitmap(bitmap);
							}
						}
					});
				}
				catch (Exception e)
				{
					// no icon to show
				}
			}
		});
	}
}
