/*
 * Acts as a GLSurfaceView renderer that bridges to the native library loaded when the class
 * initializes. On each surface change it passes the new size to native code, runs native init
 * once, reloads textures and then lets frames through. Drawing uses when-dirty mode, and each
 * drawn frame requests the next, so the native loop runs only while onDrawFrame's checks pass. The
 * other public methods post Messages to ActivityPlay's static handler with a what code and Bundle
 * fields, so that the handler does the UI, media, URL and purchase work.
 */
package eu.evrezo.xtremjet;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements GLSurfaceView.Renderer {

	Activity mActivity;
	public boolean bReadyToRender = false;
	private boolean bInitialized = false;
	/**
	 * Volatile so a pause set from another thread is seen by the GL thread; while set, frames skip
	 * AndroidLoop but still request the next render.
	 */
	private static volatile boolean m_PauseRender = false;

	/**
	 * Defaults of 320 by 240 stay until onSurfaceChanged overwrites them, and AndroidInit gets
	 * whatever values are current at that point.
	 */
	public static int		m_Width = 320, m_Height=240;

	static {
		// Loaded in the static initializer so the native methods are bound before any instance can
		// call them.
		System.loadLibrary("DG"); 
	}

	/* init */
	MyRenderer(Activity _activity) {
		mActivity = _activity;
		bInitialized = false;
		bReadyToRender = false;
	}


	public static void PauseRender()
	{
		m_PauseRender = true;
	}
	public static void ResumeRender()
	{
		m_PauseRender = false;
	}
	public void   InAppPurchaseRequestPayment(String inApp_ID)
	{
		// Uses the literal code 21 rather than a named constant, so the handler must match this
		// number.
		Message msgObj = ActivityPlay.mHandler.obtainMessage();
		msgObj.what = 21;
		Bundle b = msgObj.getData();				
		b.putString("inApp_ID", inApp_ID);
		ActivityPlay.mHandler.sendMessage(msgObj);	
	}
	public void   InAppPurchaseRequestProductData(String inApp_ID, int bInAppInfo)
	{
	    Message msgObj = ActivityPlay.mHandler.obtainMessage();
	    // Uses the literal code 20, and the handler must read both the inApp_ID and bInAppInfo
	    // keys.
	    msgObj.what = 20;
	    Bundle b = msgObj.getData();				
	    b.putString("inApp_ID", inApp_ID);
	    b.putInt("bInAppInfo", bInAppInfo);
	    ActivityPlay.mHandler.sendMessage(msgObj);		
	}

	public void	  StartURL(String URLToStart, float timeout)
	{
		Message msgObj = ActivityPlay.mHandler.obtainMessage();
		msgObj.what = ActivityPlay.MSG_STARTURL;
		Bundle b = msgObj.getData();				
		b.putString("URLToStart", URLToStart);
		b.putFloat("timeout", timeout);
		ActivityPlay.mHandler.sendMessage(msgObj);
	}

	public void	  OpenURL(String URLToOpen)
	{
		Message msgObj = ActivityPlay.mHandler.obtainMessage();
		msgObj.what = ActivityPlay.MSG_OPENURL;
		msgObj.getData().putString("URLToOpen", URLToOpen);
		ActivityPlay.mHandler.sendMessage(msgObj);
	}
	public void   ShowDialog(String title, String message)
	{
		Message msgObj = ActivityPlay.mHandler.obtainMessage();
		msgObj.what = ActivityPlay.MSG_SHOWSIMPLEDIALOG;
		Bundle b = msgObj.getData();				
		b.putString("title", title);
		b.putString("message", message);
		ActivityPlay.mHandler.sendMessage(msgObj);
	}
	public void   Exit()
	{
		Message msgObj = ActivityPlay.mHandler.obtainMessage();
		msgObj.what = ActivityPlay.MSG_APPFINISH;
		ActivityPlay.mHandler.sendMessage(msgObj);
	}

	public void	  EndInit() {
		Message msgObj = ActivityPlay.mHandler.obtainMessage();
		msgObj.what = ActivityPlay.MSG_INITDIALOG_END;
		ActivityPlay.mHandler.sendMessage(msgObj);	
	}


	public void   PlayVideo(String video) 
	{
		Message msgObj = ActivityPlay.mHandler.obtainMessage();
		msgObj.what = ActivityPlay.MSG_STARTVIDEO;
		msgObj.getData().putString("video", video);
		ActivityPlay.mHandler.sendMessage(msgObj);		
	}


	public void   StopVideo() 
	{
		Message msgObj = ActivityPlay.mHandler.obtainMessage();
		msgObj.what = ActivityPlay.MSG_STOPVIDEO;
		ActivityPlay.mHandler.sendMessage(msgObj);		
	}


	public void   PlayMusic(String music)
	{
		Message msgObj = ActivityPlay.mHandler.obtainMessage();
		msgObj.what = ActivityPlay.MSG_PLAYMUSIC;
		msgObj.getData().putString("music", music);
		ActivityPlay.mHandler.sendMessage(msgObj);		
	}


	public void   SetMusicVolume(float vol)
	{
		Message msgObj = ActivityPlay.mHandler.obtainMessage();
		msgObj.what = ActivityPlay.MSG_SETMUSICVOLUME;
		msgObj.getData().putFloat("vol", vol);
		ActivityPlay.mHandler.sendMessage(msgObj);		
	}

	public void   StopMusic()
	{
		Message msgObj = ActivityPlay.mHandler.obtainMessage();
		msgObj.what = ActivityPlay.MSG_STOPMUSIC;
		ActivityPlay.mHandler.sendMessage(msgObj);		
	}
	public String getUserName() {
		// Returns a fixed string, which is the user name AndroidInit receives.
		return "UserName";
	}


	public void CheckInitAndTextures()
	{
		// AndroidInit runs once per renderer, but textures reload on every call because a
		// recreated GL context drops its textures.
		if (bInitialized == false)			
		{
			String country = mActivity.getResources().getConfiguration().locale.getCountry() + "  ";
			// The country code is padded with blanks, so a locale without a region sends two
			// blanks.
			AndroidInit(m_Width, m_Height, country.charAt(0), country.charAt(1), getUserName());
			bInitialized = true;
		}
		AndroidReLoadAllTextures();
	}
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {

		// Cleared first so that onDrawFrame skips while the native resize and texture reload are
		// still running.
		bReadyToRender = false;
		m_Width = w; m_Height = h;
		gl.glViewport(0, 0, w, h);

		// In this mode frames come only from requestRender calls, such as the one in onDrawFrame.
		ActivityPlay.mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		AndroidOnSurfaceChanged(w, h);

		CheckInitAndTextures();
		bReadyToRender = true;
	}

	public void onDrawFrame(GL10 gl) {
		// On t'interdit de rendre si la thread initiale n'a pas fini de se créer !!
		if (!ActivityPlay.bWaitOnCreate && gl != null && bInitialized && bReadyToRender)
		{
			if (!m_PauseRender)
			{
				// The int returned by the native loop is ignored.
				AndroidLoop();
			}
			// Only reached when the checks pass; if they fail, no next frame is requested and
			// drawing stops until something else asks for a render.
			ActivityPlay.mGLView.requestRender();

		}
	}


	public native void AndroidInit(int width, int height, char country_char1, char country_char2, String userName);
	public native int AndroidLoop();
	public native void AndroidOnSurfaceChanged(int width, int height);
	public native void AndroidReLoadAllTextures();
}
