/*
 * Runs the app as a single fullscreen activity. onCreate starts the storage subsystems, native
 * code, a focusable GL view and the input helpers, and each lifecycle, focus, low-memory and
 * orientation event is forwarded to native code. Keys and touches go to the keyboard and touch
 * helpers. A receiver exits the process when external media is unmounted while the app is
 * installed there. onDestroy shuts the subsystems down and exits with the native exit code. Other
 * classes reach the activity through the static instance.
 */
package com.ea.blast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.ea.EAIO.EAIO;
import com.ea.EAMIO.StorageDirectory;

public class MainActivity extends Activity
{
	private static final boolean DEBUG_LOG_ENABLED = false;
	private static final String DEBUG_LOG_TAG = "EAMCore/MainActivity";
	public FrameLayout mFrameLayout;
	public static MainActivity instance;
	public AndroidView mGLView;
	private PhysicalKeyboardAndroid mPhysicalKeyboard;
	private TouchSurfaceAndroid mTouchSurface;
    
    private int mConfigurationOrientation = Configuration.ORIENTATION_UNDEFINED;
    

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log("onCreate");

        // A second creation in the same process tells native code to exit and kills the process
        // instead of building a second instance. The flag is only set at the end of a successful
        // first creation.
        if (MainActivity.activityExists)
        {
            NativeOsExit();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        else
        {
        	// This calls requestWindowFeature, which must happen before setContentView below.
        	SetCommonPreferences();
            // The instance is set before the subsystems and helpers start, so anything created
            // from here on can reach the activity through it.
            MainActivity.instance = this;

            EAIO.Startup(this);
            StorageDirectory.Startup(this);

            NativeOnCreate();

            mGLView = new AndroidView(this);

            // in order to receive keyboard input
            mGLView.setFocusable(true);
            mGLView.setFocusableInTouchMode(true);

            mFrameLayout = new FrameLayout(this);
            mFrameLayout.addView(mGLView);
            setContentView(mFrameLayout);

            // Media mount intents carry a file URI for the volume, and a filter without a data
            // scheme would not match them.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addDataScheme("file"); 
            intentFilter.addDataAuthority("*", null);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            registerReceiver(mBroadcastReceiver,intentFilter);
            
            mPhysicalKeyboard = new PhysicalKeyboardAndroid();
            mTouchSurface = new TouchSurfaceAndroid();
                        
            MainActivity.activityExists = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        Log("onSaveInstanceState");
    }

    @Override
    protected void onResume()
    {
        MainActivity.activitySuspended = false;

        super.onResume();
        Log("onResume");

        NativeOnResume();

        this.mGLView.onResume();


    }
    

    @Override
    protected void onPause()
    {
    	Log("onPause...");
        // This is set first, so a thread waiting in MessageBoxDelegate's loop stops waiting before
        // the native pause runs.
        MainActivity.activitySuspended = true;

        ForceHideVirtualKeyboard();

        NativeOnPause();

        this.mGLView.onPause();

        super.onPause();

        Log("...onPause");
    }
    
    
    @Override
    public void onStop()
    {
        super.onStop();
        Log("onStop");

        NativeOnStop();
    }
    
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log("onDestroy");
                
        unregisterReceiver(mBroadcastReceiver);
        
        StorageDirectory.Shutdown();
        EAIO.Shutdown();
        
        // System.exit ends the process after cleanup, so the next launch starts with fresh
        // statics, including activityExists.
        int exitCode = NativeGetExitCode();
        System.exit(exitCode);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Log("onWindowFocusChanged");

        NativeOnWindowFocusChanged(hasFocus);
    }

    @Override
    public void onLowMemory()
    {
        Log("onLowMemory");

        NativeOnLowMemory();
    }

    /**
     * activityExists is never reset within the process; only the exit in onDestroy clears it.
     * activitySuspended is volatile because other threads poll it.
     */
    protected static boolean activityExists = false;
    protected static volatile boolean activitySuspended = false;
    
    // if the virtual keyboard stays up when you suspend and come back, it creates a mess so close it when leaving
    private void ForceHideVirtualKeyboard()
    {
    	View view = this.getCurrentFocus();
    	if (view != null) 
    	{
    		InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    	}
    	
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
        
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Mount events are received but ignored; only an unmount of storage holding the app
			// ends the process.
			if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) && IsAppInstalledOnSdCard())
			{
		    	System.exit(1);				
			}
		}
    };
    
    public boolean IsAppInstalledOnSdCard()
    {
	    boolean installedOnSdCard = false;
	    PackageManager manager = getPackageManager();
	    try
	    {
	        ApplicationInfo appInfo = manager.getApplicationInfo(getPackageName(), 0);
	        // The bit is set when the package is installed on external storage. If the package
	        // lookup fails, the result stays false.
	        installedOnSdCard = (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        e.printStackTrace();
	    }
	    
	    return installedOnSdCard;
    }
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// The super call's result is discarded, and the keyboard helper's return value decides
    	// whether the key counts as handled.
    	super.onKeyDown(keyCode, event);
    	return mPhysicalKeyboard.OnKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	super.onKeyUp(keyCode, event);
    	return mPhysicalKeyboard.OnKeyUp(keyCode, event);
    }
    
    @Override
    public void onBackPressed()
    {
    	// super.onBackPressed() is not called, so the hardware back button does not finish the activity
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent evt)
    {
    	mTouchSurface.onTouchEvent(evt);
    	// Every touch is reported as consumed once the touch helper has seen it.
    	return true;
    }
    
    private void Log(String message)
    {
    	if (DEBUG_LOG_ENABLED)
    	{
    		Log.d(DEBUG_LOG_TAG, message);
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	Log("onConfigurationChanged");
    	
    	mPhysicalKeyboard.onConfigurationChanged(newConfig);
    	
        // Only real orientation changes reach native code; other configuration changes go only to
        // the keyboard helper. Because the field starts at UNDEFINED, the first configuration
        // change always counts as an orientation change.
        if(mConfigurationOrientation != newConfig.orientation)
        {
        	mConfigurationOrientation = newConfig.orientation;
        	
            NativeOnOrientationChanged();
        }
    }
    
    public static MainActivity GetInstance()
    {
    	return MainActivity.instance;
    }
    
    private void SetCommonPreferences()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The soft keyboard stays hidden when the window gains focus, and ForceHideVirtualKeyboard
        // sets the same mode again on pause.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
        
// NATIVE METHODS DECLARATION
    public native int NativeGetExitCode();
    public native void NativeOnCreate();
    public native void NativeOsExit();

    public native void NativeOnResume();
    public native void NativeOnPause();
    public native void NativeOnStop();
    public native void NativeOnWindowFocusChanged(boolean pFocus);
    public native void NativeOnLowMemory();
    public native void NativeOnOrientationChanged();
    
}
