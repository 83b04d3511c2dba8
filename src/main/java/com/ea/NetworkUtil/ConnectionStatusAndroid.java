package com.ea.NetworkUtil;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
	@class ConnectionStatusAndroid
	@ingroup Lib
	@brief	This class provides access to native Connected / Not Connected information
	The class takes advantage of Java for 2 purposes. 1.) Java provides a way to access information 
	concerning the Android's state in regards to Network connection. 2.) It is done at the request of 
	native code, it will provide this information back.
 */
public class ConnectionStatusAndroid
{
	/**
	 * Must run before getActiveDataNetworkType, which uses mConnectivity and would throw a
	 * NullPointerException if it were still unset.
	 */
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

    // Get the active data network type from Android
    public static int getActiveDataNetworkType()
    {
        // getActiveNetworkInfo returns null when no network is active, and that null is passed on
        // to getActiveDataNetworkTypeFromNetworkInfo.
        NetworkInfo networkInfo	= mConnectivity.getActiveNetworkInfo();
        return ConnectionStatusDataNetworkTypes.getActiveDataNetworkTypeFromNetworkInfo( networkInfo );
    }    
	
	private static native void StartupNativeImpl(); 
	private static native void ShutdownNativeImpl();
	
	/**
	 * These static fields are shared by every caller, so a later Startup call replaces the
	 * activity and manager for all of them.
	 */
	public static Activity 				mActivity;
	public static ConnectivityManager	mConnectivity;
}
