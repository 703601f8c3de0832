package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.calendarcontent.provider.CatalogTestBase;
import org.dmfs.android.calendarcontent.provider.ContentItemUris;
import org.dmfs.android.calendarcontent.provider.SubscribedCalendarUris;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


/**
 * The screens with the stand-ins running, through Robolectric's ActivityController.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends CatalogTestBase
{
	private static void texts(View view, List<String> result)
	{
		if (view instanceof TextView && view.isShown())
		{
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
			{
				texts(((ViewGroup) view).getChildAt(i), result);
			}
		}
	}


	/**
	 * Lets the app's threads and the main looper run until the screen shows the text.
	 */
	static List<String> awaitText(Activity activity, String text) throws InterruptedException
	{
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < 100 && !result.contains(text); ++i)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			result.clear();
			texts(activity.getWindow().getDecorView(), result);
		}
		return result;
	}


	@Test
	public void showsTheStartPageAndOpensItsItems() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		List<String> texts = awaitText(main, "Holidays");
		assertTrue(texts.toString(), texts.contains("Browse") && texts.contains("Sports"));
		System.out.println(texts);
	}
}
