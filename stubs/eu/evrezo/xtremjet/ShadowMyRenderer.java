/*
 * Stand-in for the native library DG: the Robolectric shadow of MyRenderer's native methods. Calls
 * go to ShadowActivityPlay's log. AndroidInit ends as the engine's init does: it calls EndInit() on
 * the renderer that called it.
 */
package eu.evrezo.xtremjet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MyRenderer.class)
public class ShadowMyRenderer
{
	@RealObject
	private MyRenderer renderer;

	@Implementation
	protected void AndroidInit(int width, int height, char country_char1, char country_char2, String userName)
	{
		ShadowActivityPlay.record("AndroidInit", width, height, country_char1, country_char2, userName);
		renderer.EndInit();
	}

	@Implementation
	protected int AndroidLoop()
	{
		ShadowActivityPlay.record("AndroidLoop");
		return 0;
	}

	@Implementation
	protected void AndroidOnSurfaceChanged(int width, int height)
	{
		ShadowActivityPlay.record("AndroidOnSurfaceChanged", width, height);
	}

	@Implementation
	protected void AndroidReLoadAllTextures()
	{
		ShadowActivityPlay.record("AndroidReLoadAllTextures");
	}
}
