/*
 * Tests MyRenderer, taken by reflection from an activity started with ActivityPlayTest.launch(),
 * by calling its GL callbacks and the methods the engine calls back into. Native engine calls land
 * in the shared ShadowActivityPlay.calls log, and GL calls go to a list filled by a recording
 * proxy. Work queued on the main thread is run by idling its looper before each check. Network
 * answers reach the log from another thread, so they are awaited by polling. A small EGL10 class
 * serving fixed configs checks how the view's config chooser ranks them.
 */
package eu.evrezo.xtremjet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyRendererTest
{
	static MyRenderer renderer(ActivityPlay activity)
	{
		// myRenderer is private in ActivityPlay, so it is read by reflection.
		return ReflectionHelpers.getField(activity, "myRenderer");
	}

	/** A stand-in GL10 that records the name and arguments of each call. */
	static GL10 gl(List<String> glCalls)
	{
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) ->
				{
					// Arguments are written with Arrays.toString, so glViewport(0, 0, 800, 480) is
					// logged as "glViewport[0, 0, 800, 480]".
					glCalls.add(method.getName() + Arrays.toString(args));
					return null;
				});
	}

	static void idle()
	{
		// Runs the tasks queued on the main looper so their effects are visible to the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void surfaceChangesInitTheEngineOnceAndFramesLoopUnlessPaused()
	{
		MyRenderer renderer = renderer(ActivityPlayTest.launch());
		List<String> glCalls = new ArrayList<>();
		GL10 gl = gl(glCalls);
		// Cleared after launch so only the surface and frame calls are compared.
		ShadowActivityPlay.calls.clear();
		renderer.onSurfaceCreated(gl, null);
		// Two size changes: each sets a full-size viewport and reloads textures, but AndroidInit
		// comes only after the first, with that first width and height.
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onSurfaceChanged(gl, 480, 800);
		renderer.onDrawFrame(gl);
		// A paused frame must not call AndroidLoop, so three frames give two loops.
		MyRenderer.PauseRender();
		renderer.onDrawFrame(gl);
		MyRenderer.ResumeRender();
		renderer.onDrawFrame(gl);

		assertEquals(Arrays.asList("glViewport[0, 0, 800, 480]", "glViewport[0, 0, 480, 800]"), glCalls);
		// The fr-rFR qualifier gives country FR, which AndroidInit receives as the two chars F and
		// R.
		assertEquals(Arrays.asList("AndroidOnSurfaceChanged(800, 480)", "AndroidInit(800, 480, F, R, UserName)", "AndroidReLoadAllTextures()",
				"AndroidOnSurfaceChanged(480, 800)", "AndroidReLoadAllTextures()", "AndroidLoop()", "AndroidLoop()"), ShadowActivityPlay.calls);
	}

	@Test
	@Config(qualifiers = "fr")
	public void aLocaleWithoutCountrySendsBlanksToInit()
	{
		MyRenderer renderer = renderer(ActivityPlayTest.launch());
		ShadowActivityPlay.calls.clear();
		renderer.onSurfaceChanged(gl(new ArrayList<>()), 800, 480);
		// With no country both chars arrive as spaces, hence the doubled blanks; index 1 skips the
		// AndroidOnSurfaceChanged entry.
		assertEquals("AndroidInit(800, 480,  ,  , UserName)", ShadowActivityPlay.calls.get(1));
	}

	@Test
	public void endInitDismissesTheLoadingDialog()
	{
		MyRenderer renderer = renderer(ActivityPlayTest.launch());
		// Right after launch the latest dialog is the loading dialog shown at creation.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		renderer.EndInit();
		idle();
		assertFalse(loading.isShowing());
	}

	@Test
	public void musicPlaysOnceTellsItsEndAndIsReleasedOnStop()
	{
		MyRenderer renderer = renderer(ActivityPlayTest.launch());
		// Registers the path with a 1000 ms duration and no preparation delay, so playback can
		// start at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/track.ogg"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowActivityPlay.calls.clear();
		renderer.PlayMusic("/music/track.ogg");
		idle();
		MediaPlayer player = ActivityPlay.mp;
		assertTrue(player.isPlaying());
		assertFalse(player.isLooping());

		renderer.SetMusicVolume(0.25f);
		idle();
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0f);
		// Advancing 2 s runs past the 1 s track end; because the track does not loop, completion
		// fires and sends BackFromJava(-601) and nothing else.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("BackFromJava(-601)"), ShadowActivityPlay.calls);

		renderer.StopMusic();
		idle();
		// StopMusic releases the player, which reaches END, and clears the static ActivityPlay.mp.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNull(ActivityPlay.mp);

		renderer.PlayMusic("/music/track.ogg");
		idle();
		// After an error is reported through the player's error listener, a new PlayMusic must
		// still start playback.
		shadowOf(ActivityPlay.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		shadowOf(ActivityPlay.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		renderer.PlayMusic("/music/track.ogg");
		idle();
		assertTrue("music plays again after a player error", ActivityPlay.mp.isPlaying());
	}

	@Test
	public void showDialogShowsTitleAndMessageAndOkClosesIt()
	{
		renderer(ActivityPlayTest.launch()).ShowDialog("Title", "Message");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		// The positive button is labelled "ok", and clicking it must close the dialog.
		assertEquals("ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void openUrlStartsAViewIntentForIt()
	{
		ActivityPlay activity = ActivityPlayTest.launch();
		renderer(activity).OpenURL("https://example.org/news");
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// OpenURL hands the address to the system as an ACTION_VIEW intent carrying the URL as its
		// data.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.org/news"), intent.getData());
	}

	private static String startUrl(MyRenderer renderer, String url) throws InterruptedException
	{
		// Clears the log, starts the request, then polls up to 500 times at 10 ms, about 5 s,
		// because the answer reaches the log from another thread; "no answer" marks a timeout.
		ShadowActivityPlay.calls.clear();
		renderer.StartURL(url, 2f);
		idle();
		for (int i = 0; i < 500 && ShadowActivityPlay.calls.isEmpty(); i++)
		{
			Thread.sleep(10);
		}
		return ShadowActivityPlay.calls.isEmpty() ? "no answer" : ShadowActivityPlay.calls.get(0);
	}

	@Test
	public void startUrlSendsTheFirstLineAsANumberOrMinus404() throws Exception
	{
		// Port 0 lets the system pick a free port, read back later through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			// The /number path serves "42" as its first line followed by more text; every other
			// path serves a body whose first line is not a number.
			byte[] body = (exchange.getRequestURI().getPath().equals("/number") ? "42\nrest" : "not a number").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		int closedPort;
		// Opening a socket on port 0 picks a free port, and closing it leaves that port with no
		// listener, so a request there fails to connect.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		try
		{
			MyRenderer renderer = renderer(ActivityPlayTest.launch());
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// A numeric first line comes back as that number, while a non-numeric line and a
			// refused connection both give -404.
			assertEquals("BackFromJava(42)", startUrl(renderer, base + "/number"));
			assertEquals("BackFromJava(-404)", startUrl(renderer, base + "/text"));
			assertEquals("BackFromJava(-404)", startUrl(renderer, "http://127.0.0.1:" + closedPort + "/number"));
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void exitMovesTheTaskToTheBack()
	{
		ActivityPlay activity = ActivityPlayTest.launch();
		renderer(activity).Exit();
		idle();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	/**
	 * A stand-in EGL10 that serves configs and their depth and red sizes. It is a class, not a Proxy:
	 * a Proxy initialises EGL10, whose constants need the native EGL library.
	 */
	static class ConfigEgl implements EGL10
	{
		/**
		 * LinkedHashMap keeps insertion order, which fixes the order in which eglGetConfigs hands
		 * the configs out.
		 */
		final Map<EGLConfig, int[]> depthAndRed = new LinkedHashMap<>();

		public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count)
		{
			// A null array is a count-only query: only the number of configs is reported, so a
			// caller can size an array and ask again.
			if (configs != null)
			{
				depthAndRed.keySet().toArray(configs);
			}
			count[0] = depthAndRed.size();
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
		{
			// Index 0 answers EGL_DEPTH_SIZE; every other attribute gets the red size.
			value[0] = depthAndRed.get(config)[attribute == EGL10.EGL_DEPTH_SIZE ? 0 : 1];
			return true;
		}

		public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) { return false; }
		public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object target) { return false; }
		public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) { return null; }
		public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return false; }
		public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
		public EGLDisplay eglGetDisplay(Object nativeDisplay) { return null; }
		public int eglGetError() { return 0; }
		public boolean eglInitialize(EGLDisplay display, int[] version) { return false; }
		public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
		public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
		public String eglQueryString(EGLDisplay display, int name) { return null; }
		public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return false; }
		public boolean eglTerminate(EGLDisplay display) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
	}

	@Test
	public void eglChooserKeepsTheDeepestDepthThenTheMostRed()
	{
		ActivityPlayTest.launch();
		ConfigEgl egl = new ConfigEgl();
		EGLConfig deepest = new EGLConfig() {};
		// Two configs share the highest depth, 24, so red decides between them and 6 beats 5; the
		// 16-deep config loses despite its red of 8.
		egl.depthAndRed.put(new EGLConfig() {}, new int[] {16, 8});
		egl.depthAndRed.put(new EGLConfig() {}, new int[] {24, 5});
		egl.depthAndRed.put(deepest, new int[] {24, 6});
		// The chooser is read from GLSurfaceView's private field, where it was set on mGLView.
		GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(ActivityPlay.mGLView, "mEGLConfigChooser");
		// A null display is enough here because ConfigEgl never reads it.
		assertSame(deepest, chooser.chooseConfig(egl, null));
		// The chooser also stores the winning red size in valred.
		assertEquals(6, ActivityPlay.mGLView.valred);
	}
}
