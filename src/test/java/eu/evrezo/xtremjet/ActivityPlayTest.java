package eu.evrezo.xtremjet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlayTest
{
	static ActivityPlay launch()
	{
		ShadowActivityPlay.calls.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityPlay activity = Robolectric.buildActivity(ActivityPlay.class).setup().get();
		waitForUnpack();
		return activity;
	}

	static void waitForUnpack()
	{
		for (int i = 0; i < 500 && ActivityPlay.bWaitOnCreate; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void launchWithPermissionSetsPathsUnpacksDataAndShowsTheGame()
	{
		ActivityPlay activity = launch();
		String data = Environment.getExternalStorageDirectory() + "/Android/data/eu.evrezo.xtremjet/Jet/files/DATAS/";
		assertEquals("AndroidSetPath(" + data + ", " + activity.getFilesDir() + "/)", ShadowActivityPlay.calls.get(0));
		assertTrue(new File(data, "placeholder.txt").isFile());
		assertSame(activity.findViewById(R.id.mainLayout), ActivityPlay.mGLView.getParent());
	}
}
