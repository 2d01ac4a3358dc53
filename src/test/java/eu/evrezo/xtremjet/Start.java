/*
 * The start: launches ActivityPlay under Robolectric as a player does (the storage permission
 * granted when asked), then does the GL thread's part, which Robolectric does not run. The engine
 * stand-in prints what the game sends it. Run it with: mvn -q test -Dtest=Start
 */
package eu.evrezo.xtremjet;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void play()
	{
		ActivityPlay activity = ActivityPlayTest.launch();

		MyRenderer renderer = MyRendererTest.renderer(activity);
		GL10 gl = MyRendererTest.gl(new ArrayList<String>());
		// Robolectric runs no GL thread, so the renderer callbacks are called here on the test
		// thread.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		for (int i = 0; i < 3; i++)
		{
			renderer.onDrawFrame(gl);
		}
		// Runs main-looper work queued during init.
		MyRendererTest.idle();

		// A tap on the game, then the Back key.
		ActivityPlay.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
		ActivityPlay.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 400, 240, 0));
		// dispatchKeyEvent goes through the activity's full key path, unlike calling onKeyDown
		// directly.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
