/*
 * Runs a game whose logic lives in the native library loaded at class initialization, and passes
 * it Android lifecycle events, touches, the back key, accelerometer readings and server replies
 * through native methods. Startup goes from onCreate, which sets paths and builds the GL view, to
 * the storage permission. Once the permission is held, UnpackTask extracts the bundled zip into
 * the external data folder and only then adds the GL view to the layout. Lifecycle callbacks send
 * fixed negative codes through BackFromJava and pause or resume music, sounds and the
 * accelerometer together. Messages posted to the static mHandler run the static ap_ helpers, which
 * share the static MediaPlayer mp and its bMpPrepared flag and reach the activity through
 * stContext.
 */
package eu.evrezo.xtremjet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class ActivityPlay extends Activity implements SensorEventListener
{
	public static Activity m_MainActivityRef;
	/**
	 * True from onCreate until UnpackTask.onPostExecute has put the GL view on screen.
	 */
	public static Boolean bWaitOnCreate=true;
	/**
	 * Created in onCreate, then dismissed and cleared by ap_InitDialogEnd; a second dismissal hits
	 * null and the exception is swallowed.
	 */
	private static ProgressDialog loadingDialog=null;

	private static final float TWO_INV_PI = 0.63661975f;

	/**
	 * Static so UnpackTask can add it to the layout after extraction; it is replaced on every
	 * onCreate.
	 */
	public static MyGLSurfaceView mGLView;
	/**
	 * External folder the bundled zip is extracted into; the native side is given its DATAS
	 * subfolder.
	 */
	public String pathToDatas;
	private MyRenderer myRenderer = null;
	static RelativeLayout layout;
	static RelativeLayout.LayoutParams adsParams;
	/**
	 * Context used by the static helpers that start activities and build dialogs; onCreate sets it
	 * to the activity.
	 */
	public static Context stContext;

	/**
	 * Codes dispatched by mHandler; codes without a case there, such as MSG_STARTVIDEO or the
	 * purchase codes, reach default and are ignored.
	 */
	public static final int	 		MSG_PLAYMUSIC					=	1;
	public static final int	 		MSG_SHOWSIMPLEDIALOG			=	2;
	public static final int	 		MSG_SHOWDIALOGFROMURL			=	3;
	public static final int	 		MSG_OPENURL						=	4;
	public static final int	 		MSG_STARTURL					=	5;
	public static final int	 		MSG_STARTVIDEO					=	15;
	public static final int	 		MSG_STOPVIDEO					=	16;
	public static final int	 		MSG_SETMUSICVOLUME				=	17;
	public static final int	 		MSG_STOPMUSIC					=	18;
	public static final int	 		MSG_APPFINISH					=	19;
	public static final int	 		MSG_REQUESTPURCHASEPRODUCTDATA	=	20;
	public static final int	 		MSG_REQUESTPURCHASEPAYMENT		=	21;
	public static final int	 		MSG_INITDIALOG_END				=	22;

	/**
	 * Passes an integer to the native side: fixed negative codes from the lifecycle methods, -601
	 * when a track completes, and the parsed reply or -404 from ap_StartURL.
	 */
	public static native int BackFromJava(int ValTrigger);
	public static native void AndroidLButtonDown(float x, float y, int fingerID);
	public static native void AndroidLButtonUp(float x, float y, int fingerID);
	public static native void AndroidMove(float x, float y, int fingerID);
	public static native void AndroidPauseAllWav();
	public static native void AndroidResumeAllWav();

	public native void AndroidAccelerometer(float x, float y, float z);
	public native void AndroidGameKeyDown(int code);
	public native void AndroidGameKeyUp(int code);
	public native void AndroidSetPath(String DataPath,String ExtPath);
	public native void AndroidUninit();

	/**
	 * Display rotation read once at the end of onCreate; onSensorChanged uses it to remap
	 * accelerometer axes.
	 */
	public int DeviceOrient;

	static 
	{
		System.loadLibrary("DG");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.play);

        stContext=this;
        m_MainActivityRef=this;
		bWaitOnCreate=true;
        loadingDialog=null;

		layout = this.findViewById(R.id.mainLayout);
		
 		// Lets the window extend under the system bars, which goes with the immersive flags set by
 		// SetFullscreen.
 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
		                     WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		SetFullscreen();

		// Resolves to Android/data/<package>/<app name>/files on external storage, where the app
		// name segment comes from a string resource.
		File extPath=new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + this.getPackageName() + File.separator + getString(R.string.app_name) + File.separator + "files");
		
		pathToDatas=extPath.getAbsolutePath();

		mGLView = new MyGLSurfaceView(this);
		// The MyGLSurfaceView constructor assigns myRenderer, so this line must come after it or
		// it would dereference null.
		myRenderer.bReadyToRender=false;

		// Created before the permission request because, when the permission is already held,
		// askForPermission starts the unpack at once.
		ActivityPlay.loadingDialog = new ProgressDialog(this);
		askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,ActivityPlay.PERMISSION_STORAGE);

		try {
			ActivityPlay.loadingDialog.setMessage("Loading.\nPlease wait ...");
			ActivityPlay.loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Stays up until a MSG_INITDIALOG_END message reaches mHandler; failures while showing
			// it are ignored.
			ActivityPlay.loadingDialog.show();
		}catch (Throwable e) {
		}


		try
		{
			// Passes the data folder with a trailing separator first, then the app's internal
			// files folder; if this throws, the catch also skips the sensor setup below.
			AndroidSetPath(pathToDatas+File.separator+"DATAS"+File.separator,this.getFilesDir() + File.separator);

			sensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
			List<Sensor>  sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			// bHasAccel gates every register and unregister in onResume and onPause; it stays
			// false when no accelerometer is listed.
			if(sensors.size()>0)
			{
				bHasAccel=true;
			}
			else
			{
				bHasAccel=false;
			}
		}
		catch(Throwable e)
		{
		}


		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		DeviceOrient = display.getRotation();
	}


	private void askForPermission(String permission, int requestCode)
	{
		// When the permission is missing, the answer arrives later in onRequestPermissionsResult,
		// and both rationale branches make the same request. When it is already held, only
		// PERMISSION_STORAGE goes straight on to the unpack.
		if (ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission))
			{
				ActivityCompat.requestPermissions(this,new String[]{permission},requestCode);
			} else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,new String[]{permission},requestCode);
			}
		} else
		{
			if(requestCode==PERMISSION_STORAGE) PermissionStorageDone();
		}
	}

	static final int PERMISSION_STORAGE   = 3;

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		// Only the first grant result is read, since each request carries one permission. A denial
		// or a cancelled request calls onDestroy directly, which uninitializes the native side and
		// kills the process.
		switch (requestCode)
		{
			case PERMISSION_STORAGE:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
				{
					PermissionStorageDone();
				} else
				{
					// permission denied: quit
					this.onDestroy();
				}
				return;
			}
		}
	}

	public void PermissionStorageDone()
	{
		// Starts extraction on a background thread; the GL view appears only when it finishes.
		new UnpackTask().execute(pathToDatas);
		
	}
	/*
	 * onStart onStop and onDestroy
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The native side hears of the start first; onResume is then called directly, so together
		// with the system's own call it runs twice per start.
		BackFromJava(-650000);
		onResume();
	}
	
	@Override
	protected void onStop()
	{
		// Mirrors onStart: the pause work runs first, then the stop code reaches the native side.
		onPause();
		BackFromJava(-600000);
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			// The player is stopped and released before the native side is uninitialized; a
			// failure still clears the reference.
			if(mp!=null)
			{
				mp.stop();
				mp.release();
				mp=null;
			}
		}
		catch(Throwable e)
		{
		mp=null;
		}
		
		AndroidUninit();
		super.onDestroy();
		// Ends the whole process, so a new launch starts again from class initialization and loads
		// the native library again.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The system can bring the bars back while focus is elsewhere, so the immersive flags are
		// set again each time focus returns.
		if(hasFocus) SetFullscreen();
	}
	
	private void SetFullscreen()
	{
		// Immersive sticky mode needs API 19; older versions keep only the window flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		  {
		    this.getWindow().getDecorView()
		      .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		  }
	}
	
	/**
	 * Shared by the ap_ music helpers and by pauseGame and resumeGame; it is null before any track
	 * is loaded and after a stop or an error.
	 */
	static MediaPlayer mp = null;
	/**
	 * True only between onPrepared and the next PlayMusic, stop or error, so pause, resume and
	 * volume never touch a player that is still preparing.
	 */
	static Boolean bMpPrepared=false;

	static void pauseGame()
	{
		try
		{
		// Native sounds pause even when no music is loaded.
		AndroidPauseAllWav();
		
		if(mp!=null && bMpPrepared && mp.isPlaying())
		{
			mp.pause();
		}
		}
		catch(Throwable e)
		{
		}
	}

	static void resumeGame()
	{
		try
		{
		// Starts the player only once it is prepared and not already playing, then resumes the
		// native sounds.
		if(mp!=null && bMpPrepared && !mp.isPlaying())
		{
			mp.start();
		}
		
		AndroidResumeAllWav();
		}
		catch(Throwable e)
		{
		}
	}

	@Override
	protected void onPause()
	{
		// The native side hears of the pause before the view, sensor and audio stop.
		BackFromJava(-500000);

		try
		{
			if(mGLView!=null) mGLView.onPause();
			if(sensorManager!=null && bHasAccel)  sensorManager.unregisterListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));

			pauseGame();
		}
		catch(Throwable e)
		{
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			if(mGLView!=null)
			{
				mGLView.onResume();
			}

			if(sensorManager!=null && bHasAccel)
			{
				// registerListener returns false on failure, and also when the listener is already
				// registered, as on the second resume of a start. Unregistering first keeps the
				// flag for real failures only; a stored false disables every later register and
				// unregister.
				sensorManager.unregisterListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
				bHasAccel = sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);
			}

			resumeGame();
		}
		catch(Throwable e)
		{
		}

		// Sent last, after the view, sensor and audio are running again.
		BackFromJava(-550000);
	}

	/**
	 * Each case reads its arguments from the message Bundle under fixed keys.
	 */
	public static final Handler mHandler = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_PLAYMUSIC:
					ap_PlayMusic(msg.getData().getString("music"));
					break;
				case MSG_STOPMUSIC:
					ap_StopMusic();
					break;
				case MSG_SHOWSIMPLEDIALOG:
				{
					Bundle dataBack = msg.getData();
					MessageDlg(dataBack.getString("title"), dataBack.getString("message"));
				}
				break;
				case MSG_SHOWDIALOGFROMURL:
				{
					Bundle dataBack = msg.getData();
					// Shows the same plain dialog as MSG_SHOWSIMPLEDIALOG.
					MessageDlg(dataBack.getString("title"), dataBack.getString("message"));
				}
				break;
				case MSG_OPENURL:
				{
					ap_OpenURL(msg.getData().getString("URLToOpen"));
				}
				break;
				case MSG_STARTURL:
				{
					Bundle dataBack = msg.getData();
					// The timeout arrives in seconds and is converted to milliseconds: 2.5 becomes
					// 2500.
					ap_StartURL(dataBack.getString("URLToStart"), dataBack.getFloat("timeout") * 1000.0f);
				}
				break;
				case MSG_SETMUSICVOLUME:
					ap_SetMusicVolume(msg.getData().getFloat("vol"));
					break;
				case MSG_APPFINISH:
					ap_AppFinish();
					break;
				case MSG_INITDIALOG_END:
					ap_InitDialogEnd();
					break;
				default:
					break;
			}
		}
	};

	//------------------------------------------------------------------
	//------------------------------------------------------------------
	public static void ap_InitDialogEnd()
	{
		try
		{
			// A second call throws because the field is already null; the catch makes that a
			// no-op.
			ActivityPlay.loadingDialog.dismiss();
			ActivityPlay.loadingDialog=null;
		}
		catch (Throwable e)
		{
		}
	}

	//------------------------------------------------------------------
	public static void ap_OpenURL(String url)
	{
		try
		{
			Uri uriUrl = Uri.parse(url);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			// Opens the URL in whatever app handles ACTION_VIEW; a bad URL or a missing handler is
			// swallowed.
			stContext.startActivity(launchBrowser);
		}
		catch (Throwable e)
		{
		}
	}

	//--------------------------------------------------------------
	public static void ap_StartURL(final String url, final float time_out)
	{
		AsyncTask<String,Void,Void> getURLTask = new AsyncTask<String,Void,Void>()
		{
			// Starts at -404, so a reply with no first line also reports -404.
			int ValTrigger=-404;
			@Override
			protected Void doInBackground(String... urls)
			{
				try
				{
					URL urlObj = new URL(urls[0]);
					URLConnection urlConnection = urlObj.openConnection();
					// Both timeouts take milliseconds after truncation to int, and 0 means no
					// limit in java.net.
					urlConnection.setConnectTimeout((int) time_out);
					urlConnection.setReadTimeout((int) time_out);
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					// Only the first line is used, and it must be a plain decimal integer: "42"
					// gives 42, while "42 " or "ok" throws NumberFormatException, which the
					// catches turn into -404.
					String line = reader.readLine();
					if (line != null)
					{
						ValTrigger = Integer.valueOf(line);
					}
					reader.close();
				}
				catch (IOException e)	{ ValTrigger = -404; }
				catch(ParseException e)	{ ValTrigger = -404; }
				catch (RuntimeException e){ ValTrigger=-404; }
				catch (Exception e) 	{ ValTrigger = -404; }
				catch (Throwable e)		{ ValTrigger = -404; }
				// Called on the background thread, not the main thread.
				BackFromJava(ValTrigger);
			return null;
			}
		};
		getURLTask.execute(url);
	}

	//------------------------------------------------------------------
	public static void ap_PlayMusic(String music)
	{
		// Cleared first so pause, resume and volume leave the player alone until onPrepared sets
		// it again.
		bMpPrepared=false;
		try
		{
			// A single player is reused: reset returns an existing one to idle so a new source can
			// be set.
			if (mp == null)
			{
				mp = new MediaPlayer();
			}
			else
			{
				mp.reset();
			}
			// A failure here leaves the player without a source; prepareAsync below then throws
			// and the exception is caught.
			mp.setDataSource(music);
 		}
		catch (IllegalArgumentException | IllegalStateException | IOException e1)	{}
		catch (Throwable e1){}

		// The listeners are set again on every call; completion sends -601 to the native side.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				BackFromJava(-601);
			}
		});
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				try
				{
					// Each track plays once, and the native side learns of its end through the
					// completion code.
					mp.setLooping(false);
					mp.start();
					bMpPrepared=true;
				}
				catch(Throwable e)
				{
				}
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				// After an error, the callback's player is released and the static mp is cleared,
				// so the next PlayMusic creates a new player. Returning true stops the completion
				// callback from firing for this error.
				bMpPrepared=false;
				if (mp != null)
				{
					try
					{
						mp.stop();
						mp.release();
					}
					catch(Throwable e){}
				}
				ActivityPlay.mp=null;
				return true;
			}
		});

		try
		{
			// Preparation runs asynchronously, and playback begins in onPrepared.
			mp.prepareAsync();
		}
		catch (IllegalStateException e1){}
		catch (Throwable e1){}
	}

	//--------------------------------------------------------------
	public static void ap_SetMusicVolume(float vol)
	{
		try
		{
			// A volume set before preparation is dropped, not kept for later.
			if (bMpPrepared && (mp != null))
			{
				mp.setVolume(vol, vol);
			}
		}
		catch(Exception e)	{}
		catch(Throwable e)	{}
	}

	//--------------------------------------------------------------
	public static void ap_StopMusic()
	{
		try
		{
			if (mp != null)
			{
				// A player that is still preparing is released too, so it never starts.
				mp.release();
				mp = null;
				bMpPrepared=false;
			}
		}
		catch(Exception e)	{}
		catch(Throwable e)	{}
	}

	//--------------------------------------------------------------
	public static void ap_AppFinish()
	{
		// Sends the task to the background instead of finishing the activity.
		m_MainActivityRef.moveTaskToBack(true);
	}






	//--------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    //do nothing on orientation change
	    super.onConfigurationChanged(newConfig);
	}
	
	//--------------------------------------------------------------

	public static void MessageDlg(String title, String message)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(stContext);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton("ok", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int arg1)
				{
					dialog.dismiss();
				}
			});
			// Not cancelable, so only the ok button closes the dialog.
			builder.setCancelable(false);
			builder.create().show();
		}catch (Throwable e1){
		}
	}

	/**
	 * Set in onCreate when an accelerometer is listed, and overwritten by each registerListener
	 * result in onResume.
	 */
	boolean bHasAccel = false;
	private SensorManager sensorManager=null;

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void onSensorChanged(SensorEvent event)
    {
          if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
          {
                  // Rotates device axes into screen axes for the rotation read at creation and
                  // scales m/s² to g; a device lying flat at ROTATION_0 reads about 9.81 on
                  // values[2], which gives z = -1.
                  switch (DeviceOrient)
                  {
                  case Surface.ROTATION_0:
                          AndroidAccelerometer(-event.values[0]/9.81f,  event.values[1]/9.81f, -event.values[2]/9.81f);
                          break;
                  case Surface.ROTATION_90:
                          // At 90 degrees the device x and y axes swap; at 270 the swapped values
                          // are also negated.
                          AndroidAccelerometer( event.values[1]/9.81f,  event.values[0]/9.81f, -event.values[2]/9.81f);
                          break;
                  case Surface.ROTATION_180:                      
                          AndroidAccelerometer( event.values[0]/9.81f, -event.values[1]/9.81f, -event.values[2]/9.81f);
                          break;
                  case Surface.ROTATION_270:                      
                          AndroidAccelerometer( -event.values[1]/9.81f, -event.values[0]/9.81f, -event.values[2]/9.81f);
                          break;
                  default:
                          AndroidAccelerometer( event.values[0]/9.81f, event.values[1]/9.81f,  event.values[2]/9.81f);
                          break;
                  }
            }
      }

	 /**
	  * The back key goes to the native side as game key 20 and the superclass is skipped, so the
	  * activity's own back handling never runs; other keys take the default path.
	  */
	 @Override
	 public boolean onKeyUp(int keyCode, KeyEvent msg)
	 {
		 boolean bReturnValue;
		 switch (keyCode)
		 {
			 case KeyEvent.KEYCODE_BACK: {
				 bReturnValue = false;
				 AndroidGameKeyUp(20);
				 break;
			 }

			 default:
				 bReturnValue = super.onKeyUp(keyCode, msg);
				 break;
		 }
		 return bReturnValue;
	 }

	 /**
	  * Same mapping as onKeyUp, for the press of the back key.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent msg)
	 {
		 boolean bReturnValue;
		 switch (keyCode)
		 {
			 case KeyEvent.KEYCODE_BACK:
			 {
				 bReturnValue = false;
				 AndroidGameKeyDown(20);
				 break;
			 }
			 default:
				 bReturnValue = super.onKeyDown(keyCode, msg);
				 break;
		 }
		 return bReturnValue;
	 }

	/*
	 * GLSurfaceView
	 */
	
	class MyGLSurfaceView extends GLSurfaceView
	{
		MyRenderer mRenderer;
		/**
		 * Red channel size of the config last kept by better(); 5 selects the RGB_565 surface
		 * format below, and any other value selects RGBA_8888.
		 */
		public int valred=8;
	    
	    @Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
	    	super.surfaceDestroyed(holder);
		}
	    
		
	    //------------------------------------------
	    public void onPause()
	    {
	    	// Overrides without calling the GLSurfaceView versions, so the base class never pauses
	    	// or resumes its render thread through these calls.
	    	;
	    }

	    //------------------------------------------
	    public void onResume() 
	    {
	    	;
	    }
	    
	    //------------------------------------------------------------------
	    public MyGLSurfaceView(Activity activity)
	    {
	        super(activity);
	    	// Assigns the outer activity's myRenderer, which onCreate uses right after this
	    	// constructor returns.
	    	myRenderer=new MyRenderer(activity);

	        setEGLConfigChooser(
	                new EGLConfigChooser()
	            {
	                public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
	                    
	                	// Get max Configuration on number Number_conf
	                    int[] num_conf = new int[1];
	                    // The first call passes no array to learn the config count; the second
	                    // fills an array of that size.
	                    egl.eglGetConfigs(display, null, 0, num_conf);
	                    int configurations = num_conf[0];

	                    EGLConfig[] conf = new EGLConfig[configurations];

	                    egl.eglGetConfigs(display, conf, configurations, num_conf);

	                    EGLConfig result = null;
	                    // Folds every config through better(); with no configs the result stays
	                    // null.
	                    for(int i = 0; i < configurations; i++ )
	                    {
	                    	result = better(result, conf[i], egl, display);
	                    }
	                    return result;
	                }

	                /***
	                 * Keeps the config with the larger depth size, then the larger red size,
	                 * and records the red size of the kept config in valred.
	                 */
	                
	 private EGLConfig better(EGLConfig a, EGLConfig b, EGL10 egl, EGLDisplay display) {
		
		if(a == null) return b;
		
		int[] value = new int[1];
		EGLConfig result;
		
		// comparaison avec largeur depth
		 egl.eglGetConfigAttrib(display, a, EGL10.EGL_DEPTH_SIZE, value);
		 int depth1 = value[0];
		 egl.eglGetConfigAttrib(display, b, EGL10.EGL_DEPTH_SIZE, value);
		 int depth2 = value[0];
		
		 // Higher depth wins; on equal depth the higher red wins, and a full tie keeps a, the
		 // earlier config. Example: 16/8, 24/5, 24/8 (depth/red) keeps 24/5 first, then 24/8.
		 if(depth1 > depth2) result = a;
		 else if (depth1 < depth2) result = b;
		 else
		 {
		     egl.eglGetConfigAttrib(display, a, EGL10.EGL_RED_SIZE, value);
		     int red1 = value[0];
		     egl.eglGetConfigAttrib(display, b, EGL10.EGL_RED_SIZE, value);
		     int red2 = value[0];
		     
		     // ensuite comparaison avec red
		     if(red1 > red2) result = a;
		     else if (red1 < red2) result = b;
		     else result = a;
		 }

	     // Runs on every comparison, so after the fold valred holds the red size of the final
	     // pick.
	     egl.eglGetConfigAttrib(display, result, EGL10.EGL_RED_SIZE, value);
	     valred = value[0];
	    return result;
	}
	           });
	        
	        switch (valred)
	        {
		        case 5:
		        	getHolder().setFormat(PixelFormat.RGB_565);
		        	break;
		        default:
		        	getHolder().setFormat(PixelFormat.RGBA_8888);
		        	break;
		        	
	        }

	        // In this mode a frame is drawn only when a render is requested, not continuously.
	        setRenderer(myRenderer);
	        setRenderMode(RENDERMODE_WHEN_DIRTY);
	    }
	 
	    @Override
	    public boolean onTouchEvent(final MotionEvent event)
	    {
	    	
	    	int action = event.getAction();
	    	// ACTION_MASK drops the pointer index bits: 0x0105 gives actionCode 5,
	    	// ACTION_POINTER_DOWN.
	    	int actionCode = action & MotionEvent.ACTION_MASK;

	    	switch (actionCode)
			{
	    	case MotionEvent.ACTION_DOWN:
	    	{
				try
				{
					// MyRenderer.ResumeRender is called on each first-finger down, before the
					// touch reaches native code.
					MyRenderer.ResumeRender();
					// The first finger is always index 0; its pointer id identifies the finger in
					// later move and up calls.
					AndroidLButtonDown(event.getX(0), event.getY(0), event.getPointerId(0));
				}
				catch (Throwable e)
				{
				}
			}
	    	break;
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_CANCEL:
			{
				try
				{
					AndroidLButtonUp(event.getX(0), event.getY(0), event.getPointerId(0));
				} catch (Throwable e)
				{
				}
			}
	    	break;
	    	case MotionEvent.ACTION_MOVE:
			try
			{
				// One move event carries every active pointer, so each is reported with its own
				// id.
				for (int i=0;i<event.getPointerCount();i++) AndroidMove(event.getX(i), event.getY(i), event.getPointerId(i));
			}
			catch (Throwable e){}
	    	break;
	    	
	    	case MotionEvent.ACTION_POINTER_DOWN:
			{
				try
				{
					// The index comes from bits 8 to 15: for 0x0105, (0x0105 & 0xff00) >> 8 = 1,
					// the second pointer.
					int idx=(action&MotionEvent.ACTION_POINTER_INDEX_MASK)>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;

					AndroidLButtonDown(event.getX(idx), event.getY(idx), event.getPointerId(idx));
				}
				catch (Throwable e){}
			}
	    	break;
	    	case MotionEvent.ACTION_POINTER_UP:
			{
				try
				{
					int idx=(action&MotionEvent.ACTION_POINTER_INDEX_MASK)>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					AndroidLButtonUp(event.getX(idx), event.getY(idx), event.getPointerId(idx));
				}
				catch (Throwable e){}
			}
	    	break;
	    	
	    	
			default:		
			break;
			}

   			// Consumes every event, including ignored ones, so the view keeps receiving the rest
   			// of the gesture.
   			return true;
	   }
	}

	/*
	 * UnPack Datas Task
	 */
	private class UnpackTask extends AsyncTask<String, Integer, Integer>

	{
		public UnpackTask()
		{
			;
		}

	    /**
	     * Extracts each entry of the raw datas_zip resource under pathToDatas, making folders for
	     * directory entries and copying files in 2048-byte chunks.
	     */
	    @Override
	    protected Integer doInBackground(String... paths)
	    {
			byte[] data = new byte[2048];

			try
			{
				ZipInputStream filedatas = new ZipInputStream(getResources().openRawResource(R.raw.datas_zip));

				String filepath;
				ZipEntry entry;
				while ((entry = filedatas.getNextEntry()) != null)
				{
					filepath=pathToDatas + File.separator + entry.getName();

					File file = new File(filepath);
					// Any existing file at that path is removed first, so each launch writes a
					// fresh copy.
					if(file.exists()==true) file.delete();
					if(entry.isDirectory()==false)
					{
						FileOutputStream fos = new FileOutputStream(filepath);
						BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
						int count;
						// read returns -1 at the end of the current entry, not of the whole
						// archive, so this loop copies one file.
						while ((count = filedatas.read(data, 0, 2048)) != -1)
						{
							dest.write(data, 0, count);
						}
						dest.flush();
						dest.close();
					}
					else
					{
						file.mkdirs();
					}
					filedatas.closeEntry();
				}
				filedatas.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Returns 1 even after an IOException stops extraction midway, so onPostExecute runs
			// either way.
			return Integer.valueOf(1);
	    }


	    @Override
	    protected void onPreExecute()
	    {
	    }

	    /**
	     * Runs on the main thread once extraction ends: adds the GL view to the layout, keeps the
	     * screen on and clears bWaitOnCreate.
	     */
	    @Override
	    protected void onPostExecute(Integer result)
	    {
	    	/*
	    	 * .apk datas are unpack, canva is ready to receive openGL render
	    	 */
	    	layout.addView(ActivityPlay.mGLView);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	ActivityPlay.bWaitOnCreate=false;
	    }
	}	
}
