/*
 * The start: launches ActivityPlay under Robolectric as a player does, then does the GL thread's
 * part, which Robolectric does not run. The engine stand-in prints what the game sends it.
 * Run it with: mvn -q test -Dtest=Start
 */
package eu.evrezo.xtremjet;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void play()
	{
		ActivityPlay activity = Robolectric.buildActivity(ActivityPlay.class).setup().get();
		// The player grants the storage permission when asked.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		ActivityPlayTest.waitForUnpack();

		// The GL thread's part, with a stand-in GL10 that does nothing.
		MyRenderer renderer = ReflectionHelpers.getField(activity, "myRenderer");
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		for (int i = 0; i < 3; i++)
		{
			renderer.onDrawFrame(gl);
		}

		// A tap on the game, then the Back key.
		ActivityPlay.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
		ActivityPlay.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 400, 240, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
