/*
 * Turns the platform's description of the active network into one of four small integer codes for
 * native code, and turns a code back into a name for logs.
 */
package com.ea.NetworkUtil;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
	@class ConnectionStatusDataNetworkTypes
	@brief	The data network type codes that native code receives.
 */
public class ConnectionStatusDataNetworkTypes
{
	public static final int DATA_NETWORK_TYPE_NONE		= 0;
	public static final int DATA_NETWORK_TYPE_WIFI		= 1;
	public static final int DATA_NETWORK_TYPE_MOBILE	= 2;
	public static final int DATA_NETWORK_TYPE_OTHER		= 3;

	// A null network info means no network is active.
	public static int getActiveDataNetworkTypeFromNetworkInfo( NetworkInfo networkInfo )
	{
		if ( networkInfo == null )
		{
			return DATA_NETWORK_TYPE_NONE;
		}
		// Every mobile variant, including the tethering, high-priority, MMS and SUPL ones, maps to
		// MOBILE; any other platform type falls through to OTHER.
		switch ( networkInfo.getType() )
		{
			case ConnectivityManager.TYPE_WIFI:
				return DATA_NETWORK_TYPE_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				return DATA_NETWORK_TYPE_MOBILE;
			default:
				return DATA_NETWORK_TYPE_OTHER;
		}
	}

	public static String dataNetworkTypeToString( int dataNetworkType )
	{
		// The default branch covers OTHER and any unknown code alike, so 7 also gives "OTHER" and
		// the name cannot tell an out-of-range code from OTHER.
		switch ( dataNetworkType )
		{
			case DATA_NETWORK_TYPE_NONE:	return "NONE";
			case DATA_NETWORK_TYPE_WIFI:	return "WIFI";
			case DATA_NETWORK_TYPE_MOBILE:	return "MOBILE";
			default:						return "OTHER";
		}
	}
}
