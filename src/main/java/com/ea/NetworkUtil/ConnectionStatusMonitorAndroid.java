package com.ea.NetworkUtil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

/**
	@class ConnectionStatusMonitorAndroid
	@brief	This is the monitor routines for ConnectionStatusAndroid, it uses a BroadcastReceiver to pick up
	connection status changes.
 */
public class ConnectionStatusMonitorAndroid extends BroadcastReceiver
{
	/**
	 * Starts at -1 so that the first broadcast is reported to native code whenever the type it
	 * reads differs from -1.
	 */
	public int mOldActiveDataNetworkType = -1;

	public static void Startup( Activity activity )
	{
        mActivity		= activity;
        mConnectivity	= (ConnectivityManager)mActivity.getSystemService( Context.CONNECTIVITY_SERVICE );
        StartupNativeImpl();
	}

	public static void Shutdown()
	{
    	ShutdownNativeImpl();
	}
	
	/**
	 * Uses the static mActivity, so Startup must run before construction. Registering here means
	 * the receiver is live at once.
	 */
	ConnectionStatusMonitorAndroid()
	{
		// register our intent filter with the activity so we get called when Connectivity changes
        mActivity.registerReceiver( this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION) ); 
	}
	
	/**
	 * The receiver must be registered when this runs. If it follows pauseMonitor without a
	 * resumeMonitor, unregisterReceiver throws IllegalArgumentException.
	 */
	public void destroy()
	{
		mActivity.unregisterReceiver( this );
	}
	
	/**
	 * Pause and resume must alternate, because unregistering twice throws and registering twice
	 * adds a second registration.
	 */
	public void pauseMonitor()
	{
		Log.e("ConnectionStatusMonitorAndroid.pauseMonitor", "Pause Monitor" );
		
		mActivity.unregisterReceiver( this );
	}
	
	public void resumeMonitor()
	{	
		Log.e("ConnectionStatusMonitorAndroid.resumeMonitor", "Resuming Monitor" );
		
        mActivity.registerReceiver( this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION) ); 
	}
		
	public native boolean onActiveDataNetworkTypeChanged( int networkType );
	
	
	@Override
	/**
		@fn onReceive
		@brief	Does its own extra monitoring for Connection Status changes.
		We detect the proper intent, we look at the active data network type, and then we let native code
		know that a change has occurred. The actual data type is sent back to native code.

	*/
	public void onReceive( Context context, Intent intent )
	{
		if ( intent == null )
		{
			Log.e( "ConnectionStatusMonitorAndroid.onReceive", "****** intent is null" );
			return;
		}
		// A non-null intent with no action would make getAction() return null and throw here.
		if ( intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION ) )
		{
			// ignore notifications that don't change the active data network type
			int newActiveDataNetworkType = ConnectionStatusAndroid.getActiveDataNetworkType();
			// The old type is updated before native code is notified, so a repeat broadcast with
			// the same type is ignored even if the native call fails.
			if ( mOldActiveDataNetworkType != newActiveDataNetworkType )
			{
				String activeDataNetworkString = ConnectionStatusDataNetworkTypes.dataNetworkTypeToString( newActiveDataNetworkType );	
				Log.i( "ConnectionStatusMonitorAndroid.onReceive", "Connectivity Changed to: " + activeDataNetworkString );
				mOldActiveDataNetworkType = newActiveDataNetworkType;
				// notify native code that connectivity was changed
				onActiveDataNetworkTypeChanged( newActiveDataNetworkType );
			}
		}
	}
	
	private static native void StartupNativeImpl(); 
	private static native void ShutdownNativeImpl();
		
	public static Activity 				mActivity;
	public static ConnectivityManager	mConnectivity;
	

}
