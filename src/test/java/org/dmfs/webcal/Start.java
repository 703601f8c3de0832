/*
 * Starts the app for viewing rather than testing. It serves stubs/feeds, starts ServicesServer
 * with stubs/catalog and the feed server's base URL, and registers CalendarProviderStandIn for the
 * calendar authority. It then launches MainActivity, waits until Public holidays shows, draws the
 * window to target/start.png and prints the shown texts.
 */
package org.dmfs.webcal;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.dmfs.stubs.CalendarProviderStandIn;
import org.dmfs.stubs.ServicesServer;
import org.dmfs.stubs.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import android.content.SyncAdapterType;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.View;


/**
 * The program's start, not a test: runs the stand-in servers, registers the calendar provider stand-in, launches MainActivity in Robolectric, lets the
 * start page load, writes the screen to target/start.png and prints the texts shown. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		StandInServer feeds = new StandInServer(new File("stubs/feeds"));
		// Needs the feed server's URL, so the feed server must start first.
		ServicesServer.start(new File("stubs/catalog"), feeds.url(""));
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		// Declares the app's account type as having a sync adapter for the calendar authority,
		// both user-visible and supporting uploads.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CalendarContract.AUTHORITY,
			RuntimeEnvironment.getApplication().getString(R.string.org_dmfs_android_calendarcontent_account_type), true, true) });

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<String> texts = ScreensTest.awaitText(activity, "Public holidays");
		// Waits another second and reads again, so anything still loading after the first match is
		// on screen when the window is drawn and printed.
		Thread.sleep(1000);
		texts = ScreensTest.awaitText(activity, "Public holidays");

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out window's size; the NATIVE graphics mode on the class makes
		// draw render real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
		System.out.println("Texts shown: " + texts);
		feeds.stop();
	}
}
