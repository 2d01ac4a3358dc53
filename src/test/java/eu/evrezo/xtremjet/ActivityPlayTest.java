/*
 * Drives ActivityPlay under Robolectric and checks what reaches the game engine: each native call
 * becomes one text line in ShadowActivityPlay.calls, and the tests compare that ordered log with
 * the expected calls. Shared helpers launch the activity, answer the storage permission request
 * and poll until the static flag ActivityPlay.bWaitOnCreate drops, which marks the end of
 * unpacking. The log is static and shared with MyRendererTest and Start, so each test clears it
 * right before the step it checks; calls from launch or from earlier tests then don't count.
 */
package eu.evrezo.xtremjet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlayTest
{
	/** Launches the game as a player does: the storage permission is granted when asked. */
	static ActivityPlay launch()
	{
		// Clearing before the build makes the log start with this launch's own calls.
		ShadowActivityPlay.calls.clear();
		// setup() runs create, start, resume and visible in that order, so any permission request
		// made during them can be read right after.
		ActivityPlay activity = Robolectric.buildActivity(ActivityPlay.class).setup().get();
		// A null request means the permission was already held, so there is nothing to answer.
		if (shadowOf(activity).getLastRequestedPermission() != null)
		{
			answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
		}
		waitForUnpack();
		return activity;
	}

	static void answerStorageRequest(ActivityPlay activity, int answer)
	{
		// Assumes a request was made: with none, request is null and the lines below throw.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Granting in the application's shadow before the callback lets any later permission check
		// in the activity see the grant; a denial leaves the permission ungranted.
		if (answer == PackageManager.PERMISSION_GRANTED)
		{
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		// The answer goes back as the only entry of the results array, paired with the request's
		// own code and permissions.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
	}

	static void waitForUnpack()
	{
		// Polls at most 500 times with 10 ms sleeps, about 5 s, and idles the main looper each
		// round so work posted to it can run while the flag stays set.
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
		assertFalse("the game data is unpacked", ActivityPlay.bWaitOnCreate);
	}

	@Test
	public void launchWithPermissionSetsPathsUnpacksDataAndShowsTheGame()
	{
		ShadowActivityPlay.calls.clear();
		// The permission is granted before the activity exists, so no request is made, and the
		// loading dialog can be checked before unpacking ends.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityPlay activity = Robolectric.buildActivity(ActivityPlay.class).setup().get();
		assertEquals("Loading.\nPlease wait ...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		waitForUnpack();

		// Expected data folder under external storage; the second AndroidSetPath argument is the
		// internal files dir with a trailing slash.
		String data = Environment.getExternalStorageDirectory() + "/Android/data/eu.evrezo.xtremjet/Jet/files/DATAS/";
		// Index 0: AndroidSetPath must be the first engine call after the build.
		assertEquals("AndroidSetPath(" + data + ", " + activity.getFilesDir() + "/)", ShadowActivityPlay.calls.get(0));
		assertTrue(new File(data, "placeholder.txt").isFile());
		// The GL view must be attached directly to mainLayout, not nested deeper.
		assertSame(activity.findViewById(R.id.mainLayout), ActivityPlay.mGLView.getParent());
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
	}

	@Test
	public void lifecycleTagsReachTheEngineAndTheAccelerometerFollowsResumeAndPause()
	{
		ActivityController<ActivityPlay> controller = Robolectric.buildActivity(ActivityPlay.class);
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before create, so it exists from the activity's first
		// lifecycle step.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller.create();
		// Clearing after create keeps only the calls made by start, resume, pause and stop.
		ShadowActivityPlay.calls.clear();

		controller.start().resume();
		// The activity itself is the listener registered while resumed, and pause must unregister
		// it.
		assertTrue(shadowOf(sensors).hasListener(controller.get()));
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(controller.get()));
		controller.stop();
		// The whole ordered log is compared, so any extra, missing or reordered call across the
		// four steps fails the test.
		assertEquals(Arrays.asList("BackFromJava(-650000)", "AndroidResumeAllWav()", "BackFromJava(-550000)",
				"AndroidResumeAllWav()", "BackFromJava(-550000)",
				"BackFromJava(-500000)", "AndroidPauseAllWav()",
				"BackFromJava(-500000)", "AndroidPauseAllWav()", "BackFromJava(-600000)"), ShadowActivityPlay.calls);
	}

	@Test
	public void deniedStorageQuitsThroughOnDestroyWhichUninitialisesAndKillsTheProcess()
	{
		// No permission is granted here, so setup() leaves a storage request pending.
		ActivityController<ActivityPlay> denied = Robolectric.buildActivity(ActivityPlay.class).setup();
		ShadowActivityPlay.calls.clear();
		answerStorageRequest(denied.get(), PackageManager.PERMISSION_DENIED);
		// On denial only AndroidUninit reaches the engine, and the shadow process records that its
		// own pid was killed.
		assertEquals(Arrays.asList("AndroidUninit()"), ShadowActivityPlay.calls);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * Builds a MotionEvent from x,y pairs, one pointer per pair; an odd trailing value is dropped
	 * by the integer division.
	 */
	static MotionEvent touch(int action, float... xy)
	{
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			// Ids 0, 5, 10 differ from pointer indices 0, 1, 2, so the checks prove the game sends
			// ids rather than indices.
			properties[i].id = i * 5;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// After the pointers come zero meta and button state, x and y precision 1, then zero
		// device id, edge flags, source and flags.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineWithTheirPointerIds()
	{
		launch();
		// Rendering is paused first so the test can see a touch clear the pause flag.
		MyRenderer.PauseRender();
		ShadowActivityPlay.calls.clear();
		// Shifting 1 into the pointer-index bits marks index 1, the second finger, inside the
		// action.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		assertFalse((Boolean) ReflectionHelpers.getStaticField(MyRenderer.class, "m_PauseRender"));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		// A pointer-up for index 1 reports only that finger, (31, 41) with id 5, while the move
		// before it reports both fingers.
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		assertEquals(Arrays.asList("AndroidLButtonDown(10.0, 20.0, 0)", "AndroidLButtonDown(30.0, 40.0, 5)",
				"AndroidMove(11.0, 21.0, 0)", "AndroidMove(31.0, 41.0, 5)",
				"AndroidLButtonUp(31.0, 41.0, 5)", "AndroidLButtonUp(12.0, 22.0, 0)"), ShadowActivityPlay.calls);
	}

	@Test
	public void backKeyReachesTheEngineAsGameKey20AndIsNotConsumed()
	{
		ActivityPlay activity = launch();
		ShadowActivityPlay.calls.clear();
		// False means Back is not consumed and stays open to the system's handling.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// Key A leaves no engine call: the expected log holds only Back, sent as game key 20.
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals(Arrays.asList("AndroidGameKeyDown(20)", "AndroidGameKeyUp(20)"), ShadowActivityPlay.calls);
	}

	@Test
	public void accelerometerIsSentInGRemappedByTheRotationReadAtCreation()
	{
		float g = 9.81f;
		SensorEventBuilder event = SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {g, 2 * g, 4 * g});

		// With values g, 2g, 4g and rotation 0 the engine gets x = -1, y = 2, z = -4: each axis
		// divided by g, with x and z negated.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		assertEquals("AndroidAccelerometer(-1.0, 2.0, -4.0)", lastCallOnSensorChanged(event));
		// At rotation 90 the first two axes swap, giving x = 2 and y = 1, while z stays -4.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals("AndroidAccelerometer(2.0, 1.0, -4.0)", lastCallOnSensorChanged(event));
	}

	private static String lastCallOnSensorChanged(SensorEventBuilder event)
	{
		// Each call launches a fresh activity, so the rotation set just before is the one read at
		// creation; the result is the log's last entry.
		launch().onSensorChanged(event.build());
		return ShadowActivityPlay.calls.get(ShadowActivityPlay.calls.size() - 1);
	}

	@Test
	public void fullScreenFlagsAreSetAgainWhenFocusComesBack()
	{
		ActivityPlay activity = launch();
		View decor = activity.getWindow().getDecorView();
		// Clearing the flags first makes the check depend on onWindowFocusChanged setting them
		// again.
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility());
	}
}
