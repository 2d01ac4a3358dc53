/*
 * Stand-in for the native library DG, the game engine that ActivityPlay and MyRenderer load; the
 * engine itself is not rebuilt. These Robolectric shadows take the place of ActivityPlay's native
 * methods (ShadowMyRenderer those of MyRenderer): each call is recorded with its arguments in one
 * ordered log, calls, and printed as one line. Int results are 0.
 */
package eu.evrezo.xtremjet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityPlay.class)
public class ShadowActivityPlay extends ShadowActivity
{
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	static void record(String name, Object... args)
	{
		StringBuilder line = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++)
		{
			line.append(i > 0 ? ", " : "").append(args[i]);
		}
		String call = line.append(')').toString();
		calls.add(call);
		System.out.println("DG: " + call);
	}

	@Implementation
	protected static int BackFromJava(int ValTrigger)
	{
		record("BackFromJava", ValTrigger);
		return 0;
	}

	@Implementation
	protected static void AndroidLButtonDown(float x, float y, int fingerID)
	{
		record("AndroidLButtonDown", x, y, fingerID);
	}

	@Implementation
	protected static void AndroidLButtonUp(float x, float y, int fingerID)
	{
		record("AndroidLButtonUp", x, y, fingerID);
	}

	@Implementation
	protected static void AndroidMove(float x, float y, int fingerID)
	{
		record("AndroidMove", x, y, fingerID);
	}

	@Implementation
	protected static void AndroidPauseAllWav()
	{
		record("AndroidPauseAllWav");
	}

	@Implementation
	protected static void AndroidResumeAllWav()
	{
		record("AndroidResumeAllWav");
	}

	@Implementation
	protected void AndroidAccelerometer(float x, float y, float z)
	{
		record("AndroidAccelerometer", x, y, z);
	}

	@Implementation
	protected void AndroidGameKeyDown(int code)
	{
		record("AndroidGameKeyDown", code);
	}

	@Implementation
	protected void AndroidGameKeyUp(int code)
	{
		record("AndroidGameKeyUp", code);
	}

	@Implementation
	protected void AndroidSetPath(String DataPath, String ExtPath)
	{
		record("AndroidSetPath", DataPath, ExtPath);
	}

	@Implementation
	protected void AndroidUninit()
	{
		record("AndroidUninit");
	}
}
